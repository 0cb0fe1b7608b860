// Stand-in for the Paper API: player statistics.
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE, DEATHS }
