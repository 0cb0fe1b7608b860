/*
 * Turns player hits into blood effects: handleHit gates a hit on the config switch, the per-world
 * feature check, a percentage roll and a cancellable CombatTagEvent.Blood, then spawns configured
 * particles at the victim and optionally plays a sound. Every setting is read from the cached
 * blood configuration on each call, so reload only has to swap that reference for new values to
 * apply on the next hit.
 */
package com.ixtatra.manager;

import com.ixtatra.api.event.CombatTagEvent;
import com.ixtatra.config.ConfigManager;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Blood splatter — spawns particles on hit based on config.
 */
public class BloodManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final WorldManager worldManager;
    private final Random random = new Random();

    /**
     * Replaced as a whole by reload; the methods read keys from it at call time instead of keeping
     * values in fields.
     */
    private FileConfiguration cfg;

    public BloodManager(JavaPlugin plugin, ConfigManager configManager,
                        WorldManager worldManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.worldManager = worldManager;
        this.cfg = configManager.getBloodConfig();
    }

    /**
     * Called on damage events — spawns blood if conditions are met.
     */
    public void handleHit(Player victim, Player attacker, boolean critical) {
        if (!cfg.getBoolean("blood.enabled", true)) return;
        if (!worldManager.isFeatureEnabled("blood", victim.getWorld())) return;

        double chance = cfg.getDouble("blood.chance", 100);
        // nextDouble gives 0 up to but not including 1, so the roll runs from 0 to below 100: with
        // chance 25 a roll of 30 skips the hit and 20 passes, and a chance of 100 or more never
        // skips.
        if (random.nextDouble() * 100 > chance) return;

        CombatTagEvent.Blood event = new CombatTagEvent.Blood(victim, attacker, critical);
        Bukkit.getPluginManager().callEvent(event);
        // The event fires only after the chance roll succeeds, and a listener that cancels it
        // suppresses both the particles and the sound.
        if (event.isCancelled()) return;

        spawnBlood(victim.getLocation(), critical);

        if (cfg.getBoolean("blood.sound.enabled", true)) {
            playBloodSound(victim.getLocation());
        }
    }

    /**
     * Spawns blood particles at a location.
     */
    public void spawnBlood(Location location, boolean critical) {
        // Checked again because spawnBlood is public and can be called without going through
        // handleHit's gates.
        if (!cfg.getBoolean("blood.enabled", true)) return;

        int count = cfg.getInt("blood.particles.count", 8);
        double offsetX = cfg.getDouble("blood.particles.offset-x", 0.3);
        double offsetY = cfg.getDouble("blood.particles.offset-y", 0.3);
        double offsetZ = cfg.getDouble("blood.particles.offset-z", 0.3);
        double speed = cfg.getDouble("blood.particles.speed", 0.1);

        if (critical) {
            // The cast truncates: a count of 8 becomes 16 at multiplier 2.0 and 10 at 1.3.
            count = (int) (count * cfg.getDouble("blood.critical-multiplier", 2.0));
        }

        String particleType = cfg.getString("blood.particles.type", "REDSTONE");

        try {
            // The config name REDSTONE selects the DUST particle with a coloured DustOptions; any
            // other value is looked up as a Particle constant by its exact name.
            if (particleType.equals("REDSTONE")) {
                int r = cfg.getInt("blood.particles.color.r", 180);
                int g = cfg.getInt("blood.particles.color.g", 0);
                int b = cfg.getInt("blood.particles.color.b", 0);
                float size = (float) cfg.getDouble("blood.particles.size", 1.5);

                // Color.fromRGB rejects components outside 0 to 255 with IllegalArgumentException,
                // which the catch below absorbs, so a bad colour spawns nothing.
                Particle.DustOptions dust = new Particle.DustOptions(
                        Color.fromRGB(r, g, b), size);

                // The spawn point is raised one block from the given location, which for a player
                // is at the feet, so the particles appear around the body.
                location.getWorld().spawnParticle(Particle.DUST,
                        location.add(0, 1, 0), count, offsetX, offsetY, offsetZ, speed, dust);
            } else {
                // An unknown name makes valueOf throw IllegalArgumentException, caught below, so
                // an invalid type spawns no particles.
                Particle particle = Particle.valueOf(particleType);
                location.getWorld().spawnParticle(particle,
                        location.add(0, 1, 0), count, offsetX, offsetY, offsetZ, speed);
            }
        } catch (IllegalArgumentException ignored) {
            // Invalid particle type or color in config
        }
    }

    /**
     * Plays the blood hit sound.
     */
    private void playBloodSound(Location location) {
        String soundName = cfg.getString("blood.sound.type", "ENTITY_PLAYER_HURT");
        float volume = (float) cfg.getDouble("blood.sound.volume", 0.5);
        float pitch = (float) cfg.getDouble("blood.sound.pitch", 1.2);

        try {
            // An unknown sound name is dropped silently; the particles already spawned are
            // unaffected.
            Sound sound = Sound.valueOf(soundName);
            location.getWorld().playSound(location, sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {}
    }

    // ─── Reload ───────────────────────────────────────────────────────────

    public void reload() {
        this.cfg = configManager.getBloodConfig();
    }
}
