/*
 * Streak state: a claim value, current streak and highest streak.
 */
package selvarel.us.therewards.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class StreakData {
    private long claim;
    private int streak;
    private int streakHigh;
}
