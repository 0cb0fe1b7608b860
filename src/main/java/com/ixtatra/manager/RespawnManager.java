/*
 * Gives a player a short countdown of protection after respawning. grantProtection stores the
 * seconds remaining, fires a start event, plays a sound and builds a boss bar, then schedules a
 * task that every 20 ticks lowers the count by one and refreshes the action bar and the boss bar.
 * When the count reaches zero or the player goes offline, the task calls removeProtection, which
 * cancels the task, removes the bar and fires the end event. No wall-clock expiry is stored, so
 * timing follows the task runs.
 */
package com.ixtatra.manager;

import com.ixtatra.api.event.ProtectionEvent;
import com.ixtatra.config.ConfigManager;
import com.ixtatra.config.MessageManager;
import com.ixtatra.scheduler.SchedulerAdapter;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RespawnManager {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final SchedulerAdapter scheduler;
    private final WorldManager worldManager;

    /**
     * Seconds of protection left for each player; an entry at 0 still counts as protected until
     * the next task run removes it.
     */
    private final Map<UUID, Integer> protectedPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();
    /**
     * Countdown task handle for each player; cancelTask stops it separately from the boss bar.
     */
    private final Map<UUID, Object> tasks = new ConcurrentHashMap<>();

    private FileConfiguration cfg;

    public RespawnManager(JavaPlugin plugin, ConfigManager configManager,
                           MessageManager messageManager, SchedulerAdapter scheduler,
                           WorldManager worldManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.scheduler = scheduler;
        this.worldManager = worldManager;
        this.cfg = configManager.getRespawnConfig();
    }

    public void grantProtection(Player player) {
        if (!cfg.getBoolean("respawn.enabled", true)) return;
        if (!worldManager.isFeatureEnabled("respawn", player.getWorld())) return;
        // Players with this permission get no entry, event or task.
        if (player.hasPermission("ixtatra.bypass.respawn")) return;

        int duration = cfg.getInt("respawn.duration", 10);
        UUID uuid = player.getUniqueId();

        // With the default of 10, the first run stores 9, the tenth stores 0, and the eleventh
        // sees 0 and removes protection, so there are eleven runs in all.
        protectedPlayers.put(uuid, duration);

        ProtectionEvent.RespawnStart event = new ProtectionEvent.RespawnStart(player, duration);
        Bukkit.getPluginManager().callEvent(event);

        if (cfg.getBoolean("respawn.sound.on-grant", true)) {
            String soundName = cfg.getString("respawn.sound.type", "ENTITY_PLAYER_LEVELUP");
            // An unknown sound name makes Sound.valueOf throw IllegalArgumentException; it is
            // ignored and the grant continues.
            try {
                player.playSound(player.getLocation(),
                        Sound.valueOf(soundName),
                        (float) cfg.getDouble("respawn.sound.volume", 1.0),
                        (float) cfg.getDouble("respawn.sound.pitch", 1.0));
            } catch (IllegalArgumentException ignored) {}
        }

        if (cfg.getBoolean("respawn.display.boss-bar", true)) {
            // Starts full, because duration/duration is 1. An unknown colour shows no bar, and the
            // countdown below still runs.
            try { setupBossBar(player, duration, duration); } catch (IllegalArgumentException ignored) {}
        }

        // Cancels a countdown left from an earlier grant, so only one task counts down this
        // player.
        cancelTask(uuid);
        Object task = scheduler.runRepeating(() -> {
            if (!player.isOnline()) {
                removeProtection(uuid);
                return;
            }

            // A missing entry reads as 0 and takes the removal path.
            int time = protectedPlayers.getOrDefault(uuid, 0);
            if (time <= 0) {
                removeProtection(uuid);
                return;
            }

            protectedPlayers.put(uuid, time - 1);

            if (cfg.getBoolean("respawn.display.action-bar", true)) {
                String msg = messageManager.get("respawn.action-bar")
                        .replace("%time%", String.valueOf(time - 1));
                player.sendActionBar(messageManager.parse(msg));
            }

            if (cfg.getBoolean("respawn.display.boss-bar", true)) {
                // The original duration stays the total, so progress falls in even steps: 9/10 =
                // 0.9 on the first run.
                updateBossBar(player, time - 1, duration);
            }
        }, 20L, 20L);

        tasks.put(uuid, task);
    }

    public void removeProtection(UUID uuid) {
        // Because of this guard, repeated calls do nothing, and the end event and message fire
        // once per grant.
        if (!protectedPlayers.containsKey(uuid)) return;
        protectedPlayers.remove(uuid);
        cancelTask(uuid);
        removeBossBar(uuid);

        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            ProtectionEvent.RespawnEnd event = new ProtectionEvent.RespawnEnd(player);
            Bukkit.getPluginManager().callEvent(event);

            if (cfg.getBoolean("respawn.display.chat-message", true)) {
                player.sendMessage(messageManager.parse(messageManager.get("respawn.ended")));
            }
        }
    }

    public boolean isProtected(UUID uuid) {
        return protectedPlayers.containsKey(uuid);
    }

    public int getTimeLeft(UUID uuid) {
        return protectedPlayers.getOrDefault(uuid, 0);
    }

    private void setupBossBar(Player player, int timeLeft, int total) {
        UUID uuid = player.getUniqueId();
        removeBossBar(uuid);

        // Created with an empty title; updateBossBar sets the title and the progress straight
        // away.
        BossBar bar = Bukkit.createBossBar("",
                BarColor.valueOf(cfg.getString("respawn.display.boss-bar-color", "GREEN")),
                BarStyle.SOLID);
        bar.addPlayer(player);
        bossBars.put(uuid, bar);

        updateBossBar(player, timeLeft, total);
    }

    private void updateBossBar(Player player, int timeLeft, int total) {
        BossBar bar = bossBars.get(player.getUniqueId());
        // There is no bar when boss bars are turned off or the colour name was invalid, so the
        // update is skipped.
        if (bar == null) return;
        String title = messageManager.get("respawn.boss-bar")
                .replace("%time%", String.valueOf(timeLeft));
        bar.setTitle(messageManager.parseLegacy(title));
        // Clamped to the 0..1 range that boss bar progress accepts.
        bar.setProgress(Math.max(0, Math.min(1, (double) timeLeft / total)));
    }

    private void cancelTask(UUID uuid) {
        Object task = tasks.remove(uuid);
        if (task != null) scheduler.cancel(task);
    }

    private void removeBossBar(UUID uuid) {
        BossBar bar = bossBars.remove(uuid);
        if (bar != null) {
            bar.removeAll();
            bar.setVisible(false);
        }
    }

    public void reload() {
        // Only later reads see the change; a running countdown keeps the duration it captured.
        cfg = configManager.getRespawnConfig();
    }

    public Map<UUID, Integer> getProtectedPlayers() {
        return Collections.unmodifiableMap(protectedPlayers);
    }
}
