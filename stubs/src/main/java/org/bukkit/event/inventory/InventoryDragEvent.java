/*
 * Stand-in for the server API's InventoryDragEvent: an item dragged across the open inventory.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

public final class InventoryDragEvent extends InventoryInteractEvent {

    public InventoryDragEvent(Inventory inventory) {
        super(inventory);
    }
}
