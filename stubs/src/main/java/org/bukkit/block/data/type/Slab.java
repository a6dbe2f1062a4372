// Stand-in for the Paper API: slab block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Slab extends Waterlogged {

    enum Type { TOP, BOTTOM, DOUBLE }

    Type getType();
}
