/*
 * Holds one reward's settings: countdown, flags, permission gating, menu slot and page, unlock
 * requirement maps, claim action strings, and an item appearance for each of five state names. The
 * name constructor fills every field with built-in defaults. The YamlDocument constructor reads
 * the same keys and falls back to those defaults for any missing state section. save() writes
 * every field back under the keys the YAML constructor reads, so a saved file loads back into the
 * same values. The Lombok getters return the live lists and map, so callers change this object's
 * state directly through them.
 */
package selvarel.us.therewards.manager.rewards;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.dvs.versioning.BasicVersioning;
import selvarel.us.therewards.libs.config.settings.dumper.DumperSettings;
import selvarel.us.therewards.libs.config.settings.general.GeneralSettings;
import selvarel.us.therewards.libs.config.settings.loader.LoaderSettings;
import selvarel.us.therewards.libs.config.settings.updater.UpdaterSettings;

@Getter
@Setter
public class Rewards {

    private String name;
    /**
     * The name constructor stores 5 minutes as TimeUnit.MINUTES.toSeconds(5) = 300, so the value
     * is held in seconds.
     */
    private long countdown;
    /**
     * Persisted under the keys oneTime, update and require_permission.enabled.
     */
    private boolean oneTime, update, require_permission;
    /**
     * requiredSlots is -1 after the name constructor; otherwise it is whatever the document holds.
     */
    private int page, requiredSlots;
    /**
     * slot is kept as a String ("11" by default) and saved as given, while page is an int.
     */
    private String permission, withoutPermission, slot;
    /**
     * Not final and has a setter; each map is a free-form key/value set, and the defaults use the
     * keys placeholder, condition, value, success and fail.
     */
    private List<Map<String, Object>> unlockRequirements = new ArrayList<>();
    /**
     * Final with no setter, so both constructors only append to it; list order is kept when saved.
     */
    private final ArrayList<String> actionsOnClaim = new ArrayList<>();
    /**
     * Keys are the state names available, incountdown, permission, onetime and locked. After
     * either constructor all five are present. HashMap iteration order means save() visits them in
     * no fixed order.
     */
    private final HashMap<String, AvailableData> availableDataMap = new HashMap<>();

