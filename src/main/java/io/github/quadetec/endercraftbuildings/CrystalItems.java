/*
 * Builds and reads the plugin's custom items, tagging each with a kind string in its persistent
 * data so later code can recognize it regardless of display name. Memory crystals are rewritten in
 * place when imprinted, while storage crystals are built new, carrying the encoded blueprint,
 * building name and block count. copyFrom carries those three values from any imprinted item into
 * a new storage crystal. A scan token string can be set on an item and matched later, and it is
 * removed when a memory is imprinted.
 */
package io.github.quadetec.endercraftbuildings;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class CrystalItems {

    /**
     * These ids are the values stored under the kind key; kind(item) returns one of them for items
     * built by base.
     */
    static final String MEMORY = "memory_crystal";
    static final String EMPTY = "empty_storage_crystal";
    static final String STORAGE = "storage_crystal";
    static final String TAPER = "ender_biconical_taper";

    /**
     * Each key is namespaced by the plugin, so its entries stay apart from other plugins' data
     * that uses the same short names.
     */
    private final NamespacedKey kind;
    private final NamespacedKey blueprint;
    private final NamespacedKey name;
    private final NamespacedKey blocks;
    private final NamespacedKey token;

    CrystalItems(Plugin plugin) {
        kind = new NamespacedKey(plugin, "item");
        blueprint = new NamespacedKey(plugin, "blueprint");
        name = new NamespacedKey(plugin, "building_name");
        blocks = new NamespacedKey(plugin, "block_count");
        token = new NamespacedKey(plugin, "scan_token");
    }

    // Scales with the block count, capped at 30 seconds.
    static double holdSeconds(int blockCount) {
        // Two seconds plus 0.05 per block: 100 blocks gives 7 seconds, and 560 or more blocks
        // reach the cap.
        return Math.min(30.0, 2.0 + 0.05 * blockCount);
    }

    ItemStack memoryCrystal() {
        ItemStack item = base(Material.AMETHYST_SHARD, MEMORY, "Memory Storage Crystal", List.of(
                "Right-click two corners to scan a building",
                "(up to 32 x 32 x 32). Sneak + right-click cancels.",
                "Use on an Ender Biconical Taper to imprint",
                "storage crystals. Never consumed."));
        // Only the displayed model changes to the soul lantern's; the material stays amethyst
        // shard.
        item.editMeta(meta -> meta.setItemModel(Material.SOUL_LANTERN.getKey()));
        // Memory crystals cannot stack, unlike empty storage crystals, whose amount the caller
        // sets.
        item.setData(DataComponentTypes.MAX_STACK_SIZE, 1);
        return item;
    }

    ItemStack emptyStorageCrystal(int amount) {
        ItemStack item = base(Material.AMETHYST_SHARD, EMPTY, "Empty Storage Crystal", List.of(
                "Carry this to an Ender Biconical Taper with",
                "a memory or storage crystal and the materials."));
        item.setAmount(amount);
        return item;
    }

    ItemStack taper() {
        return base(Material.VAULT, TAPER, "Ender Biconical Taper", List.of(
                "Right-click with a memory or storage crystal",
                "to imprint an empty storage crystal."));
    }

    ItemStack storageCrystal(byte[] data, String building, int count) {
        // The count shown in the lore is the caller's value and is not checked against the data.
        ItemStack item = base(Material.AMETHYST_SHARD, STORAGE, "Storage Crystal: " + building, List.of(
                count + " blocks waiting in the End",
                "Place it where the building's front-left",
                "corner should go; the building faces the",
                "way you look. Hold right-click on the placed",
                "crystal to recall the building. Breaks on use."));
        item.editMeta(meta -> {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // The bytes are stored as given, not decoded, so they are only validated when read
            // back through blueprint().
            pdc.set(blueprint, PersistentDataType.BYTE_ARRAY, data);
            pdc.set(name, PersistentDataType.STRING, building);
            pdc.set(blocks, PersistentDataType.INTEGER, count);
            meta.setEnchantmentGlintOverride(true);
        });
        return item;
    }

    void imprintMemory(ItemStack crystal, Blueprint building, String buildingName) {
        int count = building.blockCount();
        crystal.editMeta(meta -> {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // Any earlier blueprint, name and count are overwritten, and removing the token makes
            // a later hasToken check with the old value fail.
            pdc.set(blueprint, PersistentDataType.BYTE_ARRAY, building.encode());
            pdc.set(name, PersistentDataType.STRING, buildingName);
            pdc.set(blocks, PersistentDataType.INTEGER, count);
            pdc.remove(token);
            meta.setEnchantmentGlintOverride(true);
            // The lore is rebuilt from scratch, replacing the base instructions about scanning
            // corners.
            ArrayList<Component> lore = new ArrayList<>();
            lore.add(line("Holds: " + buildingName + " (" + count + " blocks)", NamedTextColor.AQUA));
            for (String text : List.of(
                    "Use on an Ender Biconical Taper to imprint",
                    "storage crystals. Scanning again replaces it.")) {
                lore.add(line(text, NamedTextColor.GRAY));
            }
            meta.lore(lore);
        });
    }

    ItemStack copyFrom(ItemStack source) {
        // The source's kind is not checked; name and count fall back to "Building" and 0 when they
        // are absent.
        return storageCrystal(rawBlueprint(source), buildingName(source), blockCount(source));
    }

    String kind(ItemStack item) {
        // Null, air and items without meta all yield null, so callers can pass any slot's
        // contents.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(kind, PersistentDataType.STRING);
    }

    boolean custom(ItemStack item) {
        return kind(item) != null;
    }

    byte[] rawBlueprint(ItemStack item) {
        // Unlike kind, this checks only for null and missing meta, not for air.
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer()
                .get(blueprint, PersistentDataType.BYTE_ARRAY);
    }

    Blueprint blueprint(ItemStack item) {
        byte[] data = rawBlueprint(item);
        if (data == null) {
            return null;
        }
        // Corrupt data is reported as null, the same as no blueprint at all.
        try {
            return Blueprint.decode(data);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    String buildingName(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(name, PersistentDataType.STRING, "Building");
    }

    int blockCount(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(blocks, PersistentDataType.INTEGER, 0);
    }

    void setToken(ItemStack item, String value) {
        item.editMeta(meta -> meta.getPersistentDataContainer()
                .set(token, PersistentDataType.STRING, value));
    }

    boolean hasToken(ItemStack item, String value) {
        // value must be non-null because equals is called on it; an item with no token gives
        // false.
        return item != null && item.hasItemMeta()
                && value.equals(item.getItemMeta().getPersistentDataContainer()
                        .get(token, PersistentDataType.STRING));
    }

    private ItemStack base(Material material, String id, String title, List<String> lore) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            meta.itemName(Component.text(title, NamedTextColor.LIGHT_PURPLE));
            // Every lore line is gray, and line() turns off the italic style that lore text
            // otherwise shows.
            meta.lore(lore.stream().map(text -> line(text, NamedTextColor.GRAY)).toList());
            // This kind tag is what kind() and custom() read back.
            meta.getPersistentDataContainer().set(kind, PersistentDataType.STRING, id);
        });
        return item;
    }

    private static Component line(String text, NamedTextColor color) {
        return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
    }
}
