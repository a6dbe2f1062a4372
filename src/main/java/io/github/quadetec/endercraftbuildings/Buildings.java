/*
 * Converts between world blocks and blueprints. scan reads a cuboid into a blueprint normalized to
 * face north; plan maps a blueprint back onto the world from an anchor with a chosen facing. The
 * static helpers check bounds, world height and obstructions before placement. Both directions
 * walk the grid on the same basis, with x stepping along facing.right() and z along facing, so a
 * scan and a plan made with the same facing match cell for cell.
 */
package io.github.quadetec.endercraftbuildings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

final class Buildings {

    /**
     * skipped counts non-air blocks that Materials.normalize rejected; those blocks are stored as
     * air.
     */
    record Scan(Blueprint blueprint, int skipped) {}

    record Target(Block block, BlockData data) {}

    private final Server server;
    private final BlockRules rules;
    private final Materials materials;

    Buildings(Server server, BlockRules rules, Materials materials) {
        this.server = server;
        this.rules = rules;
        this.materials = materials;
    }

    /**
     * The strict less-than allows corners at most 31 apart, which gives spans of at most 32, as
     * Blueprint requires.
     */
    static boolean withinLimit(Block a, Block b) {
        return Math.abs(a.getX() - b.getX()) < Blueprint.MAX_SIZE
                && Math.abs(a.getY() - b.getY()) < Blueprint.MAX_SIZE
                && Math.abs(a.getZ() - b.getZ()) < Blueprint.MAX_SIZE;
    }

    // Records the cuboid between two corners relative to the given facing; block states are
    // turned back to face north before they go into the palette.
    Scan scan(Block first, Block second, Facing facing) {
        if (!first.getWorld().equals(second.getWorld()) || !withinLimit(first, second)) {
            throw new IllegalArgumentException("Selection too large");
        }
        World world = first.getWorld();
        int minX = Math.min(first.getX(), second.getX());
        int maxX = Math.max(first.getX(), second.getX());
        int minY = Math.min(first.getY(), second.getY());
        int maxY = Math.max(first.getY(), second.getY());
        int minZ = Math.min(first.getZ(), second.getZ());
        int maxZ = Math.max(first.getZ(), second.getZ());
        Facing right = facing.right();
        // The origin is the corner that grid cell x=0, z=0 maps to. When right or facing points
        // toward negative X or Z, counting starts from the max side so the steps stay inside the
        // box. For NORTH, right is EAST and facing.dz is -1, so the origin is (minX, maxZ).
        int originX = (right.dx == -1 || facing.dx == -1) ? maxX : minX;
        int originZ = (right.dz == -1 || facing.dz == -1) ? maxZ : minZ;
        int spanX = maxX - minX + 1;
        int spanZ = maxZ - minZ + 1;
        // Width follows the right axis. Facing north or south, right is east or west, so width is
        // the X span; facing east or west, width is the Z span.
        int width = right.dx != 0 ? spanX : spanZ;
        int length = right.dx != 0 ? spanZ : spanX;
        int height = maxY - minY + 1;
        ArrayList<String> palette = new ArrayList<>();
        HashMap<String, Integer> lookup = new HashMap<>();
        int[] cells = new int[width * height * length];
        int skipped = 0;
        // Scanned states are turned by 4 - steps clockwise quarter-turns. EAST (1) gets 3,
        // completing a full turn back to north; NORTH gets 4, which BlockRules treats as no turn.
        int toNorth = 4 - facing.steps();
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    Block block = world.getBlockAt(
                            originX + right.dx * x + facing.dx * z,
                            minY + y,
                            originZ + right.dz * x + facing.dz * z);
                    int index = (y * length + z) * width + x;
                    BlockData original = block.getBlockData();
                    // Air becomes EMPTY without being counted as skipped.
                    if (original.getMaterial().isAir()) {
                        cells[index] = Blueprint.EMPTY;
                        continue;
                    }
                    BlockData data = materials.normalize(original);
                    if (data == null) {
                        cells[index] = Blueprint.EMPTY;
                        skipped++;
                        continue;
                    }
                    // Rotation happens before the string is taken, so the palette key is the
                    // north-facing form of the state.
                    rules.rotate(data, toNorth);
                    String key = data.getAsString();
                    // Identical state strings share one palette index, assigned in first-seen
                    // order; palette and lookup stay in step because entries are added only here.
                    cells[index] = lookup.computeIfAbsent(key, value -> {
                        palette.add(value);
                        return palette.size() - 1;
                    });
                }
            }
        }
        return new Scan(new Blueprint(width, height, length, palette, cells), skipped);
    }

    // Creates and rotates block data once per palette entry.
    List<Target> plan(Blueprint blueprint, Block anchor, Facing facing) {
        Facing right = facing.right();
        // The cache is keyed by palette index, so every target that uses an index shares the same
        // BlockData object.
        HashMap<Integer, BlockData> rotated = new HashMap<>();
        // The capacity matches the result exactly, since there is one target per non-empty cell.
        ArrayList<Target> targets = new ArrayList<>(blueprint.blockCount());
        for (int y = 0; y < blueprint.height(); y++) {
            for (int z = 0; z < blueprint.length(); z++) {
                for (int x = 0; x < blueprint.width(); x++) {
                    int cell = blueprint.cell(x, y, z);
                    if (cell == Blueprint.EMPTY) {
                        continue;
                    }
                    BlockData data = rotated.computeIfAbsent(cell, entry -> {
                        BlockData value = server.createBlockData(blueprint.palette().get(entry));
                        // Turning by facing.steps() undoes the scan's north normalization: a
                        // building scanned facing east gets 3 turns there and 1 here, four in all.
                        rules.rotate(value, facing.steps());
                        return value;
                    });
                    // The anchor is cell (0,0,0); the building extends to the right, upward and
                    // forward from it.
                    Block block = anchor.getRelative(
                            right.dx * x + facing.dx * z,
                            y,
                            right.dz * x + facing.dz * z);
                    targets.add(new Target(block, data));
                }
            }
        }
        return targets;
    }

    /**
     * Returns the anchor and the diagonally opposite top cell, using the same offsets plan
     * computes for the last grid cell.
     */
    static Block[] corners(Blueprint blueprint, Block anchor, Facing facing) {
        Facing right = facing.right();
        int x = blueprint.width() - 1;
        int z = blueprint.length() - 1;
        return new Block[] {
            anchor,
            anchor.getRelative(right.dx * x + facing.dx * z, blueprint.height() - 1, right.dz * x + facing.dz * z)
        };
    }

    static boolean inWorld(Blueprint blueprint, Block anchor) {
        World world = anchor.getWorld();
        // The world's max height is exclusive, so anchor y plus height may equal it; a 5-tall
        // building anchored at max height minus 5 fits exactly.
        return anchor.getY() >= world.getMinHeight()
                && anchor.getY() + blueprint.height() <= world.getMaxHeight();
    }

    static int obstructions(List<Target> targets, Block ignore) {
        int blocked = 0;
        for (Target target : targets) {
            // A target equal to ignore never counts, whatever occupies it; every other target
            // counts when Materials.free reports its block is not free.
            if (!target.block().equals(ignore) && !Materials.free(target.block())) {
                blocked++;
            }
        }
        return blocked;
    }

    Map<Material, Integer> cost(Blueprint blueprint) {
        return materials.cost(blueprint);
    }
}
