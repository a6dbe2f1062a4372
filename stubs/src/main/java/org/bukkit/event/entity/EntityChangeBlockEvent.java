// Stand-in for the Paper API: an entity changes a block, such as an enderman taking it.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;

public class EntityChangeBlockEvent extends BlockEvent implements Cancellable {
    private final Entity entity;
    private final BlockData to;

    public EntityChangeBlockEvent(Entity entity, Block block, BlockData to) {
        super(block);
        this.entity = entity;
        this.to = to;
    }

    public Entity getEntity() {
        return entity;
    }

    public BlockData getBlockData() {
        return to;
    }
}
