/*
 * Turns player-versus-player harm into combat tags and blood effects, and restricts players while
 * tagged. Melee and other damage, projectile hits, splash potions and lingering clouds each
 * resolve a player attacker, skip self-harm and victims in worlds where the "combat" feature is
 * off, then call CombatManager.tag. The remaining handlers read the tag state from CombatManager:
 * tagged players without the bypass permission lose chosen commands, chorus fruit, ender pearl
 * teleports and elytra take-off, quitting while tagged is passed to handleCombatLog, and death
 * clears the tag. Settings are read from the main config on every event.
 */
package com.ixtatra.listener;

import com.ixtatra.IxtaTra;
import com.ixtatra.config.ConfigManager;
import com.ixtatra.manager.BloodManager;
import com.ixtatra.manager.CombatManager;
import com.ixtatra.manager.WorldManager;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.projectiles.ProjectileSource;

public class CombatListener implements Listener {

    private final IxtaTra plugin;
    private final CombatManager combatManager;
    private final BloodManager bloodManager;
    private final WorldManager worldManager;
    private final ConfigManager configManager;

    public CombatListener(IxtaTra plugin, CombatManager combatManager,
                          BloodManager bloodManager, WorldManager worldManager,
                          ConfigManager configManager) {
        this.plugin = plugin;
        this.combatManager = combatManager;
        this.bloodManager = bloodManager;
        this.worldManager = worldManager;
        this.configManager = configManager;
    }

