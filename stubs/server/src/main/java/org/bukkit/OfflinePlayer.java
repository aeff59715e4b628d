// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    int getStatistic(Statistic statistic);

    void incrementStatistic(Statistic statistic, int amount);

    void decrementStatistic(Statistic statistic, int amount);
}
