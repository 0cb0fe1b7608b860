// Stand-in for the Paper API: the running server, holding players, worlds, plugins, commands and
// the scheduler, and printing (and keeping) every line the plugin shows.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    /** Every line shown, in order. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server() {
        // Event handler lists are static, so a new server starts with none left from an old one.
        HandlerList.unregisterAll();
        Bukkit.setServer(this);
        world("world");
    }

    public void show(String line) {
        System.out.println(line);
        lines.add(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The plain text of a '§' coloured string. */
    public static String plain(String legacy) {
        return plain(LegacyComponentSerializer.legacySection().deserialize(legacy));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    public AsyncScheduler getAsyncScheduler() { return scheduler; }
    public Messenger getMessenger() { return messenger; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    // ─── Worlds and players ───────────────────────────────────────────────

    public World getWorld(String name) { return worlds.get(name); }

    /** The world of that name, created when it does not exist yet. */
    public World world(String name) { return worlds.computeIfAbsent(name, n -> new World(this, n)); }

    /** The player of that name, online or not, created on first use. */
    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), n -> new Player(this, name, world("world").getSpawnLocation()));
    }

    public Player getPlayer(String name) {
        Player found = null;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
            // As on a server, a unique start of a name finds the shortest matching name.
            if (p.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (found == null || p.getName().length() < found.getName().length())) found = p;
        }
        return found;
    }

    public Player getPlayer(UUID id) {
        Player p = known(id);
        return p != null && p.isOnline() ? p : null;
    }

    private Player known(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known(id);
        if (p != null) return p;
        return new OfflinePlayer() {
            public Player getPlayer() { return null; }
            public String getName() { return null; }
            public UUID getUniqueId() { return id; }
        };
    }

    public int broadcast(Component message) {
        show("[broadcast] " + plain(message));
        return getOnlinePlayers().size();
    }

    // ─── Commands and permissions ─────────────────────────────────────────

    public void register(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
        command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public void setPermissionDefault(String node, String value) { permissionDefaults.put(node, value); }

    /** The plugin.yml default of a node (true, false, op, not op), else whether the player is op. */
    public boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            show("[console command] " + line);
            return false;
        }
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Completions for a typed line; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || command.getTabCompleter() == null || parts.length < 2) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
