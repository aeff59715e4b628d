/*
 * One reward's state for a player: name, countdown value, on-time flag, claim count and a creation
 * timestamp.
 */
package selvarel.us.therewards.data;

import lombok.Data;

import java.text.SimpleDateFormat;
import java.util.Date;

@Data
public class RewardData {
    public RewardData(String rewardName, long countdown, boolean onTime, int timesClaimed) {
        this.rewardName = rewardName;
        this.countdown = countdown;
        this.onTime = onTime;
        this.timesClaimed = timesClaimed;
    }

    private String rewardName;
    private long countdown;
    private boolean onTime;
    private int timesClaimed;
    /**
     * Stamped with the current local time at construction; the constructor takes no value for it.
     */
    private final String claimTime = getCurrentFormattedTime();

    private String getCurrentFormattedTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
