// Stand-in for the Bukkit API, not the real thing: a player clicks a slot of the open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final HumanEntity whoClicked;
    private final boolean shiftClick;
    private final boolean rightClick;

    public InventoryClickEvent(InventoryView view, int rawSlot, HumanEntity whoClicked, boolean shiftClick,
            boolean rightClick) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.whoClicked = whoClicked;
        this.shiftClick = shiftClick;
        this.rightClick = rightClick;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public InventoryView getView() {
        return view;
    }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return view.getItem(rawSlot);
    }

    public boolean isShiftClick() {
        return shiftClick;
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
