/*
 * Tests spawn zones, respawn protection, newbie protection and per-world switches. Each test
 * starts the plugin with config overrides, scripts joins, teleports, hits, deaths and ticks, and
 * reads the server's "hit cancelled", "hit lands" and "blocks destroyed" lines. The did helper
 * clears all shown lines before a single action, so each check sees only that action's output.
 * Player state is also read directly through the IxtaTraAPI checks.
 */
package com.ixtatra;

import static com.ixtatra.IxtaTraAPI.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs E1 to E4: spawn safe zones, respawn protection, newbie protection and per-world switches. */
class ProtectionTest extends ServerTest {

    /**
     * Newbie protection is on by default and would cancel hits on freshly joined players, hiding
     * what the spawn and respawn rules do.
     */
    private static final Map<String, Object> NO_NEWBIE = Map.of("newbie.enabled", false);

    /**
     * Clears the server's and players' lines, runs one action and reports whether the server then
     * showed the text.
     */
    private boolean did(String action, String text) {
        clear();
        run(action);
        return saw("server", text);
    }

    @Test
    void spawnZoneBlocksPvpProjectilesAndExplosionBlocks() {
        start(NO_NEWBIE);
        run("join Alice op", "join Bob");
        // Alice and Bob join near the origin, where hits are cancelled even before any zone is
        // set.
        assertTrue(did("hit Alice Bob", "hit cancelled"));
        assertSaw("Alice", message("spawn.pvp-blocked"));
        assertTrue(did("shoot Alice Bob", "cancelled"));
        assertSaw("Alice", message("spawn.projectile-blocked"));
        assertFalse(isInCombat(player("Bob")));
        // Before any zone is set, an explosion at 1 64 1 still breaks 5 blocks; after "setzone hub
        // 20" one there breaks none, whether it is an entity or a block explosion, while one at
        // 100 64 100 lies outside that zone and breaks 5.
        assertTrue(did("explode 1 64 1", "blocks destroyed: 5"));
        run("cmd Alice uc spawn setzone hub 20");
        assertTrue(did("explode 1 64 1", "blocks destroyed: 0"));
        assertTrue(did("explode 1 64 1 block", "blocks destroyed: 0"));
        assertTrue(did("explode 100 64 100", "blocks destroyed: 5"));
    }

    @Test
    void spawnZonesGuardBothSidesAndOtherDamageAndReplaceTheWorldSpawn() {
        start(NO_NEWBIE);
        run("join Alice op", "join Bob", "tp Bob 200 64 200");
        // Alice is at spawn and Bob at 200 64 200, so this hit is cancelled because of the
        // attacker's place and the next shot because of the victim's.
        assertTrue(did("hit Alice Bob", "hit cancelled"));
        assertTrue(did("shoot Bob Alice", "hit cancelled"));
        assertSaw("Bob", message("spawn.pvp-blocked"));
        // Crystal damage is cancelled in the zone and lands outside it, so non-player damage is
        // guarded too.
        assertTrue(did("crystal Alice", "hit cancelled"));
        assertTrue(did("crystal Bob", "hit lands"));
        // A box from 190 60 190 to 210 70 210 now encloses Bob. Once a zone is defined, Alice back
        // at 0.5 64 0.5 is no longer protected by the world spawn.
        run("tp Alice 190 60 190", "cmd Alice uc spawn corner1 box", "tp Alice 210 70 210", "cmd Alice uc spawn corner2 box",
                "tp Alice 0.5 64 0.5");
        assertTrue(did("crystal Alice", "hit lands"));
        assertTrue(did("crystal Bob", "hit cancelled"));
        assertTrue(did("explode 200 64 200", "blocks destroyed: 0"));
        // The same coordinates in the arena world are outside the box, so zones belong to one
        // world.
        run("tp Bob 200 64 200 arena");
        assertTrue(did("crystal Bob", "hit lands"));
    }

