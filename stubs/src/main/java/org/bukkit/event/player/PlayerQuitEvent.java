/*
 * Stand-in for the server API's PlayerQuitEvent: fired when a player is leaving.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
