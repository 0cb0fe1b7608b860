/*
 * Checks the plugin's hooks into PlaceholderAPI, Vault and other plugins, its proxy plugin-message
 * channels, the static IxtaTraAPI, and its events as a second listener sees them. Each test starts
 * the server with a chosen set of other plugins or config and usually sets up a fight through the
 * same helper. It then checks the results directly or through the lines the server logged.
 */
package com.ixtatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtatra.api.event.CombatTagEvent;
import com.ixtatra.api.event.ProtectionEvent;
import com.ixtatra.manager.IntegrationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.messaging.Messenger;
import org.junit.jupiter.api.Test;

/** Jobs H1-H6: PlaceholderAPI, Vault, plugin detection, the proxy, IxtaTraAPI and the events. */
class IntegrationTest extends ServerTest {

    /**
     * Records each event as a short string in firing order and can cancel tag or blood events on
     * demand. The order it records is asserted exactly.
     */
    public static class Other implements Listener {
        final List<String> seen = new ArrayList<>();
        boolean cancelTag, cancelBlood;
        @EventHandler public void on(CombatTagEvent e) { seen.add("tag " + e.getAttacker().getName() + e.getVictim().getName()); e.setCancelled(cancelTag); }
        @EventHandler public void on(CombatTagEvent.End e) { seen.add("end " + e.getPlayer().getName()); }
        @EventHandler public void on(CombatTagEvent.Blood e) { seen.add("blood " + e.isCritical()); e.setCancelled(cancelBlood); }
        @EventHandler public void on(ProtectionEvent.RespawnStart e) { seen.add("respawn " + e.getPlayer().getName() + e.getDuration()); }
        @EventHandler public void on(ProtectionEvent.RespawnEnd e) { seen.add("respawn end " + e.getPlayer().getName()); }
        @EventHandler public void on(ProtectionEvent.NewbieStart e) { seen.add("newbie " + e.getPlayer().getName()); }
        @EventHandler public void on(ProtectionEvent.NewbieEnd e) { seen.add("newbie end " + e.getPlayer().getName()); }
    }

    private Other other() {
        Other other = new Other();
        server().getPluginManager().registerEvents(other, () -> "Other");
        return other;
    }

    /**
     * The large play-time statistic keeps both players out of newbie protection, and 200 64 200 is
     * outside the spawn zone, so the hit tags both.
     */
    private void fight() {
        run("join Alice PLAY_ONE_MINUTE=100000", "join Bob PLAY_ONE_MINUTE=100000", "tp Alice 200 64 200", "tp Bob 200 64 200", "hit Alice Bob");
    }

