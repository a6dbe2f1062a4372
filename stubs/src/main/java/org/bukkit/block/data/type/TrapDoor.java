// Stand-in for the Paper API: trapdoor block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface TrapDoor extends Bisected, Directional, Waterlogged {}
