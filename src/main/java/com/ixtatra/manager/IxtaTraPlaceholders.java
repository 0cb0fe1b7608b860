/*
 * Answers PlaceholderAPI requests under the "ixtatra" prefix by reading live state from the
 * combat, respawn, newbie and spawn managers passed in at construction. Each request lowercases
 * the parameter and dispatches on it. Booleans come back as "Yes"/"No" and numbers as strings,
 * while unknown parameters yield null so PlaceholderAPI leaves them unhandled.
 */
package com.ixtatra.manager;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Registers the "ixtatra" PlaceholderAPI placeholders.
 */
public class IxtaTraPlaceholders extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final CombatManager combatManager;
    private final NewbieManager newbieManager;
    private final RespawnManager respawnManager;
    private final SpawnManager spawnManager;

    public IxtaTraPlaceholders(JavaPlugin plugin, CombatManager combatManager,
                                  NewbieManager newbieManager, RespawnManager respawnManager,
                                  SpawnManager spawnManager) {
        this.plugin = plugin;
        this.combatManager = combatManager;
        this.newbieManager = newbieManager;
        this.respawnManager = respawnManager;
        this.spawnManager = spawnManager;
    }

    @Override public @NotNull String getIdentifier() { return "ixtatra"; }
    @Override public @NotNull String getAuthor() { return "IxtaTra"; }
    @Override public @NotNull String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Without a player there is no UUID to look up, so the placeholder renders as blank text
        // rather than being left unhandled.
        if (player == null) return "";
        UUID uuid = player.getUniqueId();
        // Lowercasing makes matching case-insensitive, e.g. "IN_COMBAT" resolves the same as
        // "in_combat".
        return switch (params.toLowerCase()) {
            case "in_combat" -> combatManager.isTagged(uuid) ? "Yes" : "No";
            case "combat_time" -> String.valueOf(combatManager.getTimeLeft(uuid));
            case "combat_opponent" -> {
                UUID opp = combatManager.getOpponent(uuid);
                if (opp == null) yield "None";
                // The opponent may be offline or never seen by the server, so the name can be null
                // and falls back to "Unknown".
                String name = Bukkit.getOfflinePlayer(opp).getName();
                yield name != null ? name : "Unknown";
            }
            case "has_respawn_protection" -> respawnManager.isProtected(uuid) ? "Yes" : "No";
            case "respawn_time" -> String.valueOf(respawnManager.getTimeLeft(uuid));
            case "has_newbie_protection" -> newbieManager.isProtected(uuid) ? "Yes" : "No";
            case "newbie_time" -> String.valueOf(newbieManager.getTimeLeft(uuid));
            case "in_safe_zone" -> spawnManager.isInSafeZone(player) ? "Yes" : "No";
            case "spawn_radius" -> String.valueOf(spawnManager.getRadius());
            // Null, unlike the empty string above, tells PlaceholderAPI this expansion does not
            // know the parameter.
            default -> null;
        };
    }
}
