// Stand-in for the Paper API: a player who has joined at some time.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    Player getPlayer();
    String getName();
    UUID getUniqueId();
}
