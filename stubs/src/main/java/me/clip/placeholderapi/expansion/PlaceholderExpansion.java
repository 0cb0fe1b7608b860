// Stand-in for PlaceholderAPI: the base class of a placeholder expansion.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    /** Null means the placeholder is not handled. */
    public abstract String onPlaceholderRequest(Player player, String params);

    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
