// Stand-in for the Paper API: a chest-like inventory with a title.
package org.bukkit.inventory;

import java.util.Arrays;

public class Inventory {

    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        if (size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9: " + size);
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack[] getContents() { return items.clone(); }
    public void clear() { Arrays.fill(items, null); }

    /**
     * Only fills the first empty slot and loses the item when full; Paper merges stacks and
     * returns leftovers.
     */
    public void addItem(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = item;
                return;
            }
        }
    }
}
