/*
 * Stand-in for the server's item meta behind the API's ItemMeta. It is public, with the glint
 * override of newer servers, so that a plug-in can find and call that method by reflection.
 */
package standin;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore = List.of();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean glow;

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = List.copyOf(lore);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        this.glow = Boolean.TRUE.equals(override);
    }

    /**
     * How the stand-in server prints the item.
     */
    @Override
    public String toString() {
        return "name=\"" + displayName + "\" lore=" + lore + " flags=" + flags + " glow=" + glow;
    }
}
