/*
 * Stand-in for the server API's SkullMeta: a player head's meta, which names whose head it is.
 */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);
}
