// Stand-in for the Paper API: the block a ray trace hit.
package org.bukkit.util;

import org.bukkit.block.Block;

public record RayTraceResult(Block getHitBlock) {}
