// Stand-in for the Bukkit API, not the real thing: the state of a chest or barrel.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    public Container(Block block) {
        super(block);
    }

    /** The block's live inventory. */
    @Override
    public Inventory getInventory() {
        return block.inventory;
    }
}
