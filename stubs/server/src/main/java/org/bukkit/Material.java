// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit;

import java.util.Locale;

/**
 * The materials the plug-in's files, code and tests name, and those the libraries name: Adventure
 * probes {@code BLUE_ICE} and {@code NETHERITE_PICKAXE} to tell the game version.
 */
public enum Material {
    AIR, STONE, CHEST, HOPPER, OAK_DOOR, BARRIER, ARROW, COAL, DIAMOND, EMERALD, BLUE_ICE, PAPER, BOOK,
    WRITABLE_BOOK, WRITTEN_BOOK, MAP, CLOCK, PLAYER_HEAD, BLACK_STAINED_GLASS_PANE, MINECART,
    CHEST_MINECART, TNT_MINECART, HOPPER_MINECART, BLAZE_POWDER, GLASS_BOTTLE, EXPERIENCE_BOTTLE,
    FIREWORK_ROCKET, NETHERITE_PICKAXE;

    public boolean isAir() {
        return this == AIR;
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
        // Null gives null here; Bukkit's matchMaterial rejects a null name.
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
