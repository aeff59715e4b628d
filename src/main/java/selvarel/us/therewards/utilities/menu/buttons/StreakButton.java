/*
 * Shows and claims one day of a daily streak track. The display compares the player's stored
 * streak count with this button's day. A lower count shows unavailable, a higher count shows
 * claimed, and an equal count shows available if the last claim was on a different day, otherwise
 * waiting. A click checks unlock requirements, then claim repeats the same comparison and checks
 * inventory space. It then fires PlayerClaimStreakEvent, advances the streak (optionally resetting
 * after maxDay), updates the highest streak, saves, and runs the actions after the save. Finally
 * it redraws the next day's slot in the shared gui.
 */
package selvarel.us.therewards.utilities.menu.buttons;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.api.events.PlayerClaimStreakEvent;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.data.StreakData;
import selvarel.us.therewards.libs.config.block.implementation.Section;
import selvarel.us.therewards.libs.guis.guis.Gui;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.libs.theAPI.utilities.item.ItemBuilder;
import selvarel.us.therewards.manager.streak.Streak;
import selvarel.us.therewards.utilities.PluginUtils;
import selvarel.us.therewards.utilities.menu.Controls;

public class StreakButton extends Controls {

    private final TheRewards plugin;
    private final int day;
    private final Streak streakReward;
    private final Gui gui;
    /**
     * Maps days to gui slots: day d sits at slots[d - 1].
     */
    private final int[] slots;
    private final int maxDay;

    public StreakButton(int day, Streak streakReward, Gui gui, int[] slots, int maxDay) {
        this.plugin = TheRewards.getInstance();
        this.day = day;
        this.streakReward = streakReward;
        this.gui = gui;
        this.slots = slots;
        this.maxDay = maxDay;
    }