    /**
     * Builds a complete default reward without reading any file; name must be non-null because it
     * is lowercased on the next lines.
     */
    public Rewards(String name) {
        this.name = name;
        this.countdown = TimeUnit.MINUTES.toSeconds(5);
        this.oneTime = false;
        this.update = false;
        this.requiredSlots = -1;
        this.require_permission = true;
        // Derived from the name, e.g. name "Basic" gives "rewards.basic".
        this.permission = "rewards." + name.toLowerCase();
        this.withoutPermission = "&6&lREWARD &8| &cYou need the reward.example permission to claim.";
        this.slot = "11";
        this.page = 1;
        // Action strings are stored verbatim, including their bracketed tags and options; nothing
        // here parses them.
        this.actionsOnClaim.add("[command] eco give %player_name% 10000 <delay=40>");
        this.actionsOnClaim.add("[chance=50] [command] say Hi %player_name%");
        this.actionsOnClaim.add("[player] /rewards");
        this.actionsOnClaim.add("[message] &aYou have correctly claimed your reward");
        this.actionsOnClaim.add("[sound] BLOCK_NOTE_BLOCK_HARP;1.0f;1.0f");
        this.actionsOnClaim.add("[broadcast] &8» &eThe player &7%player_name% &ehas claimed his &7Basic &ereward using &7&o(&a/rewards&7)");
        this.actionsOnClaim.add("[title] &a&lCLAIMED;&fsuccess;10;20;10");
        this.actionsOnClaim.add("[close]");
        // Positional arguments: material, amount, modelData, displayName, lore, itemFlags,
        // glowing, hideTooltip. The empty lore list is replaced by setLore below.
        AvailableData available = new AvailableData("CHEST_MINECART" ,1, 0, "&aBasic Reward",new ArrayList<>(), new HashSet<>(), false,false);
        ArrayList<String> availableLore = new ArrayList<>();
        availableLore.add("&8Daily Reward");
        availableLore.add("");
        availableLore.add(" &#6041FBDescription:");
        availableLore.add("  &8● &fHere you can claim a basic");
        availableLore.add("&f    reward every day.");
        availableLore.add("");
        availableLore.add(" &#6041FBInformation: ");
        // Braced tokens such as {state} are stored as literal text in the lore.
        availableLore.add("  &8● &fState: {state}");
        availableLore.add("  &8● &fRequired: &7¡None!");
        availableLore.add("");
        availableLore.add(" &#6041FBRewards: ");
        availableLore.add("  &8● &610.000 &fCoins");
        availableLore.add("  &8● &ex16 Golden Apples");
        availableLore.add("  &8● &dx1 Enchanted Apples");
        availableLore.add("");
        availableLore.add("&e ► Click here to claim!");
        // Replaces the empty lore passed to the constructor with the filled list.
        available.setLore(availableLore);
        availableDataMap.put("available", available);
        AvailableData inCountdown = new AvailableData("MINECART", 1, 0, "&cBasic Reward",new ArrayList<>(), new HashSet<>(), false, false);
        ArrayList<String> inCountdownLore = new ArrayList<>();
        inCountdownLore.add("&8Daily Reward");
        inCountdownLore.add("");
        inCountdownLore.add(" &#6041FBDescription:");
        inCountdownLore.add("  &8● &fHere you can claim a basic");
        inCountdownLore.add("&f    reward every day.");
        inCountdownLore.add("");
        inCountdownLore.add(" &#6041FBInformation: ");
        inCountdownLore.add("  &8● &fState: {state}");
        inCountdownLore.add("  &8● &fWaiting Time: &a{countdown}");
        inCountdownLore.add("  &8● &fRequired: &7¡None!");
        inCountdownLore.add("");
        inCountdownLore.add("&c ► Oh! You still can't claim");
        inCountdown.setLore(inCountdownLore);
        availableDataMap.put("incountdown", inCountdown);
        AvailableData noPermission = new AvailableData("TNT_MINECART", 1, 0, "&cBasic Reward",new ArrayList<>(), new HashSet<>(), false, false);
        ArrayList<String> permissionLore = new ArrayList<>();
        permissionLore.add("&8Daily Reward");
        permissionLore.add("");
        permissionLore.add(" &#6041FBDescription:");
        permissionLore.add("  &8● &fHere you can claim a basic");
        permissionLore.add("&f    reward every day.");
        permissionLore.add("");
        permissionLore.add(" &#6041FBInformation: ");
        permissionLore.add("  &8● &fState: {state}");
        permissionLore.add("  &8● &fRequired: &7¡None!");
        permissionLore.add("");
        permissionLore.add("&c ► You need to have rank &fUser &c!");
        noPermission.setLore(permissionLore);
        availableDataMap.put("permission", noPermission);
        AvailableData oneTime = new AvailableData("HOPPER_MINECART", 1, 0, "&cBasic Reward",new ArrayList<>(), new HashSet<>(), false, false);
        ArrayList<String> oneTimeLore = new ArrayList<>();
        oneTimeLore.add("&8Daily Reward");
        oneTimeLore.add("");
        oneTimeLore.add(" &#6041FBDescription:");
        oneTimeLore.add("  &8● &fHere you can claim a basic");
        oneTimeLore.add("&f    reward every day.");
        oneTimeLore.add("");
        oneTimeLore.add(" &#6041FBInformation: ");
        oneTimeLore.add("  &8● &fState: {state}");
        oneTimeLore.add("  &8● &fRequired: &7¡None!");
        oneTimeLore.add("");
        oneTimeLore.add("&c ► You can only claim this once!");
        oneTime.setLore(oneTimeLore);
        availableDataMap.put("onetime", oneTime);
        // The locked state uses its own lore layout, with a {requirements} line instead of the
        // Information block.
        AvailableData locked = new AvailableData("BARRIER", 1, 0, "&c&lLocked Reward",new ArrayList<>(), new HashSet<>(), false, false);
        ArrayList<String> lockedLore = new ArrayList<>();
        lockedLore.add("&8Daily Reward");
        lockedLore.add("");
        lockedLore.add(" &#6041FBDescription:");
        lockedLore.add("  &8● &fHere you can claim a basic");
        lockedLore.add("&f    reward every day.");
        lockedLore.add("");
        lockedLore.add(" &#6041FBRequirements:");
        lockedLore.add("  &8● {requirements}");
        lockedLore.add("");
        lockedLore.add("&c ► Complete all requirements to unlock!");
        locked.setLore(lockedLore);
        availableDataMap.put("locked", locked);
        // Built before the playtime map but added after it, so the list order is playtime first,
        // then money.
        Map<String, Object> moneyRequirement = new HashMap<>();
        moneyRequirement.put("placeholder", "%vault_eco_balance%");
        moneyRequirement.put("condition", ">=");
        moneyRequirement.put("value", "1000");
        moneyRequirement.put("success", "#4FFD4A ✔ Enough money. &7[Completed]");
        moneyRequirement.put("fail", "#FC3A3A ✖ You need at least $1000. &7[Not Completed]");

        Map<String, Object> playtimeRequirement = new HashMap<>();
        playtimeRequirement.put("placeholder", "%statistic_hours_played%");
        playtimeRequirement.put("condition", ">=");
        playtimeRequirement.put("value", "5");
        playtimeRequirement.put("success", "#4FFD4A ✔ Enough playtime. &7[Completed]");
        playtimeRequirement.put("fail", "#FC3A3A ✖ You need to play at least 5 hours. &7[Not Completed]");
        // List order is kept when saved under "requirements".
        this.unlockRequirements.add(playtimeRequirement);
        this.unlockRequirements.add(moneyRequirement);
    }

