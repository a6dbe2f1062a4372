// Stand-in for the Paper API: a block state or entity that holds an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
