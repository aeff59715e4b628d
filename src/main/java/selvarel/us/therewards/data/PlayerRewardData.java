/*
 * Per-player record identified by UUID and name, bundling named reward entries, streak progress
 * and play-time claims, with methods that restore parts to starting values.
 */
package selvarel.us.therewards.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

@Getter
@Setter
@EqualsAndHashCode
@RequiredArgsConstructor
public class PlayerRewardData {
    private final UUID uuid;
    private final String name;

    private final HashMap<String, RewardData> rewardsData = new HashMap<>();
    /**
     * Starting streak state is claim 0, streak 1, streakHigh 1; the reset methods below rebuild
     * this same value.
     */
    private StreakData streakData = new StreakData(0L, 1, 1);
    private PlayTimeData playTimeData = new PlayTimeData(new HashSet<>());

    public void resetAllData() {
        // The map field is final, so it is emptied in place rather than replaced.
        rewardsData.clear();
        streakData = new StreakData(0L, 1, 1);
        playTimeData = new PlayTimeData(new HashSet<>());
    }

    public void resetRewardsOnly() {
        rewardsData.clear();
    }

    public void resetStreakData() {
        streakData = new StreakData(0L, 1, 1);
    }

    public void resetPlayTimeData() {
        playTimeData = new PlayTimeData(new HashSet<>());
    }

    /**
     * Like resetAllData, but it leaves rewardsData untouched.
     */
    public void resetProgressData() {
        streakData = new StreakData(0L, 1, 1);
        playTimeData = new PlayTimeData(new HashSet<>());
    }

    @Override
    public String toString() {
        return "PlayerRewardData{" +
                "uuid=" + uuid +
                ", name='" + name + '\'' +
                ", RewardData=" + rewardsData +
                ", StreakData=" + streakData +
                ", PlayTimeData=" + playTimeData +
                '}';
    }
}