    @Test
    void spawnSwitchesTurnEachBlockOff() {
        // With all three switches off, hits and shots land and explosions break 5 blocks, yet
        // crystal damage in the zone is still cancelled because no switch covers it.
        start(Map.of("newbie.enabled", false, "spawn.block-pvp", false, "spawn.block-projectiles", false, "spawn.block-tnt", false));
        run("join Alice op", "join Bob", "tp Bob 200 64 200", "cmd Alice uc spawn setzone hub");
        assertTrue(did("hit Alice Bob", "hit lands"));
        assertTrue(did("shoot Alice Bob", "hit lands"));
        assertTrue(did("crystal Alice", "hit cancelled"));
        assertTrue(did("explode 1 64 1", "blocks destroyed: 5"));
    }

    @Test
    void respawnProtectionIsShownBlocksDamageAndEndsOnAttack() {
        start(NO_NEWBIE);
        // Both players stand at 200 64 200 so that the spawn zone plays no part in the cancelled
        // hit.
        run("join Alice", "join Bob", "tp Alice 200 64 200", "tp Bob 200 64 200", "die Bob", "respawn Bob");
        // The bar shows the full 10 s with progress 1.00 right after respawn.
        assertSaw("Bob", "[Bob boss bar] Respawn protection - 10s 1.00");
        assertTrue(did("hit Alice Bob", "hit cancelled"));
        assertSaw("Alice", message("respawn.protected"));
        assertFalse(isInCombat(player("Bob")));
        // 20 ticks make one second, so the action bar counts down from 10 to 9.
        run("tick 20");
        assertSaw("Bob", "[Bob action bar] Respawn protection: 9s");
        // An attack by the protected player lands and ends the protection, because
        // remove-on-attack keeps its default.
        assertTrue(did("hit Bob Alice", "hit lands"));
        assertSaw("Bob", message("respawn.ended"));
        assertFalse(hasRespawnProtection(player("Bob")));
    }

    @Test
    void respawnProtectionEndsOnBlockChangeOrTimeWhateverTheBarColourAndSkipsBypass() {
        // The protection lasts 2 s, is kept until the player moves and survives attacking, and the
        // boss bar colour GREN is not a valid colour yet protection must still work.
        start(Map.of("newbie.enabled", false, "respawn.duration", 2, "respawn.keep-until-move", true, "respawn.remove-on-attack", false,
                "respawn.display.boss-bar-color", "GREN"));
        // Carol holds the respawn bypass permission, so her respawn gives no protection.
        run("join Alice", "join Bob", "join Carol", "tp Alice 200 64 200", "tp Bob 200 64 200",
                "perm Carol ixtatra.bypass.respawn true", "die Carol", "respawn Carol", "die Bob", "respawn Bob");
        assertFalse(hasRespawnProtection(player("Carol")));
        // With remove-on-attack false, Bob's hit lands and he stays protected.
        assertTrue(did("hit Bob Alice", "hit lands"));
        // A move to 200.9 66 200.9 keeps the protection, while the move to 201.5 64 200 ends it.
        run("move Bob 200.9 66 200.9");
        assertTrue(hasRespawnProtection(player("Bob")));
        assertTrue(did("move Bob 201.5 64 200", message("respawn.ended")));
        // 39 ticks are under the 40 ticks of 2 s, so protection holds; 21 more ticks bring the
        // total to 60 and it ends.
        run("die Bob", "respawn Bob", "tick 39");
        assertTrue(hasRespawnProtection(player("Bob")));
        assertTrue(did("tick 21", message("respawn.ended")));
        assertFalse(hasRespawnProtection(player("Bob")));
    }

    @Test
    void newbieProtectionBlocksHitsBothWaysUntilRemovedAndAddedBack() {
        start();
        // PLAY_ONE_MINUTE is counted in ticks. With the default condition, Carol, who has none, is
        // granted protection and Dave, at 200000, is not.
        run("join Alice op PLAY_ONE_MINUTE=100000", "join Carol", "join Dave PLAY_ONE_MINUTE=200000");
        assertSaw("Carol", message("newbie.granted"));
        assertSaw("Carol", "[Carol boss bar] Newbie protection - ");
        assertFalse(hasNewbieProtection(player("Dave")));
        run("tp Alice 200 64 200", "tp Carol 200 64 200", "tp Dave 200 64 200");
        // The hit is cancelled for the victim's protection and the next one for the attacker's,
        // each with its own message.
        assertTrue(did("hit Alice Carol", "hit cancelled"));
        assertSaw("Alice", message("newbie.victim-protected"));
        assertTrue(did("hit Carol Dave", "hit cancelled"));
        assertSaw("Carol", message("newbie.attacker-protected"));
        run("cmd Alice uc newbie remove Carol");
        assertSaw("Carol", message("newbie.removed"));
        // After removal, rejoining does not grant protection again until an admin adds it back.
        run("quit Carol", "join Carol");
        assertFalse(hasNewbieProtection(player("Carol")));
        run("cmd Alice uc newbie add Carol");
        assertTrue(hasNewbieProtection(player("Carol")));
    }

