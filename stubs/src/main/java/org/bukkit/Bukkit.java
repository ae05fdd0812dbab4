/*
 * Stand-in for the server API's Bukkit facade: each call is answered by the running stand-in
 * server.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

import standin.StandInServer;

public final class Bukkit {

    private static StandInServer server;

    private Bukkit() {
    }

    public static void setServer(StandInServer server) {
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.onlinePlayers();
    }

    /**
     * The online player with this name in any case, or null.
     */
    public static Player getPlayerExact(String name) {
        return server.onlinePlayer(name);
    }

    /**
     * A player with no name when the server has never seen this UUID.
     */
    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return server.offlinePlayer(uuid);
    }

    /**
     * Every player the server has seen, online ones included.
     */
    public static OfflinePlayer[] getOfflinePlayers() {
        return server.knownPlayers().toArray(new OfflinePlayer[0]);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }
}
