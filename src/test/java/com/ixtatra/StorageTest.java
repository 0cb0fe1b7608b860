/*
 * Tests that names, join times and newbie removal persist in each storage type, running each test
 * for yaml, sqlite, mysql and mariadb in turn, with the last two using a local MySQL-compatible
 * database and the given login. open starts the plugin with storage settings, stored reads a
 * player's record straight from the file or table, and awaitStored waits for writes made off the
 * main thread. Every loop pass ends with stop, so the next type starts a fresh plugin in the same
 * folder.
 */
package com.ixtatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Jobs F1, F2 and F3: player storage in YAML, SQLite and MySQL/MariaDB, first-join, newbie removal. */
class StorageTest extends ServerTest {

    /**
     * Types starting with "m" need the external database, while yaml and sqlite write under the
     * test folder.
     */
    private static final List<String> TYPES = List.of("yaml", "sqlite", "mysql", "mariadb");

    /**
     * Builds the offline-mode UUID, a name-based UUID of "OfflinePlayer:" plus the name, which
     * keys the YAML files and table rows.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * sqlite reads the database file in the plugin folder, while mysql and mariadb share the same
     * JDBC URL and login.
     */
    private Connection sql(String type) throws SQLException {
        return type.equals("sqlite") ? DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/IxtaTra/ixtatra.db"))
                : DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/ixtatra_test", "ixtatra", "ixtatra");
    }

    /**
     * more holds key/value pairs, so open(type, "newbie.condition.value", 1) adds one override.
     * first-join makes newbie protection depend on what the store already knows.
     */
    private void open(String type, Object... more) {
        Map<String, Object> config = new HashMap<>(Map.of("database.type", type, "database.host", "127.0.0.1",
                "database.database", "ixtatra_test", "database.username", "ixtatra", "database.password", "ixtatra",
                "newbie.condition.type", "first-join"));
        for (int i = 0; i < more.length; i += 2) config.put((String) more[i], more[i + 1]);
        start(config);
        // The external database outlives each test folder, so rows left by earlier runs for the
        // test names are deleted after the plugin starts; otherwise those players would already
        // count as known.
        if (!type.startsWith("m")) return;
        try (Connection c = sql(type)) {
            c.createStatement().executeUpdate("DELETE FROM uc_players WHERE username IN ('Ann', 'Bea', 'Carol', 'Cid', 'Dave', 'Dee')");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns username, first join, last join and newbie-removed in the same order for every type;
     * a missing record fails an assertion.
     */
    private List<Object> stored(String type, String name) {
        if (type.equals("yaml")) {
            File file = new File(dir, "plugins/IxtaTra/playerdata/" + uuid(name) + ".yml");
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            assertTrue(y.contains("username"), type + " " + name);
            return List.of(y.getString("username"), y.getLong("first-join"), y.getLong("last-join"), y.getBoolean("newbie-removed"));
        }
        try (Connection c = sql(type); PreparedStatement ps = c.prepareStatement(
                "SELECT username, first_join, last_join, newbie_removed FROM uc_players WHERE uuid=?")) {
            ps.setString(1, uuid(name).toString());
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next(), type + " " + name);
            return List.of(rs.getString(1), rs.getLong(2), rs.getLong(3), rs.getBoolean(4));
        } catch (SQLException e) {
            // SQL errors become AssertionError so that eventually keeps retrying them like a
            // missing row.
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until a record can be read, then reads it once more for the caller.
     */
    private List<Object> awaitStored(String type, String name) {
        eventually(() -> stored(type, name));
        return stored(type, name);
    }

    @Test
    void joinSavesNameAndJoinTimesAndALaterJoinKeepsFirstJoin() throws Exception {
        for (String type : TYPES) {
            open(type);
            run("join Carol");
            List<Object> first = awaitStored(type, "Carol");
            assertEquals(List.of("Carol", false), List.of(first.get(0), first.get(3)), type);
            // The 5 ms pause lets the second join's last-join time come out later than the first.
            Thread.sleep(5);
            run("quit Carol", "join Carol");
            eventually(() -> assertTrue((long) stored(type, "Carol").get(2) > (long) first.get(2), type));
            // The first-join time must stay the same after the later join.
            assertEquals(first.get(1), stored(type, "Carol").get(1), type);
            stop();
        }
    }

    @Test
    void firstJoinProtectsNewPlayersOnlyUntilTheStoreKnowsThemWithOrWithoutARestart() {
        for (String type : TYPES) {
            open(type);
            for (String name : List.of("Ann", "Bea", "Cid", "Dee")) {
                run("join " + name);
                assertTrue(IxtaTraAPI.hasNewbieProtection(player(name)), type + " " + name);
                awaitStored(type, name);
            }
            // The rejoin is repeated until no grant message appears, since the store may not yet
            // hold Ann when the first rejoin happens.
            eventually(() -> {
                clear();
                run("quit Ann", "join Ann");
                assertFalse(saw("server", message("newbie.granted")), type);
            });
            stop();
            // start loads the existing config.yml, so an empty map keeps the storage settings from
            // open while the restart clears memory.
            start(Map.of());
            run("join Ann");
            assertFalse(IxtaTraAPI.hasNewbieProtection(player("Ann")), type);
            stop();
        }
    }

    @Test
    void newbieRemoveExpiryAndAddAreRecordedInTheStore() throws Exception {
        for (String type : TYPES) {
            // With value 1, Dave's protection expires after about a second; the wait plus 20 ticks
            // must lead to the expiry being recorded.
            open(type, "newbie.condition.value", 1);
            run("join Carol", "join Dave");
            awaitStored(type, "Carol");
            awaitStored(type, "Dave");
            run("cmd console uc newbie remove Carol");
            eventually(() -> assertEquals(true, stored(type, "Carol").get(3), type));
            run("cmd console uc newbie add Carol");
            eventually(() -> assertEquals(false, stored(type, "Carol").get(3), type));
            Thread.sleep(1100);
            run("tick 20");
            eventually(() -> assertEquals(true, stored(type, "Dave").get(3), type));
            stop();
        }
    }

    @Test
    void typeIsCaseInsensitiveUnknownFallsBackToYamlStopWaitsForWritesAndAFailedConnectionIsLogged() {
        // The mixed-case "SQLite" must still write to the sqlite file, and the unknown "nosuch"
        // must fall back to YAML files.
        open("SQLite");
        run("join Carol");
        awaitStored("sqlite", "Carol");
        stop();
        open("nosuch");
        run("join Dave");
        awaitStored("yaml", "Dave");
        stop();
        for (String type : List.of("sqlite", "mariadb")) {
            open(type);
            run("join Carol");
            awaitStored(type, "Carol");
            run("cmd console uc newbie remove Carol", "join Dave");
            stop();
            // The records are read right after stop without eventually, so stop must finish the
            // pending remove and join writes.
            assertEquals(List.of(true, "Dave"), List.of(stored(type, "Carol").get(3), stored(type, "Dave").get(0)), type);
        }
        // A wrong password must be logged as a failed MySQL connection while the plugin still
        // enables, and Carol's later save must log a failure naming her UUID.
        start(Map.of("database.type", "mariadb", "database.password", "wrong", "newbie.condition.type", "playtime"));
        assertSaw("server", "[Storage] MySQL failed");
        assertSaw("server", "IxtaTra enabled successfully.");
        run("join Carol");
        eventually(() -> assertSaw("server", "[Storage] Save failed for " + uuid("Carol")));
    }
}
