/*
 * Stand-in for the server API's TabCompleter: suggests the word that a sender is typing.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
