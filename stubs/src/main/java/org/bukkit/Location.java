/*
 * Stand-in for the server API's Location: the stand-in server has no world, so a player's location
 * carries nothing but is handed back to playSound.
 */
package org.bukkit;

public final class Location {
}
