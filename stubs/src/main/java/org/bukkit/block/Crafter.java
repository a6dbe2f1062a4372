// Stand-in for the Paper API: a crafter's block state holding its nine-slot inventory.
package org.bukkit.block;

import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Each snapshot copies nine items from the block's tile map, all empty if none were saved.
 */
public class Crafter extends BlockState implements InventoryHolder {
    private final Inventory inventory = new Inventory(9);

    public Crafter(Block block) {
        super(block);
        ItemStack[] items = (ItemStack[]) block.getWorld().tile(block).getOrDefault("items", new ItemStack[9]);
        for (int slot = 0; slot < 9; slot++) inventory.setItem(slot, items[slot]);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    protected void save(Map<String, Object> tile) {
        tile.put("items", inventory.getContents());
    }
}
