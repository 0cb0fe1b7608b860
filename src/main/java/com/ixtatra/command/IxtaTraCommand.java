/*
 * Handles the plugin's main command and its tab completion. onCommand lowercases the first
 * argument and dispatches to one private handler per subcommand. Each handler checks its own
 * permission, validates the argument count and sender type, resolves a target player or zone name,
 * calls the matching manager, and replies. Every reply passes through messageManager.parse, either
 * as a keyed message from get with placeholders replaced, or as an inline string with &-style
 * colour codes. onTabComplete mirrors the same subcommand tree by argument position, and both
 * paths share the filter helper. The managers sit in final fields set once in the constructor, so
 * the class keeps no state of its own between calls.
 */
package com.ixtatra.command;

import com.ixtatra.IxtaTra;
import com.ixtatra.config.ConfigManager;
import com.ixtatra.config.MessageManager;
import com.ixtatra.manager.BloodManager;
import com.ixtatra.manager.CombatManager;
import com.ixtatra.manager.GuiManager;
import com.ixtatra.manager.NewbieManager;
import com.ixtatra.manager.ProxyManager;
import com.ixtatra.manager.RespawnManager;
import com.ixtatra.manager.SpawnManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Implements both the execution and completion callbacks, so one object answers the command and
 * its suggestions using the same manager references.
 */
public class IxtaTraCommand implements CommandExecutor, TabCompleter {

    /**
     * The plugin is used for reload, for the storage type shown by debug and for the version
     * string.
     */
    private final IxtaTra plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final CombatManager combatManager;
    private final BloodManager bloodManager;
    private final SpawnManager spawnManager;
    private final RespawnManager respawnManager;
    private final NewbieManager newbieManager;
    private final GuiManager guiManager;
    private final ProxyManager proxyManager;

    /**
     * Takes every collaborator up front and stores them unchanged. The handlers below dereference
     * these fields without null checks, so each argument must be non-null.
     */
    public IxtaTraCommand(IxtaTra plugin, ConfigManager configManager,
                             MessageManager messageManager, CombatManager combatManager,
                             BloodManager bloodManager, SpawnManager spawnManager,
                             RespawnManager respawnManager, NewbieManager newbieManager,
                             GuiManager guiManager, ProxyManager proxyManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.combatManager = combatManager;
        this.bloodManager = bloodManager;
        this.spawnManager = spawnManager;
        this.respawnManager = respawnManager;
        this.newbieManager = newbieManager;
        this.guiManager = guiManager;
        this.proxyManager = proxyManager;
    }

