// Stand-in for the Paper API: sea pickle block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface SeaPickle extends Waterlogged {

    int getPickles();
}
