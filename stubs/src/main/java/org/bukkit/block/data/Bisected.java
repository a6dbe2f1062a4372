// Stand-in for the Paper API: block data of a two-block-high block.
package org.bukkit.block.data;

public interface Bisected extends BlockData {

    enum Half { TOP, BOTTOM }

    Half getHalf();

    void setHalf(Half half);
}
