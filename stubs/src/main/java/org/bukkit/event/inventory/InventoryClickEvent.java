/*
 * Stand-in for the server API's InventoryClickEvent: a click on a slot of the open inventory.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

public final class InventoryClickEvent extends InventoryInteractEvent {

    public InventoryClickEvent(Inventory inventory) {
        super(inventory);
    }
}
