/*
 * Drives the plugin's uc command and its menu through a scripted server and checks the replies
 * against the message texts in messages.yml. Several tests edit the YAML files on disk first and
 * then rely on a reload or a restart to pick up the change. Others strip permission nodes to check
 * that commands are refused.
 */
package com.ixtatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Jobs A3, B3 to B8: reload, debug, blood, proxy, admin actions, spawn zones, tab completion, permissions. */
class CommandsTest extends ServerTest {

    /**
     * Writes straight into the plugin's data folder, so the change takes effect only after uc
     * reload, the menu's reload button or a restart.
     */
    private void edit(String name, String key, Object value) throws Exception {
        File file = new File(dir, "plugins/IxtaTra/" + name);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(key, value);
        yaml.save(file);
    }

    private long count(String who, String text) {
        return shown(who).stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void reloadAppliesEditedMessagesAndConfig() throws Exception {
        start();
        run("join Alice op", "join Bob");
        edit("messages.yml", "general.command-unknown", "&cEdited unknown");
        // Both the tag duration of 5 and the edited unknown-command text must be live after the
        // single reload.
        edit("config.yml", "combat.tag-duration", 5);
        run("cmd Alice uc reload", "cmd Alice uc nosuch", "cmd Alice uc combat tag Bob", "cmd Alice uc combat check Bob");
        assertSaw("Alice", message("general.reloaded"));
        assertSaw("Alice", "[Alice] Edited unknown");
        assertSaw("Alice", "Bob: Tagged (5s)");
    }

    @Test
    void guiReloadButtonReloadsOnceAndOnlyWithTheNode() throws Exception {
        start();
        run("join Alice op", "cmd Alice uc gui");
        edit("config.yml", "blood.enabled", false);
        // Slot 41 is the main menu's reload button, and "Blood enabled: false" shows only if it
        // reloaded.
        run("click Alice 41", "cmd Alice uc blood");
        assertEquals(1, count("Alice", message("general.reloaded")));
        assertSaw("Alice", "Blood enabled: false");
        clear();
        // Without ixtatra.reload the same click is refused, even though the menu still opens.
        run("perm Alice ixtatra.reload false", "cmd Alice uc gui", "click Alice 41");
        assertSaw("Alice", message("general.no-permission"));
        assertFalse(saw("Alice", message("general.reloaded")));
    }

    @Test
    void debugCountsTaggedProtectedStorageProxyAndZones() {
        start();
        // An admin tag on Bob tags both Bob and the sender, which makes two tagged, and both fresh
        // joins hold newbie protection.
        run("join Alice op", "join Bob", "cmd Alice uc combat tag Bob", "cmd Alice uc respawn grant Bob",
                "cmd Alice uc spawn setzone hub", "cmd Alice uc debug");
        for (String line : List.of("Tagged: 2", "Respawn Protected: 1", "Newbie Protected: 2", "Storage: yaml", "Proxy: Disabled", "Zones: 1")) {
            assertSaw("Alice", line);
        }
    }

    @Test
    void bloodAndProxyShowTheirStatus() {
        start(Map.of("blood.enabled", false, "proxy.enabled", true, "proxy.type", "BungeeCord"));
        run("join Alice op", "cmd Alice uc blood", "cmd Alice uc proxy", "cmd Alice uc debug");
        // The proxy type is shown in lower case although it was written as BungeeCord.
        for (String line : List.of("Blood enabled: false", "Proxy enabled: true", "Type: bungeecord", "Proxy: bungeecord")) {
            assertSaw("Alice", line);
        }
    }

    @Test
    void adminActionsChangeTheOnlineTarget() {
        start();
        run("join Alice op", "join Bob", "cmd Alice uc combat tag Bob");
        assertTrue(IxtaTraAPI.isInCombat(player("Bob")));
        run("cmd Alice uc combat remove Bob", "cmd Alice uc combat check Bob", "cmd Alice uc newbie remove Bob");
        assertFalse(IxtaTraAPI.isInCombat(player("Bob")));
        assertFalse(IxtaTraAPI.hasNewbieProtection(player("Bob")));
        assertSaw("Alice", "Bob: Not tagged");
        run("cmd Alice uc newbie add Bob", "cmd Alice uc newbie status", "cmd Alice uc respawn grant Bob");
        assertTrue(IxtaTraAPI.hasNewbieProtection(player("Bob")));
        assertTrue(IxtaTraAPI.hasRespawnProtection(player("Bob")));
        assertSaw("Alice", "Newbie: Active");
        run("cmd Alice uc respawn remove Bob");
        assertFalse(IxtaTraAPI.hasRespawnProtection(player("Bob")));
        assertSaw("Alice", message("admin.respawn-removed"));
    }

    @Test
    void unknownOrOfflineTargetsAndConsoleTaggingAreRefused() {
        start();
        run("join Alice op", "join Bob", "join Carl", "quit Carl", "cmd Alice uc combat check Nobody",
                "cmd Alice uc newbie add Carl", "cmd Alice uc respawn grant Carl", "cmd console uc combat tag Bob");
        // Three lookups fail: the unknown name and the two on Carl, who has quit. Console tagging
        // is refused with its own line.
        assertEquals(3, count("Alice", message("general.player-not-found")));
        assertSaw("server", "[console] Must be a player to tag.");
        assertFalse(IxtaTraAPI.isInCombat(player("Bob")));
    }

    @Test
    void zonesAreMadeCheckedKeptOverARestartAndDeleted() {
        start();
        // Makes a radius zone hub with radius 10 and a cuboid box from Alice's join spot to 20 70
        // 20. The point 10 66 10 must count as inside a zone, and 100 64 100 must not.
        run("join Alice op", "cmd Alice uc spawn setzone hub 10", "cmd Alice uc spawn corner1 box", "tp Alice 20 70 20",
                "cmd Alice uc spawn corner2 box", "tp Alice 10 66 10", "cmd Alice uc spawn check");
        assertSaw("Alice", "Safe zone: Yes");
        run("tp Alice 100 64 100", "cmd Alice uc spawn check");
        assertSaw("Alice", "Safe zone: No");
        // Zones survive a restart. Deleting hub twice gives deleted and then not found, which
        // leaves only box.
        restart(Map.of());
        run("join Alice op", "cmd Alice uc spawn listzones", "cmd console uc spawn deletezone hub", "cmd console uc spawn deletezone hub");
        assertSaw("Alice", "hub - radius in world");
        assertSaw("Alice", "box - cuboid in world");
        assertSaw("server", message("spawn.zone-deleted"));
        assertSaw("server", message("spawn.zone-not-found"));
        assertEquals(Set.of("box"), plugin().getSpawnManager().getZoneNames());
    }

    @Test
    void zoneCommandsRefuseCorner2FirstAndConsoleAndDefaultTheRadius() {
        start();
        // corner2 is refused before any corner1 and again after box is made, so making a zone uses
        // up corner 1. A non-numeric radius falls back to 50.0, and the console gets the
        // player-only message for three zone commands.
        run("join Alice op", "cmd Alice uc spawn corner2 box", "cmd Alice uc spawn corner1 box", "cmd Alice uc spawn corner2 box",
                "cmd Alice uc spawn corner2 box", "cmd Alice uc spawn setzone wide abc",
                "cmd console uc spawn corner1 x", "cmd console uc spawn setzone x", "cmd console uc spawn check");
        assertEquals(2, count("Alice", "Set corner 1 first"));
        assertEquals(50.0, plugin().getSpawnManager().getZones().get("wide").radius);
        assertEquals(3, count("server", "[console] " + message("general.player-only")));
        assertEquals(Set.of("box", "wide"), plugin().getSpawnManager().getZoneNames());
    }

    @Test
    void tabCompletesSubcommandsActionsPlayersAndZones() {
        start();
        run("join Alice op", "join Bob", "cmd Alice uc spawn setzone hub");
        clear();
        // Completions filter by prefix ignoring case (b gives Bob), and setzone, which takes a new
        // name, offers nothing.
        run("tab Alice uc sp", "tab Alice uc respawn ", "tab Alice uc combat check b", "tab Alice uc spawn deletezone ",
                "tab Alice uc spawn setzone ");
        assertEquals(List.of("[tab] spawn", "[tab] grant, remove", "[tab] Bob", "[tab] hub", "[tab] "),
                shown("server").stream().filter(l -> l.startsWith("[tab]")).toList());
    }

    @Test
    void everyCheckedSubcommandRefusesWithoutItsNode() {
        start();
        // Alice is op but has ixtatra.admin set false, and Bob holds only ixtatra.debug. All eight
        // subcommands refuse Bob and listzones refuses Alice, while debug works for Bob.
        run("join Bob", "join Alice op", "perm Alice ixtatra.admin false", "perm Bob ixtatra.debug true");
        for (String sub : List.of("reload", "gui", "blood", "proxy", "combat check Bob", "newbie status", "respawn grant Bob", "spawn listzones")) {
            run("cmd Bob uc " + sub);
        }
        run("cmd Alice uc spawn listzones", "cmd Bob uc debug");
        assertEquals(8, count("Bob", message("general.no-permission")));
        assertSaw("Alice", message("general.no-permission"));
        assertSaw("Bob", "=== IxtaTra Debug ===");
    }
}
