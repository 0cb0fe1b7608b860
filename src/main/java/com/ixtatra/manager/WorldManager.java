/*
 * Reads and edits per-feature world filters stored under worlds.<feature> in the worlds config. A
 * feature is active in a world when its enabled flag (default true) is set and the world passes
 * the mode: whitelist requires the name to be listed, blacklist requires it to be absent, and any
 * other mode allows all worlds. Each setter writes through the shared config object and saves
 * immediately, and reload swaps in a fresh object.
 */
package com.ixtatra.manager;

import com.ixtatra.config.ConfigManager;

import java.util.List;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private FileConfiguration cfg;

    public WorldManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.cfg = configManager.getWorldsConfig();
    }

    /**
     * Checks if a feature is enabled for the given world.
     * @param feature the feature name (e.g., "spawn")
     * @param world the world to check
     * @return true if the feature should be active in this world
     */
    public boolean isFeatureEnabled(String feature, World world) {
        String basePath = "worlds." + feature;
        if (!cfg.getBoolean(basePath + ".enabled", true)) return false;
        // The mode is lowercased, so "Whitelist" works. With the defaults (blacklist, no list),
        // every world is allowed.
        String mode = cfg.getString(basePath + ".mode", "blacklist").toLowerCase();
        List<String> worlds = cfg.getStringList(basePath + ".worlds");
        String worldName = world.getName();
        return switch (mode) {
            case "whitelist" -> worlds.contains(worldName);
            case "blacklist" -> !worlds.contains(worldName);
            default -> true;
        };
    }

    /**
     * Returns the stored text without lowercasing, unlike the value used in isFeatureEnabled.
     */
    public String getMode(String feature) {
        return cfg.getString("worlds." + feature + ".mode", "blacklist");
    }

    public List<String> getWorldList(String feature) {
        return cfg.getStringList("worlds." + feature + ".worlds");
    }

    public void setMode(String feature, String mode) {
        cfg.set("worlds." + feature + ".mode", mode);
        configManager.saveWorldsConfig();
    }

    public void addWorld(String feature, String worldName) {
        List<String> worlds = getWorldList(feature);
        // A name already listed is skipped, so duplicates are never added and no save happens.
        if (!worlds.contains(worldName)) {
            worlds.add(worldName);
            cfg.set("worlds." + feature + ".worlds", worlds);
            configManager.saveWorldsConfig();
        }
    }

    public void removeWorld(String feature, String worldName) {
        List<String> worlds = getWorldList(feature);
        // The list is written and saved even when the name was not in it.
        worlds.remove(worldName);
        cfg.set("worlds." + feature + ".worlds", worlds);
        configManager.saveWorldsConfig();
    }

    public void toggleFeature(String feature, boolean enabled) {
        // Disabling a feature overrides the mode and list, making isFeatureEnabled false in every
        // world.
        cfg.set("worlds." + feature + ".enabled", enabled);
        configManager.saveWorldsConfig();
    }

    public void reload() {
        this.cfg = configManager.getWorldsConfig();
    }
}
