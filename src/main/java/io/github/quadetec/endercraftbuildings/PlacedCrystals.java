/*
 * Stores a placed blueprint crystal's data in the persistent container of its chunk. The entry is
 * keyed by the block's packed chunk-local position, so many crystals can share one chunk. put
 * writes a nested container holding the encoded blueprint, name, block count and facing. get reads
 * it back with defaults and treats an entry whose block is no longer an amethyst cluster as stale.
 * remove deletes the entry.
 */
package io.github.quadetec.endercraftbuildings;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Per-chunk storage of blueprint crystals placed as amethyst clusters. */
final class PlacedCrystals {
    private final Plugin plugin;
    private final NamespacedKey blueprintKey;
    private final NamespacedKey nameKey;
    private final NamespacedKey countKey;
    private final NamespacedKey facingKey;

    PlacedCrystals(final Plugin plugin) {
        this.plugin = plugin;
        blueprintKey = new NamespacedKey(plugin, "blueprint");
        nameKey = new NamespacedKey(plugin, "building_name");
        countKey = new NamespacedKey(plugin, "block_count");
        facingKey = new NamespacedKey(plugin, "facing");
    }

    private NamespacedKey key(final Block block) {
        // Example: local x 3, local z 5 and y 64 pack to 64·256 + 5·16 + 3 = 16467, giving the key
        // "crystal_16467".
        return new NamespacedKey(plugin, "crystal_" + TaperRecords.pack(block));
    }

    Placed get(final Block block) {
        final PersistentDataContainer chunk = block.getChunk().getPersistentDataContainer();
        final NamespacedKey key = key(block);
        final PersistentDataContainer stored = chunk.get(key, PersistentDataType.TAG_CONTAINER);
        if (stored == null) return null;
        // If the block was broken or replaced without a remove call, its stale entry is deleted
        // here and nothing is returned.
        if (block.getType() != Material.AMETHYST_CLUSTER) {
            chunk.remove(key);
            return null;
        }

        final byte[] encoded = stored.get(blueprintKey, PersistentDataType.BYTE_ARRAY);
        // The blueprint bytes are required. The remaining fields fall back to defaults
        // ("Building", a count of 0, NORTH) when absent.
        if (encoded == null) return null;
        Facing facing;
        try {
            facing = Facing.valueOf(stored.getOrDefault(facingKey, PersistentDataType.STRING,
                    Facing.NORTH.name()));
        } catch (final IllegalArgumentException invalid) {
            facing = Facing.NORTH;
        }
        return new Placed(encoded,
                stored.getOrDefault(nameKey, PersistentDataType.STRING, "Building"),
                stored.getOrDefault(countKey, PersistentDataType.INTEGER, 0),
                facing);
    }

    void put(final Block block, final Placed placed) {
        final PersistentDataContainer chunk = block.getChunk().getPersistentDataContainer();
        // A fresh nested container is created from the chunk's adapter context, and setting it
        // replaces any earlier entry at the same position.
        final PersistentDataContainer stored = chunk.getAdapterContext().newPersistentDataContainer();
        stored.set(blueprintKey, PersistentDataType.BYTE_ARRAY, placed.blueprint());
        stored.set(nameKey, PersistentDataType.STRING, placed.name());
        stored.set(countKey, PersistentDataType.INTEGER, placed.count());
        stored.set(facingKey, PersistentDataType.STRING, placed.facing().name());
        chunk.set(key(block), PersistentDataType.TAG_CONTAINER, stored);
    }

    void remove(final Block block) {
        block.getChunk().getPersistentDataContainer().remove(key(block));
    }

    record Placed(byte[] blueprint, String name, int count, Facing facing) {}
}
