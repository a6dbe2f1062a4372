// Stand-in for the Paper API: a 16 x 16 column of the world with its own persistent data.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private final PersistentDataContainer data = new PersistentDataContainer();

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /** Takes chunk-local x and z (0..15) and a world y. */
    public Block getBlock(int localX, int y, int localZ) {
        return world.getBlockAt((x << 4) + localX, y, (z << 4) + localZ);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
