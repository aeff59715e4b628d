/*
 * Shows and claims one configured reward for a player. getButtonItem reads the player's stored
 * RewardData for the key and picks one of five templates (locked, permission, onetime,
 * incountdown, available) in a fixed order, filling {state} and {countdown}. clicked checks
 * permission, one-time use, cooldown, free inventory space and unlock requirements, in that order.
 * It then fires PlayerClaimRewardsEvent and, unless the event is cancelled, stores a new record,
 * saves it, and runs the claim actions on the scheduler once the save completes.
 */
package selvarel.us.therewards.utilities.menu.buttons;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.api.events.PlayerClaimRewardsEvent;
import selvarel.us.therewards.data.PlayerRewardData;
import selvarel.us.therewards.data.RewardData;
import selvarel.us.therewards.libs.theAPI.utilities.Utils;
import selvarel.us.therewards.libs.theAPI.utilities.item.ItemBuilder;
import selvarel.us.therewards.manager.rewards.AvailableData;
import selvarel.us.therewards.manager.rewards.Rewards;
import selvarel.us.therewards.utilities.PluginUtils;
import selvarel.us.therewards.utilities.menu.Controls;

public class RewardButton extends Controls {

    private final TheRewards plugin;
    private final String rewardKey;
    private final Rewards rewards;
    /**
     * getPage is overridden to return this field, not the page field inherited from Controls.
     */
    private final int page;

    public RewardButton(String rewardKey, Rewards rewards, int page) {
        this.plugin = TheRewards.getInstance();
        this.rewardKey = rewardKey;
        this.rewards = rewards;
        this.page = page;
    }

    @Override
    public ItemStack getButtonItem(Player player) {

        PlayerRewardData data = TheRewards.getInstance().getDatabase().getPlayerData(player.getUniqueId());
        RewardData rwData = data != null ? data.getRewardsData().get(rewardKey) : null;
        // With no stored record the countdown is 0, which is treated as already expired.
        long countdown = rwData != null ? rwData.getCountdown() : 0;

        String countdownText = null;
        // Example: a countdown 90,000 ms in the future gives millisToLongDHMS(90000); a past or
        // zero countdown shows "0".
        if (countdown > System.currentTimeMillis()) {
            countdownText = PluginUtils.millisToLongDHMS((countdown - System.currentTimeMillis()));
        } else {
            countdownText = "0";
        }

        // Requirements are checked first, so a locked reward shows the locked template even while
        // it is on cooldown.
        if (!Utils.isUnlocked(rewards.getUnlockRequirements(), player)) {

            // Replacements are passed as placeholder/value pairs; a missing template key gives
            // null, which createItem turns into stone.
            return createItem(rewards.getAvailableDataMap().get("locked"), player, "{state}", getMessage("MESSAGES.REWARDS.STATES.NO_REQUIREMENTS"), "{countdown}", countdownText);

        } else if (rewards.isRequire_permission() && !player.hasPermission(rewards.getPermission())) {

            return createItem(rewards.getAvailableDataMap().get("permission"), player, "{state}", getMessage("MESSAGES.REWARDS.STATES.PERMISSION"), "{countdown}", countdownText);

        } else if (rwData != null && rewards.isOneTime() && rwData.isOnTime()) {

            // The one-time state needs both the reward configured as one-time and the stored
            // record flagged by isOnTime.
            return createItem(rewards.getAvailableDataMap().get("onetime"), player, "{state}", getMessage("MESSAGES.REWARDS.STATES.ONE_TIME"), "{countdown}", countdownText);

        } else if (rwData != null && rwData.getCountdown() > System.currentTimeMillis()) {

            return createItem(rewards.getAvailableDataMap().get("incountdown"), player, "{state}", getMessage("MESSAGES.REWARDS.STATES.IN_COUNTDOWN"), "{countdown}", countdownText);

        } else {

            return createItem(rewards.getAvailableDataMap().get("available"), player, "{state}", getMessage("MESSAGES.REWARDS.STATES.AVAILABLE"), "{countdown}", countdownText);
        }

    }

    public String getMessage(String path) {
        return plugin.getLang().getString(path);
    }

