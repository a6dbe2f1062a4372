/*
 * Keeps, per chunk, one int array listing the packed positions of vault blocks that have been
 * tapered. add appends a position only if it is absent. remove filters it out, and an empty array
 * deletes the key. contains confirms a listed position against the live block and removes it when
 * the block is no longer a vault. blocks decodes the array back into Block objects.
 */
package io.github.quadetec.endercraftbuildings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Per-chunk packed-position index of tapered vault blocks. */
final class TaperRecords {
    private final NamespacedKey key;

    TaperRecords(final NamespacedKey key) {
        this.key = key;
    }

    /** Packs y above the chunk-local z (4 bits) and x (4 bits). */
    static int pack(final Block block) {
        // Example: x 19, z −3 and y 70 give x&15 = 3 and z&15 = 13, so the packed value is 70·256
        // + 13·16 + 3 = 18131. A negative y stays negative because only the low eight bits hold x
        // and z.
        return (block.getY() << 8) | ((block.getZ() & 15) << 4) | (block.getX() & 15);
    }

    private int[] read(final Block block) {
        return block.getChunk().getPersistentDataContainer()
                .getOrDefault(key, PersistentDataType.INTEGER_ARRAY, new int[0]);
    }

    private void write(final Block block, final int[] values) {
        final PersistentDataContainer chunk = block.getChunk().getPersistentDataContainer();
        // An empty list deletes the key instead of storing a zero-length array.
        if (values.length == 0) {
            chunk.remove(key);
        } else {
            chunk.set(key, PersistentDataType.INTEGER_ARRAY, values);
        }
    }

    /** Verifies a stored coordinate against the live block instead of trusting the list blindly. */
    boolean contains(final Block block) {
        final int packed = pack(block);
        if (Arrays.stream(read(block)).noneMatch(value -> value == packed)) return false;
        // If the position is listed but the block is no longer a vault, the record is dropped and
        // false is returned.
        if (block.getType() == Material.VAULT) return true;
        remove(block);
        return false;
    }

    void add(final Block block) {
        final int packed = pack(block);
        final int[] current = read(block);
        // Duplicates are ignored, so each position appears at most once.
        if (Arrays.stream(current).anyMatch(value -> value == packed)) return;

        final int[] next = Arrays.copyOf(current, current.length + 1);
        next[current.length] = packed;
        write(block, next);
    }

    List<Block> blocks(final Chunk chunk) {
        final int[] stored = chunk.getPersistentDataContainer()
                .getOrDefault(key, PersistentDataType.INTEGER_ARRAY, new int[0]);
        final ArrayList<Block> result = new ArrayList<>(stored.length);
        for (final int packed : stored) {
            // The arithmetic shift in packed >> 8 recovers negative heights, and the masks recover
            // local x and z.
            result.add(chunk.getBlock(packed & 15, packed >> 8, (packed >> 4) & 15));
        }
        return result;
    }

    void remove(final Block block) {
        final int packed = pack(block);
        // Every value equal to the packed position is filtered out, and an empty result deletes
        // the key.
        write(block, Arrays.stream(read(block)).filter(value -> value != packed).toArray());
    }
}
