// Stand-in for the Paper API: an item stack with meta and data components.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Equality is left as identity here; Bukkit's ItemStack.equals compares the amount as well as
 * isSimilar.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;
    private Map<DataComponentType, Object> components = new HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        // Every type defaults to 64 here; on Paper the default follows the material, such as 16
        // for ender pearls or 1 for swords.
        return (Integer) components.getOrDefault(DataComponentTypes.MAX_STACK_SIZE, 64);
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        components.put(type, value);
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy, as on a real server; editMeta changes the stack itself. */
    public ItemMeta getItemMeta() {
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        if (meta == null) meta = new ItemMeta();
        editor.accept(meta);
        return true;
    }

    /** Same type, meta and components; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta) && components.equals(other.components);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        copy.components = new HashMap<>(components);
        return copy;
    }

    @Override
    public String toString() {
        String name = meta == null || meta.itemName() == null ? "" : " \"" + PlainTextComponentSerializer.plainText().serialize(meta.itemName()) + "\"";
        return amount + " x " + type + name;
    }
}
