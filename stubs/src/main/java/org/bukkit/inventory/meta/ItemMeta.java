// Stand-in for the Paper API: an item's name, lore, model, glint and persistent data.
package org.bukkit.inventory.meta;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class here, where Paper's ItemMeta is an interface; equality and hashing cover only these five
 * fields, while Paper compares every part of the meta.
 */
public class ItemMeta implements Cloneable {
    private Component itemName;
    private List<Component> lore;
    private NamespacedKey itemModel;
    private Boolean glint;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component itemName() {
        return itemName;
    }

    public void itemName(Component name) {
        itemName = name;
    }

    public List<Component> lore() {
        return lore;
    }

    public void lore(List<? extends Component> lines) {
        lore = lines == null ? null : List.copyOf(lines);
    }

    public void setItemModel(NamespacedKey model) {
        itemModel = model;
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    private List<Object> fields() {
        return Arrays.asList(itemName, lore, itemModel, glint, data);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && fields().equals(meta.fields());
    }

    @Override
    public int hashCode() {
        return fields().hashCode();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