    /**
     * Reads a reward from a loaded document using the same keys that save() writes. For each of
     * the five states, either the document's section or the built-in default is used.
     */
    public Rewards(YamlDocument reward) {
        this.name = reward.getString("name");
        this.countdown = reward.getLong("countdown");
        this.oneTime = reward.getBoolean("oneTime");
        this.update = reward.getBoolean("update");
        this.requiredSlots = reward.getInt("requiredSlots");
        this.require_permission = reward.getBoolean("require_permission.enabled");
        this.permission = reward.getString("require_permission.permission");
        this.withoutPermission = reward.getString("require_permission.message");
        this.slot = reward.getString("slot");
        this.page = reward.getInt("page");
        this.unlockRequirements = new ArrayList<>();
        // Each map may have non-String keys; String.valueOf turns them into strings, e.g. a key 5
        // becomes "5". Values are copied as they are.
        for (Map<?, ?> requirement : reward.getMapList("requirements")) {
            HashMap<String, Object> reqMap = new HashMap<>();
            requirement.forEach((key, value) -> reqMap.put(String.valueOf(key), value));
            this.unlockRequirements.add(reqMap);
        }
        // Appends to the final list, which starts empty here.
        this.actionsOnClaim.addAll(reward.getStringList("actionsOnClaim"));
        // A fixed list whose order and names match the keys used by the name constructor and by
        // save(), so every state ends up in the map.
        List<String> states = Arrays.asList("available", "incountdown", "permission", "onetime", "locked");
        for (String state : states) {
            // Only the presence of the section decides. When it exists, every field comes from the
            // document through getState and is not merged with the defaults below.
            if(reward.contains(state)) {
                availableDataMap.put(state, getState(reward, state));
                continue;
            }
            AvailableData availableData;
            // These defaults duplicate the name constructor's. A change to one must be mirrored in
            // the other, or files without a state section will look different from new rewards.
            switch (state) {
                case "available" -> {
                    availableData = new AvailableData("CHEST_MINECART" ,1, 0, "&aBasic Reward",new ArrayList<>(), new HashSet<>(), false, false);
                    ArrayList<String> availableLore = new ArrayList<>();
                    availableLore.add("&8Daily Reward");
                    availableLore.add("");
                    availableLore.add(" &#6041FBDescription:");
                    availableLore.add("  &8● &fHere you can claim a basic");
                    availableLore.add("&f    reward every day.");
                    availableLore.add("");
                    availableLore.add(" &#6041FBInformation: ");
                    availableLore.add("  &8● &fState: {state}");
                    availableLore.add("  &8● &fRequired: &7¡None!");
                    availableLore.add("");
                    availableLore.add(" &#6041FBRewards: ");
                    availableLore.add("  &8● &610.000 &fCoins");
                    availableLore.add("  &8● &ex16 Golden Apples");
                    availableLore.add("  &8● &dx1 Enchanted Apples");
                    availableLore.add("");
                    availableLore.add("&e ► Click here to claim!");
                    availableData.setLore(availableLore);
                }
                case "incountdown" -> {
                    availableData = new AvailableData("MINECART", 1, 0, "&cBasic Reward",new ArrayList<>(), new HashSet<>(), false, false);
                    ArrayList<String> inCountdownLore = new ArrayList<>();
                    inCountdownLore.add("&8Daily Reward");
                    inCountdownLore.add("");
                    inCountdownLore.add(" &#6041FBDescription:");
                    inCountdownLore.add("  &8● &fHere you can claim a basic");
                    inCountdownLore.add("&f    reward every day.");
                    inCountdownLore.add("");
                    inCountdownLore.add(" &#6041FBInformation: ");
                    inCountdownLore.add("  &8● &fState: {state}");
                    inCountdownLore.add("  &8● &fWaiting Time: &a{countdown}");
                    inCountdownLore.add("  &8● &fRequired: &7¡None!");
                    inCountdownLore.add("");
                    inCountdownLore.add("&c ► Oh! You still can't claim");
                    availableData.setLore(inCountdownLore);
                }
                case "permission" -> {
                    availableData = new AvailableData("TNT_MINECART", 1, 0, "&cBasic Reward",new ArrayList<>(), new HashSet<>(), false, false);
                    ArrayList<String> permissionLore = new ArrayList<>();
                    permissionLore.add("&8Daily Reward");
                    permissionLore.add("");
                    permissionLore.add(" &#6041FBDescription:");
                    permissionLore.add("  &8● &fHere you can claim a basic");
                    permissionLore.add("&f    reward every day.");
                    permissionLore.add("");
                    permissionLore.add(" &#6041FBInformation: ");
                    permissionLore.add("  &8● &fState: {state}");
                    permissionLore.add("  &8● &fRequired: &7¡None!");
                    permissionLore.add("");
                    permissionLore.add("&c ► You need to have rank &fUser &c!");
                    availableData.setLore(permissionLore);
                }
                case "onetime" -> {
                    availableData = new AvailableData("HOPPER_MINECART", 1, 0, "&cBasic Reward",new ArrayList<>(), new HashSet<>(), false, false);
                    ArrayList<String> oneTimeLore = new ArrayList<>();
                    oneTimeLore.add("&8Daily Reward");
                    oneTimeLore.add("");
                    oneTimeLore.add(" &#6041FBDescription:");
                    oneTimeLore.add("  &8● &fHere you can claim a basic");
                    oneTimeLore.add("&f    reward every day.");
                    oneTimeLore.add("");
                    oneTimeLore.add(" &#6041FBInformation: ");
                    oneTimeLore.add("  &8● &fState: {state}");
                    oneTimeLore.add("  &8● &fRequired: &7¡None!");
                    oneTimeLore.add("");
                    oneTimeLore.add("&c ► You can only claim this once!");
                    availableData.setLore(oneTimeLore);
                }
                case "locked" -> {
                    availableData = new AvailableData("BARRIER", 1, 0, "&c&lLocked Reward",new ArrayList<>(), new HashSet<>(), false, false);
                    ArrayList<String> lockedLore = new ArrayList<>();
                    lockedLore.add("&8Daily Reward");
                    lockedLore.add("");
                    lockedLore.add(" &#6041FBDescription:");
                    lockedLore.add("  &8● &fHere you can claim a basic");
                    lockedLore.add("&f    reward every day.");
                    lockedLore.add("");
                    lockedLore.add(" &#6041FBRequirements:");
                    lockedLore.add("  &8● {requirements}");
                    lockedLore.add("");
                    lockedLore.add("&c ► Complete all requirements to unlock!");
                    availableData.setLore(lockedLore);
                }
                // Cannot be reached with the fixed list above. The throw lets availableData count
                // as definitely assigned before the put.
                default -> throw new IllegalStateException("Unexpected value: " + state);
            }
            availableDataMap.put(state, availableData);
        }
    }

