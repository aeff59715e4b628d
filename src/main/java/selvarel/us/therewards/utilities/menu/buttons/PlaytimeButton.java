/*
 * Menu button for one playtime goal measured in minutes. Its item depends on whether the player is
 * still short of the goal, has reached it but not claimed it, or has already claimed it. Clicking
 * checks unlock requirements first and then claims. Play minutes come from the player's play-time
 * statistic, and claimed goals are kept in the player's stored reward data. A claim adds the goal
 * to that set and saves the data; only after the save does it run the reward's actions on the main
 * thread.
 */
package selvarel.us.therewards.utilities.menu.buttons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.data.PlayTimeData;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.libs.config.block.implementation.Section;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.libs.theAPI.utilities.item.ItemBuilder;
import selvarel.us.therewards.manager.playtime.PlayTime;
import selvarel.us.therewards.utilities.PluginUtils;
import selvarel.us.therewards.utilities.menu.Controls;

public class PlaytimeButton extends Controls {
    private final TheRewards plugin = TheRewards.getInstance();
    /**
     * The goal in play minutes; it is compared with the player's minutes and also stored in the
     * claimed set as the claim key.
     */
    private final int time;
    private final PlayTime reward;
    /**
     * Used as the icon's stack size only when config.playtime.increment_amount is true.
     */
    private final int amount;

    @Override
    public ItemStack getButtonItem(Player player) {
        PlayerRewardData playerData = plugin.getDatabase().getPlayerData(player.getUniqueId());
        PlayTimeData playTimeData = playerData != null ? playerData.getPlayTimeData() : null;
        // This covers both a player with no stored record and a record without playtime data, so
        // getStatus never receives either case.
        if (playTimeData == null) {
            return new ItemBuilder(Material.BARRIER).setName("§cData not available").build();
        }
        String status = getStatus(player, time, playerData);
        // The status picks the layout; for example, a goal that is reached but not claimed uses
        // inventories.playtime.items.available.
        Section section = plugin.getLayouts().getSection("inventories.playtime.items." + status);
        if (section == null) {
            return new ItemBuilder(Material.STONE).build();
        }
        return buildRewardItem(section, player);
    }

    private String formatTime(int timeInMinutes) {
        String hours = plugin.getLang().getString("MESSAGES.PLACEHOLDER.HOURS", "h");
        String minutes = plugin.getLang().getString("MESSAGES.PLACEHOLDER.MINUTES", "m");
        String space = plugin.getLang().getString("MESSAGES.PLACEHOLDER.SEPARATOR", " ");

        // For 90 minutes, with units h and m and a space separator: h=1 and m=30, giving 01:30 in
        // format 1, 1h 30m in format 2 and 01h 30m in format 3. For 120 minutes the results are
        // 02h, 2h and 02h. Any other format number returns the literal text Invalid format.
        int h = timeInMinutes / 60;
        int m = timeInMinutes % 60;
        int format = plugin.getConf().getInt("config.playtime.time_format");

        return switch (format) {
            case 1 -> {
                if (m == 0) {
                    yield String.format("%02d%s", h, hours);
                } else {
                    yield String.format("%02d:%02d", h, m);
                }
            }
            case 2 -> {
                if (h > 0) {
                    yield m == 0 ? h + hours : h + hours + space + m + minutes;
                } else {
                    // Under one hour, format 2 shows minutes only; for example, 45 becomes 45m.
                    yield timeInMinutes + minutes;
                }
            }
            case 3 -> {
                if (m == 0) {
                    yield String.format("%02d%s", h, hours);
                } else {
                    yield String.format("%02d%s%s%02d%s", h, hours, space, m, minutes);
                }
            }
            default -> "Invalid format";
        };
    }

    public ItemStack buildRewardItem(Section section, Player player) {
        // The emptiness check is done on the raw material string, before placeholder substitution.
        if (section == null || section.getString("material") == null || section.getString("material").isEmpty()) {
            return new ItemStack(Material.STONE);
        }
        String materialName = Utils.setPAPI(player, section.getString("material"));
        String displayName = Utils.setPAPI(player, section.getString("display_name", ""));

        String formattedTime = formatTime(time);
        displayName = displayName.replace("{time}", formattedTime);

        List<String> loreConfig = section.getStringList("lore");
        List<String> finalLore = new ArrayList<>();

        for (String lineString : loreConfig) {
            lineString = Utils.setPAPI(player, lineString);
            lineString = lineString.replace("{time}", formattedTime);

            // Only the first {requirements} in a line is expanded, and a line that holds it is not
            // also checked for {rewards}.
            if (lineString.contains("{requirements}")) {
                List<String> requirementsLore = PluginUtils.getRequirementsLore(reward.getUnlockRequirements(), player);
                // A line that holds only the placeholder is replaced by the requirement lines.
                // Otherwise each requirement line gets the line's text before and after the
                // placeholder: '- {requirements}!' with requirements A and B gives '- A!' and '-
                // B!'.
                if (lineString.trim().equals("{requirements}")) {
                    finalLore.addAll(requirementsLore);
                } else {
                    String before = lineString.substring(0, lineString.indexOf("{requirements}"));
                    String after = lineString.substring(lineString.indexOf("{requirements}") + "{requirements}".length());

                    for (String req : requirementsLore) {
                        finalLore.add(before + req + after);
                    }
                }
            } else if (lineString.contains("{rewards}")) {
                // The whole line is replaced by the reward name split on newlines, so any other
                // text on that line is dropped.
                finalLore.addAll(Arrays.asList(reward.getRewardName().split("\n")));
            } else {
                finalLore.add(lineString);
            }
        }

        int amount = plugin.getConf().getBoolean("config.playtime.increment_amount") ? this.amount : section.getInt("amount", 1);
        boolean glowing = section.getBoolean("glowing", false);
        int modelData = section.getInt("model_data", 0);
        List<String> itemFlags = section.getStringList("item_flags");
        boolean hideTooltip = section.getBoolean("hide_tooltip", false);

        return new ItemBuilder(materialName).setName(displayName).setLore(finalLore).setAmount(amount).setEnchanted(glowing).addFlagsFromConfig(new HashSet<>(itemFlags)).setCustomModelData(modelData).setHideTooltip(hideTooltip).build();
    }