    /**
     * HIGHEST runs after ProtectionListener's HIGH handler, and a hit it cancelled is skipped, so a
     * protected hit draws no blood and tags nobody.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only players count as victims, so a player hitting a mob draws no blood and tags nobody.
        if (!(event.getEntity() instanceof Player victim)) return;

        FileConfiguration cfg = configManager.getCombatConfig();
        // Maps projectiles, primed TNT and tamed pets back to the player behind them; damage with
        // no player behind it ends here without blood or tag.
        Player attacker = resolveAttacker(event.getDamager());

        if (attacker == null) return;
        if (attacker.equals(victim)) return;

        // Blood effects run even when combat tagging is disabled
        boolean critical = isCritical(event);
        bloodManager.handleHit(victim, attacker, critical);

        // Tag combat only if globally enabled
        if (!cfg.getBoolean("combat.enabled", true)) return;
        // The world check uses the victim's world, so an attacker standing in another world does
        // not matter.
        if (!worldManager.isFeatureEnabled("combat", victim.getWorld())) return;
        // A shot tags only while projectile tagging is on, as in onProjectileHit.
        if (event.getDamager() instanceof Projectile && !cfg.getBoolean("combat.tag-on.projectiles", true)) return;

        combatManager.tag(attacker, victim);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onProjectileHit(ProjectileHitEvent event) {
        // A projectile that hits a block has no hit entity, and the pattern fails on null, so
        // nothing happens.
        if (!(event.getHitEntity() instanceof Player victim)) return;

        FileConfiguration cfg = configManager.getCombatConfig();
        if (!cfg.getBoolean("combat.tag-on.projectiles", true)) return;

        ProjectileSource source = event.getEntity().getShooter();
        // Shooters that are not players, such as dispensers, tag nobody.
        if (!(source instanceof Player attacker)) return;
        if (attacker.equals(victim)) return;
        if (!worldManager.isFeatureEnabled("combat", victim.getWorld())) return;

        combatManager.tag(attacker, victim);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPotionSplash(PotionSplashEvent event) {
        FileConfiguration cfg = configManager.getCombatConfig();
        if (!cfg.getBoolean("combat.tag-on.splash-potions", true)) return;
        // A potion thrown by anything other than a player tags nobody.
        if (!(event.getEntity().getShooter() instanceof Player attacker)) return;
        // Every affected player except the thrower is tagged, each against their own world,
        // whatever effect the potion carries.
        for (LivingEntity entity : event.getAffectedEntities()) {
            if (!(entity instanceof Player victim)) continue;
            if (victim.equals(attacker)) continue;
            if (!worldManager.isFeatureEnabled("combat", victim.getWorld())) continue;
            combatManager.tag(attacker, victim);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onLingeringPotion(AreaEffectCloudApplyEvent event) {
        FileConfiguration cfg = configManager.getCombatConfig();
        if (!cfg.getBoolean("combat.tag-on.lingering-potions", true)) return;
        // The cloud's source is the entity that created it; only a player source tags, and each
        // firing of the event tags again.
        if (!(event.getEntity().getSource() instanceof Player attacker)) return;
        for (LivingEntity entity : event.getAffectedEntities()) {
            if (!(entity instanceof Player victim)) continue;
            if (victim.equals(attacker)) continue;
            if (!worldManager.isFeatureEnabled("combat", victim.getWorld())) continue;
            combatManager.tag(attacker, victim);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!combatManager.isTagged(player.getUniqueId())) return;
        if (player.hasPermission("ixtatra.bypass.combat")) return;

        // The message begins with the slash, so substring(1) drops it and the first word is kept;
        // "/spawn home" gives "spawn", and "/essentials:spawn" stays "essentials:spawn" for
        // isCommandBlocked to judge.
        String command = event.getMessage().substring(1).split(" ")[0];
        if (combatManager.isCommandBlocked(command)) {
            event.setCancelled(true);
            // The %command% placeholder is filled with the command name as typed.
            player.sendMessage(plugin.getMessageManager().parse(
                    plugin.getMessageManager().get("combat.command-blocked")
                            .replace("%command%", command)));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (combatManager.isTagged(player.getUniqueId())) {
            // Only a quit while tagged is treated as a combat log; untagged quits are ignored.
            combatManager.handleCombatLog(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (combatManager.isTagged(player.getUniqueId())) {
            // Clearing the tag on death keeps the respawned player free of the restrictions below.
            combatManager.removeTag(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerItemConsume(PlayerItemConsumeEvent event) {
        FileConfiguration cfg = configManager.getCombatConfig();
        Player player = event.getPlayer();
        if (!combatManager.isTagged(player.getUniqueId())) return;
        if (player.hasPermission("ixtatra.bypass.combat")) return;

        Material type = event.getItem().getType();
        // Only chorus fruit is restricted; any other consumed item passes untouched.
        if (type == Material.CHORUS_FRUIT &&
                cfg.getBoolean("combat.restrictions.chorus-fruit", true)) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageManager().parse(
                    plugin.getMessageManager().get("combat.restricted.chorus-fruit")));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        FileConfiguration cfg = configManager.getCombatConfig();
        // This switch covers every teleport restriction, so the ender pearl check below needs both
        // keys enabled; teleports from commands or other causes are never cancelled here.
        if (!cfg.getBoolean("combat.restrictions.teleport", true)) return;

        Player player = event.getPlayer();
        if (!combatManager.isTagged(player.getUniqueId())) return;
        if (player.hasPermission("ixtatra.bypass.combat")) return;

        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        if (cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL &&
                cfg.getBoolean("combat.restrictions.ender-pearl", true)) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageManager().parse(
                    plugin.getMessageManager().get("combat.restricted.ender-pearl")));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onEntityToggleGlide(EntityToggleGlideEvent event) {
        FileConfiguration cfg = configManager.getCombatConfig();
        if (!cfg.getBoolean("combat.restrictions.elytra", true)) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!combatManager.isTagged(player.getUniqueId())) return;
        if (player.hasPermission("ixtatra.bypass.combat")) return;

        // Only starting a glide is cancelled; the event for stopping, with isGliding false, passes
        // so the player can land.
        if (event.isGliding()) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageManager().parse(
                    plugin.getMessageManager().get("combat.restricted.elytra")));
        }
    }

    /**
     * Checks run in order and the first match wins; an ender crystal gives null on purpose, and a
     * tamed wolf that bites resolves to its owner only while that owner is a Player, so an offline
     * owner gives null.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player shooter) return shooter;
        if (damager instanceof TNTPrimed tnt && tnt.getSource() instanceof Player source) return source;
        if (damager instanceof EnderCrystal) return null; // cannot resolve attacker
        if (damager instanceof Tameable tameable && tameable.isTamed() && tameable.getOwner() instanceof Player owner) return owner;
        return null;
    }

    private boolean isCritical(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return false;
        // A hit counts as critical when the attacker has fallen some distance, is off the ground
        // and is moving downward; a strike while still rising has positive Y velocity and gives
        // false.
        return attacker.getFallDistance() > 0 && !attacker.isOnGround() &&
                attacker.getVelocity().getY() < 0;
    }
}
