// Stand-in for the Paper API: candle block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Candle extends Waterlogged {

    int getCandles();
}
