/*
 * Persists per-player join records either in YAML files under playerdata or in one SQL table,
 * chosen by database.type in the database config. initialize must run before the other methods,
 * because it sets storageType and opens the connection; the constructor only reads the config.
 * Writes queue on a single-thread executor and run in submission order. hasJoinedBefore reads
 * synchronously on the caller's thread through a cache that successful saves update. shutdown
 * waits up to five seconds for queued writes, then closes the connection and empties the caches.
 */
package com.ixtatra.manager;

import com.ixtatra.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class StorageManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private FileConfiguration cfg;

    /**
     * Stored lowercased: "sqlite", "mysql" and "mariadb" select SQL, and any other value selects
     * YAML.
     */
    private String storageType;
    /**
     * Stays null in YAML mode, and also when a SQL connection attempt fails.
     */
    private Connection sqlConnection;

    // Cache
    private final Map<UUID, Boolean> joinedBeforeCache = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Object>> playerDataCache = new ConcurrentHashMap<>();

    // Writes run one at a time in the order made, and shutdown waits for them.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    // YAML data folder
    private File yamlDataFolder;

    public StorageManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.cfg = configManager.getDatabaseConfig();
    }

    public void initialize() {
        // Lowercasing lets a value like "SQLite" match the lowercase cases used throughout.
        this.storageType = cfg.getString("database.type", "yaml").toLowerCase();
        yamlDataFolder = new File(plugin.getDataFolder(), "playerdata");
        // The folder is created whatever the storage type, and an existing folder is left as is.
        yamlDataFolder.mkdirs();

        switch (storageType) {
            case "sqlite" -> initSQLite();
            case "mysql", "mariadb" -> initMySQL();
            default -> plugin.getLogger().info("[Storage] Using YAML storage.");
        }
    }

    private void initSQLite() {
        try {
            // Loads the driver class. If it is absent from the classpath, the exception lands in
            // the catch below.
            Class.forName("org.sqlite.JDBC");
            File dbFile = new File(plugin.getDataFolder(), "ixtatra.db");
            // The database file ixtatra.db sits in the plugin data folder.
            sqlConnection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            createTables();
            plugin.getLogger().info("[Storage] SQLite connected.");
        } catch (Exception e) {
            plugin.getLogger().severe("[Storage] SQLite failed: " + e.getMessage());
        }
    }

    private void initMySQL() {
        try {
            String host = cfg.getString("database.host", "localhost");
            int port = cfg.getInt("database.port", 3306);
            String database = cfg.getString("database.database", "ixtatra");
            String username = cfg.getString("database.username", "root");
            String password = cfg.getString("database.password", "");
            boolean ssl = cfg.getBoolean("database.ssl", false);

            String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + ssl;
            sqlConnection = DriverManager.getConnection(url, username, password);
            createTables();
            plugin.getLogger().info("[Storage] MySQL connected.");
        } catch (Exception e) {
            plugin.getLogger().severe("[Storage] MySQL failed: " + e.getMessage());
        }
    }

    /**
     * IF NOT EXISTS makes this safe to run on every start. Rows are keyed by the UUID's
     * 36-character string form, and the newbie flags take their column defaults on insert.
     */
    private void createTables() throws SQLException {
        try (Statement stmt = sqlConnection.createStatement()) {
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS uc_players (
                    uuid VARCHAR(36) PRIMARY KEY,
                    username VARCHAR(16),
                    first_join BIGINT,
                    last_join BIGINT,
                    newbie_protected BOOLEAN DEFAULT TRUE,
                    newbie_removed BOOLEAN DEFAULT FALSE
                )
            """);
        }
    }

    // ────────────────────────────────
    // SAVE PLAYER
    // ────────────────────────────────

    public CompletableFuture<Void> savePlayerData(UUID uuid, String username) {
        // Exceptions are caught inside the task, so the returned future completes normally even
        // when the save failed. The cache is marked joined only after the store call returns
        // without throwing.
        return CompletableFuture.runAsync(() -> {
            try {
                switch (storageType) {
                    case "sqlite", "mysql", "mariadb" -> savePlayerSQL(uuid, username);
                    default -> savePlayerYAML(uuid, username);
                }
                joinedBeforeCache.put(uuid, true);
            } catch (Exception e) {
                plugin.getLogger().warning("[Storage] Save failed for " + uuid + ": " + e.getMessage());
            }
        }, writer);
    }

    private void savePlayerSQL(UUID uuid, String username) throws SQLException {
        // SQLite form: INSERT OR REPLACE rewrites the whole row, and the COALESCE subquery keeps
        // the stored first_join when a row exists, or uses now otherwise.
        String sql = """
            INSERT OR REPLACE INTO uc_players (uuid, username, first_join, last_join)
            VALUES (?, ?, COALESCE((SELECT first_join FROM uc_players WHERE uuid=?), ?), ?)
        """;
        // The MySQL/MariaDB form writes first_join only on the first insert. On a duplicate key it
        // updates just username and last_join.
        boolean mysql = storageType.equals("mysql") || storageType.equals("mariadb");
        if (mysql) {
            sql = """
                INSERT INTO uc_players (uuid, username, first_join, last_join)
                VALUES (?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE username=?, last_join=?
            """;
        }
        try (PreparedStatement ps = sqlConnection.prepareStatement(sql)) {
            // A single timestamp serves as both first and last join for a new row.
            long now = System.currentTimeMillis();
            ps.setString(1, uuid.toString());
            ps.setString(2, username);
            // Placeholder positions differ by dialect: six in the MySQL form, five in the SQLite
            // form, where the UUID repeats at position 3 for the subquery.
            if (mysql) {
                // VALUES (uuid, username, first_join, last_join) then the update part
                ps.setLong(3, now);
                ps.setLong(4, now);
                ps.setString(5, username);
                ps.setLong(6, now);
            } else {
                ps.setString(3, uuid.toString());
                ps.setLong(4, now);
                ps.setLong(5, now);
            }
            ps.executeUpdate();
        }
    }

    private void savePlayerYAML(UUID uuid, String username) {
        File file = new File(yamlDataFolder, uuid + ".yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A missing file loads as an empty configuration, so a first save sets first-join, and
        // later saves keep it.
        if (!yaml.contains("first-join")) {
            yaml.set("first-join", System.currentTimeMillis());
        }
        yaml.set("username", username);
        yaml.set("last-join", System.currentTimeMillis());
        try { yaml.save(file); } catch (IOException e) {
            plugin.getLogger().warning("[Storage] YAML save failed: " + e.getMessage());
        }
    }

    // ────────────────────────────────
    // QUERY
    // ────────────────────────────────

    public boolean hasJoinedBefore(UUID uuid) {
        // Answers are cached until shutdown, including false ones; a later save marks the player
        // as joined.
        if (joinedBeforeCache.containsKey(uuid)) {
            // Reached only after containsKey succeeds, so the unboxed value is present.
            return joinedBeforeCache.get(uuid);
        }

        // On a cache miss the store is read on the calling thread. Example: a new player's lookup
        // caches false; once their save completes, the cache holds true and later lookups skip
        // I/O.
        boolean result = switch (storageType) {
            case "sqlite", "mysql", "mariadb" -> hasJoinedSQL(uuid);
            default -> hasJoinedYAML(uuid);
        };

        joinedBeforeCache.put(uuid, result);
        return result;
    }

    private boolean hasJoinedSQL(UUID uuid) {
        try {
            try (PreparedStatement ps = sqlConnection.prepareStatement(
                    "SELECT uuid FROM uc_players WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                // Any matching row means the player joined before.
                return ps.executeQuery().next();
            }
        } catch (SQLException e) {
            // A SQL error reports the player as never joined, and hasJoinedBefore then caches that
            // answer.
            return false;
        }
    }

    private boolean hasJoinedYAML(UUID uuid) {
        // The existence of the player's file is the only test; its contents are not read.
        return new File(yamlDataFolder, uuid + ".yml").exists();
    }

    public void setNewbieRemoved(UUID uuid, boolean removed) {
        // Queued on the same writer, so it runs after earlier saves. No future is returned, so
        // callers cannot wait for it. In SQL mode it changes nothing if the player has no row yet.
        CompletableFuture.runAsync(() -> {
            if (storageType.equals("sqlite") || storageType.equals("mysql") || storageType.equals("mariadb")) {
                try (PreparedStatement ps = sqlConnection.prepareStatement(
                        "UPDATE uc_players SET newbie_removed=? WHERE uuid=?")) {
                    ps.setBoolean(1, removed);
                    ps.setString(2, uuid.toString());
                    ps.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().warning("[Storage] setNewbieRemoved failed: " + e.getMessage());
                }
            } else {
                File file = new File(yamlDataFolder, uuid + ".yml");
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                // In YAML mode, saving creates the file if it was absent, which hasJoinedYAML will
                // then count as joined.
                yaml.set("newbie-removed", removed);
                try { yaml.save(file); } catch (IOException e) {
                    plugin.getLogger().warning("[Storage] YAML newbie save failed: " + e.getMessage());
                }
            }
        }, writer);
    }

    public void shutdown() {
        // The executor stops taking new tasks but still runs the queued ones. After five seconds,
        // or on interrupt, shutdown carries on and closes the connection even if writes are still
        // running.
        writer.shutdown();
        try { writer.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        if (sqlConnection != null) {
            try { sqlConnection.close(); } catch (SQLException ignored) {}
        }
        joinedBeforeCache.clear();
        playerDataCache.clear();
    }

    /**
     * Only the config object is swapped. The storage type and connection stay as initialize set
     * them.
     */
    public void reload() {
        this.cfg = configManager.getDatabaseConfig();
    }

    /**
     * Null until initialize runs.
     */
    public String getStorageType() { return storageType; }
}
