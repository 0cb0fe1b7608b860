/*
 * Sends combat and player data to a proxy over plugin messaging channels. initialize registers the
 * channels only when the proxy config enables it, and until then the sync methods, the receiver
 * and shutdown all return early. Each outgoing payload is built with DataOutputStream as an action
 * string followed by fields in a fixed order, and the receiver reads them back in that same order,
 * only logging what arrives. reload removes the registrations with shutdown before reading the new
 * config and registering again.
 */
package com.ixtatra.manager;

import com.ixtatra.config.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class ProxyManager implements PluginMessageListener {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private FileConfiguration cfg;
    /**
     * Set by initialize and reload; checked first by each sync method, the receiver and shutdown.
     */
    private boolean enabled = false;
    private String proxyType = "velocity";

    private static final String CHANNEL_COMBAT = "ixtatra:combat";
    private static final String CHANNEL_DATA = "ixtatra:data";
    /**
     * Registered only when the proxy type is bungeecord or waterfall.
     */
    private static final String CHANNEL_BUNGEECORD = "BungeeCord";

    public ProxyManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.cfg = configManager.getProxyConfig();
    }

    public void initialize() {
        enabled = cfg.getBoolean("proxy.enabled", false);
        if (!enabled) return;

        // Lower-cased so the type comparisons below ignore case.
        proxyType = cfg.getString("proxy.type", "velocity").toLowerCase();

        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL_COMBAT);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL_DATA);
        // One listener instance serves both channels; onPluginMessageReceived tells them apart by
        // the channel argument.
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL_COMBAT, this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL_DATA, this);

        if (proxyType.equals("bungeecord") || proxyType.equals("waterfall")) {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL_BUNGEECORD);
            plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL_BUNGEECORD, this);
        }

        plugin.getLogger().info("[Proxy] " + proxyType + " support enabled.");
    }

    public void syncCombatTag(Player player, UUID opponent, int duration) {
        if (!enabled) return;
        if (!cfg.getBoolean("proxy.sync-combat", true)) return;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order is the wire format: action, player UUID, opponent UUID, then a 4-byte
            // int. Each string is a 2-byte length followed by modified UTF-8 bytes, and the
            // receiver must read in exactly this order.
            out.writeUTF("combat_tag");
            out.writeUTF(player.getUniqueId().toString());
            out.writeUTF(opponent.toString());
            out.writeInt(duration);
            player.sendPluginMessage(plugin, CHANNEL_COMBAT, bytes.toByteArray());
        } catch (IOException e) {
            plugin.getLogger().warning("[Proxy] Failed to sync combat tag: " + e.getMessage());
        }
    }

    /**
     * Unlike syncCombatTag, there is no separate config switch; this sends whenever the proxy is
     * enabled.
     */
    public void syncCombatEnd(Player player) {
        if (!enabled) return;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("combat_end");
            out.writeUTF(player.getUniqueId().toString());
            player.sendPluginMessage(plugin, CHANNEL_COMBAT, bytes.toByteArray());
        } catch (IOException e) {
            plugin.getLogger().warning("[Proxy] Failed to sync combat end: " + e.getMessage());
        }
    }

    public void syncPlayerData(Player player) {
        if (!enabled) return;
        // Off by default, while combat sync defaults to on.
        if (!cfg.getBoolean("proxy.sync-player-data", false)) return;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("player_data");
            out.writeUTF(player.getUniqueId().toString());
            out.writeUTF(player.getName());
            player.sendPluginMessage(plugin, CHANNEL_DATA, bytes.toByteArray());
        } catch (IOException e) {
            plugin.getLogger().warning("[Proxy] Failed to sync player data: " + e.getMessage());
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!enabled) return;

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            // The action is read before the channel is checked, so messages on every registered
            // channel are parsed this far, but only the two combat actions are handled further;
            // anything else is dropped without a log line.
            String action = in.readUTF();

            if (channel.equals(CHANNEL_COMBAT)) {
                switch (action) {
                    case "combat_tag" -> {
                        String uuid = in.readUTF();
                        // opponent and duration are read but not used
                        in.readUTF();
                        in.readInt();
                        plugin.getLogger().info("[Proxy] Received combat tag sync: " + uuid);
                    }
                    case "combat_end" -> {
                        String uuid = in.readUTF();
                        plugin.getLogger().info("[Proxy] Received combat end sync: " + uuid);
                    }
                }
            }
        } catch (IOException e) {
            // A truncated payload ends up here, because DataInputStream throws EOFException, an
            // IOException, when it runs out of bytes.
            plugin.getLogger().warning("[Proxy] Failed to read plugin message: " + e.getMessage());
        }
    }

    public void shutdown() {
        if (!enabled) return;
        try {
            plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL_COMBAT);
            plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL_DATA);
            plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL_COMBAT);
            plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL_DATA);
            // The BungeeCord channels are unregistered whatever the proxy type; any exception from
            // these calls is swallowed.
            plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL_BUNGEECORD);
            plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL_BUNGEECORD);
        } catch (Exception ignored) {}
    }

    public void reload() {
        // Runs with the old enabled value, so channels registered under the previous config are
        // removed before the new config is read.
        shutdown();
        cfg = configManager.getProxyConfig();
        enabled = cfg.getBoolean("proxy.enabled", false);
        if (enabled) {
            // initialize reads proxy.enabled again, then registers the channels and sets the proxy
            // type.
            initialize();
        }
    }

    public boolean isEnabled() { return enabled; }
    public String getProxyType() { return proxyType; }
}
