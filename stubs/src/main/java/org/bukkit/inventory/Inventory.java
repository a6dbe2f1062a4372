// Stand-in for the Paper API: slots of live item stacks; adding merges into similar stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    protected final ItemStack[] slots;
    private final int storage;

    public Inventory(int size) {
        this(size, size);
    }

    protected Inventory(int size, int storage) {
        this.slots = new ItemStack[size];
        this.storage = storage;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /**
     * Keeps the given stack object, so later changes to it show in the slot; a real server stores
     * a copy.
     */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Fills similar stacks up to their max stack size, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int amount = items[index].getAmount();
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int slot = 0; slot < storage && amount > 0; slot++) {
                    ItemStack stack = slots[slot];
                    if (pass == 0 && stack != null && stack.isSimilar(items[index])) {
                        int moved = Math.min(amount, stack.getMaxStackSize() - stack.getAmount());
                        stack.setAmount(stack.getAmount() + Math.max(0, moved));
                        amount -= Math.max(0, moved);
                    } else if (pass == 1 && stack == null) {
                        slots[slot] = items[index].clone();
                        slots[slot].setAmount(Math.min(amount, slots[slot].getMaxStackSize()));
                        amount -= slots[slot].getAmount();
                    }
                }
            }
            if (amount > 0) left.put(index, rest(items[index], amount));
        }
        return left;
    }

    /** Takes similar stacks from the storage slots; returns what could not be taken. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int amount = items[index].getAmount();
            for (int slot = 0; slot < storage && amount > 0; slot++) {
                if (slots[slot] == null || !slots[slot].isSimilar(items[index])) continue;
                int taken = Math.min(amount, slots[slot].getAmount());
                slots[slot].setAmount(slots[slot].getAmount() - taken);
                if (slots[slot].getAmount() == 0) slots[slot] = null;
                amount -= taken;
            }
            if (amount > 0) left.put(index, rest(items[index], amount));
        }
        return left;
    }

    private static ItemStack rest(ItemStack item, int amount) {
        ItemStack rest = item.clone();
        rest.setAmount(amount);
        return rest;
    }
}
