// Stand-in for the Paper API: the registered plugin message channels.
package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {

    private final Set<String> outgoing = new HashSet<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();

    private static String key(Plugin plugin, String channel) { return plugin.getName() + " " + channel; }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(key(plugin, channel)); }
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.remove(key(plugin, channel)); }
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(key(plugin, channel)); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // A second listener for the same plugin and channel replaces the first in this stub;
        // Bukkit keeps both and also rejects invalid channel names.
        incoming.put(key(plugin, channel), listener);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) { incoming.remove(key(plugin, channel)); }
    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) { return incoming.containsKey(key(plugin, channel)); }

    /** Hands a message from a player's connection to every listener registered for its channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        incoming.forEach((key, listener) -> {
            if (key.endsWith(" " + channel)) listener.onPluginMessageReceived(channel, source, message);
        });
    }
}
