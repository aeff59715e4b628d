/*
 * Holds one reward's settings: its timing, one-time and update flags, permission gate, menu slot
 * and page, requirement and claim-action strings, and an item look for each of four display states
 * keyed "available", "incountdown", "permission" and "onetime". The name constructor fills
 * everything with built-in defaults. The YamlDocument constructor reads the same keys and falls
 * back to identical defaults for any state section the file lacks. save() writes every field back
 * under those keys, so a saved file can be read again by the YamlDocument constructor. getState
 * and updateAvailableDataInConfig read and write a state's sub-keys.
 */
package selvarel.us.therewards.rewards;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.config.dvs.versioning.BasicVersioning;
import selvarel.us.therewards.libs.config.settings.dumper.DumperSettings;
import selvarel.us.therewards.libs.config.settings.general.GeneralSettings;
import selvarel.us.therewards.libs.config.settings.loader.LoaderSettings;
import selvarel.us.therewards.libs.config.settings.updater.UpdaterSettings;
import selvarel.us.therewards.manager.rewards.AvailableData;

/**
 * Plain holder whose collections are created once and never replaced. Callers reach them through
 * getters that return the live instances, so edits made through a getter are kept and written by
 * the next save().
 */
public class Rewards {

    private String name;
    /**
     * Stored in seconds. The default is 5 minutes, which is 300 seconds. The value is saved and
     * reloaded unchanged under the "countdown" key.
     */
    private long countdown;
    private boolean oneTime;
    private boolean update;
    private boolean require_permission;
    private int page;
    /**
     * Set to -1 by the name constructor. Otherwise it is read and written as a plain int; this
     * class gives it no meaning.
     */
    private int requiredSlots;
    private String permission;
    private String withoutPermission;
    /**
     * Kept as a String, not an int, both in memory and in the YAML file; the default is "11".
     */
    private String slot;
    /**
     * Final and filled only by the constructors. Both constructors append to an empty list, so the
     * contents equal the defaults or the file's list.
     */
    private final ArrayList<String> requirements = new ArrayList<>();
    private final ArrayList<String> actionsOnClaim = new ArrayList<>();
    /**
     * Maps a state key to the item shown for that state. Both constructors put exactly the four
     * keys, each with a non-null value.
     */
    private final HashMap<String, AvailableData> availableDataMap = new HashMap<>();

