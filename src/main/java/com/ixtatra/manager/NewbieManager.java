/*
 * Gives new players protection for a limited time. checkAndGrantProtection tests a configured
 * condition, and if the player qualifies, grantProtection stores an expiry timestamp, fires a
 * start event and shows a boss bar and a chat message. Expiry is enforced lazily, by isProtected
 * and by each player's boss bar task, and both paths lead to removeProtection. Ending protection,
 * whether by expiry or by command, adds the player to manuallyRemoved and persists that flag,
 * which blocks later automatic grants until addProtection clears it.
 */
package com.ixtatra.manager;

import com.ixtatra.api.event.ProtectionEvent;
import com.ixtatra.config.ConfigManager;
import com.ixtatra.config.MessageManager;
import com.ixtatra.scheduler.SchedulerAdapter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class NewbieManager {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final SchedulerAdapter scheduler;
    private final StorageManager storageManager;
    private final WorldManager worldManager;

    /**
     * Expiry instant in epoch milliseconds for each protected player.
     */
    private final Map<UUID, Long> protectedPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();
    /**
     * Scheduler handles for each player's boss bar refresh task, kept so removeBossBar can cancel
     * them.
     */
    private final Map<UUID, Object> tasks = new ConcurrentHashMap<>();
    /**
     * Players whose protection ended; checkAndGrantProtection skips them. removeProtection and
     * addProtection also write the same change to storage.
     */
    private final Set<UUID> manuallyRemoved = ConcurrentHashMap.newKeySet();

    private FileConfiguration cfg;

    public NewbieManager(JavaPlugin plugin, ConfigManager configManager,
                          MessageManager messageManager, SchedulerAdapter scheduler,
                          StorageManager storageManager, WorldManager worldManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.scheduler = scheduler;
        this.storageManager = storageManager;
        this.worldManager = worldManager;
        this.cfg = configManager.getNewbieConfig();
    }

    public void checkAndGrantProtection(Player player) {
        if (!cfg.getBoolean("newbie.enabled", true)) return;
        // Checked before the world and the condition, so a player whose protection ended, even by
        // expiry, is never granted it again automatically.
        if (manuallyRemoved.contains(player.getUniqueId())) return;
        if (!worldManager.isFeatureEnabled("newbie", player.getWorld())) return;

        String conditionType = cfg.getString("newbie.condition.type", "playtime");
        long conditionValue = cfg.getLong("newbie.condition.value", 3600);

        boolean qualifies = switch (conditionType.toLowerCase()) {
            case "playtime" -> {
                // PLAY_ONE_MINUTE is counted in ticks
                long playtime = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
                // At 20 ticks per second, 72000 ticks gives 3600 seconds, which is not below the
                // default 3600, so that player does not qualify.
                long seconds = playtime / 20;
                yield seconds < conditionValue;
            }
            case "first-join" -> {
                yield !storageManager.hasJoinedBefore(player.getUniqueId());
            }
            case "deaths" -> {
                int deaths = player.getStatistic(Statistic.DEATHS);
                yield deaths < conditionValue;
            }
            // An unrecognised condition type grants nothing.
            default -> false;
        };

        if (qualifies) {
            grantProtection(player);
        }
    }

    public void grantProtection(Player player) {
        UUID uuid = player.getUniqueId();
        // The condition value is read as seconds here, whatever the condition type; the default
        // 3600 puts the expiry 3,600,000 ms ahead.
        long expiry = System.currentTimeMillis() +
                (cfg.getLong("newbie.condition.value", 3600) * 1000L);
        // Stored before the boss bar is built, because setupBossBar reads the remaining time from
        // this map for its first title.
        protectedPlayers.put(uuid, expiry);

        ProtectionEvent.NewbieStart event = new ProtectionEvent.NewbieStart(player);
        Bukkit.getPluginManager().callEvent(event);

        if (cfg.getBoolean("newbie.display.boss-bar", true)) {
            // An unknown colour shows no bar.
            try { setupBossBar(player); } catch (IllegalArgumentException ignored) {}
        }

        if (cfg.getBoolean("newbie.display.chat-message", true)) {
            player.sendMessage(messageManager.parse(messageManager.get("newbie.granted")));
        }
    }

    public void removeProtection(UUID uuid) {
        protectedPlayers.remove(uuid);
        // Also runs when isProtected finds the expiry has passed, so expiry leaves the same
        // persisted flag as a manual removal.
        manuallyRemoved.add(uuid);
        storageManager.setNewbieRemoved(uuid, true);
        removeBossBar(uuid);

        Player player = Bukkit.getPlayer(uuid);
        // The event and the message go only to an online player; the stored state is cleared
        // either way.
        if (player != null && player.isOnline()) {
            ProtectionEvent.NewbieEnd event = new ProtectionEvent.NewbieEnd(player);
            Bukkit.getPluginManager().callEvent(event);

            if (cfg.getBoolean("newbie.display.chat-message", true)) {
                player.sendMessage(messageManager.parse(messageManager.get("newbie.removed")));
            }
        }
    }

    public void addProtection(UUID uuid) {
        manuallyRemoved.remove(uuid);
        storageManager.setNewbieRemoved(uuid, false);
        Player player = Bukkit.getPlayer(uuid);
        // For an offline player only the flag is cleared, and no expiry is stored.
        if (player != null) {
            grantProtection(player);
        }
    }

    public boolean isProtected(UUID uuid) {
        Long expiry = protectedPlayers.get(uuid);
        if (expiry == null) return false;
        // The first check after the expiry instant removes the entry and runs the full end path.
        if (System.currentTimeMillis() > expiry) {
            removeProtection(uuid);
            return false;
        }
        return true;
    }

    public long getTimeLeft(UUID uuid) {
        Long expiry = protectedPlayers.get(uuid);
        if (expiry == null) return 0;
        // Whole seconds, rounded toward zero and never negative: 2,500 ms left gives 2.
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    private void setupBossBar(Player player) {
        UUID uuid = player.getUniqueId();
        // Drops any previous bar and task for this player, so a repeated grant leaves only one of
        // each.
        removeBossBar(uuid);

        BossBar bar = Bukkit.createBossBar(
                messageManager.parseLegacy(
                        messageManager.get("newbie.boss-bar").replace("%time%",
                                String.valueOf(getTimeLeft(uuid)))),
                BarColor.valueOf(cfg.getString("newbie.display.boss-bar-color", "BLUE")),
                BarStyle.SOLID
        );
        bar.addPlayer(player);
        bossBars.put(uuid, bar);

        // First runs after 20 ticks, then every 20 ticks, until removeBossBar cancels it.
        tasks.put(uuid, scheduler.runRepeating(() -> {
            // isProtected may itself call removeProtection, which already removes the bar; this
            // second call then finds nothing to remove.
            if (!player.isOnline() || !isProtected(uuid)) {
                removeBossBar(uuid);
                return;
            }

            long timeLeft = getTimeLeft(uuid);
            long total = cfg.getLong("newbie.condition.value", 3600);
            bar.setTitle(messageManager.parseLegacy(
                    messageManager.get("newbie.boss-bar").replace("%time%", String.valueOf(timeLeft))));
            // Fraction of the configured total that is left, clamped to the 0..1 range: 900 of
            // 3600 seconds gives 0.25.
            bar.setProgress(Math.max(0, Math.min(1, (double) timeLeft / total)));
        }, 20L, 20L));
    }

    private void removeBossBar(UUID uuid) {
        Object task = tasks.remove(uuid);
        if (task != null) scheduler.cancel(task);
        BossBar bar = bossBars.remove(uuid);
        if (bar != null) {
            bar.removeAll();
            bar.setVisible(false);
        }
    }

    public void reload() {
        // Only later reads see the new settings; stored expiries and running bars are unchanged.
        cfg = configManager.getNewbieConfig();
    }

    public Map<UUID, Long> getProtectedPlayers() {
        // Read-only view of the live map, so it reflects later changes.
        return Collections.unmodifiableMap(protectedPlayers);
    }

    public Set<UUID> getManuallyRemoved() {
        return Collections.unmodifiableSet(manuallyRemoved);
    }
}
