/*
 * Lombok data holder for a playtime reward: minutes, reward name, slots, action strings and
 * requirement maps, built positionally in field order.
 */
package selvarel.us.therewards.manager.playtime;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class PlayTime {

    private int playMinutes;
    private String rewardName;
    private int requiredSlots;
    List<String> actions;
    List<Map<String, Object>> unlockRequirements;

}
