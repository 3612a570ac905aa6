// Stand-in for the Bukkit API, not the real thing: the hand an interaction comes from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
