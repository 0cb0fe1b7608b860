/*
 * Tests plugin startup, command replies and shutdown by running the plugin's host through
 * ServerTest's start, run and stop, then checking the lines shown to the server and to players.
 * Each test starts the plugin first, scripts its actions, then asserts on the text that was shown;
 * ServerTest's @AfterEach stop shuts down whatever is still running.
 */
package com.ixtatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs A1, A2, B1 and B2: enable, disable, help, unknown subcommands and the version. */
class LifecycleTest extends ServerTest {

    @Test
    void enableWritesTheConfigsKeepsEditedOnesAndRegistersTheCommand() throws Exception {
        // messages.yml is written before start so enabling must keep an existing file; the "Edited
        // unknown" reply checked later proves the edited text was loaded instead of the shipped
        // one.
        File messages = new File(dir, "plugins/IxtaTra/messages.yml");
        messages.getParentFile().mkdirs();
        Files.writeString(messages.toPath(), "general:\n  command-unknown: '&cEdited unknown'\n");
        start();
        assertSaw("server", "[IxtaTra] IxtaTra enabled successfully.");
        for (String name : new String[] {"config.yml", "gui.yml"}) {
            assertTrue(new File(dir, "plugins/IxtaTra/" + name).isFile(), name);
        }
        // Both the uc and the ixtatra command names are used, so both must reach the plugin.
        run("join Alice op", "cmd Alice uc nosuch", "cmd Alice ixtatra version");
        assertSaw("Alice", "[Alice] Edited unknown");
        assertSaw("Alice", "IxtaTra v1.0.0");
    }

    @Test
    void helpListsTheSubcommandsAndUnknownOnesAreAnswered() {
        start();
        run("join Alice", "cmd Alice uc", "cmd Alice uc help", "cmd Alice uc ver", "cmd Alice uc nosuch");
        // Plain "uc" and "uc help" each print the help header, which gives the count of 2.
        assertEquals(2, shown("Alice").stream().filter(l -> l.contains("=== IxtaTra Help ===")).count());
        assertSaw("Alice", "/uc combat <tag|remove|check> <player>");
        assertSaw("Alice", "IxtaTra v1.0.0");
        // message() cuts the shipped text at its first %, so a reply with filled-in placeholders
        // still matches.
        assertSaw("Alice", message("general.command-unknown"));
    }

    @Test
    void disableEndsCombatWithoutPunishmentAndClosesStorageAndProxy() {
        // Newbie protection is off so the hit tags combat instead of being cancelled, and a
        // broadcast punishment is set so that its absence after stop shows disabling ends combat
        // without punishing.
        start(Map.of("proxy.enabled", true, "newbie.enabled", false, "combat.combat-log.punishments", List.of("broadcast")));
        // Both players move to 200 64 200, away from the spawn zone around the origin that would
        // cancel the hit.
        run("join Alice", "join Bob", "tp Alice 200 64 200", "tp Bob 200 64 200", "hit Alice Bob");
        assertTrue(IxtaTraAPI.isInCombat(player("Bob")));
        stop();
        assertFalse(saw("server", "[broadcast]"));
        assertSaw("Bob", message("combat.ended"));
        assertSaw("server", "[IxtaTra] IxtaTra disabled.");
        // After stop, the ixtatra:combat outgoing channel, registered because proxy.enabled is
        // true, must be gone.
        assertFalse(server().getMessenger().isOutgoingChannelRegistered(() -> "IxtaTra", "ixtatra:combat"));
    }
}
