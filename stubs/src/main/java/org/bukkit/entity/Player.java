/*
 * Stand-in for the server API's Player: an online player, who is also a command sender.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface Player extends OfflinePlayer, CommandSender {

    @Override
    String getName();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void openInventory(Inventory inventory);
}
