/*
 * Checks the settings menus by dumping what Alice's open menu shows after scripted clicks: titles,
 * and items with their slot, material, name and lore. Clicks that change a value are checked both
 * in the redrawn menu and in config.yml read back from disk, so each change must be saved as well
 * as shown. Cancelled clicks and the chat input of the worlds menu are checked through the server
 * lines.
 */
package com.ixtatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Jobs G1, G2 and G3: the settings menus, clicks that change settings, the worlds menu's chat input. */
class GuiTest extends ServerTest {

    /**
     * Remembers how many server lines exist before the dump and returns only the new ones, so text
     * from earlier menus cannot satisfy an assertion.
     */
    private String gui(String... actions) {
        run(actions);
        int n = shown("server").size();
        run("gui Alice");
        List<String> lines = shown("server");
        return String.join("\n", lines.subList(n, lines.size()));
    }

    private void open(Map<String, Object> config) {
        start(config);
        run("join Alice op");
        run("cmd Alice uc gui");
    }

    private YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/IxtaTra/config.yml"));
    }

    private void assertHas(String gui, String... texts) {
        for (String text : texts) assertTrue(gui.contains(text), text + " not in\n" + gui);
    }

    @Test
    void everyMenuOpensWithItsTitleItemsLoreCurrentValuesAndBorder() {
        open(Map.of("combat.tag-duration", 7));
        assertHas(gui(), "[Alice gui] IxtaTra Settings", "11 IRON_SWORD Combat Settings | Click to open",
                "39 BOOK Debug | Tagged: 0 | Respawn protected: 0 | Newbie protected: 1 | Click for details",
                "41 EMERALD Reload Configs", "] 0 GRAY_STAINED_GLASS_PANE", "44 GRAY_STAINED_GLASS_PANE", "53 GRAY_STAINED_GLASS_PANE");
        // Each row gives the slot to click on the main menu, the expected title, two expected
        // items, and the slot of that menu's back button, which differs between menus.
        String[][] menus = {
            {"11", "Combat Settings", "10 LIME_DYE Combat tagging: ON | Click to toggle", "12 CLOCK Tag duration: 7s", "40"},
            {"13", "Blood Settings", "15 PAPER Bleed chance: 100.0%", "36 GRAY_STAINED_GLASS_PANE", "31"},
            {"15", "Spawn Settings", "12 COMPASS Spawn radius: 50.0", "31 MAP Safe zones: 0", "40"},
            {"20", "Respawn Protection", "13 CLOCK Protection time: 10s", "23 LIME_DYE Respawn chat message: ON", "31"},
            {"22", "Newbie Protection", "13 BOOK Condition: playtime", "15 CLOCK Condition value: 3600", "31"},
            {"24", "World Filters", "11 IRON_SWORD Combat worlds | Mode: blacklist | Worlds listed: 0", "23 SHIELD Newbie worlds", "40"},
            {"39", "IxtaTra Debug", "12 SHIELD Newbie protected: 1", "14 CHEST Storage: yaml", "16"}};
        for (String[] m : menus) {
            assertHas(gui("click Alice " + m[0]), "[Alice gui] " + m[1], m[2], m[3]);
            assertHas(gui("click Alice " + m[4]), "[Alice gui] IxtaTra Settings");
        }
    }

    @Test
    void onlyPlayersWithTheGuiNodeOpenIt() {
        start();
        run("join Bob");
        run("cmd console uc gui", "cmd Bob uc gui");
        assertSaw("server", "[console] " + message("general.player-only"));
        assertSaw("Bob", message("general.no-permission"));
        // The refused command must leave no inventory open.
        assertNull(player("Bob").getOpenInventory());
        run("perm Bob ixtatra.gui true", "cmd Bob uc gui");
        assertEquals("main", plugin().getGuiManager().getOpenGui(player("Bob").getUniqueId()));
        clear();
        run("click Bob 41");
        assertSaw("Bob", message("general.no-permission"));
        assertFalse(saw("Bob", message("general.reloaded")));
    }

    @Test
    void combatClicksChangeTheSettingSaveReloadAndRedraw() {
        open(Map.of("newbie.enabled", false));
        // Switches tagging off, then clicks the duration with left, shift and right. The combined
        // steps are expected to land on 20 s.
        String g = gui("click Alice 11", "click Alice 10", "click Alice 12", "click Alice 12 shift", "click Alice 12 right");
        assertHas(g, "[Alice gui] Combat Settings", "10 GRAY_DYE Combat tagging: OFF", "12 CLOCK Tag duration: 20s");
        assertFalse(config().getBoolean("combat.enabled"));
        assertEquals(20, config().getInt("combat.tag-duration"));
        run("join Bob");
        run("tp Alice 200 64 200", "tp Bob 200 64 200", "hit Alice Bob");
        // The saved switch is live at once, so a hit no longer tags.
        assertFalse(IxtaTraAPI.isInCombat(player("Bob")));
        assertHas(gui("click Alice 40"), "[Alice gui] IxtaTra Settings");
    }

    @Test
    void stepsStayWithinTheirBoundsAndTheConditionTypeCycles() {
        open(Map.of("combat.tag-duration", 3, "blood.chance", 2.0, "newbie.condition.type", "other"));
        // From 3 s a shift right-click stops at the lower bound of 1 s. From 2.0% a right-click
        // stops at 0.0%, and 21 left clicks stop at 100.0%.
        assertHas(gui("click Alice 11", "click Alice 12 shift right"), "Tag duration: 1s");
        assertHas(gui("click Alice 40", "click Alice 13", "click Alice 15 right"), "Bleed chance: 0.0%");
        for (int i = 0; i < 21; i++) run("click Alice 15");
        assertEquals(100.0, config().getDouble("blood.chance"));
        // The unknown condition type "other" moves to playtime on the first click, then cycles
        // through deaths and first-join back to playtime.
        run("click Alice 31", "click Alice 22");
        for (String type : List.of("playtime", "deaths", "first-join", "playtime")) {
            assertHas(gui("click Alice 13"), "Condition: " + type);
            assertEquals(type, config().getString("newbie.condition.type"));
        }
        assertEquals(1, config().getInt("combat.tag-duration"));
    }

    @Test
    void clicksAreCancelledOnlyWhileAMenuIsOpen() {
        open(Map.of());
        run("give Alice STONE");
        clear();
        // Slot 54 lies beyond the menu's last slot, 53, in the player's own inventory, and it is
        // cancelled too while a menu is open. After closing, the same click on slot 0 is allowed.
        run("click Alice 19", "click Alice 54", "click Alice 0");
        assertEquals(List.of("cancelled", "cancelled", "cancelled"), shown("server"));
        assertEquals("main", plugin().getGuiManager().getOpenGui(player("Alice").getUniqueId()));
        run("close Alice");
        clear();
        run("click Alice 0");
        assertEquals(List.of("click allowed"), shown("server"));
    }

    @Test
    void worldsMenuSwitchesModeAndAddsAWorldTypedInChat() {
        open(Map.of());
        assertHas(gui("click Alice 24", "click Alice 11"), "Combat worlds | Mode: whitelist");
        assertEquals("whitelist", config().getString("worlds.combat.mode"));
        assertHas(gui("click Alice 11"), "Combat worlds | Mode: blacklist");
        // A right-click on blood worlds closes the menu and waits for a world name in chat. The
        // typed name is kept out of chat, saved to the blood list, and the menu reopens.
        assertHas(gui("click Alice 13 right"), "[Alice gui] nothing open");
        assertSaw("Alice", message("gui.world-edit-hint"));
        assertHas(gui("chat Alice arena"), "[Alice gui] World Filters", "Blood worlds | Mode: blacklist | Worlds listed: 1");
        assertFalse(saw("server", "<Alice> arena"));
        assertSaw("Alice", message("gui.world-added"));
        assertEquals(List.of("arena"), config().getStringList("worlds.blood.worlds"));
        // Typing cancel aborts the input and leaves the combat list empty, and later chat goes out
        // normally.
        assertHas(gui("click Alice 11 right", "chat Alice cancel"), "[Alice gui] IxtaTra Settings");
        assertSaw("Alice", message("gui.input-cancelled"));
        assertEquals(List.of(), config().getStringList("worlds.combat.worlds"));
        run("chat Alice hello");
        assertSaw("server", "<Alice> hello");
    }
}
