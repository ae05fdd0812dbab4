/*
 * Stand-in for the server API's OfflinePlayer: a player the server knows, online or not.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    /**
     * Null for a player the server has never seen.
     */
    String getName();

    UUID getUniqueId();

    int getStatistic(Statistic statistic);
}
