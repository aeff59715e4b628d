/*
 * Lombok data holder for a streak-day reward: day, reward name, slots, action strings and
 * requirement maps, in field order.
 */
package selvarel.us.therewards.manager.streak;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class Streak {

    private int day;
    private String rewardName;
    private int requiredSlots;
    List<String> actions;
    List<Map<String, Object>> unlockRequirements;

}
