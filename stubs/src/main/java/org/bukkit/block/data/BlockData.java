// Stand-in for the Paper API: a block state; Properties implements it.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.structure.StructureRotation;

public interface BlockData {

    Material getMaterial();

    String getAsString();

    BlockData clone();

    void rotate(StructureRotation rotation);

    Material getPlacementMaterial();
}