    @Override
    public ItemStack getButtonItem(Player player) {
        PlayerRewardData data = TheRewards.getInstance().getDatabase().getPlayerData(player.getUniqueId());
        StreakData streakData = data != null ? data.getStreakData() : null;

        if (streakData == null) {
            // With no loaded streak data a barrier item is shown, whatever the day.
            return new ItemBuilder(Material.BARRIER).setName("§cData not available").build();
        }

        long claim = streakData.getClaim();
        int streak = streakData.getStreak();

        Section streakItems = TheRewards.getInstance().getLayouts().getSection("inventories.streak.items");
        if (streakItems == null) {
            return new ItemBuilder(Material.STONE).build();
        }

        Section templateSection;
        // Example: a streak of 3 shows days 1 and 2 as claimed, day 3 as available or waiting, and
        // day 4 onward as unavailable.
        if (streak < day) {
            templateSection = streakItems.getSection("unavailable");
        } else if (streak > day) {
            templateSection = streakItems.getSection("claimed");
        } else {
            // Whether day 3 in that example is available or waiting depends only on isDifferentDay
            // of the last claim time.
            if (PluginUtils.isDifferentDay(claim)) {
                templateSection = streakItems.getSection("available");
            } else {
                templateSection = streakItems.getSection("waiting");
            }
        }

        return createItem(templateSection, player);
    }
    /**
     * Like Controls.buildItem, but it replaces {day} and expands {requirements} and {rewards}. No
     * Utils.translate call is made on the name or the lore here.
     */
    public ItemStack createItem(Section section, Player player) {
        if (section == null || section.getString("material") == null || section.getString("material").isEmpty()) {
            return new ItemStack(Material.STONE);
        }

        String material = Utils.setPAPI(player, section.getString("material"));
        String name = section.getString("display_name");
        if (name == null || name.isEmpty()) {
            name = "";
        }
        name = Utils.setPAPI(player, name).replace("{day}", String.valueOf(day));

        List<String> loreLines = section.getStringList("lore");
        List<String> processedLore = new ArrayList<>();

        for (String line : loreLines) {
            String processedLine = Utils.setPAPI(player, line).replace("{day}", String.valueOf(day));
            if (processedLine.contains("{requirements}")) {
                List<String> requirementsLore = PluginUtils.getRequirementsLore(streakReward.getUnlockRequirements(), player);
                if (processedLine.trim().equals("{requirements}")) {
                    processedLore.addAll(requirementsLore);
                } else {
                    // The prefix and suffix around the first {requirements} are wrapped around
                    // each requirement line, one output line per requirement.
                    String prefix = processedLine.substring(0, processedLine.indexOf("{requirements}"));
                    String suffix = processedLine.substring(processedLine.indexOf("{requirements}") + "{requirements}".length());
                    for (String req : requirementsLore) {
                        processedLore.add(prefix + req + suffix);
                    }
                }
            } else if (processedLine.contains("{rewards}")) {
                // A line containing {rewards} is replaced whole by the reward name split on
                // newlines; any other text on that line is dropped.
                processedLore.addAll(Arrays.asList(streakReward.getRewardName().split("\n")));
            } else {
                processedLore.add(processedLine);
            }
        }

        boolean incrementAmount = plugin.getConf().getBoolean("config.streak.increment_amount");
        int amount = section.getInt("amount", 1);
        // A negative amount is reset to 1 only when incrementing is off.
        if (amount < 0 && !incrementAmount) {
            amount = 1;
        }
        // Example: increment on, amount 1, day 5 gives 6; amount -1, day 5 gives 4; amounts of 64
        // or more are left unchanged.
        if (incrementAmount && amount < 64) {
            amount += day;
        }
        boolean enchanted = section.getBoolean("glowing", false);
        int modelData = section.getInt("model_data", 0);
        List<String> itemFlags = section.getStringList("item_flags");
        boolean hideTooltip = section.getBoolean("hide_tooltip", false);

        ItemBuilder builder = new ItemBuilder(material)
                .setName(name)
                .setLore(processedLore)
                .setAmount(amount)
                .setEnchanted(enchanted)
                .addFlagsFromConfig(new HashSet<>(itemFlags))
                .setCustomModelData(modelData)
                .setHideTooltip(hideTooltip);


        return builder.build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int button) {
        // A null requirement set skips the check and goes straight to claim.
        if (streakReward.getUnlockRequirements() != null && !Utils.isUnlocked(streakReward.getUnlockRequirements(), player)) {
            List<String> reqs = PluginUtils.getRequirementsLore(streakReward.getUnlockRequirements(), player);
            if (!reqs.isEmpty()) {
                for (String message : plugin.getLang().getStringList("MESSAGES.STREAK.NO_REQUIREMENTS")) {
                    if (message.contains("{1}")) {
                        for (String req : reqs) {
                            player.sendMessage(Utils.translate(message.replace("{1}", req)));
                        }
                    } else {
                        player.sendMessage(Utils.translate(message));
                    }
                }
            }
            return;
        }

        claim(player);
    }