    public String getStatus(Player player, int goalTime, PlayerRewardData playerData) {
        int playTime = getPlayMinutes(player);
        // This assumes playerData and its playtime data are non-null; getButtonItem checks both
        // before calling.
        boolean isRewardClaimed = playerData.getPlayTimeData().getClaimed().contains(goalTime);
        // For example, 50 minutes played against a 60-minute goal gives waiting. At 60 or more,
        // the result is claimed if the goal is in the claimed set and available otherwise.
        return playTime >= goalTime ? isRewardClaimed ? "claimed" : "available" : "waiting";
    }

    /**
     * Integer division truncates, so 71,999 ticks count as 59 minutes.
     */
    private int getPlayMinutes(Player player) {
        // The statistic counts ticks; 1200 ticks make one minute
        return (int) (player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 1200L);
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int hotbarButton) {
        // Requirements are checked only here; claim does not check them itself. If they fail, the
        // method returns without claiming even when no message lines are sent.
        if (reward.getUnlockRequirements() != null && !Utils.isUnlocked(reward.getUnlockRequirements(), player)) {
            List<String> unlockMessages = PluginUtils.getRequirementsLore(reward.getUnlockRequirements(), player);
            if (!unlockMessages.isEmpty()) {
                List<String> lines = plugin.getLang().getStringList("MESSAGES.PLAYTIME.NO_REQUIREMENTS");
                for (String line : lines) {
                    // A language line containing {1} is sent once for each requirement line, with
                    // {1} replaced; other lines are sent once.
                    if (line.contains("{1}")) {
                        for (String newLine : unlockMessages) {
                            player.sendMessage(Utils.translate(line.replace("{1}", newLine)));
                        }
                    } else {
                        player.sendMessage(Utils.translate(line));
                    }
                }
            }
            return;
        }
        claim(player);
    }

    public void claim(Player player) {
        int playTime = getPlayMinutes(player);
        PlayerRewardData playersData = plugin.getDatabase().getPlayerData(player.getUniqueId());
        PlayTimeData playTimeData = playersData != null ? playersData.getPlayTimeData() : null;

        // A player without stored playtime data gets no message and nothing is claimed.
        if (playTimeData == null) {
            return;
        }

        if (playTime >= time) {
            if (playTimeData.getClaimed().contains(time)) {
                PluginUtils.sendMessage(player, "MESSAGES.PLAYTIME.CLAIMED", plugin.getLang());
                return;
            }

            int requiredSlots = reward.getRequiredSlots();
            PlayerInventory inventory = player.getInventory();

            int freeSlots = 0;
            // A required slot count of -1 skips the space check entirely.
            if (requiredSlots != -1) {
                // Slots 36-40 (armor and off hand) are not counted as free space
                for (int i = 0; i < inventory.getSize(); i++) {
                    // A slot counts as free only when getItem returns null for it.
                    if ((i < 36 || i > 40) && inventory.getItem(i) == null) {
                        freeSlots++;
                    }
                }

                // For example, 3 required slots and 2 free ones send the insufficient-space
                // message with 3, and nothing is claimed.
                if (freeSlots < requiredSlots) {
                    PluginUtils.sendMessage(player, "MESSAGES.PLAYTIME.INSUFFICIENT_SPACE", plugin.getLang(), requiredSlots);
                    return;
                }
            }

            // The claim is recorded before saving and rewards run only after the save completes,
            // back on the main thread, so a second click meanwhile finds the goal already claimed.
            playTimeData.getClaimed().add(time);
            plugin.getDatabase().savePlayerData(playersData.getUuid()).thenRun(() -> {
                plugin.getScheduler().runTask(() -> executeRewards(player));
            });
        } else {
            PluginUtils.sendMessage(player, "MESSAGES.PLAYTIME.WAITING", plugin.getLang());
        }
    }

    private void executeRewards(Player player) {
        String formattedTime = formatTime(time);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{time}", formattedTime);
        // The reward name is passed whole, newlines included, unlike in the lore where it is split
        // into lines.
        placeholders.put("{rewards}", reward.getRewardName());

        plugin.getActionExecutor().finalExecuteActions(player, reward.getActions(), placeholders);
    }

    @Override
    public boolean isUpdateTask() {
        return false;
    }

    public PlaytimeButton(int time, PlayTime reward, int amount) {
        this.time = time;
        this.reward = reward;
        this.amount = amount;
    }
}
