/*
 * Bootstraps the plugin on the Bukkit lifecycle. onEnable first loads configuration and then
 * builds every manager in dependency order. It then hands five of them to the static API,
 * registers three event listeners and binds one object as both command executor and tab completer.
 * onDisable shuts down the combat, storage and proxy managers. reload re-reads configuration and
 * then refreshes the long-lived managers in a fixed sequence. The getters and the static instance
 * expose these shared managers to other code.
 */
package com.ixtatra;

import com.ixtatra.command.IxtaTraCommand;
import com.ixtatra.config.ConfigManager;
import com.ixtatra.config.MessageManager;
import com.ixtatra.listener.CombatListener;
import com.ixtatra.listener.GuiListener;
import com.ixtatra.listener.ProtectionListener;
import com.ixtatra.manager.BloodManager;
import com.ixtatra.manager.CombatManager;
import com.ixtatra.manager.GuiManager;
import com.ixtatra.manager.IntegrationManager;
import com.ixtatra.manager.NewbieManager;
import com.ixtatra.manager.ProxyManager;
import com.ixtatra.manager.RespawnManager;
import com.ixtatra.manager.SpawnManager;
import com.ixtatra.manager.StorageManager;
import com.ixtatra.manager.WorldManager;
import com.ixtatra.scheduler.SchedulerAdapter;

import org.bukkit.plugin.java.JavaPlugin;

public final class IxtaTra extends JavaPlugin {

    /**
     * Assigned at the very start of onEnable and null before that; getInstance returns whatever it
     * currently holds.
     */
    private static IxtaTra instance;

    private ConfigManager configManager;
    private MessageManager messageManager;
    private SchedulerAdapter schedulerAdapter;
    private CombatManager combatManager;
    private BloodManager bloodManager;
    private SpawnManager spawnManager;
    private RespawnManager respawnManager;
    private NewbieManager newbieManager;
    private WorldManager worldManager;
    private StorageManager storageManager;
    private ProxyManager proxyManager;
    private IntegrationManager integrationManager;
    private GuiManager guiManager;

    @Override
    public void onEnable() {
        instance = this;

        configManager = new ConfigManager(this);
        // Loaded before anything else is constructed, because every manager receives
        // configManager, and the proxy check below reads from it straight away.
        configManager.loadAll();

        messageManager = new MessageManager(this, configManager);

        schedulerAdapter = new SchedulerAdapter(this);

        worldManager = new WorldManager(this, configManager);
        storageManager = new StorageManager(this, configManager);
        // Storage is initialized here, before NewbieManager and GuiManager receive it further
        // down.
        storageManager.initialize();

        // Always constructed, so later managers and onDisable get a non-null reference. It is only
        // initialized when proxy.enabled is true, and that setting defaults to false when absent.
        proxyManager = new ProxyManager(this, configManager);
        if (configManager.getMainConfig().getBoolean("proxy.enabled", false)) {
            proxyManager.initialize();
        }

        // These managers take only objects built above, so this block must stay after the
        // scheduler, world, storage and proxy setup.
        combatManager = new CombatManager(this, configManager, messageManager, schedulerAdapter, worldManager, proxyManager);
        bloodManager = new BloodManager(this, configManager, worldManager);
        spawnManager = new SpawnManager(this, configManager, messageManager, worldManager);
        respawnManager = new RespawnManager(this, configManager, messageManager, schedulerAdapter, worldManager);
        newbieManager = new NewbieManager(this, configManager, messageManager, schedulerAdapter, storageManager, worldManager);

        // Created after the four managers it wraps and initialized immediately; it is not given
        // the blood manager.
        integrationManager = new IntegrationManager(this, configManager, combatManager, newbieManager, respawnManager, spawnManager);
        integrationManager.initialize();

        // Created last among the managers because it takes most of them as arguments.
        guiManager = new GuiManager(this, configManager, messageManager, combatManager,
                bloodManager, spawnManager, respawnManager, newbieManager, worldManager, storageManager, proxyManager);

        // Must run before listeners and the command are registered. Any IxtaTraAPI call made
        // before this point dereferences null fields.
        IxtaTraAPI.init(combatManager, bloodManager, spawnManager, respawnManager, newbieManager);

        // Listeners are registered only after every manager exists, so each one is handed fully
        // constructed dependencies.
        getServer().getPluginManager().registerEvents(
                new CombatListener(this, combatManager, bloodManager, worldManager, configManager), this);
        getServer().getPluginManager().registerEvents(
                new ProtectionListener(this, spawnManager, respawnManager, newbieManager, worldManager, configManager), this);
        getServer().getPluginManager().registerEvents(
                new GuiListener(this, guiManager), this);

        IxtaTraCommand cmd = new IxtaTraCommand(this, configManager, messageManager, combatManager,
                bloodManager, spawnManager, respawnManager, newbieManager, guiManager, proxyManager);
        // Bukkit returns null here unless "ixtatra" is declared in the plugin descriptor.
        getCommand("ixtatra").setExecutor(cmd);
        getCommand("ixtatra").setTabCompleter(cmd);

        getLogger().info("IxtaTra enabled successfully.");
    }

    @Override
    public void onDisable() {
        // Each call is null-checked because onDisable can run after onEnable stopped early, which
        // leaves later fields unassigned.
        if (combatManager != null) combatManager.shutdown();
        if (storageManager != null) storageManager.shutdown();
        if (proxyManager != null) proxyManager.shutdown();
        getLogger().info("IxtaTra disabled.");
    }

    /**
     * Configuration is reloaded first so that each manager's reload sees the new values.
     * schedulerAdapter, storageManager and guiManager are not refreshed. Calling this before
     * onEnable finishes throws NullPointerException at the first unassigned manager.
     */
    public void reload() {
        configManager.loadAll();
        messageManager.reload();
        worldManager.reload();
        combatManager.reload();
        bloodManager.reload();
        spawnManager.reload();
        respawnManager.reload();
        newbieManager.reload();
        proxyManager.reload();
        integrationManager.reload();
    }

    /**
     * Returns null until onEnable has started.
     */
    public static IxtaTra getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public SchedulerAdapter getSchedulerAdapter() {
        return schedulerAdapter;
    }

    public CombatManager getCombatManager() {
        return combatManager;
    }

    public BloodManager getBloodManager() {
        return bloodManager;
    }

    public SpawnManager getSpawnManager() {
        return spawnManager;
    }

    public RespawnManager getRespawnManager() {
        return respawnManager;
    }

    public NewbieManager getNewbieManager() {
        return newbieManager;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public ProxyManager getProxyManager() {
        return proxyManager;
    }

    public IntegrationManager getIntegrationManager() {
        return integrationManager;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }
}
