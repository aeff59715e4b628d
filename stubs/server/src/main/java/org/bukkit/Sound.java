// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit;

/**
 * The sounds the plug-in's files name.
 */
public enum Sound {
    BLOCK_CHEST_OPEN,
    BLOCK_NOTE_BLOCK_HARP,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_PLAYER_LEVELUP,
    UI_BUTTON_CLICK
}
