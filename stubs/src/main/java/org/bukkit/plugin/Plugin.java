/*
 * Stand-in for the server API's Plugin: a plug-in that the server knows by name.
 */
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
