/*
 * Lets other plugins query and change combat tags, respawn and newbie protection and safe-zone
 * status, and trigger blood effects. Each call forwards to exactly one manager, passing the
 * player's UUID where that manager expects one. The five manager references are static state that
 * only the package-private init fills, so every method needs the plugin to be enabled first.
 */
package com.ixtatra;

import com.ixtatra.manager.BloodManager;
import com.ixtatra.manager.CombatManager;
import com.ixtatra.manager.NewbieManager;
import com.ixtatra.manager.RespawnManager;
import com.ixtatra.manager.SpawnManager;

import org.bukkit.entity.Player;

/**
 * Static facade for other plugins. It delegates to the managers handed over by IxtaTra.onEnable.
 */
public final class IxtaTraAPI {

    /**
     * These stay null until init runs. The public methods dereference them without a check, so an
     * early call throws NullPointerException.
     */
    private static CombatManager combatManager;
    private static BloodManager bloodManager;
    private static SpawnManager spawnManager;
    private static RespawnManager respawnManager;
    private static NewbieManager newbieManager;

    private IxtaTraAPI() {}

    /**
     * Package-private, so only classes in com.ixtatra can install the managers. A repeated call
     * replaces all five references.
     */
    static void init(CombatManager cm, BloodManager bm, SpawnManager sm,
                     RespawnManager rm, NewbieManager nm) {
        combatManager = cm;
        bloodManager = bm;
        spawnManager = sm;
        respawnManager = rm;
        newbieManager = nm;
    }

    public static boolean isInCombat(Player player) {
        return combatManager.isTagged(player.getUniqueId());
    }

    public static int getCombatTimeLeft(Player player) {
        return combatManager.getTimeLeft(player.getUniqueId());
    }

    public static void tagPlayer(Player attacker, Player victim) {
        combatManager.tag(attacker, victim);
    }

    public static void removeTag(Player player) {
        combatManager.removeTag(player.getUniqueId());
    }

    public static boolean hasRespawnProtection(Player player) {
        return respawnManager.isProtected(player.getUniqueId());
    }

    public static void removeRespawnProtection(Player player) {
        respawnManager.removeProtection(player.getUniqueId());
    }

    public static boolean hasNewbieProtection(Player player) {
        return newbieManager.isProtected(player.getUniqueId());
    }

    public static void removeNewbieProtection(Player player) {
        newbieManager.removeProtection(player.getUniqueId());
    }

    public static boolean isInSafeZone(Player player) {
        return spawnManager.isInSafeZone(player);
    }

    /**
     * The effect is placed at the victim's location at the moment of the call, and critical is
     * passed straight to spawnBlood.
     */
    public static void triggerBloodEffect(Player victim, boolean critical) {
        bloodManager.spawnBlood(victim.getLocation(), critical);
    }

    /**
     * Raw manager accessors for callers that need more than the wrappers above; each returns null
     * before init.
     */
    public static CombatManager getCombatManager() { return combatManager; }
    public static BloodManager getBloodManager() { return bloodManager; }
    public static SpawnManager getSpawnManager() { return spawnManager; }
    public static RespawnManager getRespawnManager() { return respawnManager; }
    public static NewbieManager getNewbieManager() { return newbieManager; }
}
