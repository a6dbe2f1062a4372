// Stand-in for the Paper API: a crafter is about to craft.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class CrafterCraftEvent extends BlockEvent implements Cancellable {

    public CrafterCraftEvent(Block crafter) {
        super(crafter);
    }
}