    /**
     * Reads one state's sub-keys under a "<state>." prefix, e.g. state "locked" reads
     * "locked.material" and "locked.lore". The key names match updateAvailableDataInConfig, so
     * they round-trip. item_flags is copied into a HashSet, so duplicate flags collapse and list
     * order is lost.
     */
    public AvailableData getState(YamlDocument document, String state) {
        String material = document.getString(state + ".material");
        int amount = document.getInt(state + ".amount");
        int modelData = document.getInt(state + ".model_data");
        String displayName = document.getString(state + ".display_name");
        List<String> lore = document.getStringList(state + ".lore");
        List<String> itemFlags = document.getStringList(state + ".item_flags");
        boolean glowing = document.getBoolean(state + ".glowing");
        boolean hideTooltip = document.getBoolean(state + ".hide_tooltip");
        return new AvailableData(material, amount, modelData, displayName, lore, new HashSet<>(itemFlags), glowing, hideTooltip);
    }

    /**
     * Opens or creates rewards/<name>.yml in the plugin data folder, with the bundled
     * rewards/reward-example.yml as defaults. Auto-update uses the "file-version" key. Every field
     * is then overwritten with the in-memory value and written to disk.
     */
    public void save() {
        try {
            // The file name uses name exactly as given, e.g. "Basic" gives Basic.yml, while the
            // default permission uses the lowercased name.
            YamlDocument config = YamlDocument.create(
                    new File(TheRewards.getInstance().getDataFolder() + "/rewards/", name + ".yml"),
                    TheRewards.getInstance().getResource("rewards/reward-example.yml"),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().setVersioning(new BasicVersioning("file-version")).build()
            );

            config.set("name", name);
            config.set("countdown", countdown);
            config.set("oneTime", oneTime);
            config.set("update", update);

            config.set("requiredSlots", requiredSlots);
            config.set("require_permission.enabled", require_permission);
            config.set("require_permission.permission", permission);
            config.set("require_permission.message", withoutPermission);

            config.set("slot", slot);
            config.set("page", page);

            // Written as a list of maps, which the YAML constructor reads back through getMapList.
            config.set("requirements", unlockRequirements);
            config.set("actionsOnClaim", actionsOnClaim);

            // Writes every entry in the map, including any added through the getter. The YAML
            // constructor only reads back the five fixed state names.
            for (Map.Entry<String, AvailableData> entry : availableDataMap.entrySet()) {
                String state = entry.getKey();
                AvailableData data = entry.getValue();

                updateAvailableDataInConfig(state, data, config);
            }
            // Runs only after all set calls; if anything above throws, nothing is written.
            config.save();
        } catch (IOException e) {
            // Rethrown unchecked, so callers of save() are not forced to handle I/O failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * A null data value writes nothing, so that state keeps whatever the file or the bundled
     * defaults already hold. Item flags are copied into an ArrayList so they are stored as a list,
     * in the set's iteration order.
     */
    private void updateAvailableDataInConfig(String state, AvailableData data, YamlDocument config) {
        if (data != null) {
            config.set(state + ".material", data.getMaterial());
            config.set(state + ".amount", data.getAmount());
            config.set(state + ".model_data", data.getModelData());
            config.set(state + ".display_name", data.getDisplayName());
            config.set(state + ".lore", data.getLore());
            config.set(state + ".item_flags", new ArrayList<>(data.getItemFlags()));
            config.set(state + ".glowing", data.isGlowing());
            config.set(state + ".hide_tooltip", data.isHideTooltip());
        }
    }
}
