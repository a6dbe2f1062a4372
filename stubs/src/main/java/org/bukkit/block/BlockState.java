// Stand-in for the Paper API: a snapshot of a block's data and its block-entity values.
package org.bukkit.block;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockState {
    protected final Block block;
    private BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData data) {
        this.data = data.clone();
    }

    /** Without force, a block whose type changed since the snapshot is left alone. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data, applyPhysics);
        save(block.getWorld().tile(block));
        return true;
    }

    protected void save(Map<String, Object> tile) {}
}
