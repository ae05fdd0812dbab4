/*
 * Stand-in for the server API's ItemFlag: the flags that the plug-in and its config.yml name.
 */
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ADDITIONAL_TOOLTIP
}
