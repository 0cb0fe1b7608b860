/*
 * Exercises combat tagging end to end on a scripted server. Players join, are moved away from
 * spawn and hit each other through script commands, and the test reads back tag state through
 * IxtaTraAPI and the combat manager and checks the lines each player and the server were shown. A
 * shared Listener lets a test cancel tag and blood events and counts End events. Each test starts
 * its own server through fight or start, and any loop that changes config calls stop before its
 * next fight.
 */
package com.ixtatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtatra.api.event.CombatTagEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Jobs C1-C7 and D1: tagging, countdown, timer reset, restrictions, combat log, death, protected hits, blood. */
class CombatTest extends ServerTest {

    /**
     * Flags default to false for every test instance, and a test that sets one sets it back or
     * reassigns it before the hits it expects to pass.
     */
    public static class Events implements Listener {
        boolean cancelTag, cancelBlood;
        int ends;
        @EventHandler public void tag(CombatTagEvent e) { e.setCancelled(cancelTag); }
        @EventHandler public void blood(CombatTagEvent.Blood e) { e.setCancelled(cancelBlood); }
        @EventHandler public void end(CombatTagEvent.End e) { ends++; }
    }

    private final Events events = new Events();

    /**
     * Copies the map because Map.of is immutable, then switches newbie protection off so freshly
     * joined players can be tagged. Every player is moved to 200 64 200, outside the spawn zone
     * where hits are cancelled, and clear drops the join output so assertions only see the fight.
     */
    private void fight(Map<String, Object> config, String... names) {
        Map<String, Object> all = new HashMap<>(config);
        all.put("newbie.enabled", false);
        start(all);
        server().getPluginManager().registerEvents(events, plugin());
        for (String name : names) run("join " + name, "tp " + name + " 200 64 200");
        clear();
    }

    private boolean tagged(String name) { return IxtaTraAPI.isInCombat(player(name)); }
    private UUID id(String name) { return player(name).getUniqueId(); }
    private UUID opponent(String name) { return plugin().getCombatManager().getOpponent(id(name)); }
    private long count(String who, String text) { return shown(who).stream().filter(l -> l.contains(text)).count(); }

    @Test
    void aHitTagsBothWithEachOtherAndTellsThem() {
        fight(Map.of("combat.display.title", true), "Alice", "Bob");
        run("hit Alice Bob");
        assertEquals(id("Alice"), opponent("Bob"));
        assertEquals(id("Bob"), opponent("Alice"));
        for (String p : List.of("Alice", "Bob")) {
            assertSaw(p, "[" + p + "] " + message("combat.tagged"));
            assertSaw(p, "[" + p + " title] " + message("combat.title"));
            assertSaw(p, "[" + p + " sound] ENTITY_ARROW_HIT_PLAYER");
        }
    }

    @Test
    void arrowsTntPetsAndPotionsTagTheirOwnerWhateverTheBarColourAndArrowsOnlyWhileSwitchedOn() {
        // An invalid boss bar colour must not stop tagging.
        fight(Map.of("combat.display.boss-bar-color", "GREN"), "Alice", "Bob", "Carol", "Dan", "Eve", "Finn");
        // The cloud hits Finn and Alice herself. Her own hit does not tag her, and her opponent
        // ends up as Finn, the last victim tagged.
        run("shoot Alice Bob", "tnt Alice Carol", "pet Alice Dan", "potion Alice Eve", "cloud Alice Finn Alice");
        for (String v : List.of("Bob", "Carol", "Dan", "Eve", "Finn")) assertEquals(id("Alice"), opponent(v), v);
        assertEquals(id("Finn"), opponent("Alice"));
        stop();
        // A second server with projectile tagging off, where the same shot must tag neither
        // player.
        fight(Map.of("combat.tag-on.projectiles", false), "Alice", "Bob");
        run("shoot Alice Bob");
        assertFalse(tagged("Alice") || tagged("Bob"));
    }

    @Test
    void crystalsSelfHitsCancelledTagsAndCombatOffWorldsTagNobody() {
        // The nether is listed under combat worlds in the default blacklist mode, so hits there
        // tag nobody. Before the move, a crystal and every kind of self-inflicted damage are tried
        // in the normal world.
        fight(Map.of("worlds.combat.worlds", List.of("nether")), "Alice", "Bob");
        run("crystal Bob", "hit Bob Bob", "shoot Bob Bob", "tnt Bob Bob", "potion Bob Bob", "cloud Bob Bob");
        events.cancelTag = true;
        run("hit Alice Bob");
        events.cancelTag = false;
        run("tp Alice 200 64 200 nether", "tp Bob 200 64 200 nether", "hit Alice Bob", "shoot Alice Bob", "potion Alice Bob", "cloud Alice Bob");
        assertFalse(tagged("Alice") || tagged("Bob"));
    }

