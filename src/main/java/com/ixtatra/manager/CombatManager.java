/*
 * Tracks PvP combat tags per player UUID across four concurrent maps: remaining seconds, last
 * opponent, boss bar and the repeating countdown task. tag fires a cancellable CombatTagEvent and
 * then tags both sides. A player's first tag starts a once-per-second task that decrements the
 * timer and refreshes the action bar and boss bar, ends combat when the timer is at zero, and
 * hands off to handleCombatLog if the player is found offline. endCombat and handleCombatLog both
 * clear all four entries before doing anything else, and the timer entry doubles as the tagged
 * flag read by the queries.
 */
package com.ixtatra.manager;

import com.ixtatra.api.event.CombatTagEvent;
import com.ixtatra.config.ConfigManager;
import com.ixtatra.config.MessageManager;
import com.ixtatra.scheduler.SchedulerAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Core combat tracking engine.
 * Manages combat timers, display updates, punishments, and command blocking.
 */
public class CombatManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final SchedulerAdapter scheduler;
    private final WorldManager worldManager;
    private final ProxyManager proxyManager;

    // uuid → seconds remaining
    private final Map<UUID, Integer> combatTimers = new ConcurrentHashMap<>();
    // uuid → opponent uuid
    private final Map<UUID, UUID> combatOpponents = new ConcurrentHashMap<>();
    // uuid → boss bar
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();
    // uuid → scheduled task (for cancellation)
    private final Map<UUID, Object> scheduledTasks = new ConcurrentHashMap<>();

    /**
     * Swapped by reload and read on every tag and every countdown run, so most changed settings
     * apply at once, but an existing boss bar keeps the colour it was created with.
     */
    private FileConfiguration cfg;

    public CombatManager(JavaPlugin plugin, ConfigManager configManager,
                         MessageManager messageManager, SchedulerAdapter scheduler,
                         WorldManager worldManager, ProxyManager proxyManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.scheduler = scheduler;
        this.worldManager = worldManager;
        this.proxyManager = proxyManager;
        this.cfg = configManager.getCombatConfig();
    }

    // ─── Tagging ──────────────────────────────────────────────────────────

    public void tag(Player attacker, Player victim) {
        if (!cfg.getBoolean("combat.enabled", true)) return;
        // Only the attacker's world is checked, so the victim is tagged whenever the attacker's
        // world allows the feature.
        if (!worldManager.isFeatureEnabled("combat", attacker.getWorld())) return;

        CombatTagEvent event = new CombatTagEvent(attacker, victim);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;

        // Both players get the same duration, which is also the denominator of the boss bar's
        // progress.
        int duration = cfg.getInt("combat.tag-duration", 15);

        // Apply to both players
        applyTag(attacker, victim.getUniqueId(), duration);
        // Each side records the other as opponent, so a third player hitting one of them
        // overwrites only that side's opponent.
        applyTag(victim, attacker.getUniqueId(), duration);
    }

    private void applyTag(Player player, UUID opponentId, int duration) {
        UUID uuid = player.getUniqueId();
        // A countdown task runs exactly while the player has a timer entry, so only a first tag
        // starts one. Later hits overwrite the opponent, and the time only when reset is on.
        boolean wasTagged = combatTimers.containsKey(uuid);

        combatOpponents.put(uuid, opponentId);
        // Sent on every hit with the full configured duration, even when the local timer is not
        // reset.
        proxyManager.syncCombatTag(player, opponentId, duration);

        if (!wasTagged) {
            // First tag — send message + start task
            combatTimers.put(uuid, duration);
            sendTagMessage(player);
            // The timer is stored before the task starts, because the task treats a missing entry
            // as zero and would end combat on its first run.
            startCombatTask(player);
        } else {
            // Re-tag — reset timer if configured
            if (cfg.getBoolean("combat.reset-timer-on-hit", true)) {
                // Only the seconds are reset; the existing task keeps running, so no second task
                // is started. With reset off the countdown continues from where it was.
                combatTimers.put(uuid, duration);
            }
        }

        // Update boss bar. An unknown colour shows no bar, and the tag stands.
        if (cfg.getBoolean("combat.display.boss-bar", true)) {
            try { updateBossBar(player); } catch (IllegalArgumentException ignored) {}
        }
    }

    // ─── Tasks ────────────────────────────────────────────────────────────

    /**
     * Starts a repeating task for this player's combat countdown.
     */
    private void startCombatTask(Player player) {
        UUID uuid = player.getUniqueId();

        // The returned handle is opaque here and is only passed back to scheduler.cancel.
        Object task = scheduler.runRepeating(() -> {
            if (!player.isOnline()) {
                // Player logged off (combat log)
                handleCombatLog(uuid);
                return;
            }

            int time = combatTimers.getOrDefault(uuid, 0);
            if (time <= 0) {
                // Trace with duration 15: the first run, after 20 ticks, lowers 15 to 14, the
                // fifteenth lowers 1 to 0 and shows 0, and the sixteenth finds 0 and ends combat,
                // about 16 seconds after the last reset.
                endCombat(uuid);
                return;
            }

            combatTimers.put(uuid, time - 1);
            // The map is written before the displays so updateBossBar, which rereads the timer,
            // shows the same value as the action bar.
            updateDisplays(player, time - 1);

        }, 20L, 20L); // Runs every second

        scheduledTasks.put(uuid, task);
    }

    private void updateDisplays(Player player, int timeLeft) {
        if (cfg.getBoolean("combat.display.action-bar", true)) {
            String msg = messageManager.get("combat.action-bar")
                    .replace("%time%", String.valueOf(timeLeft));
            // %time% is replaced in the raw message before parsing, so the placeholder must appear
            // literally in the message text.
            player.sendActionBar(messageManager.parse(msg));
        }

        if (cfg.getBoolean("combat.display.boss-bar", true)) {
            try { updateBossBar(player); } catch (IllegalArgumentException ignored) {}
        }
    }

    private void updateBossBar(Player player) {
        UUID uuid = player.getUniqueId();
        int duration = cfg.getInt("combat.tag-duration", 15);
        int timeLeft = combatTimers.getOrDefault(uuid, 0);

        // The bar is created and shown to the player once, on the first update; later calls only
        // change title and progress. BarColor.valueOf throws IllegalArgumentException for an
        // unknown name, the callers catch it, and since computeIfAbsent then stores nothing,
        // creation is tried again on each update.
        BossBar bar = bossBars.computeIfAbsent(uuid, k -> {
            BossBar b = Bukkit.createBossBar("",
                    BarColor.valueOf(cfg.getString("combat.display.boss-bar-color", "RED")),
                    BarStyle.SOLID);
            b.addPlayer(player);
            return b;
        });

        String title = messageManager.get("combat.boss-bar")
                .replace("%time%", String.valueOf(timeLeft));
        // Boss bar titles take plain strings, hence the legacy conversion instead of parse.
        bar.setTitle(messageManager.parseLegacy(title));
        // The fraction of the configured duration clamped to 0..1: 9 of 15 gives 0.6, and a timer
        // above a duration lowered by reload shows a full bar.
        bar.setProgress(Math.max(0, Math.min(1, (double) timeLeft / duration)));
    }

    // ─── End Combat ───────────────────────────────────────────────────────

    public void endCombat(UUID uuid) {
        // State is removed before messages and events, so End listeners already see the player as
        // untagged. Nothing checks that the UUID was tagged, so an online untagged player still
        // gets the end message, sound and event.
        combatTimers.remove(uuid);
        combatOpponents.remove(uuid);
        cancelTask(uuid);
        removeBossBar(uuid);

        Player player = Bukkit.getPlayer(uuid);
        // Proxy sync and the End event happen only for an online player; an offline one is just
        // cleared.
        if (player != null && player.isOnline()) {
            // Send end message
            String msg = messageManager.get("combat.ended");
            player.sendMessage(messageManager.parse(msg));

            // Sound
            if (cfg.getBoolean("combat.display.sound-on-end", true)) {
                String soundName = cfg.getString("combat.sounds.end",
                        "ENTITY_EXPERIENCE_ORB_PICKUP");
                try {
                    player.playSound(player.getLocation(),
                            Sound.valueOf(soundName),
                            (float) cfg.getDouble("combat.sounds.volume", 1.0),
                            (float) cfg.getDouble("combat.sounds.pitch", 1.0));
                } catch (IllegalArgumentException ignored) {}
            }

            proxyManager.syncCombatEnd(player);

            // Fire end event
            Bukkit.getPluginManager().callEvent(new CombatTagEvent.End(player));
        }
    }

    // ─── Combat Log ───────────────────────────────────────────────────────

    public void handleCombatLog(UUID uuid) {
        // Clean up first
        combatTimers.remove(uuid);
        combatOpponents.remove(uuid);
        cancelTask(uuid);
        removeBossBar(uuid);

        // Cleanup has already run, so with combat logging off the player is simply untagged, with
        // no punishments and no console commands.
        if (!cfg.getBoolean("combat.combat-log.enabled", true)) return;

        List<String> punishments = cfg.getStringList("combat.combat-log.punishments");
        for (String punishment : punishments) {
            // Names match case-insensitively and unknown entries are skipped; entries run in list
            // order, so drop-inventory listed before kill empties the inventory first.
            switch (punishment.toLowerCase()) {
                case "drop-inventory" -> {
                    // getPlayer returns a Player only while one is online for this UUID; when it
                    // returns null the in-world punishments do nothing.
                    Player ghost = Bukkit.getOfflinePlayer(uuid).getPlayer();
                    if (ghost != null) {
                        // Each non-null stack is dropped at the player's location before the
                        // inventory is cleared.
                        Arrays.stream(ghost.getInventory().getContents())
                                .filter(Objects::nonNull)
                                .forEach(item -> ghost.getWorld()
                                        .dropItemNaturally(ghost.getLocation(), item));
                        ghost.getInventory().clear();
                    }
                }
                case "kill" -> {
                    Player ghost = Bukkit.getOfflinePlayer(uuid).getPlayer();
                    if (ghost != null) ghost.setHealth(0);
                }
                case "lightning" -> {
                    Player ghost = Bukkit.getOfflinePlayer(uuid).getPlayer();
                    if (ghost != null) ghost.getWorld().strikeLightning(ghost.getLocation());
                }
                case "broadcast" -> {
                    // Falls back to the UUID string when the server has no stored name for it.
                    String name = Bukkit.getOfflinePlayer(uuid).getName();
                    String msg = messageManager.get("combat.combat-log.broadcast")
                            .replace("%player%", name != null ? name : uuid.toString());
                    Bukkit.broadcast(messageManager.parse(msg));
                }
            }
        }

        // Console commands
        List<String> consoleCommands = cfg.getStringList("combat.combat-log.console-commands");
        // Every configured command runs from the console whatever punishments are listed, with
        // each %player% replaced by the name or, failing that, the UUID.
        for (String cmd : consoleCommands) {
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            String finalCmd = cmd.replace("%player%", name != null ? name : uuid.toString());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
        }
    }

    // ─── Queries ──────────────────────────────────────────────────────────

    public boolean isTagged(UUID uuid) {
        // The timer entry marks the tag: present from the first tag until endCombat or
        // handleCombatLog removes it.
        return combatTimers.containsKey(uuid);
    }

    public int getTimeLeft(UUID uuid) {
        // Zero both for an untagged player and for one whose countdown has just reached zero.
        return combatTimers.getOrDefault(uuid, 0);
    }

    public UUID getOpponent(UUID uuid) {
        return combatOpponents.get(uuid);
    }

    /**
     * Returns true if this command should be blocked for a combat-tagged player.
     */
    public boolean isCommandBlocked(String command) {
        // Only the command text is checked; whether the sender is tagged is left to the caller.
        if (!cfg.getBoolean("combat.block-commands", true)) return false;
        List<String> blocked = cfg.getStringList("combat.blocked-commands");
        String lower = command.toLowerCase().trim();
        // A prefix match after lowercasing and trimming, so the entry home blocks both "Home set"
        // and "homes".
        return blocked.stream().anyMatch(b -> lower.startsWith(b.toLowerCase()));
    }

    public void removeTag(UUID uuid) {
        // Ends combat the normal way, with end message, sound, proxy sync and End event, and with
        // no combat-log punishment.
        endCombat(uuid);
    }

    // ─── Helpers ──────────────────────────────────────────────────────────

    private void sendTagMessage(Player player) {
        // Reached only on a first tag, so re-hits refresh the timer without repeating chat, title
        // or sound.
        if (cfg.getBoolean("combat.display.chat-message", true)) {
            player.sendMessage(messageManager.parse(
                    messageManager.get("combat.tagged")));
        }
        if (cfg.getBoolean("combat.display.title", false)) {
            String title = messageManager.get("combat.title");
            String subtitle = messageManager.get("combat.subtitle");
            player.showTitle(Title.title(
                    messageManager.parse(title),
                    messageManager.parse(subtitle)));
        }
        if (cfg.getBoolean("combat.display.sound-on-tag", true)) {
            String soundName = cfg.getString("combat.sounds.tag", "ENTITY_ARROW_HIT_PLAYER");
            try {
                player.playSound(player.getLocation(),
                        Sound.valueOf(soundName),
                        (float) cfg.getDouble("combat.sounds.volume", 1.0),
                        (float) cfg.getDouble("combat.sounds.pitch", 1.0));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    private void cancelTask(UUID uuid) {
        // Removing before cancelling turns a second call for the same UUID into a no-op, which
        // matters because endCombat and handleCombatLog both call this.
        Object task = scheduledTasks.remove(uuid);
        if (task != null) scheduler.cancel(task);
    }

    private void removeBossBar(UUID uuid) {
        BossBar bar = bossBars.remove(uuid);
        if (bar != null) {
            // Detaches the player before hiding the bar; the instance is no longer referenced from
            // the map after this.
            bar.removeAll();
            bar.setVisible(false);
        }
    }

    // ─── Shutdown ─────────────────────────────────────────────────────────

    public void shutdown() {
        // The keys are copied first because endCombat removes them during iteration. Players still
        // tagged at shutdown have not logged out, so their combat ends without punishment.
        new HashSet<>(combatTimers.keySet()).forEach(this::endCombat);
        // endCombat already removed the bars of tagged players; this clears any that are left.
        bossBars.values().forEach(b -> { b.removeAll(); b.setVisible(false); });
        bossBars.clear();
    }

    // ─── Reload ───────────────────────────────────────────────────────────

    public void reload() {
        // Running countdowns keep their current seconds; the new duration applies on the next tag
        // or reset, while boss bar progress uses it from the next update.
        this.cfg = configManager.getCombatConfig();
    }

    public Map<UUID, Integer> getCombatTimers() {
        // A read-only view over the live map, so callers see later changes but cannot add or
        // remove tags.
        return Collections.unmodifiableMap(combatTimers);
    }
}
