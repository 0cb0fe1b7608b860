// Stand-in server's console host: loads a plugin jar (or classes folder) from its plugin.yml, the
// way a Paper server does, then runs the actions typed on standard input, one a line, and prints
// what the plugin shows. Not part of any real API.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Wolf;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Host {

    public final Server server = new Server();
    public final JavaPlugin plugin;

    /**
     * Loads the named stand-in plugins (PlaceholderAPI, Vault, Essentials, WorldGuard, LuckPerms),
     * then the plugin from its jar or classes folder, and enables it.
     */
    public Host(File pluginSource, File serverDir, List<String> otherPlugins) throws IOException, ReflectiveOperationException {
        PlaceholderAPI.unregisterAll();
        for (String name : otherPlugins) {
            Plugin other = () -> name;
            server.getPluginManager().addPlugin(other);
            if (name.equals("Vault")) server.getServicesManager().register(Economy.class, new Economy(), other);
            // Each named plugin is only a name here, not loaded from any jar, and only Vault gets
            // a service, an Economy.
            server.show("[server] Loaded stand-in plugin " + name);
        }
        PluginDescriptionFile description;
        if (pluginSource.isDirectory()) {
            try (InputStream in = new File(pluginSource, "plugin.yml").toURI().toURL().openStream()) {
                description = new PluginDescriptionFile(in);
            }
        } else {
            try (JarFile jar = new JarFile(pluginSource); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
        }
        File dataFolder = new File(serverDir, "plugins/" + description.getName());
        dataFolder.mkdirs();
        ClassLoader loader = new URLClassLoader(new URL[] {pluginSource.toURI().toURL()}, Host.class.getClassLoader());
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder);
        for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
            Object aliases = command.getValue() == null ? null : command.getValue().get("aliases");
            List<String> aliasList = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases != null ? List.of(String.valueOf(aliases)) : List.of();
            server.register(new PluginCommand(command.getKey(), aliasList, plugin));
        }
        description.getPermissions().forEach((node, settings) -> {
            if (settings != null && settings.get("default") != null) server.setPermissionDefault(node, String.valueOf(settings.get("default")));
        });
        server.getPluginManager().addPlugin(plugin);
        // Paper calls onLoad before onEnable; here only onEnable is called.
        plugin.onEnable();
    }

    public void stop() {
        // Bukkit's disablePlugin also cancels the plugin's tasks and unregisters its services and
        // plugin channels; here only its listeners are removed.
        plugin.onDisable();
        HandlerList.unregisterAll(plugin);
    }

    public Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null || !player.getName().equalsIgnoreCase(name)) throw new IllegalArgumentException("No online player " + name);
        return player;
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** Prints "cancelled" when the event was, else the given outcome (if any); says whether it went through. */
    private boolean outcome(Cancellable event, String passed) {
        if (event.isCancelled()) server.show("cancelled");
        else if (passed != null) server.show(passed);
        return !event.isCancelled();
    }

    private void damage(Entity damager, Player victim) {
        EntityDamageByEntityEvent event = call(new EntityDamageByEntityEvent(damager, victim));
        server.show(event.isCancelled() ? "hit cancelled" : "hit lands");
    }

    private Location at(World world, String[] a, int from) {
        return new Location(world, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    /** The text after the first words of a line, as typed (a trailing space stays). */
    private static String rest(String line, int words) {
        return line.stripLeading().replaceFirst("^(\\S+\\s+){" + words + "}", "");
    }

    /** Runs one action, then one tick (tick N runs N ticks instead). */
    public void run(String line) throws IOException {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "" -> { }
            case "tick" -> {
                server.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                return;
            }
            case "join" -> {
                Player p = server.player(a[1]);
                if (p.isOnline()) throw new IllegalArgumentException(a[1] + " is already online");
                p.setLocation(server.world("world").getSpawnLocation());
                for (String arg : Arrays.copyOfRange(a, 2, a.length)) {
                    if (arg.equals("op")) p.setOp(true);
                    else p.setStatistic(Statistic.valueOf(arg.split("=")[0].toUpperCase()), Integer.parseInt(arg.split("=")[1]));
                }
                p.setOnline(true);
                call(new PlayerJoinEvent(p));
            }
            case "quit" -> {
                Player p = player(a[1]);
                call(new PlayerQuitEvent(p));
                p.setOnline(false);
            }
            case "perm" -> player(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3]));
            case "give" -> player(a[1]).getInventory().addItem(
                    new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "cmd" -> {
                String command = rest(line, 2);
                if (a[1].equals("console")) server.dispatchCommand(server.getConsoleSender(), command);
                else {
                    Player p = player(a[1]);
                    PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(p, "/" + command));
                    if (outcome(event, null)) server.dispatchCommand(p, event.getMessage().substring(1));
                }
            }
            case "tab" -> {
                CommandSender sender = a[1].equals("console") ? server.getConsoleSender() : player(a[1]);
                server.show("[tab] " + String.join(", ", server.tabComplete(sender, rest(line, 2))));
            }
            case "hit" -> {
                Player attacker = player(a[1]);
                attacker.setFalling(a.length > 3 && a[3].equals("crit"));
                damage(attacker, player(a[2]));
                attacker.setFalling(false);
            }
            case "shoot" -> {
                Player shooter = player(a[1]);
                Player victim = player(a[2]);
                Projectile arrow = new Projectile(shooter.getLocation(), shooter);
                if (outcome(call(new ProjectileLaunchEvent(arrow)), null)) {
                    call(new ProjectileHitEvent(arrow, victim));
                    damage(arrow, victim);
                }
            }
            case "tnt" -> damage(new TNTPrimed(player(a[2]).getLocation(), player(a[1])), player(a[2]));
            case "pet" -> damage(new Wolf(player(a[2]).getLocation(), player(a[1])), player(a[2]));
            case "crystal" -> damage(new EnderCrystal(player(a[1]).getLocation()), player(a[1]));
            case "potion", "cloud" -> {
                Player thrower = player(a[1]);
                List<LivingEntity> victims = new ArrayList<>();
                for (String name : Arrays.copyOfRange(a, 2, a.length)) victims.add(player(name));
                if (a[0].equals("potion")) call(new PotionSplashEvent(new ThrownPotion(thrower.getLocation(), thrower), victims));
                else call(new AreaEffectCloudApplyEvent(new AreaEffectCloud(thrower.getLocation(), thrower), victims));
            }
            case "move" -> {
                Player p = player(a[1]);
                Location to = at(p.getWorld(), a, 2);
                if (outcome(call(new PlayerMoveEvent(p, p.getLocation(), to)), null)) p.setLocation(to);
            }
            case "tp" -> {
                Player p = player(a[1]);
                List<String> extra = Arrays.asList(a).subList(5, a.length);
                boolean pearl = extra.contains("pearl");
                World world = !extra.isEmpty() && !extra.get(0).equals("pearl") ? server.world(extra.get(0)) : p.getWorld();
                Location to = at(world, a, 2);
                PlayerTeleportEvent event = call(new PlayerTeleportEvent(p, p.getLocation(), to,
                        pearl ? PlayerTeleportEvent.TeleportCause.ENDER_PEARL : PlayerTeleportEvent.TeleportCause.PLUGIN));
                if (outcome(event, null)) p.setLocation(to);
            }
            case "eat" -> outcome(call(new PlayerItemConsumeEvent(player(a[1]), new ItemStack(Material.valueOf(a[2].toUpperCase())))), null);
            case "glide" -> outcome(call(new EntityToggleGlideEvent(player(a[1]), true)), null);
            case "die" -> call(new PlayerDeathEvent(player(a[1])));
            case "respawn" -> call(new PlayerRespawnEvent(player(a[1])));
            case "explode" -> {
                World world = server.world("world");
                Location center = at(world, a, 1);
                List<Block> blocks = new ArrayList<>();
                for (int i = 0; i < 5; i++) blocks.add(new Block(center.clone().add(i - 2, 0, 0)));
                if (a.length > 4 && a[4].equals("block")) call(new BlockExplodeEvent(new Block(center), blocks));
                else call(new EntityExplodeEvent(new TNTPrimed(center, null), center, blocks));
                server.show("blocks destroyed: " + blocks.size());
            }
            case "click" -> {
                Player p = player(a[1]);
                int slot = Integer.parseInt(a[2]);
                List<String> flags = Arrays.asList(a).subList(3, a.length);
                Inventory top = p.getOpenInventory();
                int topSize = top == null ? 0 : top.getSize();
                ItemStack item = slot < topSize ? top.getItem(slot) : p.getInventory().getItem(slot - topSize);
                outcome(call(new InventoryClickEvent(p, item, slot, flags.contains("shift"), flags.contains("right"))), "click allowed");
            }
            case "close" -> player(a[1]).closeInventory();
            case "gui" -> {
                Inventory inv = player(a[1]).getOpenInventory();
                if (inv == null) server.show("[" + a[1] + " gui] nothing open");
                else {
                    server.show("[" + a[1] + " gui] " + Server.plain(inv.getTitle()));
                    for (int i = 0; i < inv.getSize(); i++) {
                        ItemStack item = inv.getItem(i);
                        if (item == null) continue;
                        ItemMeta meta = item.getItemMeta();
                        String name = meta == null || meta.getDisplayName() == null ? "" : " " + Server.plain(meta.getDisplayName());
                        List<String> lore = meta == null || meta.getLore() == null ? List.of() : meta.getLore();
                        StringBuilder text = new StringBuilder(i + " " + item.getType() + name);
                        lore.forEach(l -> text.append(" | ").append(Server.plain(l)));
                        server.show("[" + a[1] + " gui] " + text);
                    }
                }
            }
            case "chat" -> {
                Player p = player(a[1]);
                String text = rest(line, 2);
                // The event is fired on the calling thread, while Paper fires it off the main
                // thread for player chat, and the line shown uses the typed text rather than the
                // event's message or format.
                if (!call(new AsyncPlayerChatEvent(p, text)).isCancelled()) server.show("<" + p.getName() + "> " + text);
            }
            case "pluginmsg" -> {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (String field : Arrays.copyOfRange(a, 3, a.length)) {
                    if (field.matches("-?\\d+")) out.writeInt(Integer.parseInt(field));
                    else out.writeUTF(field);
                }
                server.getMessenger().dispatchIncomingMessage(player(a[1]), a[2], bytes.toByteArray());
            }
            default -> throw new IllegalArgumentException("Unknown action: " + a[0]);
        }
        // Paper ticks on its own clock, but here time moves only by this one tick after an action
        // or by an explicit tick N.
        server.tick(1);
    }

    /** java -jar standin.jar PLUGIN.jar [--dir DIR] [--plugins A,B] */
    public static void main(String[] args) throws Exception {
        String jar = null;
        File dir = new File(".");
        List<String> plugins = List.of();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[++i]);
                case "--plugins" -> plugins = Arrays.asList(args[++i].split(","));
                default -> jar = args[i];
            }
        }
        if (jar == null) {
            System.err.println("Usage: java -jar standin.jar PLUGIN.jar [--dir DIR] [--plugins PlaceholderAPI,Vault,...]");
            System.exit(2);
        }
        Host host = new Host(new File(jar), dir, plugins);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            System.out.println("> " + line);
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("[host] " + e.getMessage());
            }
        }
        host.stop();
    }
}
