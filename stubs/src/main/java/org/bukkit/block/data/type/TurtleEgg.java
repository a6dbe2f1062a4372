// Stand-in for the Paper API: turtle egg block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface TurtleEgg extends BlockData {

    int getEggs();
}
