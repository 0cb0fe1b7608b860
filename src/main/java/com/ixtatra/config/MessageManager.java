/*
 * Serves message texts from the messages configuration supplied by ConfigManager and converts
 * their '&' colour codes with Adventure's legacy serializers. reload only fetches that
 * configuration object again, so new text appears only once ConfigManager returns the re-read
 * file.
 */
package com.ixtatra.config;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads texts from messages.yml and turns '&' colour codes into Adventure components.
 */
public class MessageManager {

    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.legacySection();

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private FileConfiguration messages;

    public MessageManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = configManager.getMessagesConfig();
    }

    public String get(String key) {
        String text = messages.getString(key);
        // A missing key gives a visible red notice that names the key, for example "&cMissing
        // message: general.reloaded", instead of null.
        return text != null ? text : "&cMissing message: " + key;
    }

    public String getRaw(String key) {
        String text = messages.getString(key);
        // Unlike get, this falls back to the bare key with no colour or prefix.
        return text != null ? text : key;
    }

    public Component parse(String text) {
        return AMPERSAND.deserialize(text == null ? "" : text);
    }

    /**
     * Same text with '§' codes, for APIs that take plain strings such as boss bar titles.
     */
    public String parseLegacy(String text) {
        // Passes through a component so that '&' codes come out as '§', for example "&cHi" becomes
        // "§cHi".
        return SECTION.serialize(parse(text));
    }

    public void reload() {
        this.messages = configManager.getMessagesConfig();
    }
}
