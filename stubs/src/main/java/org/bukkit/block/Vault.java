// Stand-in for the Paper API: a vault's block state with its displayed item and next update time.
package org.bukkit.block;

import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * Takes the displayed item and next update time from the tile map, null and 0 when unset; nothing
 * advances them over ticks.
 */
public class Vault extends BlockState {
    private ItemStack displayedItem;
    private long nextStateUpdateTime;

    public Vault(Block block) {
        super(block);
        Map<String, Object> tile = block.getWorld().tile(block);
        displayedItem = (ItemStack) tile.get("displayed_item");
        nextStateUpdateTime = (Long) tile.getOrDefault("next_state_update_time", 0L);
    }

    public ItemStack getDisplayedItem() {
        return displayedItem;
    }

    public void setDisplayedItem(ItemStack item) {
        displayedItem = item;
    }

    public long getNextStateUpdateTime() {
        return nextStateUpdateTime;
    }

    public void setNextStateUpdateTime(long time) {
        nextStateUpdateTime = time;
    }

    @Override
    protected void save(Map<String, Object> tile) {
        tile.put("displayed_item", displayedItem);
        tile.put("next_state_update_time", nextStateUpdateTime);
    }
}
