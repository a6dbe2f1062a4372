// Stand-in for the Paper API: snow layer block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Snow extends BlockData {

    int getLayers();
}
