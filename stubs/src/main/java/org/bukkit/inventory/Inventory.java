// Stand-in for the Bukkit API, not the real thing: slots of items, 64 a stack.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private static final int MAX_STACK = 64;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public String getTitle() {
        return title;
    }

    /** The live stack: changing it changes the inventory. */
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /** Keeps a copy; null or AIR empties the slot. */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Fills similar stacks, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (boolean similarPass : new boolean[] {true, false}) {
                for (int slot = 0; slot < slots.length && rest > 0; slot++) {
                    if (similarPass ? !items[i].isSimilar(slots[slot]) : slots[slot] != null) continue;
                    if (slots[slot] == null) {
                        slots[slot] = items[i].clone();
                        slots[slot].setAmount(0);
                    }
                    int moved = Math.min(rest, MAX_STACK - slots[slot].getAmount());
                    slots[slot].setAmount(slots[slot].getAmount() + moved);
                    rest -= moved;
                }
            }
            keepLeft(left, i, items[i], rest);
        }
        return left;
    }

    /** Takes that many similar items from the slots in order; returns what was missing by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int slot = 0; slot < slots.length && rest > 0; slot++) {
                if (!items[i].isSimilar(slots[slot])) continue;
                int taken = Math.min(rest, slots[slot].getAmount());
                slots[slot].setAmount(slots[slot].getAmount() - taken);
                if (slots[slot].getAmount() == 0) slots[slot] = null;
                rest -= taken;
            }
            keepLeft(left, i, items[i], rest);
        }
        return left;
    }

    private static void keepLeft(HashMap<Integer, ItemStack> left, int index, ItemStack item, int rest) {
        if (rest <= 0) return;
        ItemStack part = item.clone();
        part.setAmount(rest);
        left.put(index, part);
    }
}
