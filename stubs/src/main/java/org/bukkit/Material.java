// Stand-in for the Bukkit API, not the real thing: the materials the plug-in names, and a few to sell.
package org.bukkit;

public enum Material {
    AIR, CHEST, TRAPPED_CHEST, BARREL, OAK_SIGN, OAK_WALL_SIGN, BARRIER, PAPER, GOLD_INGOT, EMERALD,
    EMERALD_BLOCK, REDSTONE_BLOCK, GRAY_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    DIAMOND, IRON_INGOT, DIRT
}
