/*
 * Connects inventory menus and chat prompts to GuiManager. While GuiManager records an open GUI id
 * for a player, every click is cancelled so no item moves, and clicks on filled slots are
 * forwarded with the raw slot and click kind; closing any inventory clears the record. A player
 * awaiting input has their next chat message hidden, its context removed and the text handled on
 * the main thread, either as a new message text or as a world added to a feature.
 */
package com.ixtatra.listener;

import com.ixtatra.IxtaTra;
import com.ixtatra.manager.GuiManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

public class GuiListener implements Listener {

    private final IxtaTra plugin;
    private final GuiManager guiManager;

    public GuiListener(IxtaTra plugin, GuiManager guiManager) {
        this.plugin = plugin;
        this.guiManager = guiManager;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        String guiId = guiManager.getOpenGui(player.getUniqueId());
        if (guiId == null) return;

        // Cancelled before the empty-slot check, so a click on an empty slot cannot place an item
        // either.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;

        // The raw slot numbers the top inventory first, then the player's own inventory.
        int slot = event.getRawSlot();
        boolean shiftClick = event.isShiftClick();
        boolean rightClick = event.isRightClick();

        guiManager.handleClick(player, slot, guiId, shiftClick, rightClick);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        guiManager.clearOpenGui(player.getUniqueId());
    }

    /**
     * LOWEST cancels the message before later chat handlers see it, so the typed input is never
     * broadcast.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!guiManager.getAwaitingInput().containsKey(player.getUniqueId())) return;

        event.setCancelled(true);

        String input = event.getMessage().trim();
        // Removing the entry means only one message is taken as input; later chat goes through
        // normally.
        String context = guiManager.getAwaitingInput().remove(player.getUniqueId());

        // Chat is async; handle the input back on the main thread
        plugin.getServer().getScheduler().runTask(plugin, () ->
                handleChatInput(player, context, input)
        );
    }

    private void handleChatInput(Player player, String context, String input) {
        // Typing "cancel" in any letter case aborts the prompt and returns to the main menu.
        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.getMessageManager().parse(
                    plugin.getMessageManager().get("gui.input-cancelled")));
            guiManager.openMainMenu(player);
            return;
        }

        // The context has the form "category:value"; "message:combat.command-blocked" stores the
        // input under that key, and an unknown category just reopens the main menu.
        String[] parts = context.split(":");
        String category = parts[0];

        switch (category) {
            case "message" -> {
                String messageKey = parts[1];
                plugin.getConfigManager().getMessagesConfig().set(messageKey, input);
                plugin.getConfigManager().saveMessagesConfig();
                // Reloading after the save makes the new text appear in later messages straight
                // away.
                plugin.getMessageManager().reload();

                player.sendMessage(plugin.getMessageManager().parse(
                        plugin.getMessageManager().get("gui.message-updated")));
                guiManager.openMainMenu(player);
            }
            case "world_add" -> {
                String feature = parts[1];
                plugin.getWorldManager().addWorld(feature, input);
                player.sendMessage(plugin.getMessageManager().parse(
                        plugin.getMessageManager().get("gui.world-added")
                                .replace("%world%", input)
                                .replace("%feature%", feature)));
                guiManager.openWorldGui(player);
            }
            default -> guiManager.openMainMenu(player);
        }
    }
}
