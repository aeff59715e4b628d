// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/**
 * Keyed values stored on an item's meta, implemented by the host.
 */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value under the key, or null when there is none or it is of another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
