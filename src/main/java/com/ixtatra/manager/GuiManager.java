/*
 * Builds chest-inventory settings menus for several features from a GUI layout config and turns
 * clicks in them into config edits. Each open method reads current values from a feature config.
 * It then places buttons whose material, name, lore and slot come from the layout config, pads the
 * border with filler, shows the inventory and records the menu id for the player. handleClick
 * routes a click by that menu id to a per-menu handler, which matches the clicked slot against the
 * configured button slots. The handler writes the changed value, saves that config, reloads the
 * matching manager and reopens the same menu so it shows the new value. A right click on a
 * world-menu feature instead stores a pending chat-input marker for the player and closes the
 * inventory.
 */
package com.ixtatra.manager;

import com.ixtatra.config.ConfigManager;
import com.ixtatra.config.MessageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps a reference to each feature manager so every click handler can reload the feature it has
 * just changed. Per-player state lives in two plain HashMaps keyed by UUID.
 */
public class GuiManager {

    /**
     * Used in the shown code only to dispatch the reload command from the main menu.
     */
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final CombatManager combatManager;
    private final BloodManager bloodManager;
    private final SpawnManager spawnManager;
    private final RespawnManager respawnManager;
    private final NewbieManager newbieManager;
    private final WorldManager worldManager;
    private final StorageManager storageManager;
    private final ProxyManager proxyManager;

    /**
     * Maps a player's UUID to the id of the last menu opened through this class: main, combat,
     * blood, spawn, respawn, newbie, world or debug, the same strings handleClick switches on.
     * Each open overwrites the entry, and clearOpenGui is the only method here that removes it.
     */
    private final Map<UUID, String> openGuiTracker = new HashMap<>();
    /**
     * Maps a player's UUID to a pending chat-input marker of the form world_add:<feature>, for
     * example world_add:spawn. handleWorldClick is the only writer in this class, and nothing here
     * removes entries; removal goes through the map returned by getAwaitingInput.
     */
    private final Map<UUID, String> awaitingInput = new HashMap<>();

    /**
     * Source for every title, button, slot and filler lookup. It is set once in the constructor
     * and then read on every open and click.
     */
    private FileConfiguration guiCfg;

    /**
     * Only the GUI layout config is fetched at construction. Feature configs are fetched from
     * configManager on every open and click, so each menu reads whatever configManager returns at
     * that moment.
     */
    public GuiManager(JavaPlugin plugin, ConfigManager configManager, MessageManager messageManager,
                      CombatManager combatManager, BloodManager bloodManager, SpawnManager spawnManager,
                      RespawnManager respawnManager, NewbieManager newbieManager, WorldManager worldManager,
                      StorageManager storageManager, ProxyManager proxyManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.combatManager = combatManager;
        this.bloodManager = bloodManager;
        this.spawnManager = spawnManager;
        this.respawnManager = respawnManager;
        this.newbieManager = newbieManager;
        this.worldManager = worldManager;
        this.storageManager = storageManager;
        this.proxyManager = proxyManager;
        this.guiCfg = configManager.getGuiConfig();
    }

    /* ============================================================
     * Loads title from config
     * ============================================================ */
    private String guiTitle(String path) {
        // A missing title still renders, showing its own path in red so the gap is visible in
        // game, e.g. &cMissing: blood-menu.title.
        String title = guiCfg.getString(path, "&cMissing: " + path);
        // Turns & codes into the section-sign codes the client renders, so &a becomes green text.
        return ChatColor.translateAlternateColorCodes('&', title);
    }

    /* ============================================================
     * Builds item from config path such as main-menu.buttons.combat
     * ============================================================ */
    private ItemStack guiItem(String menuPath, String buttonName, Map<String, String> replacements) {
        // Buttons live under <menu>.buttons.<name>, e.g. combat-menu.buttons.duration.material.
        String path = menuPath + ".buttons." + buttonName;
        String matName = guiCfg.getString(path + ".material", "STONE");
        String name = guiCfg.getString(path + ".name", "&cMissing: " + buttonName);
        // An absent lore key yields an empty list, which buildItem still sets as an empty lore
        // rather than skipping.
        List<String> lore = guiCfg.getStringList(path + ".lore");

        // Each placeholder is replaced literally in the name and in every lore line. With {value}
        // mapped to 15, a name of &7Duration: {value}s becomes &7Duration: 15s. Map.of has no
        // fixed iteration order, so results stay predictable only while no replacement value
        // itself contains another placeholder.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            name = name.replace(entry.getKey(), entry.getValue());
            lore.replaceAll(line -> line.replace(entry.getKey(), entry.getValue()));
        }

        Material material;
        try {
            // The name must match an enum constant. Upper-casing lets diamond_sword match
            // DIAMOND_SWORD, while an unknown name falls back to STONE instead of failing the
            // whole menu.
            material = Material.valueOf(matName.toUpperCase());
        } catch (IllegalArgumentException e) {
            material = Material.STONE;
        }