    /**
     * Constructor for creating a default Rewards object with preset values.
     * @param name The name of the reward.
     */
    public Rewards(String name) {
        // Setting default values
        this.name = name;
        // TimeUnit converts 5 minutes into 300 seconds, matching the unit the field holds.
        this.countdown = TimeUnit.MINUTES.toSeconds(5);
        this.oneTime = false;
        this.update = false;
        this.requiredSlots = -1;
        this.require_permission = true;
        // Derived from the name. For example, "Basic" gives "rewards.basic". A null name throws a
        // NullPointerException here.
        this.permission = "rewards." + name.toLowerCase();
        this.withoutPermission = "&6&lREWARD &8| &cYou need the reward.example permission to claim.";
        this.slot = "11";
        this.page = 1;
        // The default requirement list holds the single entry "none" rather than being empty.
        this.requirements.add("none");
        // Actions are kept as raw strings with their bracketed tags and placeholders. Nothing in
        // this class parses or runs them.
        this.actionsOnClaim.add("[command] eco give %player_name% 10000 <delay=40>");
        this.actionsOnClaim.add("[chance=50] [command] say Hi %player_name%");
        this.actionsOnClaim.add("[player] /rewards");
        this.actionsOnClaim.add("[message] &aYou have correctly claimed your reward");
        this.actionsOnClaim.add("[sound] BLOCK_NOTE_BLOCK_HARP;1.0f;1.0f");
        this.actionsOnClaim.add("[broadcast] &8» &eThe player &7%player_name% &ehas claimed his &7Basic &ereward using &7&o(&a/rewards&7)");
        this.actionsOnClaim.add("[title] &a&lCLAIMED;&fsuccess;10;20;10");
        this.actionsOnClaim.add("[close]");

        // Default availableDataMap configuration
        AvailableData availableData = new AvailableData("CHEST_MINECART", 1, 0, "&aBasic Reward", new ArrayList<>());
        List<String> availableLore = new ArrayList<>();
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
        // These keys must match the names in the YAML constructor's states array and the prefixes
        // save() writes. Otherwise a saved state would not be found on reload.
        availableDataMap.put("available", availableData);

        AvailableData countdownData = new AvailableData("MINECART", 1, 0, "&cBasic Reward", new ArrayList<>());
        List<String> countdownLore = new ArrayList<>();
        countdownLore.add("&8Daily Reward");
        countdownLore.add("");
        countdownLore.add(" &#6041FBDescription:");
        countdownLore.add("  &8● &fHere you can claim a basic");
        countdownLore.add("&f    reward every day.");
        countdownLore.add("");
        countdownLore.add(" &#6041FBInformation: ");
        countdownLore.add("  &8● &fState: {state}");
        countdownLore.add("  &8● &fWaiting Time: &a{countdown}");
        countdownLore.add("  &8● &fRequired: &7¡None!");
        countdownLore.add("");
        countdownLore.add("&c ► Oh! You still can't claim");
        countdownData.setLore(countdownLore);
        availableDataMap.put("incountdown", countdownData);

        AvailableData permissionData = new AvailableData("TNT_MINECART", 1, 0, "&cBasic Reward", new ArrayList<>());
        List<String> permissionLore = new ArrayList<>();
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
        permissionData.setLore(permissionLore);
        availableDataMap.put("permission", permissionData);

        AvailableData oneTimeData = new AvailableData("HOPPER_MINECART", 1, 0, "&cBasic Reward", new ArrayList<>());
        List<String> oneTimeLore = new ArrayList<>();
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
        oneTimeData.setLore(oneTimeLore);
        availableDataMap.put("onetime", oneTimeData);
    }