    @Test
    void theCountdownShowsEachSecondThenEndsCombatForBoth() {
        fight(Map.of(), "Alice", "Bob");
        // A tag lasts 15 s with no config change. After 20 ticks (one second) 14 s remain and the
        // boss bar progress is 14/15 ≈ 0.93.
        run("hit Alice Bob", "tick 20");
        assertSaw("Bob", "[Bob action bar] Combat: 14s left");
        assertSaw("Bob", "[Bob boss bar] In combat - 14s 0.93");
        // 300 ticks in total is exactly 15 s and Bob is still tagged. 40 more ticks must end it,
        // with one End event for each player.
        run("tick 280");
        assertTrue(tagged("Bob"));
        run("tick 40");
        for (String p : List.of("Alice", "Bob")) {
            assertFalse(tagged(p));
            assertSaw(p, "[" + p + "] " + message("combat.ended"));
            assertSaw(p, "[" + p + " sound] ENTITY_EXPERIENCE_ORB_PICKUP");
        }
        assertEquals(2, events.ends);
    }

    @Test
    void aRepeatHitRestartsTheTimerOnlyWithResetOn() {
        for (boolean reset : new boolean[] {true, false}) {
            fight(Map.of("combat.reset-timer-on-hit", reset), "Alice", "Bob");
            // 100 ticks is 5 s. A second hit restarts the count at 15 with reset on; otherwise 15
            // − 5 = 10 remain.
            run("hit Alice Bob", "tick 100", "hit Alice Bob");
            assertEquals(reset ? 15 : 10, IxtaTraAPI.getCombatTimeLeft(player("Bob")));
            stop();
        }
    }

    @Test
    void aTaggedPlayerIsRefusedBlockedCommandsChorusFruitPearlsAndGliding() {
        fight(Map.of(), "Alice", "Bob");
        // The command is typed in mixed case, and the refusal must quote it as typed.
        run("hit Alice Bob", "cmd Bob Spawn", "eat Bob CHORUS_FRUIT", "tp Bob 210 64 210 world pearl", "glide Bob");
        assertSaw("Bob", message("combat.command-blocked") + "Spawn ");
        assertSaw("Bob", message("combat.restricted.chorus-fruit"));
        assertSaw("Bob", message("combat.restricted.ender-pearl"));
        assertSaw("Bob", message("combat.restricted.elytra"));
        assertEquals(4, count("server", "cancelled"));
    }

    @Test
    void restrictionsSpareOtherCommandsAndActionsBypassAndTheirSwitches() {
        fight(Map.of("combat.restrictions.chorus-fruit", false, "combat.restrictions.teleport", false,
                "combat.restrictions.elytra", false), "Alice", "Bob", "Carol");
        // With chorus fruit, teleport and elytra switched off, only one of tagged Bob's five
        // actions is cancelled, and untagged Carol's command runs.
        run("cmd Carol spawn", "hit Alice Bob", "cmd Bob TPACCEPT Alice", "cmd Bob msg Alice hi", "eat Bob CHORUS_FRUIT",
                "tp Bob 210 64 210 world pearl", "glide Bob");
        assertEquals(1, count("server", "cancelled"));
        // The bypass node lets tagged Alice run spawn, and the three command lines count every
        // command that went through.
        run("perm Alice ixtatra.bypass.combat true", "cmd Alice spawn");
        assertEquals(3, count("server", "[console command]"));
        stop();
        // Commands unblocked and ender-pearl off while teleport and elytra are on: Alice's pearl
        // and plain teleports and the glide of Bob, who bypasses, must all pass.
        fight(Map.of("combat.block-commands", false, "combat.restrictions.teleport", true, "combat.restrictions.ender-pearl", false,
                "combat.restrictions.elytra", true), "Alice", "Bob");
        run("hit Alice Bob", "perm Bob ixtatra.bypass.combat true", "cmd Alice home", "tp Alice 210 64 210 world pearl",
                "tp Alice 220 64 220", "glide Bob");
        assertEquals(0, count("server", "cancelled"));
    }

