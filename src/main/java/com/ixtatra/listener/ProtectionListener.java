/*
 * Enforces spawn, respawn and newbie protection against player damage and keeps that protection
 * state current. onEntityDamage checks spawn PvP, spawn damage, the victim's respawn protection,
 * the victim's newbie protection and the attacker's newbie protection in that order, cancelling at
 * the first match and telling the attacker. Projectile launches and explosion block damage are
 * limited through SpawnManager by location. Respawning grants protection a tick later, joining may
 * grant newbie protection and saves and syncs player data, and attacking or walking to another
 * block can end respawn protection.
 */
package com.ixtatra.listener;

import com.ixtatra.IxtaTra;
import com.ixtatra.config.ConfigManager;
import com.ixtatra.manager.NewbieManager;
import com.ixtatra.manager.RespawnManager;
import com.ixtatra.manager.SpawnManager;
import com.ixtatra.manager.WorldManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class ProtectionListener implements Listener {

    private final IxtaTra plugin;
    private final SpawnManager spawnManager;
    private final RespawnManager respawnManager;
    private final NewbieManager newbieManager;
    private final WorldManager worldManager;
    private final ConfigManager configManager;

    public ProtectionListener(IxtaTra plugin, SpawnManager spawnManager,
                              RespawnManager respawnManager, NewbieManager newbieManager,
                              WorldManager worldManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.spawnManager = spawnManager;
        this.respawnManager = respawnManager;
        this.newbieManager = newbieManager;
        this.worldManager = worldManager;
        this.configManager = configManager;
    }

    /**
     * HIGH runs after the NORMAL handlers here and before CombatListener's HIGHEST one, which
     * skips a hit cancelled here.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;

        Player attacker = null;
        // Only a direct hit or a player's projectile yields an attacker here; TNT and pets leave
        // it null, unlike CombatListener.
        if (event.getDamager() instanceof Player p) attacker = p;
        else if (event.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player shooter) attacker = shooter;

        // Without a player attacker the victim fills both arguments, so the spawn rule is judged
        // from the victim alone.
        if (spawnManager.isPvPBlocked(attacker != null ? attacker : victim, victim)) {
            event.setCancelled(true);
            if (attacker != null) {
                attacker.sendMessage(plugin.getMessageManager().parse(
                        plugin.getMessageManager().get("spawn.pvp-blocked")));
            }
            return;
        }

        // This applies to any damager, mobs included, since it looks at the victim only.
        if (spawnManager.isDamageBlocked(victim)) {
            event.setCancelled(true);
            return;
        }

        if (respawnManager.isProtected(victim.getUniqueId())) {
            event.setCancelled(true);
            if (attacker != null) {
                attacker.sendMessage(plugin.getMessageManager().parse(
                        plugin.getMessageManager().get("respawn.protected")));
            }
            return;
        }

        if (newbieManager.isProtected(victim.getUniqueId())) {
            event.setCancelled(true);
            if (attacker != null) {
                attacker.sendMessage(plugin.getMessageManager().parse(
                        plugin.getMessageManager().get("newbie.victim-protected")));
            }
            return;
        }

        // A protected newbie cannot hurt another player; the victim is always a player in this
        // handler.
        if (attacker != null && newbieManager.isProtected(attacker.getUniqueId())) {
            boolean canAttackMobs = configManager.getNewbieConfig()
                    .getBoolean("newbie.can-attack-mobs", true);

            event.setCancelled(true);
            attacker.sendMessage(plugin.getMessageManager().parse(
                    plugin.getMessageManager().get("newbie.attacker-protected")));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity().getShooter() instanceof Player shooter)) return;

        if (spawnManager.isProjectileBlocked(shooter)) {
            event.setCancelled(true);
            shooter.sendMessage(plugin.getMessageManager().parse(
                    plugin.getMessageManager().get("spawn.projectile-blocked")));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onEntityExplode(EntityExplodeEvent event) {
        Location loc = event.getLocation();
        if (spawnManager.isTNTBlocked(loc)) {
            // Clearing the block list leaves the explosion itself but stops it breaking blocks;
            // entities near it are still damaged.
            event.blockList().clear();
        }
        // Both rules are tested on the same location, and either one alone clears the blocks.
        if (spawnManager.isCrystalBlocked(loc)) {
            event.blockList().clear();
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block-caused explosions are governed by the TNT rule.
        if (spawnManager.isTNTBlocked(event.getBlock().getLocation())) {
            event.blockList().clear();
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();

        // Grant protection one tick later, once the respawn has completed
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                respawnManager.grantProtection(player);
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Checked before the save starts, so the first-join condition still sees a first join
        newbieManager.checkAndGrantProtection(player);

        // Save player data to storage
        plugin.getStorageManager().savePlayerData(player.getUniqueId(), player.getName());
        plugin.getProxyManager().syncPlayerData(player);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerAttackRemovesProtection(EntityDamageByEntityEvent event) {
        // NORMAL runs before the HIGH damage handler and without ignoreCancelled, so melee removes
        // the attacker's protection even when the hit is cancelled; shots never remove it.
        if (!(event.getDamager() instanceof Player attacker)) return;

        if (respawnManager.isProtected(attacker.getUniqueId())) {
            boolean removeOnAttack = configManager.getRespawnConfig()
                    .getBoolean("respawn.remove-on-attack", true);
            if (removeOnAttack) {
                respawnManager.removeProtection(attacker.getUniqueId());
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        boolean keepUntilMove = configManager.getRespawnConfig()
                .getBoolean("respawn.keep-until-move", false);

        // Only a change of block X or Z counts; moving from x 10.2 to 10.9, jumping or turning in
        // place keeps protection.
        if (keepUntilMove && respawnManager.isProtected(player.getUniqueId())) {
            if (event.getFrom().getBlockX() != event.getTo().getBlockX()
                    || event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
                respawnManager.removeProtection(player.getUniqueId());
            }
        }
    }
}
