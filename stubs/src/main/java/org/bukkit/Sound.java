/*
 * Stand-in for the server API's Sound: the sounds that the plug-in and its config.yml name.
 */
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING,
    UI_BUTTON_CLICK
}
