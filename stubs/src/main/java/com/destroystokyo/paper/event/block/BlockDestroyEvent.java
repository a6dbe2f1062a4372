// Stand-in for the Paper API: a block is destroyed by something other than a player.
package com.destroystokyo.paper.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;

public class BlockDestroyEvent extends BlockEvent implements Cancellable {
    private boolean willDrop;

    public BlockDestroyEvent(Block block, boolean willDrop) {
        super(block);
        this.willDrop = willDrop;
    }

    public boolean willDrop() {
        return willDrop;
    }

    public void setWillDrop(boolean willDrop) {
        this.willDrop = willDrop;
    }
}
