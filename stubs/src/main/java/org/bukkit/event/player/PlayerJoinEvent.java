/*
 * Stand-in for the server API's PlayerJoinEvent: fired when a player has joined.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
