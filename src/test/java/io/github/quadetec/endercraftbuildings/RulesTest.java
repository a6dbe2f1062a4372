/*
 * Exercises the lower-level rules that the player jobs rest on, calling each piece directly rather
 * than through player events: blueprint encoding and decoding, folding yaws and quarter turns into
 * facings, material costs and normalization, scan origins and spans, size and height limits,
 * aiming, chunk-stored taper and crystal records, help text filtering, and missing-material
 * summaries. Most tests build their own objects against the harness server and world, and several
 * reuse JobsTest.SHED as a known blueprint. Bad input is checked to end either in an
 * IllegalArgumentException or in a null result.
 */
package io.github.quadetec.endercraftbuildings;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** The rules and error paths the jobs rest on. */
class RulesTest extends ServerHarness {

    /**
     * Builds hand-made gzip streams for decode: each int is written as one byte, and closing the
     * stream in the try block writes the gzip trailer before the bytes are read out.
     */
    private static byte[] gzip(int... bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            for (int value : bytes) zip.write(value);
        }
        return out.toByteArray();
    }

    @Test
    void blueprintRoundTripsAndRejectsCorruptData() throws IOException {
        // The round trip passes only if Blueprint's equality counts a freshly decoded copy, with
        // its own cell array, as equal to SHED.
        byte[] data = JobsTest.SHED.encode();
        assertEquals(JobsTest.SHED, Blueprint.decode(data));
        // Every corrupt input, whether truncated to half the encoded bytes, not gzip at all, or a
        // hand-built payload, must surface as IllegalArgumentException rather than an IO or index
        // exception.
        for (byte[] corrupt : List.of(Arrays.copyOf(data, data.length / 2), new byte[] {1, 2, 3},
                gzip(2, 1, 1, 1, 0, 0), // unknown format
                gzip(1, 1, 1, 1, 2, 0), // more palette entries than cells
                gzip(1, 1, 1, 1, 0, 0x80, 0x80, 0x80, 0x80, 0x80), // VarInt too long
                gzip(1, 1, 1, 1, 0, 2), // palette index past the palette
                gzip(1, 1, 1, 0, 0), // zero length
                gzip(1, 1, 1, 33, 0))) {
            assertThrows(IllegalArgumentException.class, () -> Blueprint.decode(corrupt));
        }
    }

    @Test
    void facingFoldsYawsAndRotations() {
        // Yaws fold modulo 360: -90 and 270 are both east, -360 is the same as 0 (south), -180 is
        // north, and 134 still falls in the west quadrant.
        assertEquals(List.of(Facing.EAST, Facing.EAST, Facing.SOUTH, Facing.NORTH, Facing.WEST),
                List.of(Facing.fromYaw(-90), Facing.fromYaw(270), Facing.fromYaw(-360), Facing.fromYaw(-180), Facing.fromYaw(134)));
        // Quarter turns wrap modulo four: -1 is one turn counterclockwise, 4 is a full circle back
        // to none, and -2 is a half turn.
        assertEquals(List.of(StructureRotation.COUNTERCLOCKWISE_90, StructureRotation.NONE, StructureRotation.CLOCKWISE_180),
                List.of(Facing.rotation(-1), Facing.rotation(4), Facing.rotation(-2)));
        assertEquals(Facing.NORTH, Facing.WEST.right());
        BlockData stairs = server.createBlockData("oak_stairs[facing=east]");
        // Eight quarter turns are two full circles, so the stairs stay east; -3 then equals one
        // clockwise turn, taking east to south.
        BlockRules.PAPER.rotate(stairs, 8);
        assertEquals("east", facingOf(stairs));
        BlockRules.PAPER.rotate(stairs, -3);
        assertEquals("south", facingOf(stairs));
    }

    /**
     * If the data has no facing property the pattern does not match and the whole string comes
     * back unchanged.
     */
    private static String facingOf(BlockData data) {
        return data.getAsString().replaceAll(".*facing=(\\w+).*", "$1");
    }

    @Test
    void materialsChargeOneItemPerPlacedPartAndNormalizeToWhatCanBePlaced() {
        Materials materials = new Materials(server, BlockRules.PAPER);
        List<String> palette = List.of("red_bed[part=head]", "red_bed", "oak_door[half=upper]", "oak_door", "oak_slab[type=double]",
                "oak_slab", "candle[candles=3]", "farmland", "dirt_path", "oak_stairs[half=top]", "oak_trapdoor[half=top]", "snow[layers=4]",
                "sea_pickle[pickles=2]", "turtle_egg[eggs=3]", "sunflower[half=upper]").stream()
                .map(text -> server.createBlockData(text).getAsString()).toList();
        // Each palette entry gets its own cell in a blueprint fifteen wide, so every state is
        // charged exactly once.
        int[] cells = new int[palette.size()];
        Arrays.setAll(cells, index -> index);
        Map<Material, Integer> cost = materials.cost(new Blueprint(cells.length, 1, 1, palette, cells));
        // Worked cost: bed head and foot together charge one bed, as do the two door halves; a
        // double slab plus a single makes 3 slabs; farmland and dirt path each charge one dirt,
        // making 2; snow with four layers charges 4; the sunflower's upper half alone charges
        // nothing.
        assertEquals(Map.of(Material.RED_BED, 1, Material.OAK_DOOR, 1, Material.OAK_SLAB, 3, Material.CANDLE, 3, Material.DIRT, 2,
                Material.OAK_STAIRS, 1, Material.OAK_TRAPDOOR, 1, Material.SNOW, 4, Material.SEA_PICKLE, 2, Material.TURTLE_EGG, 3), cost);

        BlockData stairs = server.createBlockData("oak_stairs[waterlogged=true]");
        // Normalizing drops waterlogging and fills in default properties, while the next line
        // shows the caller's own data keeps waterlogged=true.
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]", materials.normalize(stairs).getAsString());
        assertTrue(stairs.getAsString().contains("waterlogged=true"));
        // A filled cauldron normalizes to an empty one, an extended piston to a retracted one, and
        // a wall torch to the torch item.
        assertEquals("minecraft:cauldron", materials.normalize(server.createBlockData("water_cauldron[level=3]")).getAsString());
        assertEquals("minecraft:piston[extended=false,facing=up]", materials.normalize(server.createBlockData("piston[extended=true,facing=up]")).getAsString());
        assertEquals(Material.TORCH, materials.item(materials.normalize(server.createBlockData("wall_torch"))));
        // Blocks that cannot be placed from an item normalize to null; the block name is the
        // failure message.
        for (String none : List.of("bedrock", "water", "infested_stone", "piston_head", "air", "vault", "fire")) {
            assertNull(materials.normalize(server.createBlockData(none)), none);
        }
    }

    @Test
    void scanOriginAndSpansFollowTheFacing() {
        Buildings buildings = new Buildings(server, BlockRules.PAPER, new Materials(server, BlockRules.PAPER));
        for (int x = 0; x <= 2; x++) for (int z = 0; z <= 1; z++) set(x, 64, z, "stone");
        // The marker stands at the north-west corner of a box 3 wide (x) and 2 deep (z).
        set(0, 64, 0, "glass");
        // Each list holds width, length, then the marker's x and z inside the blueprint; east and
        // west swap the 3-by-2 box to 2 by 3.
        Map<Facing, List<Integer>> expected = Map.of(Facing.NORTH, List.of(3, 2, 0, 1), Facing.EAST, List.of(2, 3, 0, 0),
                Facing.SOUTH, List.of(3, 2, 2, 0), Facing.WEST, List.of(2, 3, 1, 2));
        expected.forEach((facing, sizes) -> {
            // The corners are passed far corner first, so scan has to order them itself.
            Blueprint scan = buildings.scan(block(2, 64, 1), block(0, 64, 0), facing).blueprint();
            assertEquals(sizes.subList(0, 2), List.of(scan.width(), scan.length()), facing.name());
            assertEquals("minecraft:glass", scan.palette().get(scan.cell(sizes.get(2), 0, sizes.get(3))), facing.name());
        });
        // From x 0 to 32 is 33 blocks, one past the 32-block limit.
        assertThrows(IllegalArgumentException.class, () -> buildings.scan(block(0, 64, 0), block(32, 64, 0), Facing.NORTH));
    }

    @Test
    void limitsWorldHeightAndObstructions() {
        // 0 to 31 spans 32 blocks per side, allowed even when reaching downward; 0 to 32 spans 33
        // and is refused.
        assertTrue(Buildings.withinLimit(block(0, 0, 0), block(31, -31, 31)));
        assertFalse(Buildings.withinLimit(block(0, 0, 0), block(0, 32, 0)));
        Blueprint tall = new Blueprint(1, 2, 1, List.of("minecraft:stone"), new int[] {0, 0});
        // A two-tall blueprint fits from y 318 (covering 318 and 319) and from -64, but not from
        // 319 or -65.
        assertEquals(List.of(true, false, true, false), List.of(Buildings.inWorld(tall, block(0, 318, 0)), Buildings.inWorld(tall, block(0, 319, 0)),
                Buildings.inWorld(tall, block(0, -64, 0)), Buildings.inWorld(tall, block(0, -65, 0))));
        Buildings buildings = new Buildings(server, BlockRules.PAPER, new Materials(server, BlockRules.PAPER));
        // The plan is made while the area is empty; obstructions reads the world when called, so
        // blocks set afterwards still count.
        List<Buildings.Target> targets = buildings.plan(tall, block(0, 64, 0), Facing.NORTH);
        set(0, 64, 0, "stone");
        set(0, 65, 0, "short_grass");
        // The stone at the block passed in is not counted, and short grass is not in the way.
        assertEquals(0, Buildings.obstructions(targets, block(0, 64, 0)));
        // Water, seagrass, a waterlogged slab and stone each count as one obstruction.
        for (String occupied : List.of("water", "seagrass", "oak_slab[waterlogged=true]", "stone")) {
            set(0, 65, 0, occupied);
            assertEquals(1, Buildings.obstructions(targets, block(0, 64, 0)), occupied);
        }
    }

    @Test
    void aimTakesTheHitBlockOrThePointThreeAheadInsideTheWorld() {
        set(0, 65, 2, "stone");
        set(0, 65, 1, "water");
        // Looking south, the ray passes through the water at z=1 and hits the stone at z=2, so the
        // flag stays false.
        face(0.5, 64, 0.5, 0);
        assertEquals(new BuildingListener.Aim(block(0, 65, 2), false), BuildingListener.aim(player));
        // Looking straight up near the ceiling hits nothing; the point ahead is kept at y 319 and
        // the flag is true.
        player.teleport(new Location(world, 0.5, 318, 0.5, 0, -90));
        assertEquals(new BuildingListener.Aim(block(0, 319, 0), true), BuildingListener.aim(player));
    }

    @Test
    void taperRecordsPackNegativeCoordinatesAndPruneStaleOnes() {
        // Adding the same taper twice keeps one entry, and the negative coordinates must pack and
        // unpack to the same blocks.
        TaperRecords records = new TaperRecords(new NamespacedKey(plugin, "test"));
        Block taper = block(-17, -60, -3);
        taper.setType(Material.VAULT);
        records.add(taper);
        records.add(taper);
        records.add(block(-18, -60, -3));
        assertEquals(List.of(taper, block(-18, -60, -3)), records.blocks(taper.getChunk()));
        assertTrue(records.contains(taper));
        // The neighbour is listed but is not a vault, so contains refuses it; once the taper turns
        // to stone no record is left and the chunk key itself is gone.
        assertFalse(records.contains(block(-18, -60, -3)));
        taper.setType(Material.STONE);
        assertFalse(records.contains(taper));
        assertFalse(taper.getChunk().getPersistentDataContainer().has(new NamespacedKey(plugin, "test")));
    }

    @Test
    void placedCrystalsFallBackToNorthAndDropStaleRecords() {
        PlacedCrystals crystals = new PlacedCrystals(plugin);
        Block cluster = block(1, 64, 1);
        cluster.setType(Material.AMETHYST_CLUSTER);
        crystals.put(cluster, new PlacedCrystals.Placed(JobsTest.SHED.encode(), "Shed", 3, Facing.EAST));
        PersistentDataContainer chunk = cluster.getChunk().getPersistentDataContainer();
        // The record lives in the chunk under "crystal_" plus the packed position; the test
        // rewrites its facing to a non-horizontal value.
        NamespacedKey key = new NamespacedKey(plugin, "crystal_" + TaperRecords.pack(cluster));
        PersistentDataContainer stored = chunk.get(key, PersistentDataType.TAG_CONTAINER);
        stored.set(new NamespacedKey(plugin, "facing"), PersistentDataType.STRING, "UP");
        chunk.set(key, PersistentDataType.TAG_CONTAINER, stored);
        assertEquals(Facing.NORTH, crystals.get(cluster).facing());
        cluster.setType(Material.AIR);
        // A read that finds no cluster drops the record, so restoring the cluster does not bring
        // it back.
        assertNull(crystals.get(cluster));
        cluster.setType(Material.AMETHYST_CLUSTER);
        assertNull(crystals.get(cluster));
    }

    /**
     * The stub holds only the one named permission and ignores messages.
     */
    private static CommandSender holding(String permission) {
        return new CommandSender() {
            @Override
            public void sendMessage(String message) {}

            @Override
            public boolean hasPermission(String name) {
                return name.equals(permission);
            }
        };
    }

    @Test
    void helpAdminBlocksKeepDollarAndBackslashAndLeaveNoBlankLines() throws Exception {
        // CRLF endings, a dollar sign and a backslash (special in regex replacements), an &c
        // colour code, and an admin tag with spaces around its name.
        String text = "[admin:a]\r\nCosts $5 \\ &cnow\r\n[/admin]\r\nEveryone\r\n[admin: b ]\r\nB only\r\n[/admin]\r\n";
        // This loader serves the text as help.txt to a freshly loaded plugin and defers every
        // other name to its parent.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return name.equals("help.txt") ? new ByteArrayInputStream(text.getBytes(UTF_8)) : super.getResourceAsStream(name);
            }
        };
        Plugin other = server.getPluginManager().loadPlugin(loader, plugins.toFile());
        HelpGuide guide = HelpGuide.register(other, "guide");
        // Removed blocks leave no blank lines; a sender with neither permission sees only the
        // shared line.
        assertEquals("Costs $5 \\ \u00a7cnow\nEveryone", guide.textFor(holding("a")));
        assertEquals("Everyone\nB only", guide.textFor(holding("b")));
        assertEquals("Everyone", guide.textFor(holding("c")));
    }

    @Test
    void describeListsEightMaterialsThenHowManyMore() {
        // LinkedHashMap keeps insertion order, which the summary follows: eight entries fit, and
        // three more become "and 3 more".
        Map<Material, Integer> missing = new LinkedHashMap<>();
        for (Material material : List.of(Material.OAK_LOG, Material.STONE, Material.DIRT, Material.GLASS, Material.BRICKS,
                Material.OBSIDIAN, Material.TORCH, Material.CANDLE)) missing.put(material, 12);
        assertFalse(BuildingListener.describe(missing).contains("more"));
        missing.put(Material.SNOW, 1);
        missing.put(Material.OAK_DOOR, 1);
        missing.put(Material.OAK_SLAB, 1);
        String text = BuildingListener.describe(missing);
        assertTrue(text.startsWith("12 oak log, 12 stone, "));
        assertTrue(text.endsWith(", 12 candle, and 3 more"));
    }
}
