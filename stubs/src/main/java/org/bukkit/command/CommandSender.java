/*
 * Stand-in for the server API's CommandSender: the console or a player.
 */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