    /**
     * Constructor that initializes the object from a YamlDocument configuration.
     * @param document The YamlDocument containing the reward configuration.
     */
    public Rewards(YamlDocument document) {
        // Setting values from YamlDocument
        this.name = document.getString("name");
        // Scalar keys are read one by one, with the same key strings save() uses for writing.
        this.countdown = document.getLong("countdown");
        this.oneTime = document.getBoolean("oneTime");
        this.update = document.getBoolean("update");
        this.requiredSlots = document.getInt("requiredSlots");
        // Dotted paths address sub-keys of a "require_permission" section. The flag, the
        // permission node and the denial message share that one section.
        this.require_permission = document.getBoolean("require_permission.enabled");
        this.permission = document.getString("require_permission.permission");
        this.withoutPermission = document.getString("require_permission.message");
        this.slot = document.getString("slot");
        this.page = document.getInt("page");
        // The lists from the document are appended into the final fields instead of being stored
        // directly. This keeps the fields' identity fixed for getter callers.
        this.requirements.addAll(document.getStringList("requirements"));
        this.actionsOnClaim.addAll(document.getStringList("actionsOnClaim"));

        // Loading or setting default values for availableDataMap
        String[] states = {"available", "incountdown", "permission", "onetime"};
        for (String state : states) {
            // Only the presence of the whole section is checked. If the section exists, getState
            // reads all its sub-keys, and a missing sub-key inside it does not get the default
            // look.
            if (document.contains(state)) {
                availableDataMap.put(state, getState(document, state));
            } else {
                // Set default values if the state does not exist in the document
                AvailableData data;
                // These defaults repeat the name constructor's item looks. The two copies must be
                // kept equal, or new rewards and files lacking a section will look different.
                switch (state) {
                    case "available" -> {
                        data = new AvailableData("CHEST_MINECART", 1, 0, "&aBasic Reward", new ArrayList<>());
                        List<String> lore = new ArrayList<>();
                        lore.add("&8Daily Reward");
                        lore.add("");
                        lore.add(" &#6041FBDescription:");
                        lore.add("  &8● &fHere you can claim a basic");
                        lore.add("&f    reward every day.");
                        lore.add("");
                        lore.add(" &#6041FBInformation: ");
                        lore.add("  &8● &fState: {state}");
                        lore.add("  &8● &fRequired: &7¡None!");
                        lore.add("");
                        lore.add(" &#6041FBRewards: ");
                        lore.add("  &8● &610.000 &fCoins");
                        lore.add("  &8● &ex16 Golden Apples");
                        lore.add("  &8● &dx1 Enchanted Apples");
                        lore.add("");
                        lore.add("&e ► Click here to claim!");
                        data.setLore(lore);
                    }
                    case "incountdown" -> {
                        data = new AvailableData("MINECART", 1, 0, "&cBasic Reward", new ArrayList<>());
                        List<String> lore = new ArrayList<>();
                        lore.add("&8Daily Reward");
                        lore.add("");
                        lore.add(" &#6041FBDescription:");
                        lore.add("  &8● &fHere you can claim a basic");
                        lore.add("&f    reward every day.");
                        lore.add("");
                        lore.add(" &#6041FBInformation: ");
                        lore.add("  &8● &fState: {state}");
                        lore.add("  &8● &fWaiting Time: &a{countdown}");
                        lore.add("  &8● &fRequired: &7¡None!");
                        lore.add("");
                        lore.add("&c ► Oh! You still can't claim");
                        data.setLore(lore);
                    }
                    case "permission" -> {
                        data = new AvailableData("TNT_MINECART", 1, 0, "&cBasic Reward", new ArrayList<>());
                        List<String> lore = new ArrayList<>();
                        lore.add("&8Daily Reward");
                        lore.add("");
                        lore.add(" &#6041FBDescription:");
                        lore.add("  &8● &fHere you can claim a basic");
                        lore.add("&f    reward every day.");
                        lore.add("");
                        lore.add(" &#6041FBInformation: ");
                        lore.add("  &8● &fState: {state}");
                        lore.add("  &8● &fRequired: &7¡None!");
                        lore.add("");
                        lore.add("&c ► You need to have rank &fUser &c!");
                        data.setLore(lore);
                    }
                    case "onetime" -> {
                        data = new AvailableData("HOPPER_MINECART", 1, 0, "&cBasic Reward", new ArrayList<>());
                        List<String> lore = new ArrayList<>();
                        lore.add("&8Daily Reward");
                        lore.add("");
                        lore.add(" &#6041FBDescription:");
                        lore.add("  &8● &fHere you can claim a basic");
                        lore.add("&f    reward every day.");
                        lore.add("");
                        lore.add(" &#6041FBInformation: ");
                        lore.add("  &8● &fState: {state}");
                        lore.add("  &8● &fRequired: &7¡None!");
                        lore.add("");
                        lore.add("&c ► You can only claim this once!");
                        data.setLore(lore);
                    }
                    // Reached only if the states array gains a name without a case. Throwing also
                    // lets the compiler treat data as assigned on every path that reaches the put.
                    default -> throw new IllegalStateException("Unexpected value: " + state);
                }
                // Every state ends with a non-null entry, whether it comes from the file or from a
                // default.
                availableDataMap.put(state, data);
            }
        }
    }

    /**
     * Reads one state section into an AvailableData, using the sub-keys material, amount, model_data,
     * display_name and lore; save() writes the same sub-keys back.
     */
    public AvailableData getState(YamlDocument document, String state) {
        // Sub-keys are built by prefixing the state key. For example, "incountdown" reads
        // "incountdown.material", "incountdown.amount" and so on.
        String material = document.getString(state + ".material");
        int quantity = document.getInt(state + ".amount");
        int model_data = document.getInt(state + ".model_data");
        String display_name = document.getString(state + ".display_name");
        List<String> lore = document.getStringList(state + ".lore");
        return new AvailableData(material, quantity, model_data, display_name, lore);
    }

