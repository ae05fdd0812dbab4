/*
 * Stand-in for the server API's PlayerCommandSendEvent: the command names that a joining client is
 * sent; listeners may remove names from it.
 */
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class PlayerCommandSendEvent extends PlayerEvent {

    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        super(player);
        this.commands = commands;
    }

    public Collection<String> getCommands() {
        return commands;
    }
}