    public void claim(Player player) {
        PlayerRewardData data = TheRewards.getInstance().getDatabase().getPlayerData(player.getUniqueId());
        StreakData streakData = data != null ? data.getStreakData() : null;

        if (streakData == null) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();

        long claim = streakData.getClaim();
        int streak = streakData.getStreak();
        // currentDay and streak both hold the stored streak count; the comparison uses currentDay
        // and the new values use streak.
        int currentDay = streakData.getStreak();

        if (currentDay < day) {
            PluginUtils.sendMessage(player, "MESSAGES.STREAK.NOT_AVAILABLE", plugin.getLang());
        } else if (currentDay > day) {
            PluginUtils.sendMessage(player, "MESSAGES.STREAK.CLAIMED", plugin.getLang());
        } else {
            if (PluginUtils.isDifferentDay(claim)) {
                int requiredSlots = streakReward.getRequiredSlots();
                PlayerInventory inventory = player.getInventory();
                int availableSlots = 0;
                if (requiredSlots != -1) {
                    // Count empty slots, skipping armor and offhand (36-40)
                    for (int i = 0; i < inventory.getSize(); i++) {
                        if (i < 36 || i > 40) {
                            if (inventory.getItem(i) == null) {
                                availableSlots++;
                            }
                        }
                    }
                    // This is the same empty-slot count as in RewardButton; -1 turns the check
                    // off.
                    if (availableSlots < requiredSlots) {
                        PluginUtils.sendMessage(player, "MESSAGES.STREAK.INSUFFICIENT_SPACE", plugin.getLang(), requiredSlots);
                        return;
                    }
                }
                PlayerClaimStreakEvent event = new PlayerClaimStreakEvent(player, currentDay);
                Bukkit.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    return;
                }

                // The claim time is set on the in-memory data before the save starts.
                streakData.setClaim(currentTimeMillis);
                int newStreak;
                // When reset_on_complete is set, claiming the last day (maxDay) sends the streak back to 1,
                // day 1 of the track. Otherwise it keeps growing beyond maxDay.
                if (streak + 1 > maxDay) {

                    if (plugin.getConf().getBoolean("config.streak.reset_on_complete")) {

                        newStreak = 1;
                    }else {
                        newStreak = streak + 1;
                    }
                } else {
                    newStreak = streak + 1;
                }
                streakData.setStreak(newStreak);
                // The highest streak compares against streak + 1 even when the stored streak was
                // reset to 1.
                if (streak + 1 > streakData.getStreakHigh()) {
                    streakData.setStreakHigh(streak + 1);
                }
                // Claim actions run only after the save finishes, back on the main thread, so
                // rewards are given from the persisted state.
                plugin.getDatabase().savePlayerData(data.getUuid()).thenRun(() -> {
                    plugin.getScheduler().runTask(() -> runClaimActions(player));
                });


                // Only the next day's slot is redrawn here, and this happens right away, without
                // waiting for the save.
                updateButton(player, currentDay +1);
            } else {
                long millis;
                // With exact delay the wait is 24 hours from the last claim, floored at 0; a claim
                // 20 hours ago gives 4 hours. Otherwise the wait runs until midnight.
                if (PluginUtils.useExactDelay()) {
                    long sinceLastClaim = System.currentTimeMillis() - claim;
                    millis = Math.max(Duration.ofHours(24).toMillis() - sinceLastClaim, 0);
                }else {
                    millis = PluginUtils.getTimeUntilMidnight();
                }

                String countdown = PluginUtils.millisToLongDHMS(millis);
                PluginUtils.sendMessage(player, "MESSAGES.STREAK.COUNTDOWN", plugin.getLang(), countdown);
            }
        }
    }

    private void updateButton(Player player, int newDay) {

        // After the last day there is no next slot to redraw.
        if (newDay > maxDay) return;

        Section streakItems = plugin.getLayouts().getSection("inventories.streak.items");
        if (streakItems == null) {
            return;
        }

        // The next day's streak reward is looked up by day, falling back to this button's reward
        // when none is configured.
        StreakButton newButton = new StreakButton(newDay, plugin.getRewardsManager().getStreakRewards().getOrDefault(newDay, streakReward), gui, slots, maxDay);
        ItemStack updatedItem = newButton.getButtonItem(player);


        int slotIndex = newDay - 1;
        // A day with no configured slot is skipped rather than indexing past the array.
        if (slotIndex < slots.length) {
            gui.updateItem(slots[slotIndex], updatedItem);
        }
    }

    private void runClaimActions(Player player) {
        Map<String, String> placeholders = new HashMap<>();
        // These placeholders are passed to the claim actions alongside the action list.
        placeholders.put("{day}", String.valueOf(day));
        placeholders.put("{rewards}", streakReward.getRewardName());
        plugin.getActionExecutor().finalExecuteActions(player, streakReward.getActions(), placeholders);
    }

    @Override
    public boolean isUpdateTask() {
        // Streak buttons never ask for periodic updates.
        return false;
    }

}
