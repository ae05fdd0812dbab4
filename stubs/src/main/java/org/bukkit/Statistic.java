/*
 * Stand-in for the server API's Statistic: the play-time statistic, counted in ticks.
 */
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE
}