    /**
     * Saves the edit to disk and reloads from the console so that the new config takes effect.
     */
    private void set(String path, Object value) throws Exception {
        File file = new File(dir, "plugins/IxtaTra/config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
        run("cmd console uc reload");
    }

    private boolean channel(String name) {
        Messenger m = server().getMessenger();
        // A channel counts as registered in either direction.
        return m.isOutgoingChannelRegistered(plugin(), name) || m.isIncomingChannelRegistered(plugin(), name);
    }

    @Test
    void placeholdersGiveLiveValuesBeforeAndAfterReload() {
        start("PlaceholderAPI");
        fight();
        // COMBAT_TIME in capitals still resolves, while the unknown placeholder stays as written.
        // 15 is the full tag length because no ticks have run.
        String text = "%ixtatra_in_combat% %ixtatra_COMBAT_TIME% %ixtatra_combat_opponent% %ixtatra_in_safe_zone% %ixtatra_spawn_radius%"
                + " %ixtatra_has_respawn_protection% %ixtatra_respawn_time% %ixtatra_has_newbie_protection% %ixtatra_newbie_time% %ixtatra_nope%";
        String values = "Yes 15 Alice No 50.0 No 0 No 0 %ixtatra_nope%";
        assertEquals(values, PlaceholderAPI.setPlaceholders(player("Bob"), text));
        run("cmd console uc reload");
        // The hook line appears once at start and once more after the reload, and the plugin's own
        // parsing gives the same values.
        assertEquals(2, shown("server").stream().filter(l -> l.equals("[IxtaTra] [Integration] PlaceholderAPI hooked.")).count());
        assertEquals(values, plugin().getIntegrationManager().parsePlaceholders(player("Bob"), text));
    }

    @Test
    void vaultGivesTheBalanceAndRefusesAShortWithdrawal() {
        start("Vault");
        run("join Alice");
        Player alice = player("Alice");
        server().getServicesManager().getRegistration(Economy.class).getProvider().depositPlayer(alice, 50);
        IntegrationManager integration = plugin().getIntegrationManager();
        assertEquals(50, integration.getBalance(alice));
        // Starting from 50: taking 20 leaves 30, a withdrawal of 100 is refused and leaves 30
        // untouched, and taking exactly 30 succeeds and leaves 0.
        assertTrue(integration.withdrawMoney(alice, 20));
        assertFalse(integration.withdrawMoney(alice, 100));
        assertEquals(30, integration.getBalance(alice));
        assertTrue(integration.withdrawMoney(alice, 30));
        assertEquals(0, integration.getBalance(alice));
    }

    @Test
    void essentialsWorldGuardAndLuckPermsAreDetectedByName() {
        start("Essentials", "WorldGuard", "LuckPerms");
        for (String name : List.of("Essentials", "WorldGuard", "LuckPerms")) assertSaw("server", "[IxtaTra] [Integration] " + name + " hooked.");
    }

    @Test
    void withoutTheOtherPluginsNothingIsHookedRegisteredOrSent() {
        start();
        fight();
        IntegrationManager integration = plugin().getIntegrationManager();
        assertEquals("%ixtatra_in_combat%", integration.parsePlaceholders(player("Bob"), "%ixtatra_in_combat%"));
        assertFalse(PlaceholderAPI.isRegistered("ixtatra"));
        assertEquals(0, integration.getBalance(player("Bob")));
        // With no economy even a zero withdrawal reports failure, and the balance reads 0.
        assertFalse(integration.withdrawMoney(player("Bob"), 0));
        assertFalse(saw("server", "hooked") || saw("server", "plugin message ixtatra") || channel("ixtatra:combat"));
    }

    @Test
    void proxySendsTagEndAndPlayerDataAndLogsWhatItReceives() {
        start(Map.of("proxy.enabled", true, "proxy.sync-player-data", true));
        fight();
        // With no type set, both ixtatra channels are registered and BungeeCord is not. Sent
        // messages are matched only by their ending text.
        assertTrue(channel("ixtatra:combat") && channel("ixtatra:data") && !channel("BungeeCord"));
        assertSaw("Alice", "[Alice plugin message ixtatra:data] ..player_data");
        assertSaw("Alice", "[Alice plugin message ixtatra:combat] ..combat_tag");
        assertSaw("Bob", "[Bob plugin message ixtatra:combat] ..combat_tag");
        // 400 ticks ends the tag, which sends combat_end to both players. An incoming combat_end
        // is logged with the id it carries.
        run("tick 400", "pluginmsg Alice ixtatra:combat combat_end some-uuid");
        assertSaw("Alice", "[Alice plugin message ixtatra:combat] ..combat_end");
        assertSaw("Bob", "[Bob plugin message ixtatra:combat] ..combat_end");
        assertSaw("server", "[IxtaTra] [Proxy] Received combat end sync: some-uuid");
    }

    @Test
    void proxySwitchesBrokenMessagesTypesAndReload() throws Exception {
        start(Map.of("proxy.enabled", true, "proxy.type", "BungeeCord", "proxy.sync-combat", false));
        fight();
        // With combat sync off, no combat_tag is sent and an incoming one is not acted on. One of
        // the two injected messages must fail to read and log a warning.
        run("tick 400", "pluginmsg Alice ixtatra:combat combat_tag", "pluginmsg Alice ixtatra:data combat_end x");
        assertFalse(saw("server", "..combat_tag") || saw("server", "Received"));
        assertSaw("server", "[IxtaTra] WARNING: [Proxy] Failed to read plugin message");
        assertTrue(channel("BungeeCord"));
        set("proxy.type", "velocity");
        assertTrue(channel("ixtatra:combat") && !channel("BungeeCord"));
        set("proxy.enabled", false);
        assertFalse(channel("ixtatra:combat") || channel("ixtatra:data"));
    }

    @Test
    void apiGivesLiveAnswersAndActs() {
        start();
        run("join Alice PLAY_ONE_MINUTE=100000", "join Bob PLAY_ONE_MINUTE=100000", "join Carol");
        Player alice = player("Alice"), bob = player("Bob"), carol = player("Carol");
        assertTrue(IxtaTraAPI.isInSafeZone(alice));
        run("tp Alice 200 64 200");
        assertFalse(IxtaTraAPI.isInSafeZone(alice));
        IxtaTraAPI.tagPlayer(alice, bob);
        run("tick 40");
        // 40 ticks is 2 s, so 15 − 2 = 13 remain.
        assertEquals(13, IxtaTraAPI.getCombatTimeLeft(bob));
        IxtaTraAPI.removeTag(bob);
        assertFalse(IxtaTraAPI.isInCombat(bob));
        assertTrue(IxtaTraAPI.isInCombat(alice));
        assertTrue(IxtaTraAPI.hasNewbieProtection(carol));
        IxtaTraAPI.removeNewbieProtection(carol);
        assertFalse(IxtaTraAPI.hasNewbieProtection(carol));
        run("die Bob", "respawn Bob");
        assertTrue(IxtaTraAPI.hasRespawnProtection(bob));
        IxtaTraAPI.removeRespawnProtection(bob);
        assertFalse(IxtaTraAPI.hasRespawnProtection(bob));
        IxtaTraAPI.triggerBloodEffect(bob, true);
        // A critical effect gives 16 dust particles, twice the 8 of a plain hit in CombatTest, at
        // Bob's respawn point.
        assertSaw("server", "[world particle] DUST 16 at 0.5 65.0 0.5");
    }

    @Test
    void anotherPluginSeesEveryEvent() {
        start();
        Other other = other();
        fight();
        run("tick 400", "join Carol", "cmd console uc newbie remove Carol", "die Bob", "respawn Bob", "tick 300");
        // Blood fires before the tag, and the two End events follow in Alice-then-Bob order.
        // Respawn protection reports 10 s and has ended within 300 ticks (15 s).
        assertEquals(List.of("blood false", "tag AliceBob", "end Alice", "end Bob", "newbie Carol", "newbie end Carol",
                "respawn Bob10", "respawn end Bob"), other.seen);
    }

    @Test
    void cancellingTheTagOrTheBloodStopsIt() {
        start();
        Other other = other();
        other.cancelTag = true;
        fight();
        assertFalse(IxtaTraAPI.isInCombat(player("Alice")) || IxtaTraAPI.isInCombat(player("Bob")));
        // Blood is drawn even though the tag was cancelled, because the blood event comes first.
        // Cancelling blood in turn leaves the tagging intact.
        assertSaw("server", "[world particle] DUST");
        other.cancelTag = false;
        other.cancelBlood = true;
        clear();
        run("hit Alice Bob crit");
        assertTrue(IxtaTraAPI.isInCombat(player("Alice")) && IxtaTraAPI.isInCombat(player("Bob")));
        assertFalse(saw("server", "[world particle]") || saw("server", "[world sound]"));
        assertEquals(List.of("blood false", "tag AliceBob", "blood true", "tag AliceBob"), other.seen);
    }
}