    @Test
    void quittingWhileTaggedRunsEachPunishmentThenTheConsoleCommandsOnce() {
        // The punishment names mix case and include an unknown one. The regex below requires the
        // known punishments in list order, with the unknown one skipped without stopping the ones
        // after it.
        fight(Map.of("combat.combat-log.punishments", List.of("drop-inventory", "KILL", "nonsense", "lightning", "broadcast"),
                "combat.combat-log.console-commands", List.of("ban %player% logged")), "Alice", "Bob", "Carol");
        // Carol quits untagged first, so the single broadcast counted below shows that an untagged
        // quit punishes nobody.
        run("give Bob DIAMOND 3", "quit Carol", "hit Alice Bob", "quit Bob", "tick 40");
        assertTrue(String.join("\n", shown("server")).matches("(?s).*\\[world drop] DIAMOND x3.*\\[Bob health] 0\\.0\n"
                + "\\[world lightning].*\n\\[broadcast] Bob logged out during combat!\n\\[console command] ban Bob logged.*"));
        assertEquals(1, count("server", "[broadcast]"));
        // The dropped diamonds leave Bob's first slot empty, and Alice stays tagged after her
        // opponent logs out.
        assertNull(server().player("Bob").getInventory().getContents()[0]);
        assertTrue(tagged("Alice"));
        stop();
        fight(Map.of("combat.combat-log.enabled", false), "Alice", "Bob");
        run("hit Alice Bob", "quit Bob");
        assertFalse(saw("server", "[broadcast]") || saw("server", "[console command]") || saw("server", "health]"));
    }

    @Test
    void deathClearsTheTag() {
        fight(Map.of(), "Alice", "Bob");
        // Bob's command after death runs, so death lifted the restriction as well as the tag,
        // while Alice keeps her tag.
        run("hit Alice Bob", "die Bob", "cmd Bob spawn");
        assertFalse(tagged("Bob"));
        assertTrue(tagged("Alice"));
        assertSaw("server", "[console command] spawn");
        // 400 ticks outlasts Alice's tag, and Bob must see the ended message only once in all.
        run("tick 400");
        assertEquals(1, count("Bob", message("combat.ended")));
    }

    @Test
    void hitsThatSpawnRespawnOrNewbieProtectionCancelTagNobodyAndDrawNoBlood() {
        start();
        // Alice and Bob get a play-time statistic large enough that they are not newbies, while
        // Newb has none. Six hits are expected to be cancelled: the first one at spawn, both hits
        // between Alice and Newb, Bob's hit and the TNT right after he respawns, and the pet hit
        // on Newb.
        run("join Alice PLAY_ONE_MINUTE=100000", "join Bob PLAY_ONE_MINUTE=100000", "join Newb", "hit Alice Bob",
                "tp Alice 200 64 200", "tp Bob 200 64 200", "tp Newb 200 64 200", "hit Alice Newb", "hit Newb Alice",
                "respawn Bob", "tick", "hit Alice Bob", "tnt Alice Bob", "pet Alice Newb");
        assertEquals(6, count("server", "hit cancelled"));
        assertFalse(saw("server", "particle") || saw("server", message("combat.tagged")));
        assertFalse(tagged("Alice") || tagged("Bob") || tagged("Newb"));
    }

    @Test
    void aHitBleedsConfiguredDustAndACriticalHitMore() {
        // Green channel 40 shows in the dust colour. A critical hit multiplies the 8 particles by
        // 1.5 to get 12, and both hits play the hurt sound.
        fight(Map.of("blood.particles.color.g", 40, "blood.critical-multiplier", 1.5), "Alice", "Bob");
        run("hit Alice Bob", "hit Alice Bob crit");
        assertSaw("server", "[world particle] DUST 8 at 200.0 65.0 200.0 with colour 180,40,0 size 1.5");
        assertSaw("server", "[world particle] DUST 12 at");
        assertEquals(2, count("server", "[world sound] ENTITY_PLAYER_HURT 0.5 1.2"));
    }

    @Test
    void noBloodAtChanceZeroWhenOffOrOffInTheWorldOrCancelled() {
        // Four reasons for no blood: zero chance, blood switched off despite full chance, the only
        // world listed under blood in blacklist mode, and an empty list with the event cancelled
        // by the listener.
        List<Map<String, Object>> configs = List.of(Map.of("blood.chance", 0.0), Map.of("blood.chance", 100.0, "blood.enabled", false),
                Map.of("blood.enabled", true, "worlds.blood.worlds", List.of("world")), Map.of("worlds.blood.worlds", List.of()));
        for (Map<String, Object> config : configs) {
            fight(config, "Alice", "Bob");
            events.cancelBlood = config == configs.get(3);
            run("hit Alice Bob");
            // Blood does not affect tagging, and every case still tags Bob.
            assertTrue(tagged("Bob"));
            assertFalse(saw("server", "[world particle]") || saw("server", "[world sound]"), config.toString());
            stop();
        }
    }
}
