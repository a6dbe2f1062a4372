/*
 * Converts placed block states into the inventory items a player would spend, which is how
 * blueprint costs are computed. normalize turns a captured state into one that a real item
 * placement could produce, or rejects it. item chooses the paying item by delegating to
 * BlockRules, except for farmland and paths. count gives the number of items per state, and cost
 * combines these over a Blueprint's palette. free separately judges whether a world position can
 * take a block without displacing solids or water.
 */
package io.github.quadetec.endercraftbuildings;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Candle;
import org.bukkit.block.data.type.Piston;
import org.bukkit.block.data.type.SeaPickle;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Snow;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.block.data.type.TurtleEgg;

/** Vanilla item and block-state cost model. */
final class Materials {
    /**
     * These are held as names and compared with material.name(), so an entry absent from the
     * running server's Material enum causes no error.
     */
    private static final Set<String> UNOBTAINABLE = Set.of(
            "BEDROCK", "BARRIER", "LIGHT", "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK",
            "REPEATING_COMMAND_BLOCK", "STRUCTURE_BLOCK", "STRUCTURE_VOID", "JIGSAW",
            "TEST_BLOCK", "TEST_INSTANCE_BLOCK", "SPAWNER", "TRIAL_SPAWNER", "VAULT",
            "END_PORTAL_FRAME", "END_PORTAL", "NETHER_PORTAL", "END_GATEWAY",
            "REINFORCED_DEEPSLATE", "BUDDING_AMETHYST", "PETRIFIED_OAK_SLAB",
            "FROGSPAWN", "CHORUS_PLANT", "MOVING_PISTON", "PISTON_HEAD", "FIRE",
            "SOUL_FIRE", "WATER", "LAVA", "BUBBLE_COLUMN", "POWDER_SNOW");
    private static final Set<Material> FILLED_CAULDRONS = Set.of(
            Material.WATER_CAULDRON, Material.LAVA_CAULDRON, Material.POWDER_SNOW_CAULDRON);
    /**
     * BUBBLE_COLUMN is listed here as well because free treats it as water even though it is
     * neither liquid nor waterlogged.
     */
    private static final Set<Material> UNDERWATER_PLANTS = Set.of(
            Material.SEAGRASS, Material.TALL_SEAGRASS, Material.KELP,
            Material.KELP_PLANT, Material.BUBBLE_COLUMN);

    private final Server server;
    private final BlockRules rules;

    Materials(final Server server, final BlockRules rules) {
        this.server = server;
        this.rules = rules;
    }

    /** Blocks that cannot be obtained as items, including every infested variant. */
    static boolean unobtainable(final Material material) {
        return UNOBTAINABLE.contains(material.name()) || material.name().startsWith("INFESTED_");
    }

    /**
     * Recreates a real placement: a filled cauldron places the empty cauldron, extended pistons
     * come back retracted and waterlogging is dropped. Returns null when no obtainable item
     * places the state.
     */
    BlockData normalize(final BlockData original) {
        final Material originalMaterial = original.getMaterial();
        // Air and unobtainable blocks have no placing item, so they return null before any
        // copying.
        if (originalMaterial.isAir() || unobtainable(originalMaterial)) return null;

        // Filled cauldrons become a fresh empty cauldron state, and every other state is cloned so
        // that the caller's original is never modified.
        final BlockData data = FILLED_CAULDRONS.contains(originalMaterial)
                ? server.createBlockData(Material.CAULDRON)
                : original.clone();
        if (data instanceof Waterlogged waterlogged) waterlogged.setWaterlogged(false);
        if (data instanceof Piston piston) piston.setExtended(false);

        final Material material = item(data);
        // States whose item is missing, air, not an item or unobtainable are also rejected.
        return material == null || material.isAir() || !material.isItem()
                || unobtainable(material) ? null : data;
    }

    Material item(final BlockData data) {
        final Material material = data.getMaterial();
        // Farmland and dirt paths are created from dirt, so dirt is what they cost.
        if (material == Material.FARMLAND || material == Material.DIRT_PATH) return Material.DIRT;
        return rules.placementMaterial(data);
    }

    /** Number of inventory items consumed by one state of this placed block. */
    int count(final BlockData data) {
        // A bed occupies two blocks, and only the foot is charged, so one bed costs one item.
        if (data instanceof Bed bed) {
            return bed.getPart() == Bed.Part.HEAD ? 0 : 1;
        }
        // Doors and tall plants are Bisected and charge only their bottom half. Stairs and
        // trapdoors also implement Bisected for orientation but are single blocks, so they fall
        // through to cost 1.
        if (data instanceof Bisected half && !(data instanceof Stairs) && !(data instanceof TrapDoor)) {
            return half.getHalf() == Bisected.Half.TOP ? 0 : 1;
        }
        // A double slab is two slab items, and each candle, pickle, egg or snow layer is one more
        // item.
        if (data instanceof Slab slab) return slab.getType() == Slab.Type.DOUBLE ? 2 : 1;
        if (data instanceof Candle candle) return candle.getCandles();
        if (data instanceof SeaPickle pickle) return pickle.getPickles();
        if (data instanceof TurtleEgg egg) return egg.getEggs();
        if (data instanceof Snow snow) return snow.getLayers();
        return 1;
    }

    Map<Material, Integer> cost(final Blueprint blueprint) {
        // Occurrences are tallied per palette index first, so each distinct state is parsed and
        // counted only once.
        final int[] occurrences = new int[blueprint.palette().size()];
        for (final int index : blueprint.cells()) {
            // EMPTY cells hold no block and are not counted.
            if (index != Blueprint.EMPTY) occurrences[index]++;
        }
        // TreeMap keeps the result ordered by Material.
        final TreeMap<Material, Integer> total = new TreeMap<>();
        for (int index = 0; index < occurrences.length; index++) {
            if (occurrences[index] == 0) continue;
            final BlockData data = server.createBlockData(blueprint.palette().get(index));
            final int parts = count(data);
            // Parts that cost nothing, such as bed heads and upper halves, are skipped entirely so
            // they create no zero entries.
            if (parts <= 0) continue;
            // Example: a palette double slab used 5 times adds 2 × 5 = 10 under its item, merging
            // with any other state that maps to the same item.
            total.merge(item(data), parts * occurrences[index], Integer::sum);
        }
        return total;
    }

    /** True for empty or replaceable blocks that hold no water. */
    static boolean free(final Block block) {
        if (block.isEmpty()) return true;
        // Liquids, underwater plants and waterlogged blocks count as occupied even when
        // replaceable, so placing never removes water.
        if (block.isLiquid() || UNDERWATER_PLANTS.contains(block.getType())) return false;
        if (block.getBlockData() instanceof Waterlogged data && data.isWaterlogged()) return false;
        return block.isReplaceable();
    }
}