    /**
     * Writes this reward to its own YAML file. The file's existing content is loaded first, and
     * the bundled rewards/reward-example.yml serves as the defaults source. Auto-update is enabled
     * with a "file-version" versioning key. Every field is then set over the loaded values before
     * the file is written.
     */
    public void save() {
        YamlDocument configs;
        try {
            // The target is <dataFolder>/rewards/<name>.yml. For example, "Basic" gives
            // rewards/Basic.yml, so changing the name through setName makes later saves go to a
            // different file.
            configs = YamlDocument.create (
                    new File(TheRewards.getInstance().getDataFolder() +
                            "/rewards/", name + ".yml"),
                    TheRewards.getInstance().getResource("rewards/reward-example.yml"),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().setVersioning(new BasicVersioning("file-version")).build());

            // The keys written here must stay identical to those read by the YAML constructor, or
            // a round trip would lose values.
            configs.set("name", name);
            configs.set("countdown", countdown);
            configs.set("oneTime", oneTime);
            configs.set("update", update);
            configs.set("requiredSlots", requiredSlots);
            configs.set("require_permission.enabled", require_permission);
            configs.set("require_permission.permission", permission);
            configs.set("require_permission.message", withoutPermission);
            configs.set("slot", slot);
            configs.set("page", page);
            configs.set("requirements", requirements);
            configs.set("actionsOnClaim", actionsOnClaim);
            // HashMap iteration order is unspecified, but each state writes to its own section, so
            // order has no effect. A file section whose key is not in the map is left as it was
            // loaded.
            for (Map.Entry<String, AvailableData> entry : availableDataMap.entrySet()) {
                String state = entry.getKey();
                AvailableData data = entry.getValue();
                updateAvailableDataInConfig(state, data, configs);
            }
            // Nothing reaches disk until this call. An IOException from creating or saving the
            // document is rethrown unchecked.
            configs.save();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void updateAvailableDataInConfig(String state, AvailableData data, YamlDocument configs) {
        // A null entry is skipped, leaving that state's section in the file as loaded.
        if (data != null) {
            configs.set(state + ".material", data.getMaterial());
            configs.set(state + ".amount", data.getAmount());
            configs.set(state + ".model_data", data.getModelData());
            configs.set(state + ".display_name", data.getDisplayName());
            // Uses the same five sub-key names getState reads, so a state survives a save and
            // reload.
            configs.set(state + ".lore", data.getLore());
        }
    }

    /**
     * Returns the live list, not a copy. Additions or removals change this reward and are saved by
     * the next save().
     */
    public ArrayList<String> getRequirements() {
        return requirements;
    }

    public ArrayList<String> getActionsOnClaim() {
        return actionsOnClaim;
    }

    /**
     * Returns the live map. Putting a state here makes save() write it, while removing one only
     * stops save() from overwriting that section.
     */
    public HashMap<String, AvailableData> getAvailableDataMap() {
        return availableDataMap;
    }

    public String getName() {
        return name;
    }

    public long getCountdown() {
        return countdown;
    }

    public boolean isOneTime() {
        return oneTime;
    }

    public boolean isUpdate() {
        return update;
    }

    public boolean isRequire_permission() {
        return require_permission;
    }

    public int getPage() {
        return page;
    }

    public int getRequiredSlots() {
        return requiredSlots;
    }

    public String getPermission() {
        return permission;
    }

    public String getWithoutPermission() {
        return withoutPermission;
    }

    public String getSlot() {
        return slot;
    }

    /**
     * Changes only the field. The permission node derived from the old name is not recomputed, and
     * the next save() targets a file named after the new name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The value is taken as seconds, the same unit as the default of 300.
     */
    public void setCountdown(long countdown) {
        this.countdown = countdown;
    }

    public void setOneTime(boolean oneTime) {
        this.oneTime = oneTime;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public void setRequire_permission(boolean require_permission) {
        this.require_permission = require_permission;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setRequiredSlots(int requiredSlots) {
        this.requiredSlots = requiredSlots;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setWithoutPermission(String withoutPermission) {
        this.withoutPermission = withoutPermission;
    }

    /**
     * Stored as given, with no check that it parses as a number.
     */
    public void setSlot(String slot) {
        this.slot = slot;
    }
}
