// Stand-in for the Bukkit API, not the real thing: a player's 36 slots; 0 to 8 are the hot bar.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() {
        super(36, "Inventory");
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot 0 bis 8: " + slot);
        heldSlot = slot;
    }

    /** The held slot's live stack, or an AIR stack. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldSlot);
        return held != null ? held : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }
}