    /**
     * The replacements array must hold an even number of entries, placeholder followed by value. A
     * null template or a blank material yields stone.
     */
    public ItemStack createItem(AvailableData availableData, Player player, String... replacements) {
        if (availableData == null) {
            return new ItemStack(Material.STONE);
        }

        String material = Utils.setPAPI(player, availableData.getMaterial());
        if (material == null || material.isEmpty()) {
            return new ItemStack(Material.STONE);
        }

        String name = availableData.getDisplayName();
        if (name == null || name.isEmpty()) {
            name = "";
        }
        name = Utils.setPAPI(player, name);
        // Replacements come as placeholder/value pairs
        for (int i = 0; i < replacements.length; i += 2) {
            // The name gets its pair replacements here and is colour-translated at build time,
            // after them.
            name = name.replace(replacements[i], replacements[i + 1]);
        }

        List<String> loreLines = availableData.getLore();
        List<String> processedLore = new ArrayList<>();

        for (String line : loreLines) {
            // In lore the order is placeholders, then translate, then the pair replacements.
            String processedLine = Utils.translate(Utils.setPAPI(player, line));
            for (int i = 0; i < replacements.length; i += 2) {
                processedLine = processedLine.replace(replacements[i], replacements[i + 1]);
            }

            // Only the first {requirements} in a line is used. Example: "- {requirements}!" with
            // requirements A and B gives two lines, "- A!" and "- B!".
            if (processedLine.contains("{requirements}")) {
                List<String> requirementsLore = PluginUtils.getRequirementsLore(rewards.getUnlockRequirements(), player);
                // A line that is only the token, apart from spaces, is replaced by the requirement
                // lines as they are, without the surrounding whitespace.
                if (processedLine.trim().equals("{requirements}")) {
                    processedLore.addAll(requirementsLore);
                } else {
                    String prefix = processedLine.substring(0, processedLine.indexOf("{requirements}"));
                    String suffix = processedLine.substring(processedLine.indexOf("{requirements}") + "{requirements}".length());
                    for (String req : requirementsLore) {
                        processedLore.add(prefix + req + suffix);
                    }
                }
            } else {
                processedLore.add(processedLine);
            }
        }



        int amount = availableData.getAmount();
        int modelData = availableData.getModelData();

        ItemBuilder builder = new ItemBuilder(material)
                .setName(Utils.translate(name))
                .setLore(processedLore)
                .setAmount(amount)
                .setEnchanted(availableData.isGlowing())
                .addFlagsFromConfig(availableData.getItemFlags())
                .setCustomModelData(modelData)
                .setHideTooltip(availableData.isHideTooltip());

        return builder.build();
    }

    @Override
    public void clicked(Player player, int slot, ClickType clickType, int button) {
        PlayerRewardData data = TheRewards.getInstance().getDatabase().getPlayerData(player.getUniqueId());
        RewardData rwData = data != null ? data.getRewardsData().get(rewardKey) : null;

        // A click from a player whose data is not loaded is ignored silently.
        if (data==null) {
            return;
        }else {
            // Unlike the display order, permission is checked here before the unlock requirements.
            if (rewards.isRequire_permission() && !player.hasPermission(rewards.getPermission())) {

                PluginUtils.sendMessageWhitPath(player, rewards.getWithoutPermission());
                return;

            }
            if (rwData != null && rewards.isOneTime() && rwData.isOnTime()) {

                PluginUtils.sendMessage(player, "MESSAGES.REWARDS.ONETIME", plugin.getLang(), rewardKey);
                return;

            }
            if (rwData != null && rwData.getCountdown() > System.currentTimeMillis()) {

                PluginUtils.sendMessage(player, "MESSAGES.REWARDS.COUNTDOWN", plugin.getLang(), PluginUtils.millisToLongDHMS(rwData.getCountdown() - System.currentTimeMillis()), rewardKey);
                return;
            }

            // A value of -1 turns the inventory space check off.
            int requiredSlots = rewards.getRequiredSlots();
            PlayerInventory inventory = player.getInventory();
            int availableSlots = 0;
            if (requiredSlots != -1) {
                // Count empty slots, skipping armor and offhand (36-40)
                for (int i = 0; i < inventory.getSize(); i++) {
                    // Only indexes outside 36..40 are counted. Example: requiredSlots 3 with two
                    // empty storage slots sends the insufficient space message and stops.
                    if (i < 36 || i > 40) {
                        if (inventory.getItem(i) == null) {
                            availableSlots++;
                        }
                    }
                }
                if (availableSlots < requiredSlots) {
                    PluginUtils.sendMessage(player, "MESSAGES.REWARDS.INSUFFICIENT_SPACE", plugin.getLang(), requiredSlots);
                    return;
                }
            }

            if (!Utils.isUnlocked(rewards.getUnlockRequirements(), player)) {
                List<String> reqs = PluginUtils.getRequirementsLore(rewards.getUnlockRequirements(), player);
                // If requirements are unmet but produce no lore lines, the click ends without any
                // message.
                if (!reqs.isEmpty()) {
                    for (String message : plugin.getLang().getStringList("MESSAGES.REWARDS.NO_REQUIREMENTS")) {
                        // A message line containing {1} is sent once per unmet requirement; other
                        // lines are sent once.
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

            // The first claim counts as 1; later claims add one to the stored count.
            int timesClaimed = rwData != null ? rwData.getTimesClaimed() + 1 : 1;
            PlayerClaimRewardsEvent event = new PlayerClaimRewardsEvent(player, rewards);
            // A listener can cancel the event, and then nothing is stored or saved.
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                // The record is replaced whole. The countdown is in seconds; a countdown of 3600
                // gives now + 3,600,000 ms.
                data.getRewardsData().put(rewardKey, new RewardData(rewardKey, System.currentTimeMillis() + rewards.getCountdown() * 1000L, rewards.isOneTime(), timesClaimed));
                // Claim actions run only after the save future completes, and are handed to the
                // scheduler.
                plugin.getDatabase().savePlayerData(data.getUuid()).thenRun(() -> {
                    plugin.getScheduler().runTask(() -> {
                        executeClaimActions(player);
                    });
                });
            }
        }
    }

    private void executeClaimActions(Player player) {
        plugin.getActionExecutor().finalExecuteActions(player, rewards.getActionsOnClaim());
    }

    @Override
    public boolean isUpdateTask() {
        // The periodic update flag comes from the reward config, not from the inherited field.
        return rewards.isUpdate();
    }

    @Override
    public int getPage() {
        return page;
    }
}
