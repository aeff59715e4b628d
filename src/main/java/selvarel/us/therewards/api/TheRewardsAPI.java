/*
 * Gives outside code lookups into the plugin's rewards map, a check of whether a player's daily
 * streak can be claimed now, and a per-player store of SettingsData held only in this object's
 * memory. The plugin singleton is fetched once in the constructor, so TheRewards.getInstance()
 * must already return the running plugin when this is built.
 */
package selvarel.us.therewards.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.data.SettingsData;
import selvarel.us.therewards.manager.rewards.Rewards;

public class TheRewardsAPI {

    private final TheRewards theRewards;
    private final Map<UUID, SettingsData> playerRewardOptions;

    public TheRewardsAPI() {
        theRewards = TheRewards.getInstance();
        playerRewardOptions = new HashMap<>();
    }

    /**
     * Returns null for a null or empty name and for an unknown name alike, so callers cannot tell
     * these cases apart.
     */
    public Rewards getRewardByName(String name) {
        if (name == null || name.isEmpty()) return null;
        if (!theRewards.getRewardsManager().getRewards().containsKey(name)) return null;
        return theRewards.getRewardsManager().getRewards().get(name);
    }

    public boolean isReward(String name) {
        if (name == null || name.isEmpty()) return false;
        return theRewards.getRewardsManager().getRewards().containsKey(name);
    }

    /**
     * True when no claim was ever recorded (0) or the last claim is at least 24 h and under 48 h
     * old, e.g. 30 h ago gives true, 50 h ago false; a player with no loaded data gives false.
     */
    public boolean availableStreak(UUID uuid) {
        PlayerRewardData data = theRewards.getDatabase().getPlayerData(uuid);
        if (data == null || data.getStreakData() == null) return false;

        long claim = data.getStreakData().getClaim();
        long currentTime = System.currentTimeMillis();

        if (claim == 0) return true;

        return currentTime - claim >= 24 * 60 * 60 * 1000L &&
                currentTime - claim < 48 * 60 * 60 * 1000L;
    }

    /**
     * Plain HashMap; getPlayerRewardOptions hands out this same map, so callers can change it
     * directly.
     */
    public void setRewardOptions(UUID uuidPlayer, SettingsData settingsData) {
        playerRewardOptions.put(uuidPlayer, settingsData);
    }

    public SettingsData getRewardOptions(UUID uuidPlayer) {
        return playerRewardOptions.get(uuidPlayer);
    }

    public TheRewards getTheRewards() {
        return theRewards;
    }

    public Map<UUID, SettingsData> getPlayerRewardOptions() {
        return playerRewardOptions;
    }
}
