// Stand-in for the Paper API: 36 storage slots (0-8 the hotbar), armour in 36-39 and the off hand in 40.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() {
        super(41, 36);
    }

    private int slot(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> 40;
            default -> 36 + slot.ordinal() - EquipmentSlot.FEET.ordinal();
        };
    }

    /** The live stack, or an air stack when the slot is empty. */
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(slot(slot));
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slot(slot), item);
    }

    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, 36);
    }
}
