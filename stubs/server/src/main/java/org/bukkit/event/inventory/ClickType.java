// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT
}