        return buildItem(material, name, lore);
    }

    /* ============================================================
     * Builds a toggle-style item based on boolean state
     * Uses config-on / config-off paths
     * ============================================================ */
    private ItemStack toggleItem(String menuPath, String buttonName, boolean state) {
        String path = menuPath + ".buttons." + buttonName;
        // The boolean picks between separate on and off keys for both name and material. Lore is
        // shared by both states and gets no placeholder replacement.
        String name = state
                ? guiCfg.getString(path + ".name-on", "&aON")
                : guiCfg.getString(path + ".name-off", "&cOFF");
        String matName = state
                ? guiCfg.getString(path + ".material-on", "LIME_DYE")
                : guiCfg.getString(path + ".material-off", "GRAY_DYE");
        List<String> lore = guiCfg.getStringList(path + ".lore");

        Material material;
        try {
            material = Material.valueOf(matName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown material keeps the on/off look by falling back to lime dye for true and
            // gray dye for false.
            material = state ? Material.LIME_DYE : Material.GRAY_DYE;
        }

        return buildItem(material, name, lore);
    }

    /* ============================================================
     * Gets the slot for a button from config
     * ============================================================ */
    private int guiSlot(String menuPath, String buttonName) {
        // A button with no slot key maps to 0, the top-left corner. When menus are opened, later
        // setItem calls overwrite earlier ones at the same slot. Click handlers test their
        // branches in order, so the first unconfigured button in a chain claims every click on
        // slot 0.
        return guiCfg.getInt(menuPath + ".buttons." + buttonName + ".slot", 0);
    }

    /* ============================================================
     * Opens the main menu GUI built from the gui config
     * ============================================================ */
    public void openMainMenu(Player player) {
        // 54 slots is six rows of nine; fillBorder depends on the size being a multiple of nine.
        // Passing null means no holder object is attached to the inventory.
        Inventory inv = Bukkit.createInventory(null, 54, guiTitle("main-menu.title"));

        inv.setItem(guiSlot("main-menu", "combat"), guiItem("main-menu", "combat", Map.of()));
        inv.setItem(guiSlot("main-menu", "blood"), guiItem("main-menu", "blood", Map.of()));
        inv.setItem(guiSlot("main-menu", "spawn"), guiItem("main-menu", "spawn", Map.of()));
        inv.setItem(guiSlot("main-menu", "respawn"), guiItem("main-menu", "respawn", Map.of()));
        inv.setItem(guiSlot("main-menu", "newbie"), guiItem("main-menu", "newbie", Map.of()));
        inv.setItem(guiSlot("main-menu", "worlds"), guiItem("main-menu", "worlds", Map.of()));

        // Debug button with live values
        int taggedCount = combatManager.getCombatTimers().size();
        int respawnCount = respawnManager.getProtectedPlayers().size();
        int newbieCount = newbieManager.getProtectedPlayers().size();

        // The counts are the sizes of the combat timer collection and the two protected-player
        // collections, taken at open time. They do not change while the menu stays open; the
        // reload button reopens the menu and recomputes them.
        inv.setItem(guiSlot("main-menu", "debug"), guiItem("main-menu", "debug", Map.of(
            "{tagged}", String.valueOf(taggedCount),
            "{respawn}", String.valueOf(respawnCount),
            "{newbie}", String.valueOf(newbieCount)
        )));

        inv.setItem(guiSlot("main-menu", "reload"), guiItem("main-menu", "reload", Map.of()));

        // Only empty slots get filler, so buttons configured on border slots stay visible.
        fillBorder(inv);

        player.openInventory(inv);
        // The id is stored per player and must be one of the strings handleClick switches on, or
        // clicks in this menu will do nothing.
        openGuiTracker.put(player.getUniqueId(), "main");
    }

    /* ============================================================
     * Opens the combat settings GUI built from the gui and combat configs
     * ============================================================ */
    public void openCombatGui(Player player) {
        // Defaults here match those in handleCombatClick, so a missing key displays and edits from
        // the same starting value. For example, a missing combat.enabled shows ON, and the first
        // click writes false.
        FileConfiguration cfg = configManager.getCombatConfig();
        Inventory inv = Bukkit.createInventory(null, 54, guiTitle("combat-menu.title"));

        boolean enabled = cfg.getBoolean("combat.enabled", true);
        boolean bossBar = cfg.getBoolean("combat.display.boss-bar", true);
        boolean actionBar = cfg.getBoolean("combat.display.action-bar", true);
        boolean blockCmds = cfg.getBoolean("combat.block-commands", true);
        boolean resetTimer = cfg.getBoolean("combat.reset-timer-on-hit", true);
        int duration = cfg.getInt("combat.tag-duration", 15);

        inv.setItem(guiSlot("combat-menu", "toggle"), toggleItem("combat-menu", "toggle", enabled));
        // Duration is a plain button rather than a toggle, so its number reaches the name or lore
        // only through the {value} placeholder.
        inv.setItem(guiSlot("combat-menu", "duration"), guiItem("combat-menu", "duration", Map.of("{value}", String.valueOf(duration))));
        inv.setItem(guiSlot("combat-menu", "boss-bar"), toggleItem("combat-menu", "boss-bar", bossBar));
        inv.setItem(guiSlot("combat-menu", "action-bar"), toggleItem("combat-menu", "action-bar", actionBar));
        inv.setItem(guiSlot("combat-menu", "block-commands"), toggleItem("combat-menu", "block-commands", blockCmds));
        inv.setItem(guiSlot("combat-menu", "reset-timer"), toggleItem("combat-menu", "reset-timer", resetTimer));
        inv.setItem(guiSlot("combat-menu", "punishments"), guiItem("combat-menu", "punishments", Map.of()));
        inv.setItem(guiSlot("combat-menu", "restrictions"), guiItem("combat-menu", "restrictions", Map.of()));
        inv.setItem(guiSlot("combat-menu", "back"), guiItem("combat-menu", "back", Map.of()));

        fillBorder(inv);
        player.openInventory(inv);
        openGuiTracker.put(player.getUniqueId(), "combat");
    }

    /* ============================================================
     * Opens the blood settings GUI
     * ============================================================ */
    public void openBloodGui(Player player) {
        FileConfiguration cfg = configManager.getBloodConfig();
        // 45 slots gives five rows, so fillBorder pads rows zero and four plus the side columns of
        // rows one to three.
        Inventory inv = Bukkit.createInventory(null, 45, guiTitle("blood-menu.title"));

        boolean enabled = cfg.getBoolean("blood.enabled", true);
        boolean sound = cfg.getBoolean("blood.sound.enabled", true);
        int count = cfg.getInt("blood.particles.count", 8);
        // Chance and multiplier are doubles, so String.valueOf renders them with a decimal point,
        // e.g. 100.0 and 2.0.
        double chance = cfg.getDouble("blood.chance", 100.0);
        double critMult = cfg.getDouble("blood.critical-multiplier", 2.0);

        inv.setItem(guiSlot("blood-menu", "toggle"), toggleItem("blood-menu", "toggle", enabled));
        inv.setItem(guiSlot("blood-menu", "count"), guiItem("blood-menu", "count", Map.of("{value}", String.valueOf(count))));
        inv.setItem(guiSlot("blood-menu", "chance"), guiItem("blood-menu", "chance", Map.of("{value}", String.valueOf(chance))));
        inv.setItem(guiSlot("blood-menu", "crit"), guiItem("blood-menu", "crit", Map.of("{value}", String.valueOf(critMult))));
        inv.setItem(guiSlot("blood-menu", "sound"), toggleItem("blood-menu", "sound", sound));
        inv.setItem(guiSlot("blood-menu", "back"), guiItem("blood-menu", "back", Map.of()));

        fillBorder(inv);
        player.openInventory(inv);
        openGuiTracker.put(player.getUniqueId(), "blood");
    }

    /* ============================================================
     * Opens the spawn settings GUI built from the spawn config
     * ============================================================ */
    public void openSpawnGui(Player player) {
        FileConfiguration cfg = configManager.getSpawnConfig();
        Inventory inv = Bukkit.createInventory(null, 54, guiTitle("spawn-menu.title"));

        boolean enabled = cfg.getBoolean("spawn.enabled", true);
        boolean blockPvp = cfg.getBoolean("spawn.block-pvp", true);
        boolean blockDmg = cfg.getBoolean("spawn.block-damage", true);
        boolean blockProj = cfg.getBoolean("spawn.block-projectiles", true);
        boolean blockTnt = cfg.getBoolean("spawn.block-tnt", true);
        boolean blockCrystal = cfg.getBoolean("spawn.block-crystals", true);
        double radius = cfg.getDouble("spawn.radius", 50.0);
        // The zone count comes from spawnManager at open time, not from the spawn config file.
        int zoneCount = spawnManager.getZones().size();

        inv.setItem(guiSlot("spawn-menu", "toggle"), toggleItem("spawn-menu", "toggle", enabled));
        inv.setItem(guiSlot("spawn-menu", "radius"), guiItem("spawn-menu", "radius", Map.of("{value}", String.valueOf(radius))));
        inv.setItem(guiSlot("spawn-menu", "block-pvp"), toggleItem("spawn-menu", "block-pvp", blockPvp));
        inv.setItem(guiSlot("spawn-menu", "block-damage"), toggleItem("spawn-menu", "block-damage", blockDmg));
        inv.setItem(guiSlot("spawn-menu", "block-projectiles"), toggleItem("spawn-menu", "block-projectiles", blockProj));
        inv.setItem(guiSlot("spawn-menu", "block-tnt"), toggleItem("spawn-menu", "block-tnt", blockTnt));
        inv.setItem(guiSlot("spawn-menu", "block-crystals"), toggleItem("spawn-menu", "block-crystals", blockCrystal));
        inv.setItem(guiSlot("spawn-menu", "zones"), guiItem("spawn-menu", "zones", Map.of("{count}", String.valueOf(zoneCount))));
        inv.setItem(guiSlot("spawn-menu", "back"), guiItem("spawn-menu", "back", Map.of()));

        fillBorder(inv);
        player.openInventory(inv);
        openGuiTracker.put(player.getUniqueId(), "spawn");
    }

    /* ============================================================
     * Opens the respawn settings GUI built from the respawn config
     * ============================================================ */
    public void openRespawnGui(Player player) {
        FileConfiguration cfg = configManager.getRespawnConfig();
        Inventory inv = Bukkit.createInventory(null, 45, guiTitle("respawn-menu.title"));

        boolean enabled = cfg.getBoolean("respawn.enabled", true);
        boolean bossBar = cfg.getBoolean("respawn.display.boss-bar", true);
        boolean actionBar = cfg.getBoolean("respawn.display.action-bar", true);
        boolean chatMsg = cfg.getBoolean("respawn.display.chat-message", true);
        // The default of 10 matches the handler's default, so the value shown is the one the first
        // click steps from.
        int duration = cfg.getInt("respawn.duration", 10);

        inv.setItem(guiSlot("respawn-menu", "toggle"), toggleItem("respawn-menu", "toggle", enabled));
        inv.setItem(guiSlot("respawn-menu", "duration"), guiItem("respawn-menu", "duration", Map.of("{value}", String.valueOf(duration))));
        inv.setItem(guiSlot("respawn-menu", "boss-bar"), toggleItem("respawn-menu", "boss-bar", bossBar));
        inv.setItem(guiSlot("respawn-menu", "action-bar"), toggleItem("respawn-menu", "action-bar", actionBar));
        inv.setItem(guiSlot("respawn-menu", "chat-message"), toggleItem("respawn-menu", "chat-message", chatMsg));
        inv.setItem(guiSlot("respawn-menu", "back"), guiItem("respawn-menu", "back", Map.of()));

        fillBorder(inv);
        player.openInventory(inv);
        openGuiTracker.put(player.getUniqueId(), "respawn");
    }

    /* ============================================================
     * Opens the newbie settings GUI built from the newbie config
     * ============================================================ */
    public void openNewbieGui(Player player) {
        FileConfiguration cfg = configManager.getNewbieConfig();
        Inventory inv = Bukkit.createInventory(null, 45, guiTitle("newbie-menu.title"));

        boolean enabled = cfg.getBoolean("newbie.enabled", true);
        boolean bossBar = cfg.getBoolean("newbie.display.boss-bar", true);
        boolean chatMsg = cfg.getBoolean("newbie.display.chat-message", true);
        // The type is shown as stored text; handleNewbieClick cycles it through playtime, deaths
        // and first-join.
        String condType = cfg.getString("newbie.condition.type", "playtime");
        // The default of 3600 matches handleNewbieClick, where each click moves the value by 60 or
        // 600.
        long condValue = cfg.getLong("newbie.condition.value", 3600L);

        inv.setItem(guiSlot("newbie-menu", "toggle"), toggleItem("newbie-menu", "toggle", enabled));
        inv.setItem(guiSlot("newbie-menu", "condition-type"), guiItem("newbie-menu", "condition-type", Map.of("{value}", condType)));
        inv.setItem(guiSlot("newbie-menu", "condition-value"), guiItem("newbie-menu", "condition-value", Map.of("{value}", String.valueOf(condValue))));
        inv.setItem(guiSlot("newbie-menu", "boss-bar"), toggleItem("newbie-menu", "boss-bar", bossBar));
        inv.setItem(guiSlot("newbie-menu", "chat-message"), toggleItem("newbie-menu", "chat-message", chatMsg));
        inv.setItem(guiSlot("newbie-menu", "back"), guiItem("newbie-menu", "back", Map.of()));

        fillBorder(inv);
        player.openInventory(inv);
        openGuiTracker.put(player.getUniqueId(), "newbie");
    }

    /* ============================================================
     * Opens the world whitelist/blacklist GUI
     * ============================================================ */
    public void openWorldGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, guiTitle("world-menu.title"));

        // The same five keys appear in handleWorldClick. Each key names both a button under
        // world-menu.buttons and the feature id passed to worldManager.
        String[] features = {"combat", "blood", "spawn", "respawn", "newbie"};
        for (String feature : features) {
            String mode = worldManager.getMode(feature);
            int count = worldManager.getWorldList(feature).size();
            // {mode} receives the mode text from worldManager unchanged, and {count} receives the
            // size of that feature's world list.
            inv.setItem(guiSlot("world-menu", feature), guiItem("world-menu", feature, Map.of(
                "{mode}", mode,
                "{count}", String.valueOf(count)
            )));
        }

        inv.setItem(guiSlot("world-menu", "back"), guiItem("world-menu", "back", Map.of()));

        fillBorder(inv);
        player.openInventory(inv);
        openGuiTracker.put(player.getUniqueId(), "world");
    }

    /* ============================================================
     * Opens the debug GUI with live stats
     * ============================================================ */
    public void openDebugGui(Player player) {
        // 27 slots is three rows. With rows - 1 equal to 2, fillBorder's side-column loop touches
        // only row one, at slots 9 and 17.
        Inventory inv = Bukkit.createInventory(null, 27, guiTitle("debug-menu.title"));

        int taggedCount = combatManager.getCombatTimers().size();
        int respawnCount = respawnManager.getProtectedPlayers().size();
        int newbieCount = newbieManager.getProtectedPlayers().size();

        inv.setItem(guiSlot("debug-menu", "combat-count"), guiItem("debug-menu", "combat-count", Map.of("{value}", String.valueOf(taggedCount))));
        inv.setItem(guiSlot("debug-menu", "respawn-count"), guiItem("debug-menu", "respawn-count", Map.of("{value}", String.valueOf(respawnCount))));
        inv.setItem(guiSlot("debug-menu", "newbie-count"), guiItem("debug-menu", "newbie-count", Map.of("{value}", String.valueOf(newbieCount))));
        // The storage button shows whatever text storageManager reports as its type.
        inv.setItem(guiSlot("debug-menu", "storage"), guiItem("debug-menu", "storage", Map.of("{value}", storageManager.getStorageType())));
        inv.setItem(guiSlot("debug-menu", "back"), guiItem("debug-menu", "back", Map.of()));

        fillBorder(inv);
        player.openInventory(inv);
        openGuiTracker.put(player.getUniqueId(), "debug");
    }

    /* ============================================================
     * MAIN CLICK HANDLER
     * Routes all GUI clicks to the correct handler
     * Unknown GUI ids are ignored
     * ============================================================ */
    public void handleClick(Player player, int slot, String guiId,
                            boolean shiftClick, boolean rightClick) {
        // An unknown id matches no case, and with no default branch the click is ignored. guiId
        // must not be null, because switching on a null String throws NullPointerException. Each
        // handler receives only the flags it uses: the world menu takes just the right-click flag,
        // and the main and debug menus take neither.
        switch (guiId) {
            case "main" -> handleMainClick(player, slot);
            case "combat" -> handleCombatClick(player, slot, shiftClick, rightClick);
            case "blood" -> handleBloodClick(player, slot, shiftClick, rightClick);
            case "spawn" -> handleSpawnClick(player, slot, shiftClick, rightClick);
            case "respawn" -> handleRespawnClick(player, slot, shiftClick, rightClick);
            case "newbie" -> handleNewbieClick(player, slot, shiftClick, rightClick);
            case "world" -> handleWorldClick(player, slot, rightClick);
            case "debug" -> handleDebugClick(player, slot);
        }
    }

    /* ============================================================
     * Handle main menu button clicks
     * ============================================================ */
    private void handleMainClick(Player player, int slot) {
        // Slots are looked up again on every click, so this mapping agrees with the one
        // openMainMenu used as long as the layout object is unchanged.
        if (slot == guiSlot("main-menu", "combat")) {
            openCombatGui(player);
        } else if (slot == guiSlot("main-menu", "blood")) {
            openBloodGui(player);
        } else if (slot == guiSlot("main-menu", "spawn")) {
            openSpawnGui(player);
        } else if (slot == guiSlot("main-menu", "respawn")) {
            openRespawnGui(player);
        } else if (slot == guiSlot("main-menu", "newbie")) {
            openNewbieGui(player);
        } else if (slot == guiSlot("main-menu", "worlds")) {
            openWorldGui(player);
        } else if (slot == guiSlot("main-menu", "debug")) {
            openDebugGui(player);
        } else if (slot == guiSlot("main-menu", "reload")) {
            // The reload runs as a command sent by the player, so it goes through the same command
            // handling and permission checks as if the player had typed it. The menu is then
            // reopened with fresh counts.
            plugin.getServer().dispatchCommand(player, "ixtatra reload");
            openMainMenu(player);
        }
    }

    /* ============================================================
     * Handle combat menu clicks
     * ============================================================ */
    private void handleCombatClick(Player player, int slot, boolean shift, boolean right) {
        // Each branch that changes a value saves the combat config and then falls through to the
        // reload and reopen at the end. Back and unmatched slots return early, so nothing is saved
        // or reloaded.
        FileConfiguration cfg = configManager.getCombatConfig();

        if (slot == guiSlot("combat-menu", "toggle")) {
            // The toggle reads with the same default as the display, so a missing key flips from
            // true to false.
            boolean current = cfg.getBoolean("combat.enabled", true);
            cfg.set("combat.enabled", !current);
            configManager.saveCombatConfig();
        } else if (slot == guiSlot("combat-menu", "duration")) {
            int current = cfg.getInt("combat.tag-duration", 15);
            // Shift moves the value by 5 and a plain click by 1; a right click subtracts. From 3,
            // a shift right click gives -2, which is clamped to 1, so the tag duration never drops
            // below one.
            int change = shift ? 5 : 1;
            int newVal = right ? current - change : current + change;
            cfg.set("combat.tag-duration", Math.max(1, newVal));
            configManager.saveCombatConfig();
        } else if (slot == guiSlot("combat-menu", "boss-bar")) {
            boolean current = cfg.getBoolean("combat.display.boss-bar", true);
            cfg.set("combat.display.boss-bar", !current);
            configManager.saveCombatConfig();
        } else if (slot == guiSlot("combat-menu", "action-bar")) {
            boolean current = cfg.getBoolean("combat.display.action-bar", true);
            cfg.set("combat.display.action-bar", !current);
            configManager.saveCombatConfig();
        } else if (slot == guiSlot("combat-menu", "block-commands")) {
            boolean current = cfg.getBoolean("combat.block-commands", true);
            cfg.set("combat.block-commands", !current);
            configManager.saveCombatConfig();
        } else if (slot == guiSlot("combat-menu", "reset-timer")) {
            boolean current = cfg.getBoolean("combat.reset-timer-on-hit", true);
            cfg.set("combat.reset-timer-on-hit", !current);
            configManager.saveCombatConfig();
        } else if (slot == guiSlot("combat-menu", "back")) {
            openMainMenu(player);
            return;
        } else {
            return;
        }

        // The manager reloads after the save so the running feature picks up the new value, and
        // the menu is then rebuilt to show it.
        combatManager.reload();
        openCombatGui(player);
    }

    /* ============================================================
     * Handle blood menu clicks
     * ============================================================ */
    private void handleBloodClick(Player player, int slot, boolean shift, boolean right) {
        FileConfiguration cfg = configManager.getBloodConfig();

        if (slot == guiSlot("blood-menu", "toggle")) {
            cfg.set("blood.enabled", !cfg.getBoolean("blood.enabled", true));
            configManager.saveBloodConfig();
        } else if (slot == guiSlot("blood-menu", "count")) {
            int val = cfg.getInt("blood.particles.count", 8);
            int change = shift ? 5 : 1;
            // Same step rule as the combat duration. From 8, a shift left click gives 13; from 2,
            // a shift right click gives -3, which is stored as 1.
            cfg.set("blood.particles.count", Math.max(1, right ? val - change : val + change));
            configManager.saveBloodConfig();
        } else if (slot == guiSlot("blood-menu", "chance")) {
            double val = cfg.getDouble("blood.chance", 100.0);
            // Moves by a fixed 5.0 whether or not shift is held, clamped to 0..100. From 97.5, a
            // left click gives 102.5, which is stored as 100.0.
            cfg.set("blood.chance", Math.max(0, Math.min(100, right ? val - 5.0 : val + 5.0)));
            configManager.saveBloodConfig();
        } else if (slot == guiSlot("blood-menu", "crit")) {
            double val = cfg.getDouble("blood.critical-multiplier", 2.0);
            // Steps by 0.5 with a floor of 1.0. From 1.2, a right click gives 0.7, which is stored
            // as 1.0.
            cfg.set("blood.critical-multiplier", Math.max(1.0, right ? val - 0.5 : val + 0.5));
            configManager.saveBloodConfig();
        } else if (slot == guiSlot("blood-menu", "sound")) {
            cfg.set("blood.sound.enabled", !cfg.getBoolean("blood.sound.enabled", true));
            configManager.saveBloodConfig();
        } else if (slot == guiSlot("blood-menu", "back")) {
            openMainMenu(player);
            return;
        } else {
            return;
        }

        // Reached only after a branch above has saved a change.
        bloodManager.reload();
        openBloodGui(player);
    }

    /* ============================================================
     * Handle spawn menu clicks
     * ============================================================ */
    private void handleSpawnClick(Player player, int slot, boolean shift, boolean right) {
        FileConfiguration cfg = configManager.getSpawnConfig();

        if (slot == guiSlot("spawn-menu", "toggle")) {
            cfg.set("spawn.enabled", !cfg.getBoolean("spawn.enabled", true));
            configManager.saveSpawnConfig();
        } else if (slot == guiSlot("spawn-menu", "radius")) {
            double val = cfg.getDouble("spawn.radius", 50.0);
            // The radius moves by 25 with shift and by 5 without, and never goes below 1.0. From
            // 20, a shift right click gives -5, which is stored as 1.0.
            double change = shift ? 25.0 : 5.0;
            cfg.set("spawn.radius", Math.max(1.0, right ? val - change : val + change));
            configManager.saveSpawnConfig();
        } else if (slot == guiSlot("spawn-menu", "block-pvp")) {
            cfg.set("spawn.block-pvp", !cfg.getBoolean("spawn.block-pvp", true));
            configManager.saveSpawnConfig();
        } else if (slot == guiSlot("spawn-menu", "block-damage")) {
            cfg.set("spawn.block-damage", !cfg.getBoolean("spawn.block-damage", true));
            configManager.saveSpawnConfig();
        } else if (slot == guiSlot("spawn-menu", "block-projectiles")) {
            cfg.set("spawn.block-projectiles", !cfg.getBoolean("spawn.block-projectiles", true));
            configManager.saveSpawnConfig();
        } else if (slot == guiSlot("spawn-menu", "block-tnt")) {
            cfg.set("spawn.block-tnt", !cfg.getBoolean("spawn.block-tnt", true));
            configManager.saveSpawnConfig();
        } else if (slot == guiSlot("spawn-menu", "block-crystals")) {
            cfg.set("spawn.block-crystals", !cfg.getBoolean("spawn.block-crystals", true));
            configManager.saveSpawnConfig();
        } else if (slot == guiSlot("spawn-menu", "back")) {
            openMainMenu(player);
            return;
        } else {
            return;
        }

        // spawnManager reloads after any saved spawn setting, and the reopened menu reads a fresh
        // zone count.
        spawnManager.reload();
        openSpawnGui(player);
    }

    /* ============================================================
     * Handle respawn menu clicks
     * ============================================================ */
    private void handleRespawnClick(Player player, int slot, boolean shift, boolean right) {
        FileConfiguration cfg = configManager.getRespawnConfig();

        if (slot == guiSlot("respawn-menu", "toggle")) {
            cfg.set("respawn.enabled", !cfg.getBoolean("respawn.enabled", true));
            configManager.saveRespawnConfig();
        } else if (slot == guiSlot("respawn-menu", "duration")) {
            int val = cfg.getInt("respawn.duration", 10);
            int change = shift ? 5 : 1;
            // Same step and floor as the combat duration: 1 or 5 per click, never below 1.
            cfg.set("respawn.duration", Math.max(1, right ? val - change : val + change));
            configManager.saveRespawnConfig();
        } else if (slot == guiSlot("respawn-menu", "boss-bar")) {
            cfg.set("respawn.display.boss-bar", !cfg.getBoolean("respawn.display.boss-bar", true));
            configManager.saveRespawnConfig();
        } else if (slot == guiSlot("respawn-menu", "action-bar")) {
            cfg.set("respawn.display.action-bar", !cfg.getBoolean("respawn.display.action-bar", true));
            configManager.saveRespawnConfig();
        } else if (slot == guiSlot("respawn-menu", "chat-message")) {
            cfg.set("respawn.display.chat-message", !cfg.getBoolean("respawn.display.chat-message", true));
            configManager.saveRespawnConfig();
        } else if (slot == guiSlot("respawn-menu", "back")) {
            openMainMenu(player);
            return;
        } else {
            return;
        }

        respawnManager.reload();
        openRespawnGui(player);
    }

    /* ============================================================
     * Handle newbie menu clicks
     * ============================================================ */
    private void handleNewbieClick(Player player, int slot, boolean shift, boolean right) {
        FileConfiguration cfg = configManager.getNewbieConfig();

        if (slot == guiSlot("newbie-menu", "toggle")) {
            cfg.set("newbie.enabled", !cfg.getBoolean("newbie.enabled", true));
            configManager.saveNewbieConfig();
        } else if (slot == guiSlot("newbie-menu", "condition-type")) {
            String current = cfg.getString("newbie.condition.type", "playtime");
            // Cycles playtime to deaths to first-join and back to playtime. Any other stored text
            // restarts the cycle at playtime.
            String next = switch (current) {
                case "playtime" -> "deaths";
                case "deaths" -> "first-join";
                default -> "playtime";
            };
            cfg.set("newbie.condition.type", next);
            configManager.saveNewbieConfig();
        } else if (slot == guiSlot("newbie-menu", "condition-value")) {
            long val = cfg.getLong("newbie.condition.value", 3600);
            // Steps by 600 with shift or 60 without, with 0 as the floor. From 3600, a shift right
            // click gives 3000; from 30, a right click gives -30, which is stored as 0.
            long change = shift ? 600 : 60;
            cfg.set("newbie.condition.value", Math.max(0, right ? val - change : val + change));
            configManager.saveNewbieConfig();
        } else if (slot == guiSlot("newbie-menu", "boss-bar")) {
            cfg.set("newbie.display.boss-bar", !cfg.getBoolean("newbie.display.boss-bar", true));
            configManager.saveNewbieConfig();
        } else if (slot == guiSlot("newbie-menu", "chat-message")) {
            cfg.set("newbie.display.chat-message", !cfg.getBoolean("newbie.display.chat-message", true));
            configManager.saveNewbieConfig();
        } else if (slot == guiSlot("newbie-menu", "back")) {
            openMainMenu(player);
            return;
        } else {
            return;
        }

        // The early returns above skip this reload and reopen for back and unmatched slots.
        newbieManager.reload();
        openNewbieGui(player);
    }

    /* ============================================================
     * Handle world menu clicks
     * Left click toggles mode, Right click opens chat input
     * ============================================================ */
    private void handleWorldClick(Player player, int slot, boolean right) {
        // This list must hold the same keys as the one in openWorldGui, or a button shown there
        // will not respond here.
        String[] features = {"combat", "blood", "spawn", "respawn", "newbie"};

        for (String feature : features) {
            // The first feature whose configured slot matches wins and the method returns, so the
            // back check below runs only when no feature matched.
            if (slot == guiSlot("world-menu", feature)) {
                if (right) {
                    // Open chat input for world add
                    awaitingInput.put(player.getUniqueId(), "world_add:" + feature);
                    // The inventory closes so the player can type in chat. The tracked menu id is
                    // left in place here.
                    player.closeInventory();
                    // The hint text comes from the message file with %feature% replaced by the
                    // feature key, and is then parsed by messageManager before sending.
                    player.sendMessage(messageManager.parse(
                        messageManager.getRaw("gui.world-edit-hint")
                        .replace("%feature%", feature)
                    ));
                } else {
                    // Toggle between whitelist/blacklist
                    String current = worldManager.getMode(feature);
                    // Only the exact text whitelist becomes blacklist; blacklist or any other
                    // value becomes whitelist.
                    String newMode = current.equals("whitelist") ? "blacklist" : "whitelist";
                    worldManager.setMode(feature, newMode);
                    // Reopening rebuilds every feature button so the new mode and world counts
                    // show.
                    openWorldGui(player);
                }
                return;
            }
        }

        if (slot == guiSlot("world-menu", "back")) {
            openMainMenu(player);
        }
    }

    /* ============================================================
     * Handle debug menu clicks
     * ============================================================ */
    private void handleDebugClick(Player player, int slot) {
        // Only the back button acts; the stat buttons are display only.
        if (slot == guiSlot("debug-menu", "back")) {
            openMainMenu(player);
        }
    }

    /* ============================================================
     * Builds an ItemStack with display name and lore
     * ============================================================ */
    private ItemStack buildItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        // Some materials, such as AIR, carry no meta. Those are returned as a bare item with no
        // name or lore.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        // fillBorder passes null to skip lore entirely, while an empty list still sets an empty
        // lore.
        if (lore != null) {
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) {
                coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(coloredLore);
        }

        item.setItemMeta(meta);
        return item;
    }

    /* ============================================================
     * Fills all border slots of the inventory with a filler item
     * Only fills slots that are not already occupied by a button item
     * Uses filler material and name from the gui config
     * ============================================================ */
    private void fillBorder(Inventory inv) {
        // Every menu takes its filler from main-menu.filler, whichever menu is being filled.
        String fillerMat = guiCfg.getString("main-menu.filler.material", "GRAY_STAINED_GLASS_PANE");
        // The default single space gives the pane a name that looks blank.
        String fillerName = guiCfg.getString("main-menu.filler.name", " ");

        Material mat;
        try {
            mat = Material.valueOf(fillerMat.toUpperCase());
        } catch (IllegalArgumentException e) {
            mat = Material.GRAY_STAINED_GLASS_PANE;
        }

        ItemStack filler = buildItem(mat, fillerName, null);
        int size = inv.getSize();
        // Assumes the size is a multiple of nine; the menus here use 27, 45 and 54.
        int rows = size / 9;

        // Top row
        for (int i = 0; i < 9; i++) {
            // A null slot is empty. Occupied slots, which hold the buttons placed earlier, are
            // left untouched.
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        // Bottom row
        for (int i = size - 9; i < size; i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        // Left and right columns
        for (int row = 1; row < rows - 1; row++) {
            // Rows strictly between the top and bottom get their first and last slots filled. For
            // 54 slots that is 9 and 17, 18 and 26, and so on through 36 and 44.
            if (inv.getItem(row * 9) == null) {
                inv.setItem(row * 9, filler);
            }
            if (inv.getItem(row * 9 + 8) == null) {
                inv.setItem(row * 9 + 8, filler);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    public String getOpenGui(UUID uuid) {
        // Returns null when no menu has been recorded for the player.
        return openGuiTracker.get(uuid);
    }

    public void clearOpenGui(UUID uuid) {
        // Removing a UUID that has no entry changes nothing.
        openGuiTracker.remove(uuid);
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers are seen here and by
     * handleWorldClick.
     */
    public Map<UUID, String> getAwaitingInput() {
        return awaitingInput;
    }
}
