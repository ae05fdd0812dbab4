/*
 * Stand-in for the server API's Material: the materials that the plug-in and its config.yml name.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    PLAYER_HEAD,
    GRAY_STAINED_GLASS_PANE;

    /**
     * Finds a material by name in any case, with or without the minecraft: namespace, spaces read
     * as underscores; null when there is none.
     */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
