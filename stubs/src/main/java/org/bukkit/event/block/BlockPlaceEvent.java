// Stand-in for the Paper API: a block was placed; undone when cancelled.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replaced;
    private final Block against;
    private final ItemStack item;
    private final Player player;
    private final boolean canBuild;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Block placed, BlockState replaced, Block against, ItemStack item, Player player,
            boolean canBuild, EquipmentSlot hand) {
        super(placed);
        this.replaced = replaced;
        this.against = against;
        this.item = item;
        this.player = player;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public BlockState getBlockReplacedState() {
        return replaced;
    }

    public Block getBlockAgainst() {
        return against;
    }

    public ItemStack getItemInHand() {
        return item;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Fixed when the event is built; Bukkit also lets handlers change it with setBuild.
     */
    public boolean canBuild() {
        return canBuild;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
