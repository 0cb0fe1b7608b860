// Stand-in for the Paper API: item and block types.
package org.bukkit;

/**
 * Holds far fewer constants than the Paper Material.
 */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, GRASS_BLOCK, TNT,
    ARROW, BOOK, CHEST, CLOCK, COMPASS, DIAMOND, DIAMOND_SWORD, EMERALD, ENDER_PEARL, IRON_SWORD, MAP,
    PAPER, REDSTONE, SHIELD, TOTEM_OF_UNDYING, LIME_DYE, GRAY_DYE, GRAY_STAINED_GLASS_PANE,
    CHORUS_FRUIT, BREAD, GOLDEN_APPLE, ELYTRA;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }
}
