// Stand-in for the Paper API: a player, printing what is shown to it as "[Name ...] text" and
// keeping those lines in shown.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer, ProjectileSource, AnimalTamer {

    private final Server server;
    private final String name;
    private boolean online;
    private boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final PlayerInventory inventory = new PlayerInventory();
    private Inventory openInventory;
    private float fallDistance;
    private boolean onGround = true;
    private Vector velocity = new Vector(0, 0, 0);
    public final List<String> shown = Collections.synchronizedList(new ArrayList<>());

    public Player(Server server, String name, Location location) {
        // As on an offline-mode server
        super(location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public Player getPlayer() { return online ? this : null; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.permissionDefault(node, op);
    }

    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic, 0); }
    public void setStatistic(Statistic statistic, int value) { statistics.put(statistic, value); }

    public PlayerInventory getInventory() { return inventory; }

    /**
     * Only prints the value: it keeps no health and accepts any number, where Bukkit throws for a
     * value below zero or above the maximum health.
     */
    public void setHealth(double health) {
        show("health", String.valueOf(health));
    }

    public float getFallDistance() { return fallDistance; }
    public boolean isOnGround() { return onGround; }
    /**
     * Hands out the stored vector itself, where Bukkit builds a new one on each call.
     */
    public Vector getVelocity() { return velocity; }

    /** Falling or standing, as the moment of a hit needs. */
    public void setFalling(boolean falling) {
        fallDistance = falling ? 1.5f : 0;
        onGround = !falling;
        velocity = new Vector(0, falling ? -0.5 : 0, 0);
    }

    // ─── What the player is shown ─────────────────────────────────────────

    public void show(String kind, String text) {
        String line = "[" + name + (kind.isEmpty() ? "" : " " + kind) + "] " + text;
        shown.add(line);
        server.show(line);
    }

    @Override public void sendMessage(Component message) { show("", Server.plain(message)); }
    @Override public void sendActionBar(Component message) { show("action bar", Server.plain(message)); }

    @Override
    public void showTitle(Title title) {
        show("title", Server.plain(title.title()) + " | " + Server.plain(title.subtitle()));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound", sound + " " + volume + " " + pitch);
    }

    /**
     * Checks nothing, where Bukkit throws when the plugin is disabled or has not registered the
     * outgoing channel.
     */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        StringBuilder readable = new StringBuilder();
        for (byte b : message) readable.append(b >= 32 && b < 127 ? (char) b : '.');
        show("plugin message " + channel, readable.toString());
    }

    // ─── Inventories ──────────────────────────────────────────────────────

    public Inventory getOpenInventory() { return openInventory; }

    /**
     * Fires no open event, unlike Bukkit's cancellable InventoryOpenEvent, though closing the
     * inventory it replaces still fires a close event.
     */
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
    }

    public void closeInventory() {
        if (openInventory == null) return;
        InventoryCloseEvent event = new InventoryCloseEvent(this, openInventory);
        openInventory = null;
        server.getPluginManager().callEvent(event);
    }
}
