// Stand-in for the Bukkit API, not the real thing: a player's body, with its inventory and open view.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity {
    UUID getUniqueId();

    String getName();

    PlayerInventory getInventory();

    /** Closes what is open first. */
    void openInventory(Inventory inventory);

    /** Fires InventoryCloseEvent when something is open. */
    void closeInventory();
}
