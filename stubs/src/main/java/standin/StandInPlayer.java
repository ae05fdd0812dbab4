/*
 * Stand-in for the server's player behind the API's Player and OfflinePlayer: what it is sent is
 * printed as "[<name>] <text>".
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Implements Player by printing to the server's output: messages, sounds and each filled slot of
 * an opened inventory become lines prefixed with the player's name.
 */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    boolean online;
    boolean op;
    int playTicks;
    Inventory openInventory;
    final Map<String, Boolean> permissions = new HashMap<>();

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * The ticks played, the only statistic that the stand-in keeps.
     */
    @Override
    public int getStatistic(Statistic statistic) {
        return playTicks;
    }

    @Override
    public void sendMessage(String message) {
        server.out.println("[" + name + "] " + message);
    }

    /**
     * What was set for this player, else the default in plugin.yml, else only as op.
     */
    @Override
    public boolean hasPermission(String permission) {
        if (permissions.containsKey(permission)) {
            return permissions.get(permission);
        }
        String value = server.pluginManager.getPermissionDefault(permission);
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean(value);
        }
        return "not op".equals(value) != op;
    }

    @Override
    public Location getLocation() {
        // Always a new default Location, as the server keeps no world.
        return new Location();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sendMessage("sound " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        sendMessage("inventory \"" + inventory.getTitle() + "\" " + inventory.getSize() + " slots");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                sendMessage("slot " + slot + ": " + item.getType() + " " + item.getItemMeta());
            }
        }
    }
}
