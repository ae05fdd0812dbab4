/*
 * Stand-in for the server API's InventoryInteractEvent: a player's action in the open inventory,
 * which a listener may cancel.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

public abstract class InventoryInteractEvent {

    private final Inventory inventory;
    private boolean cancelled;

    protected InventoryInteractEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * The top inventory of the view that the player has open.
     */
    public Inventory getInventory() {
        return inventory;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
