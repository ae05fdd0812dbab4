/*
 * Stand-in for the server's player-head meta behind the API's SkullMeta.
 */
package standin;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Records the owning player only so toString can show its name.
 */
public final class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    private OfflinePlayer owner;

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " owner=" + (owner == null ? null : owner.getName());
    }
}
