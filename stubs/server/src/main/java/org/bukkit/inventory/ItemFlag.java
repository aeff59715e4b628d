// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
