// Stand-in for the Paper API: a player's own 36 slots.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(null, 36, "Inventory"); }
}