    /**
     * Returns true on every path, including unknown subcommands and failed checks. Bukkit
     * therefore never falls back to printing the plugin.yml usage text, and every error is
     * reported by the handlers themselves.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command with no arguments shows the same help as the explicit help subcommand.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the first word is lowercased here, so "RELOAD" and "reload" both match. Handlers
        // that switch on args[1] lowercase it separately.
        switch (args[0].toLowerCase()) {
            case "reload":
                handleReload(sender);
                break;
            case "gui":
                handleGui(sender);
                break;
            case "debug":
                handleDebug(sender);
                break;
            // Both spellings reach the same handler through case fall-through.
            case "version":
            case "ver":
                handleVersion(sender);
                break;
            case "help":
                sendHelp(sender);
                break;
            case "combat":
                handleCombat(sender, args);
                break;
            case "newbie":
                handleNewbie(sender, args);
                break;
            case "respawn":
                handleRespawn(sender, args);
                break;
            case "spawn":
                handleSpawn(sender, args);
                break;
            case "blood":
                handleBlood(sender, args);
                break;
            case "proxy":
                handleProxy(sender, args);
                break;
            default:
                sender.sendMessage(messageManager.parse(messageManager.get("general.command-unknown")));
                break;
        }
        return true;
    }

    /**
     * Uses its own ixtatra.reload node, separate from the admin node the other mutating
     * subcommands use. The confirmation is sent only after plugin.reload returns, so an exception
     * there leaves the sender without the reloaded message.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("ixtatra.reload")) {
            sender.sendMessage(messageManager.parse(messageManager.get("general.no-permission")));
            return;
        }
        plugin.reload();
        sender.sendMessage(messageManager.parse(messageManager.get("general.reloaded")));
    }

    /**
     * The sender-type check runs before the permission check. A console sender therefore gets the
     * player-only message whether or not it holds ixtatra.gui.
     */
    private void handleGui(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.parse(messageManager.get("general.player-only")));
            return;
        }
        if (!player.hasPermission("ixtatra.gui")) {
            player.sendMessage(messageManager.parse(messageManager.get("general.no-permission")));
            return;
        }
        guiManager.openMainMenu(player);
    }

    /**
     * Each line is a live count or setting read from a manager at call time. No value is cached
     * between runs.
     */
    private void handleDebug(CommandSender sender) {
        if (!sender.hasPermission("ixtatra.debug")) {
            sender.sendMessage(messageManager.parse(messageManager.get("general.no-permission")));
            return;
        }
        sender.sendMessage(messageManager.parse("&6=== IxtaTra Debug ==="));
        sender.sendMessage(messageManager.parse("&7Tagged: &f" + combatManager.getCombatTimers().size()));
        sender.sendMessage(messageManager.parse("&7Respawn Protected: &f" + respawnManager.getProtectedPlayers().size()));
        sender.sendMessage(messageManager.parse("&7Newbie Protected: &f" + newbieManager.getProtectedPlayers().size()));
        sender.sendMessage(messageManager.parse("&7Storage: &f" + plugin.getStorageManager().getStorageType()));
        // The proxy type is only queried when the proxy is enabled; otherwise the literal
        // "Disabled" is printed.
        sender.sendMessage(messageManager.parse("&7Proxy: &f" + (proxyManager.isEnabled() ? proxyManager.getProxyType() : "Disabled")));
        sender.sendMessage(messageManager.parse("&7Zones: &f" + spawnManager.getZones().size()));
    }

    /**
     * Has no permission check, so anyone allowed to run the base command can see the version. The
     * second line is fixed text, not read from the server.
     */
    private void handleVersion(CommandSender sender) {
        sender.sendMessage(messageManager.parse("&6IxtaTra &fv" + plugin.getDescription().getVersion()));
        sender.sendMessage(messageManager.parse("&7Paper 1.21.x | Java 21"));
    }

    private void handleCombat(CommandSender sender, String[] args) {
        // Every state-changing subcommand except reload shares the single ixtatra.admin node.
        if (!sender.hasPermission("ixtatra.admin")) {
            sender.sendMessage(messageManager.parse(messageManager.get("general.no-permission")));
            return;
        }
        // Needs three words. For example, "/uc combat check Steve" arrives as args ["combat",
        // "check", "Steve"], with the action at index 1 and the player at index 2.
        if (args.length < 3) {
            sender.sendMessage(messageManager.parse("&cUsage: /uc combat <tag|remove|check> <player>"));
            return;
        }
        // The target is resolved before the action is examined, so every action, including check,
        // requires the player to be online. A name with no online match produces player-not-found,
        // with the typed name substituted for %player%.
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            sender.sendMessage(messageManager.parse(
                    messageManager.get("general.player-not-found").replace("%player%", args[2])));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "tag":
                // Tagging needs a Player sender, because the sender is passed as the first
                // argument and the target as the second. A console sender only gets an error
                // message.
                if (sender instanceof Player p) {
                    combatManager.tag(p, target);
                } else {
                    sender.sendMessage(messageManager.parse("&cMust be a player to tag."));
                }
                break;
            case "remove":
                combatManager.removeTag(target.getUniqueId());
                sender.sendMessage(messageManager.parse(
                        messageManager.get("admin.combat-removed").replace("%player%", target.getName())));
                break;
            case "check":
                // Tag state and remaining time are read in two separate calls. The seconds value
                // is shown only when the player is tagged.
                boolean tagged = combatManager.isTagged(target.getUniqueId());
                int time = combatManager.getTimeLeft(target.getUniqueId());
                sender.sendMessage(messageManager.parse(
                        "&7" + target.getName() + ": " + (tagged ? "&cTagged &7(" + time + "s)" : "&aNot tagged")));
                break;
        }
    }

    private void handleNewbie(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ixtatra.admin")) {
            sender.sendMessage(messageManager.parse(messageManager.get("general.no-permission")));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(messageManager.parse("&cUsage: /uc newbie <status|add|remove> [player]"));
            return;
        }

        // Reports the sender's own protection and ignores any third argument. A console sender
        // skips this branch and continues to the checks below, so "/uc newbie status" from the
        // console gets the add/remove usage line.
        if (args[1].equalsIgnoreCase("status") && sender instanceof Player p) {
            boolean prot = newbieManager.isProtected(p.getUniqueId());
            long time = newbieManager.getTimeLeft(p.getUniqueId());
            sender.sendMessage(messageManager.parse(
                    "&7Newbie: " + (prot ? "&aActive &7(" + time + "s)" : "&cInactive")));
            return;
        }
        // Every path from here needs a player name. For example, "/uc newbie add Steve" gives args
        // ["newbie", "add", "Steve"].
        if (args.length < 3) {
            sender.sendMessage(messageManager.parse("&cUsage: /uc newbie <add|remove> <player>"));
            return;
        }
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            sender.sendMessage(messageManager.parse(
                    messageManager.get("general.player-not-found").replace("%player%", args[2])));
            return;
        }
        // If args[1] is "status" from the console with three words, it reaches this switch and
        // matches no case.
        switch (args[1].toLowerCase()) {
            case "add":
                newbieManager.addProtection(target.getUniqueId());
                sender.sendMessage(messageManager.parse(
                        messageManager.get("admin.newbie-added").replace("%player%", target.getName())));
                break;
            case "remove":
                newbieManager.removeProtection(target.getUniqueId());
                sender.sendMessage(messageManager.parse(
                        messageManager.get("admin.newbie-removed").replace("%player%", target.getName())));
                break;
        }
    }

    private void handleRespawn(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ixtatra.admin")) {
            sender.sendMessage(messageManager.parse(messageManager.get("general.no-permission")));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(messageManager.parse("&cUsage: /uc respawn <grant|remove> <player>"));
            return;
        }
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            sender.sendMessage(messageManager.parse(
                    messageManager.get("general.player-not-found").replace("%player%", args[2])));
            return;
        }
        // grant passes the whole Player to the manager, while remove passes only its UUID.
        switch (args[1].toLowerCase()) {
            case "grant":
                respawnManager.grantProtection(target);
                sender.sendMessage(messageManager.parse(
                        messageManager.get("admin.respawn-granted").replace("%player%", target.getName())));
                break;
            case "remove":
                respawnManager.removeProtection(target.getUniqueId());
                sender.sendMessage(messageManager.parse(
                        messageManager.get("admin.respawn-removed").replace("%player%", target.getName())));
                break;
        }
    }

    private void handleSpawn(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ixtatra.admin")) {
            sender.sendMessage(messageManager.parse(messageManager.get("general.no-permission")));
            return;
        }
        // With no action given, the spawn help list is shown instead of an error. The default
        // branch below does the same for an unknown action.
        if (args.length < 2) {
            sendSpawnHelp(sender);
            return;
        }

        switch (args[1].toLowerCase()) {
            // Each case body is wrapped in braces so that every case can declare its own player
            // and zoneName variables without clashing.
            case "corner1": {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(messageManager.parse(messageManager.get("general.player-only")));
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(messageManager.parse("&cUsage: /uc spawn corner1 <zonename>"));
                    return;
                }
                String zoneName = args[2];
                spawnManager.setCorner1(player, zoneName);
                sender.sendMessage(messageManager.parse(
                        messageManager.get("spawn.corner1-set").replace("%name%", zoneName)));
                break;
            }
            case "corner2": {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(messageManager.parse(messageManager.get("general.player-only")));
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(messageManager.parse("&cUsage: /uc spawn corner2 <zonename>"));
                    return;
                }
                String zoneName = args[2];
                // Zone creation is a two-step sequence keyed by name. "/uc spawn corner1 hub" must
                // come before "/uc spawn corner2 hub". Running "corner2 lobby" without a matching
                // corner1 gets a hint that names the exact command to run first.
                if (!spawnManager.hasCorner1(zoneName)) {
                    sender.sendMessage(messageManager.parse(
                            "&cSet corner 1 first: &f/uc spawn corner1 " + zoneName));
                    return;
                }
                spawnManager.setCorner2AndCreate(player, zoneName);
                sender.sendMessage(messageManager.parse(
                        messageManager.get("spawn.corner2-set").replace("%name%", zoneName)));
                break;
            }
            case "setzone": {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(messageManager.parse(messageManager.get("general.player-only")));
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(messageManager.parse("&cUsage: /uc spawn setzone <name> [radius]"));
                    return;
                }
                String zoneName = args[2];
                // The radius defaults to 50.0 both when omitted and when unparsable. "setzone hub
                // 30" gives 30.0, while "setzone hub abc" and "setzone hub" both give 50.0. Any
                // text Double.parseDouble accepts, such as "1e2", is passed through as parsed.
                double radius = args.length >= 4 ? parseDoubleSafe(args[3], 50.0) : 50.0;
                spawnManager.createRadiusZone(player, zoneName, radius);
                sender.sendMessage(messageManager.parse(
                        messageManager.get("spawn.zone-created").replace("%name%", zoneName)));
                break;
            }
            // Has no player check, so zones can be deleted from the console. The boolean returned
            // by deleteZone selects between the deleted and not-found messages.
            case "deletezone": {
                if (args.length < 3) {
                    sender.sendMessage(messageManager.parse("&cUsage: /uc spawn deletezone <name>"));
                    return;
                }
                String zoneName = args[2];
                boolean deleted = spawnManager.deleteZone(zoneName);
                if (deleted) {
                    sender.sendMessage(messageManager.parse(
                            messageManager.get("spawn.zone-deleted").replace("%name%", zoneName)));
                } else {
                    sender.sendMessage(messageManager.parse(
                            messageManager.get("spawn.zone-not-found").replace("%name%", zoneName)));
                }
                break;
            }
            case "listzones": {
                Map<String, SpawnManager.SpawnZone> zones = spawnManager.getZones();
                // With no zones, only the empty-list message is sent and the header is skipped.
                if (zones.isEmpty()) {
                    sender.sendMessage(messageManager.parse(
                            messageManager.get("spawn.zone-list-empty")));
                    return;
                }
                sender.sendMessage(messageManager.parse(
                        messageManager.get("spawn.zone-list-header")));
                // Sends one line per zone, filling %name%, %world% and %type% from the zone's
                // fields. The lines follow the iteration order of the map returned by getZones.
                for (SpawnManager.SpawnZone zone : zones.values()) {
                    sender.sendMessage(messageManager.parse(
                            messageManager.get("spawn.zone-list-entry")
                                    .replace("%name%", zone.name)
                                    .replace("%world%", zone.world)
                                    .replace("%type%", zone.type)));
                }
                break;
            }
            case "check": {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(messageManager.parse(messageManager.get("general.player-only")));
                    return;
                }
                // Tests the sender's own position, which is why this action is limited to players.
                boolean inZone = spawnManager.isInSafeZone(player);
                sender.sendMessage(messageManager.parse(
                        "&7Safe zone: " + (inZone ? "&aYes" : "&cNo")));
                break;
            }
            default:
                sendSpawnHelp(sender);
                break;
        }
    }

    /**
     * Shown both for a bare "/uc spawn" and for an unrecognised spawn action.
     */
    private void sendSpawnHelp(CommandSender sender) {
        sender.sendMessage(messageManager.parse("&6=== Spawn Zone Commands ==="));
        sender.sendMessage(messageManager.parse("&e/uc spawn corner1 <name> &7- Set first corner of cuboid zone"));
        sender.sendMessage(messageManager.parse("&e/uc spawn corner2 <name> &7- Set second corner and create zone"));
        sender.sendMessage(messageManager.parse("&e/uc spawn setzone <name> [radius] &7- Create radius zone at your position"));
        sender.sendMessage(messageManager.parse("&e/uc spawn deletezone <name> &7- Delete a zone"));
        sender.sendMessage(messageManager.parse("&e/uc spawn listzones &7- List all zones"));
        sender.sendMessage(messageManager.parse("&e/uc spawn check &7- Check if you are in a safe zone"));
    }

    /**
     * Reads blood.enabled straight from the main config on every call and reports true when the
     * key is absent.
     */
    private void handleBlood(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ixtatra.admin")) {
            sender.sendMessage(messageManager.parse(messageManager.get("general.no-permission")));
            return;
        }
        sender.sendMessage(messageManager.parse("&7Blood enabled: &f"
                + configManager.getMainConfig().getBoolean("blood.enabled", true)));
    }

    private void handleProxy(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ixtatra.admin")) {
            sender.sendMessage(messageManager.parse(messageManager.get("general.no-permission")));
            return;
        }
        // Unlike debug, which prints "Disabled", this prints the proxy type even when the proxy is
        // off.
        sender.sendMessage(messageManager.parse("&7Proxy enabled: &f" + proxyManager.isEnabled()));
        sender.sendMessage(messageManager.parse("&7Type: &f" + proxyManager.getProxyType()));
    }

    /**
     * Fixed text. Every line is shown regardless of which permissions the sender holds.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(messageManager.parse("&6&l=== IxtaTra Help ==="));
        sender.sendMessage(messageManager.parse("&e/uc reload &7- Reload configs"));
        sender.sendMessage(messageManager.parse("&e/uc gui &7- Open GUI"));
        sender.sendMessage(messageManager.parse("&e/uc debug &7- Debug info"));
        sender.sendMessage(messageManager.parse("&e/uc version &7- Version info"));
        sender.sendMessage(messageManager.parse("&e/uc combat <tag|remove|check> <player>"));
        sender.sendMessage(messageManager.parse("&e/uc newbie <status|add|remove> [player]"));
        sender.sendMessage(messageManager.parse("&e/uc respawn <grant|remove> <player>"));
        sender.sendMessage(messageManager.parse("&e/uc spawn &7- Spawn zone management"));
        sender.sendMessage(messageManager.parse("&e/uc blood &7- Blood status"));
        sender.sendMessage(messageManager.parse("&e/uc proxy &7- Proxy status"));
    }

    /**
     * Suggestions depend only on the argument position and the earlier words. They are not
     * filtered by the sender's permissions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For example, typing "re" in the first position yields reload and respawn, kept in the
        // order listed here.
        if (args.length == 1) {
            return filter(List.of("reload", "gui", "debug", "version", "help",
                    "combat", "newbie", "respawn", "spawn", "blood", "proxy"), args[0]);
        }
        if (args.length == 2) {
            // An unrecognised first word returns an empty list rather than null. This stops Bukkit
            // from substituting its default suggestions of online player names.
            return switch (args[0].toLowerCase()) {
                case "combat" -> filter(List.of("tag", "remove", "check"), args[1]);
                case "newbie" -> filter(List.of("status", "add", "remove"), args[1]);
                case "respawn" -> filter(List.of("grant", "remove"), args[1]);
                case "spawn" -> filter(List.of("corner1", "corner2", "setzone", "deletezone", "listzones", "check"), args[1]);
                default -> List.of();
            };
        }
        if (args.length == 3) {
            // The third position takes a player name for these three subcommands, including
            // "newbie status", even though status ignores it.
            if (List.of("combat", "newbie", "respawn").contains(args[0].toLowerCase())) {
                List<String> players = new ArrayList<>();
                // Built from the online player list at the moment of completion, so the
                // suggestions match the names Bukkit.getPlayer can resolve.
                Bukkit.getOnlinePlayers().forEach(p -> players.add(p.getName()));
                return filter(players, args[2]);
            }
            if (args[0].equalsIgnoreCase("spawn") && List.of("corner2", "deletezone").contains(args[1].toLowerCase())) {
                // Tab-complete existing zone names
                return filter(new ArrayList<>(spawnManager.getZoneNames()), args[2]);
            }
        }
        // Any further position, such as the radius after setzone or a fourth word anywhere, gets
        // no suggestions.
        return List.of();
    }

    /**
     * Keeps the entries whose lowercased form starts with the lowercased input, preserving the
     * list's order in a new list. An empty input matches everything. For example, "CH" against
     * tag, remove and check keeps only check.
     */
    private List<String> filter(List<String> list, String input) {
        List<String> result = new ArrayList<>();
        for (String s : list) {
            if (s.toLowerCase().startsWith(input.toLowerCase())) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Only a NumberFormatException is caught. Callers pass elements of the command's argument
     * array. For example, parseDoubleSafe("12.5", 50.0) gives 12.5, while "twelve" falls back to
     * 50.0.
     */
    private double parseDoubleSafe(String s, double fallback) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
