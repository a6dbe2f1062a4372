/*
 * Hides block-state rotation and placement-material lookup behind one interface; PAPER passes both
 * straight to the server's BlockData methods.
 */
package io.github.quadetec.endercraftbuildings;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

interface BlockRules {

    BlockRules PAPER = new BlockRules() {
        @Override
        public void rotate(BlockData data, int clockwiseSteps) {
            // Turn counts that reduce to zero, such as 0, 4 or -4, skip the rotate call entirely.
            if (Math.floorMod(clockwiseSteps, 4) != 0) {
                data.rotate(Facing.rotation(clockwiseSteps));
            }
        }

        @Override
        public Material placementMaterial(BlockData data) {
            return data.getPlacementMaterial();
        }
    };

    void rotate(BlockData data, int clockwiseSteps);

    Material placementMaterial(BlockData data);
}
