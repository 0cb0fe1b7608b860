/*
 * Detects optional companion plugins by their registered names and records a flag for each.
 * initialize has to run before the helpers return anything useful: it registers the placeholder
 * expansion, looks up the Vault economy provider through the services manager by class name, and
 * only sets flags for Essentials, WorldGuard and LuckPerms. Vault and PlaceholderAPI calls go
 * through reflection, and each helper falls back to a neutral result, false, 0 or the unchanged
 * text, when its hook is missing or a reflective call throws. reload clears every flag and the
 * economy handle and then runs detection again.
 */
package com.ixtatra.manager;

import com.ixtatra.config.ConfigManager;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Optional plugin integrations.
 * All integrations are soft-dependencies — the plugin works fine without them.
 *
 * Supported:
 *   PlaceholderAPI — placeholder expansion
 *   Vault          — economy
 *   Essentials     — detection only
 *   WorldGuard     — detection only
 *   LuckPerms      — detection only
 */
public class IntegrationManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final CombatManager combatManager;
    private final NewbieManager newbieManager;
    private final RespawnManager respawnManager;
    private final SpawnManager spawnManager;

    private FileConfiguration cfg;

    // Enabled flags
    private boolean papiEnabled = false;
    private boolean vaultEnabled = false;
    private boolean essentialsEnabled = false;
    private boolean worldGuardEnabled = false;
    private boolean luckPermsEnabled = false;

    // Vault economy (accessed via reflection)
    private Object economy = null;

    public IntegrationManager(JavaPlugin plugin,
                              ConfigManager configManager,
                              CombatManager combatManager,
                              NewbieManager newbieManager,
                              RespawnManager respawnManager,
                              SpawnManager spawnManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.combatManager = combatManager;
        this.newbieManager = newbieManager;
        this.respawnManager = respawnManager;
        this.spawnManager = spawnManager;
        this.cfg = configManager.getMainConfig();
    }

    public void initialize() {
        checkPAPI();
        checkVault();
        checkEssentials();
        checkWorldGuard();
        checkLuckPerms();
    }

    // ─── PlaceholderAPI ───────────────────────────────────────────────────

    private void checkPAPI() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) return;
        try {
            IxtaTraPlaceholders expansion = new IxtaTraPlaceholders(
                    plugin, combatManager, newbieManager, respawnManager, spawnManager);
            // papiEnabled is set only after register returns; an exception during construction or
            // registration is logged and leaves placeholders off. Each run of initialize,
            // including the one from reload, builds and registers a new expansion.
            expansion.register();
            papiEnabled = true;
            plugin.getLogger().info("[Integration] PlaceholderAPI hooked.");
        } catch (Exception e) {
            plugin.getLogger().warning("[Integration] PlaceholderAPI hook failed: " + e.getMessage());
        }
    }

    // ─── Vault ────────────────────────────────────────────────────────────

    private void checkVault() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return;
        try {
            // The interface is loaded by name, and the provider is whichever plugin registered an
            // implementation of it.
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> rsp = plugin.getServer()
                    .getServicesManager().getRegistration(economyClass);
            if (rsp != null) {
                // Kept as Object and used only through the reflective helpers below.
                economy = rsp.getProvider();
                vaultEnabled = true;
                plugin.getLogger().info("[Integration] Vault economy hooked.");
            } else {
                plugin.getLogger().warning("[Integration] Vault found but no economy provider registered.");
            }
        } catch (ClassNotFoundException e) {
            plugin.getLogger().warning("[Integration] Vault found but Economy class missing.");
        }
    }

    // ─── Essentials ───────────────────────────────────────────────────────

    private void checkEssentials() {
        if (Bukkit.getPluginManager().getPlugin("Essentials") == null) return;
        // Only the flag is set; the rest of this class reads these three flags solely through
        // their getters.
        essentialsEnabled = true;
        plugin.getLogger().info("[Integration] Essentials hooked.");
    }

    // ─── WorldGuard ───────────────────────────────────────────────────────

    private void checkWorldGuard() {
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) return;
        worldGuardEnabled = true;
        plugin.getLogger().info("[Integration] WorldGuard hooked.");
    }

    // ─── LuckPerms ────────────────────────────────────────────────────────

    private void checkLuckPerms() {
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) return;
        luckPermsEnabled = true;
        plugin.getLogger().info("[Integration] LuckPerms hooked.");
    }

    // ─── Vault Helpers ────────────────────────────────────────────────────

    /**
     * Withdraws money from a player via Vault.
     * @return true if successful
     */
    public boolean withdrawMoney(Player player, double amount) {
        if (!vaultEnabled || economy == null) return false;
        try {
            // The methods are looked up on the provider's runtime class on every call, not cached.
            Method getBalance = economy.getClass()
                    .getMethod("getBalance", OfflinePlayer.class);
            Method withdraw = economy.getClass()
                    .getMethod("withdrawPlayer", OfflinePlayer.class, double.class);

            double balance = (double) getBalance.invoke(economy, player);
            // The balance is checked first, so with a balance of 50 a request for 75 returns false
            // and nothing is withdrawn.
            if (balance < amount) return false;

            // The value returned by withdrawPlayer is not inspected; true follows once the call
            // completes without throwing.
            withdraw.invoke(economy, player, amount);
            return true;
        } catch (Exception e) {
            // Any reflective failure, including a missing method or a result that is not a double,
            // is logged and reported as an unsuccessful withdrawal.
            plugin.getLogger().warning("[Integration] Vault withdraw failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns a player's balance via Vault.
     */
    public double getBalance(Player player) {
        // 0 comes back both when there is no hook and on any failure, and callers cannot tell
        // either apart from a real empty balance.
        if (!vaultEnabled || economy == null) return 0;
        try {
            Method getBalance = economy.getClass()
                    .getMethod("getBalance", OfflinePlayer.class);
            return (double) getBalance.invoke(economy, player);
        } catch (Exception e) {
            return 0;
        }
    }

    // ─── PAPI Helpers ─────────────────────────────────────────────────────

    /**
     * Parses PAPI placeholders in a string for a player.
     * Safe to call even if PAPI isn't installed.
     */
    public String parsePlaceholders(Player player, String text) {
        if (!papiEnabled) return text;
        try {
            Class<?> papiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method setPlaceholders = papiClass.getMethod(
                    "setPlaceholders",
                    OfflinePlayer.class,
                    String.class);
            // setPlaceholders is static, so the receiver is null, and the player is passed as an
            // OfflinePlayer.
            return (String) setPlaceholders.invoke(null, player, text);
        } catch (Exception e) {
            // Any failure returns the input unchanged, as does the unhooked case above.
            return text;
        }
    }

    // ─── Reload ───────────────────────────────────────────────────────────

    public void reload() {
        this.cfg = configManager.getMainConfig();
        // Reset all hooks and detect them again
        papiEnabled = false;
        vaultEnabled = false;
        essentialsEnabled = false;
        worldGuardEnabled = false;
        luckPermsEnabled = false;
        economy = null;
        initialize();
    }

    // ─── Getters ──────────────────────────────────────────────────────────

    public boolean isPapiEnabled() { return papiEnabled; }
    public boolean isVaultEnabled() { return vaultEnabled; }
    public boolean isEssentialsEnabled() { return essentialsEnabled; }
    public boolean isWorldGuardEnabled() { return worldGuardEnabled; }
    public boolean isLuckPermsEnabled() { return luckPermsEnabled; }
}
