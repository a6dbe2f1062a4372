// Stand-in for the Paper API: a block position; its data lives in the world's sparse map.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.PropertyData;

/**
 * As a record, two blocks in the same world at the same coordinates are equal. getState gives a
 * special state only for vaults and crafters.
 */
public record Block(World getWorld, int getX, int getY, int getZ) {

    public Material getType() {
        return getWorld.blockData(this).getMaterial();
    }

    public BlockData getBlockData() {
        return getWorld.blockData(this).clone();
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    /**
     * applyPhysics is ignored here, so no neighbouring block updates happen, unlike in Bukkit.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        getWorld.store(this, data.clone());
    }

    public void setType(Material type) {
        setType(type, true);
    }

    public void setType(Material type, boolean applyPhysics) {
        getWorld.store(this, PropertyData.create(type));
    }

    public Block getRelative(int dx, int dy, int dz) {
        return getWorld.getBlockAt(getX + dx, getY + dy, getZ + dz);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Chunk getChunk() {
        return getWorld.getChunkAt(getX >> 4, getZ >> 4);
    }

    public Location getLocation() {
        return new Location(getWorld, getX, getY, getZ);
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public boolean isReplaceable() {
        return switch (getType()) {
            case AIR, CAVE_AIR, VOID_AIR, SHORT_GRASS, TALL_GRASS, SEAGRASS, TALL_SEAGRASS, WATER, LAVA,
                    BUBBLE_COLUMN, FIRE, SOUL_FIRE, LIGHT, STRUCTURE_VOID -> true;
            default -> false;
        };
    }

    /** A snapshot of the block; update() writes it back. */
    public BlockState getState() {
        return switch (getType()) {
            case VAULT -> new Vault(this);
            case CRAFTER -> new Crafter(this);
            default -> new BlockState(this);
        };
    }

    @Override
    public String toString() {
        return getX + " " + getY + " " + getZ;
    }
}
