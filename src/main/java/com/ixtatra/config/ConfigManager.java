/*
 * Copies config.yml, messages.yml and gui.yml from the plugin jar into the data folder when they
 * are absent, loads each into a FileConfiguration, and writes each back on request. loadAll must
 * run first: it registers every File in the files map that load and save look up, and until then
 * the getters return null and saves do nothing. The section getters and savers all resolve to the
 * single main config, so they share one object and one file.
 */
package com.ixtatra.config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final JavaPlugin plugin;
    private FileConfiguration mainConfig;
    private FileConfiguration messagesConfig;
    private FileConfiguration guiConfig;
    /**
     * Maps a resource name to its file in the data folder; only loadResource fills it.
     */
    private final Map<String, File> files = new HashMap<>();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Copies resources before parsing so a first start reads the bundled defaults; calling it
     * again rereads all three files from disk, discarding in-memory changes not yet saved.
     */
    public void loadAll() {
        loadResource("config.yml");
        loadResource("messages.yml");
        loadResource("gui.yml");
        mainConfig     = load("config.yml");
        messagesConfig = load("messages.yml");
        guiConfig      = load("gui.yml");
    }

    private void loadResource(String name) {
        File file = new File(plugin.getDataFolder(), name);
        // With replace set to false an existing file is kept, so a server owner's edits survive
        // every load.
        if (!file.exists()) plugin.saveResource(name, false);
        files.put(name, file);
    }

    private FileConfiguration load(String name) {
        File file = files.get(name);
        // A name never registered by loadResource yields an empty configuration instead of null,
        // so callers can still read defaults from it.
        if (file == null) return new YamlConfiguration();
        return YamlConfiguration.loadConfiguration(file);
    }

    private void save(FileConfiguration config, String name) {
        File file = files.get(name);
        if (file == null) return;
        // A failed write is only logged, so callers cannot detect it and the in-memory values stay
        // as set.
        try { config.save(file); }
        catch (IOException e) { plugin.getLogger().warning("[Config] Save failed " + name + ": " + e.getMessage()); }
    }

    public void saveMainConfig()     { save(mainConfig,     "config.yml"); }
    public void saveMessagesConfig() { save(messagesConfig, "messages.yml"); }
    public void saveGuiConfig()      { save(guiConfig,      "gui.yml"); }

    public FileConfiguration getMainConfig()     { return mainConfig; }
    public FileConfiguration getMessagesConfig() { return messagesConfig; }
    public FileConfiguration getGuiConfig()      { return guiConfig; }

    // All section accessors point to the single config.yml
    public FileConfiguration getCombatConfig()   { return mainConfig; }
    public FileConfiguration getBloodConfig()    { return mainConfig; }
    public FileConfiguration getSpawnConfig()    { return mainConfig; }
    public FileConfiguration getRespawnConfig()  { return mainConfig; }
    public FileConfiguration getNewbieConfig()   { return mainConfig; }
    public FileConfiguration getWorldsConfig()   { return mainConfig; }
    public FileConfiguration getProxyConfig()    { return mainConfig; }
    public FileConfiguration getDatabaseConfig() { return mainConfig; }

    /**
     * Each of these writes the whole config.yml, including changes made through any other section
     * getter.
     */
    public void saveCombatConfig()   { saveMainConfig(); }
    public void saveBloodConfig()    { saveMainConfig(); }
    public void saveSpawnConfig()    { saveMainConfig(); }
    public void saveRespawnConfig()  { saveMainConfig(); }
    public void saveNewbieConfig()   { saveMainConfig(); }
    public void saveWorldsConfig()   { saveMainConfig(); }
    public void saveProxyConfig()    { saveMainConfig(); }
    public void saveDatabaseConfig() { saveMainConfig(); }
}