    @Test
    void newbieConditionsDecideAndExpiryKeepsProtectionAway() throws Exception {
        // Under the DEATHS condition with value 1, Alice with 1 death gets no protection and Carol
        // with none does.
        start(Map.of("newbie.condition.type", "DEATHS", "newbie.condition.value", 1));
        run("join Alice DEATHS=1", "join Carol");
        assertFalse(hasNewbieProtection(player("Alice")));
        assertTrue(hasNewbieProtection(player("Carol")));
        // A little over a second later Carol's protection is gone and she is told, and rejoining
        // does not bring it back.
        Thread.sleep(1100);
        assertFalse(hasNewbieProtection(player("Carol")));
        assertSaw("Carol", message("newbie.removed"));
        run("quit Carol", "join Carol");
        assertFalse(hasNewbieProtection(player("Carol")));
        // 3600 s is 72000 ticks at 20 per second, so Dan at exactly 72000 is past the threshold
        // and Eve at 71999 is not. The lower-case type name is accepted as well.
        restart(Map.of("newbie.condition.type", "playtime", "newbie.condition.value", 3600));
        run("join Dan PLAY_ONE_MINUTE=72000", "join Eve PLAY_ONE_MINUTE=71999");
        assertFalse(hasNewbieProtection(player("Dan")));
        assertTrue(hasNewbieProtection(player("Eve")));
        // restart keeps the server folder, so Carol counts as known under first-join while Fay is
        // new.
        restart(Map.of("newbie.condition.type", "first-join"));
        run("join Carol", "join Fay");
        assertFalse(hasNewbieProtection(player("Carol")));
        assertTrue(hasNewbieProtection(player("Fay")));
    }

    @Test
    void combatWhitelistTagsOnlyInListedWorlds() {
        // Only the arena world is whitelisted for combat, so the hit in the default world lands
        // without tagging.
        start(Map.of("newbie.enabled", false, "worlds.combat.mode", "whitelist", "worlds.combat.worlds", List.of("arena")));
        run("join Alice", "join Bob", "tp Alice 200 64 200", "tp Bob 200 64 200");
        assertTrue(did("hit Alice Bob", "hit lands"));
        assertFalse(isInCombat(player("Bob")));
        run("tp Alice 200 64 200 arena", "tp Bob 200 64 200 arena", "hit Alice Bob");
        assertTrue(isInCombat(player("Bob")));
    }

    @Test
    void worldSwitchesGateSpawnBloodRespawnAndNewbie() {
        // Newbie protection is off in every world, "world" is listed for respawn, blood uses a
        // whitelist with no worlds, and spawn zones are active only in arena.
        start(Map.of("worlds.newbie.enabled", false, "worlds.respawn.worlds", List.of("world"), "worlds.blood.mode", "whitelist",
                "worlds.spawn.mode", "whitelist", "worlds.spawn.worlds", List.of("arena")));
        run("join Alice", "join Carol");
        assertFalse(hasNewbieProtection(player("Carol")));
        // The hit at the origin of "world" lands because spawn zones are not active there, and no
        // particle line appears because blood is not whitelisted for it.
        assertTrue(did("hit Alice Carol", "hit lands"));
        assertFalse(saw("server", "particle]"));
        run("die Carol", "respawn Carol");
        assertFalse(hasRespawnProtection(player("Carol")));
        // At the origin of arena the spawn zone applies again, and respawning there gives
        // protection.
        run("tp Alice 0.5 64 0.5 arena", "tp Carol 0.5 64 0.5 arena");
        assertTrue(did("hit Alice Carol", "hit cancelled"));
        run("respawn Carol");
        assertTrue(hasRespawnProtection(player("Carol")));
    }
}
