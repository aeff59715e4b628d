// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit;

import java.util.Locale;

/**
 * The materials the plug-in's files and code name, and a few dozen common ones. Adventure probes
 * {@code BLUE_ICE} and {@code NETHERITE_PICKAXE} to tell the game version.
 */
public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, GRASS_BLOCK, OAK_LOG, OAK_PLANKS, GLASS, TNT, BEACON,
    CHEST, ENDER_CHEST, HOPPER, OAK_DOOR, OAK_SIGN, TORCH,
    BARRIER, ARROW, SPECTRAL_ARROW, BOW,
    COAL, IRON_INGOT, GOLD_INGOT, GOLD_NUGGET, DIAMOND, EMERALD, NETHERITE_INGOT, REDSTONE, LAPIS_LAZULI, QUARTZ,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, BLUE_ICE,
    PAPER, BOOK, WRITABLE_BOOK, WRITTEN_BOOK, ENCHANTED_BOOK, MAP, COMPASS, CLOCK, NAME_TAG,
    PLAYER_HEAD, SKELETON_SKULL,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE,
    LIME_DYE, RED_DYE, GRAY_DYE,
    MINECART, CHEST_MINECART, TNT_MINECART, HOPPER_MINECART,
    BLAZE_POWDER, BLAZE_ROD, GLASS_BOTTLE, EXPERIENCE_BOTTLE, POTION, NETHER_STAR, ENDER_PEARL, ENDER_EYE,
    TOTEM_OF_UNDYING, FIREWORK_ROCKET,
    BREAD, APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, COOKED_BEEF, CAKE,
    IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, IRON_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE,
    DIAMOND_CHESTPLATE, ELYTRA;

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return !isAir();
    }

    /** The material with exactly that name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** Like {@link #getMaterial(String)}, ignoring case, a {@code minecraft:} prefix and spaces. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        if (normalized.startsWith("MINECRAFT:")) {
            normalized = normalized.substring("MINECRAFT:".length());
        }
        return getMaterial(normalized.replaceAll("[ -]+", "_"));
    }
}
