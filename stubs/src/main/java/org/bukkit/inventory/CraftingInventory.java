// Stand-in for the Paper API: a crafting grid of nine cells and its result.
package org.bukkit.inventory;

public class CraftingInventory extends Inventory {
    private ItemStack result;

    public CraftingInventory(ItemStack[] matrix, ItemStack result) {
        super(9);
        System.arraycopy(matrix, 0, slots, 0, 9);
        this.result = result;
    }

    public ItemStack[] getMatrix() {
        return getContents();
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
