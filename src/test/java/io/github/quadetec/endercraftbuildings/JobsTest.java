package io.github.quadetec.endercraftbuildings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.block.BlockDestroyEvent;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Crafter;
import org.bukkit.block.Vault;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.help.HelpTopic;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.junit.jupiter.api.Test;

/** One test a job the plug-in offers its players and admins, driven through the server's events and ticks. */
class JobsTest extends ServerHarness {
    static final String STAIRS_NORTH = "minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]";
    /** Stone at the front-left corner, stairs one step ahead of it, stone one step to its right. */
    static final Blueprint SHED = new Blueprint(2, 1, 2, List.of("minecraft:stone", STAIRS_NORTH), new int[] {0, 0, 1, -1});

    @Test
    void job1EnablingSavesConfigRegistersAndQuietsAndDisablingRemovesRecipes() throws Exception {
        assertTrue(Files.exists(plugins.resolve("EnderCraftBuildings/config.yml")));
        assertEquals(6, server.getRecipes().size());
        assertNotNull(server.getHelpMap().getHelpTopic("endercraftbuildings"));
        placeTaper(block(0, 64, 0));
        set(0, 64, 0, "vault[vault_state=active]");
        server.getPluginManager().disablePlugin(plugin);
        assertTrue(server.getRecipes().isEmpty());
        Player alex = server.join("Alex");
        enable();
        assertEquals(6, alex.getDiscoveredRecipes().size());
        assertEquals("minecraft:vault[facing=north,ominous=false,vault_state=inactive]", block(0, 64, 0).getBlockData().getAsString());
    }

    private String crafted(String cells) {
        ItemStack[] grid = Arrays.stream(cells.split(" ")).map(cell -> cell.equals("-") ? null : new ItemStack(Material.valueOf(cell)))
                .toArray(ItemStack[]::new);
        return server.getRecipes().stream().filter(recipe -> recipe.matches(grid)).map(recipe -> items().kind(recipe.getResult()))
                .findFirst().orElse(null);
    }

    @Test
    void job2RecipesMakeTheCrystalsAndTheTaperAndAJoiningPlayerDiscoversThem() {
        assertEquals(CrystalItems.MEMORY, crafted("- AMETHYST_SHARD - - ENDER_PEARL - - SOUL_LANTERN -"));
        for (String diagonal : List.of("AMETHYST_SHARD - - - ENDER_EYE - - - -", "- AMETHYST_SHARD - ENDER_EYE - - - - -",
                "- - - - ENDER_EYE - - - AMETHYST_SHARD", "- - - - ENDER_EYE - AMETHYST_SHARD - -")) {
            assertEquals(CrystalItems.EMPTY, crafted(diagonal));
        }
        assertEquals(CrystalItems.TAPER, crafted("ENDER_PEARL - DIAMOND OBSIDIAN - OBSIDIAN OBSIDIAN OBSIDIAN OBSIDIAN"));
        assertNull(crafted("DIAMOND - ENDER_PEARL OBSIDIAN - OBSIDIAN OBSIDIAN OBSIDIAN OBSIDIAN"));
        assertEquals(6, player.getDiscoveredRecipes().size());
    }

    @Test
    void job3CustomItemsAreNoIngredients() {
        ItemStack[] grid = new ItemStack[9];
        grid[0] = items().memoryCrystal();
        CraftingInventory table = new CraftingInventory(grid, new ItemStack(Material.DIAMOND));
        fire(new PrepareItemCraftEvent(table));
        assertNull(table.getResult());
        grid[0] = new ItemStack(Material.AMETHYST_SHARD);
        table = new CraftingInventory(grid, new ItemStack(Material.DIAMOND));
        fire(new PrepareItemCraftEvent(table));
        assertNotNull(table.getResult());

        SmithingInventory smithing = new SmithingInventory();
        smithing.setItem(1, items().taper());
        PrepareSmithingEvent smith = new PrepareSmithingEvent(smithing, new ItemStack(Material.DIAMOND));
        fire(smith);
        assertNull(smith.getResult());

        set(0, 64, 0, "crafter");
        Crafter crafter = (Crafter) block(0, 64, 0).getState();
        crafter.getInventory().setItem(4, items().emptyStorageCrystal(1));
        crafter.update(true, false);
        assertFalse(fire(new CrafterCraftEvent(block(0, 64, 0))));

        hold(items().memoryCrystal());
        assertFalse(fire(new PlayerInteractEntityEvent(player, new Allay(player.getLocation()), EquipmentSlot.HAND)));
        assertFalse(fire(new PlayerItemConsumeEvent(player, storageCrystal(SHED, "Shed"))));
        assertTrue(fire(new PlayerItemConsumeEvent(player, items().memoryCrystal())));
    }

    void buildHut() {
        for (int x = 10; x <= 12; x++) for (int z = 10; z <= 12; z++) set(x, 64, z, "stone");
        set(11, 65, 10, "oak_stairs[facing=east]");
        set(10, 65, 12, "oak_door[facing=east]");
        set(10, 66, 12, "oak_door[facing=east,half=upper]");
        set(12, 65, 12, "water");
    }

    @Test
    void job4ScanningFacingEastTurnsTheBuildingToNorthAndSkipsFluids() {
        buildHut();
        face(8, 64, 11, -90);
        hold(items().memoryCrystal());
        click(block(10, 64, 10));
        click(block(12, 66, 12));
        assertTrue(log.contains("Steve: Scanned 12 blocks. Skipped 1 unobtainable block (fluids, bedrock, portals, spawners, etc.)."));
        chat("Hut");
        Blueprint hut = items().blueprint(player.getInventory().getItemInMainHand());
        assertEquals(List.of(3, 3, 3), List.of(hut.width(), hut.height(), hut.length()));
        // x runs south from z=10, z runs east from x=10.
        assertEquals(STAIRS_NORTH, hut.palette().get(hut.cell(0, 1, 1)));
        assertEquals("minecraft:oak_door[facing=north,half=upper,hinge=left,open=false,powered=false]", hut.palette().get(hut.cell(2, 2, 0)));
        assertEquals(Blueprint.EMPTY, hut.cell(2, 1, 2));
    }

    private List<Color> dustColors() {
        return player.particles.stream().map(seen -> ((Particle.DustOptions) seen.data()).getColor()).distinct().toList();
    }

    @Test
    void job4ScanRefusalsCancelsOutlineAndPreview() {
        ItemStack crystal = hold(items().memoryCrystal());
        face(0.5, 64, 0.5, 0);
        ticks(4);
        // Aiming at air shows a one-block preview three blocks ahead.
        assertEquals(List.of(Color.fromRGB(170, 90, 255)), dustColors());
        assertTrue(player.particles.stream().allMatch(seen -> seen.location().getBlockZ() >= 3 && seen.location().getZ() <= 4));
        click(block(0, 64, 0));
        EnderCraftBuildingsPlugin.aim = target -> new BuildingListener.Aim(block(40, 64, 0), false);
        player.particles.clear();
        ticks(4);
        assertEquals(List.of(Color.RED), dustColors());
        click(block(40, 64, 0));
        assertEquals("Steve: That selection is too large. Each side can be at most 32 blocks.", lastMessage());
        click(block(2, 64, 2));
        assertEquals("Steve: There are no copyable blocks in that selection.", lastMessage());
        click(block(0, 64, 0));
        player.setSneaking(true);
        click(block(1, 64, 1));
        assertEquals("Steve: Scan cancelled.", lastMessage());
        player.setSneaking(false);
        click(block(0, 64, 0));
        hold(null);
        ticks(1);
        assertEquals("Steve: Scan cancelled.", lastMessage());
        assertNull(plugin.listener().scan(player));
        assertFalse(crystal.getItemMeta().getPersistentDataContainer().has(new org.bukkit.NamespacedKey(plugin, "blueprint")));
    }

    void scanOneBlock() {
        set(0, 64, 0, "stone");
        hold(items().memoryCrystal());
        click(block(0, 64, 0));
        click(block(0, 64, 0));
    }

    @Test
    void job5TheNextChatLineNamesTheScanAndNeverReachesChat() {
        scanOneBlock();
        AsyncChatEvent line = new AsyncChatEvent(player, Component.text("  Tiny Hut "));
        assertFalse(fire(line));
        ticks(1);
        List<Component> lore = player.getInventory().getItemInMainHand().getItemMeta().lore();
        assertEquals("Holds: Tiny Hut (1 blocks)", PlainTextComponentSerializer.plainText().serialize(lore.get(0)));
        assertTrue(fire(new AsyncChatEvent(player, Component.text("hello"))));
    }

    @Test
    void job5BadNamesAreAskedAgainCancelTimeoutAndALostCrystal() {
        scanOneBlock();
        for (String bad : List.of(" ", "x".repeat(33), "a\u0007b")) {
            chat(bad);
            assertEquals("Steve: Building names must be 1-32 characters. Try again, or type cancel.", lastMessage());
        }
        chat("CANCEL");
        assertEquals("Steve: Scan discarded.", lastMessage());
        scanOneBlock();
        ticks(BuildingListener.NAME_TIMEOUT_TICKS);
        assertEquals("Steve: Naming timed out; the scan was discarded.", lastMessage());
        scanOneBlock();
        hold(null);
        chat("x".repeat(32));
        assertEquals("Steve: Your memory storage crystal is no longer in your inventory; the scan was lost.", lastMessage());
    }

    @Test
    void job6APlacedTaperStaysQuietGivesHintsAndDropsItself() {
        Block taper = block(0, 64, 0);
        placeTaper(taper);
        Vault vault = (Vault) taper.getState();
        assertEquals(Material.ENDER_EYE, vault.getDisplayedItem().getType());
        assertEquals(Long.MAX_VALUE, vault.getNextStateUpdateTime());
        set(0, 64, 0, "vault[vault_state=active]");
        fire(new ChunkLoadEvent(taper.getChunk()));
        ticks(1);
        assertEquals("minecraft:vault[facing=north,ominous=false,vault_state=inactive]", taper.getBlockData().getAsString());
        hold(new ItemStack(Material.STONE));
        assertEquals(Event.Result.DENY, click(taper).useItemInHand());
        assertEquals("Steve: Use a memory storage crystal or a storage crystal on the taper.", lastMessage());
        player.setSneaking(true);
        assertEquals(Event.Result.DEFAULT, click(taper).useItemInHand());
        BlockBreakEvent broken = new BlockBreakEvent(taper, player);
        fire(broken);
        assertFalse(broken.isDropItems());
        assertEquals(CrystalItems.TAPER, items().kind(world.drops.get(0)));
        placeTaper(taper);
        player.setGameMode(GameMode.CREATIVE);
        fire(new BlockBreakEvent(taper, player));
        assertEquals(1, world.drops.size());
    }

    /** Two stone, a double oak slab and a bottom one: 2 stone and 3 oak slabs. */
    static final Blueprint SLABS = new Blueprint(2, 1, 2,
            List.of("minecraft:stone", "minecraft:oak_slab[type=double,waterlogged=false]", "minecraft:oak_slab[type=bottom,waterlogged=false]"),
            new int[] {0, 0, 1, 2});

    @Test
    void job7TheTaperTakesTheCountedMaterialsAndOneEmptyCrystal() {
        placeTaper(block(0, 64, 0));
        ItemStack renamed = new ItemStack(Material.STONE);
        renamed.editMeta(meta -> meta.itemName(Component.text("Fancy")));
        ItemStack source = hold(storageCrystal(SLABS, "Slabs"));
        player.getInventory().addItem(items().emptyStorageCrystal(2), new ItemStack(Material.STONE, 2), renamed,
                new ItemStack(Material.OAK_SLAB, 3));
        click(block(0, 64, 0));
        assertEquals("Steve: The taper splits the light: a storage crystal for \"Slabs\" is ready.", lastMessage());
        List<String> left = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) if (item != null && item != source) left.add(item.toString());
        // The new crystal stacks onto the held one, which holds the same building.
        assertEquals(List.of("1 x AMETHYST_SHARD \"Empty Storage Crystal\"", "1 x STONE \"Fancy\""), left);
        assertEquals(2, source.getAmount());
        assertTrue(world.entities.isEmpty());
    }

    @Test
    void job7ImprintRefusalsCreativeAndEndermite() {
        placeTaper(block(0, 64, 0));
        hold(storageCrystal(SLABS, "Slabs"));
        click(block(0, 64, 0));
        assertEquals("Steve: You need an empty storage crystal in your inventory.", lastMessage());
        player.getInventory().addItem(items().emptyStorageCrystal(1), new ItemStack(Material.STONE, 1));
        click(block(0, 64, 0));
        assertEquals("Steve: Missing materials for \"Slabs\": 1 stone, 3 oak slab", lastMessage());
        assertEquals("1 x STONE", player.getInventory().getItem(2).toString());
        player.getInventory().setItem(3, items().memoryCrystal());
        player.getInventory().setHeldItemSlot(3);
        click(block(0, 64, 0));
        assertEquals("Steve: That crystal does not hold a building yet.", lastMessage());
        player.getInventory().setHeldItemSlot(0);
        player.setGameMode(GameMode.CREATIVE);
        EnderCraftBuildingsPlugin.random = () -> 0.0;
        click(block(0, 64, 0));
        assertEquals("1 x STONE", player.getInventory().getItem(2).toString());
        assertEquals("2 x AMETHYST_SHARD \"Storage Crystal: Slabs\"", player.getInventory().getItem(0).toString());
        assertNull(player.getInventory().getItem(1));
        assertEquals(EntityType.ENDERMITE, world.entities.get(0).getType());
        // Both hands fire in one tick: the empty main hand leaves the click to the off-hand crystal.
        player.getInventory().setItem(EquipmentSlot.OFF_HAND, player.getInventory().getItem(0));
        player.getInventory().setItem(0, null);
        for (EquipmentSlot hand : List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND))
            fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand == EquipmentSlot.HAND ? null
                    : player.getInventory().getItemInOffHand(), block(0, 64, 0), BlockFace.UP, hand));
        assertEquals("Steve: You need an empty storage crystal in your inventory.", lastMessage());
    }

    @Test
    void job8APlacedCrystalStandsAsAClusterWithItsOutline() {
        set(0, 64, 0, "stone");
        face(2, 64, 0.5, 90);
        hold(storageCrystal(SHED, "Shed"));
        click(block(0, 64, 0), BlockFace.WEST);
        assertEquals("minecraft:amethyst_cluster[facing=west,waterlogged=false]", block(-1, 64, 0).getBlockData().getAsString());
        assertTrue(player.getInventory().getItemInMainHand().getType().isAir());
        assertEquals("Steve [action bar]: Hold right-click on the crystal to recall Shed (2.2s)", lastMessage());
        ticks(4);
        assertEquals(List.of(Color.fromRGB(80, 255, 200)), dustColors());
        assertEquals(Facing.WEST, new PlacedCrystals(plugin).get(block(-1, 64, 0)).facing());
    }

    @Test
    void job8PlacementRefusalsObstructionsAndCreative() {
        set(0, 63, 0, "stone");
        set(0, 63, 1, "stone");
        ItemStack crystal = hold(storageCrystal(SHED, "Shed"));
        click(block(0, 63, 1), BlockFace.NORTH);
        assertEquals("Steve [action bar]: There is no room for the crystal there.", lastMessage());
        set(0, 319, 0, "stone");
        click(block(0, 319, 0));
        assertEquals("Steve [action bar]: The building would not fit inside the world's height limits.", lastMessage());
        server.getPluginManager().registerEvents(new Listener(), plugin);
        click(block(0, 63, 0));
        assertTrue(block(0, 64, 0).isEmpty());
        assertEquals(1, crystal.getAmount());
        Listener.cancel = false;
        player.setGameMode(GameMode.CREATIVE);
        set(0, 64, 1, "glass");
        click(block(0, 63, 0));
        assertEquals("Steve [action bar]: 1 block is in the way. Clear the red box, then hold right-click on the crystal.", lastMessage());
        assertEquals(1, crystal.getAmount());
        ticks(4);
        assertEquals(List.of(Color.RED), dustColors());
    }

    /** Another plug-in that refuses every placement while cancel is set. */
    public static final class Listener implements org.bukkit.event.Listener {
        static boolean cancel;

        Listener() {
            cancel = true;
        }

        @org.bukkit.event.EventHandler
        public void place(org.bukkit.event.block.BlockPlaceEvent event) {
            if (cancel) event.setCancelled(true);
        }
    }

    void placeShed(float yaw) {
        set(0, 63, 0, "stone");
        face(0.5, 64, -3, yaw);
        hold(storageCrystal(SHED, "Shed"));
        click(block(0, 63, 0));
    }

    void holdFor(int ticks) {
        for (int tick = 0; tick < ticks; tick += 4) {
            click(block(0, 64, 0));
            ticks(2);
        }
    }

    @Test
    void job9HoldingRightClickRecallsTheBuildingTurnedToTheStoredFacing() {
        placeShed(-90);
        holdFor(48);
        // Facing east: ahead is +x, right is +z.
        assertEquals("minecraft:stone", block(0, 64, 0).getBlockData().getAsString());
        assertEquals("minecraft:stone", block(0, 64, 1).getBlockData().getAsString());
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]", block(1, 64, 0).getBlockData().getAsString());
        assertTrue(block(1, 64, 1).isEmpty());
        assertEquals("Steve [action bar]: The building returns from the End. The storage crystal shatters.", lastMessage());
        assertTrue(world.entities.isEmpty());
    }

    @Test
    void job9LettingGoObstructionsRefusedPlacementAndEndermite() {
        placeShed(0);
        holdFor(12);
        ticks(CHARGE_GAP + 1);
        assertEquals("Steve [action bar]: Recall cancelled.", lastMessage());
        set(-1, 64, 0, "glass");
        click(block(0, 64, 0));
        assertEquals("Steve [action bar]: 1 block is in the way.", lastMessage());
        block(-1, 64, 0).setType(Material.AIR);
        server.getPluginManager().registerEvents(new Listener(), plugin);
        holdFor(48);
        assertTrue(log.contains("Steve [action bar]: You are not allowed to build there."));
        assertEquals(Material.AMETHYST_CLUSTER, block(0, 64, 0).getType());
        Listener.cancel = false;
        EnderCraftBuildingsPlugin.random = () -> 0.0;
        holdFor(48);
        assertEquals(Material.OAK_STAIRS, block(0, 64, 1).getType());
        assertEquals(EntityType.ENDERMITE, world.entities.get(0).getType());
    }

    static final int CHARGE_GAP = BuildingListener.CHARGE_GAP_TICKS;

    /** What the server does after a break event: the block goes unless the event was cancelled. */
    void breakBlock(org.bukkit.event.block.BlockEvent event) {
        if (fire(event)) event.getBlock().setType(Material.AIR);
    }

    @Test
    void job10BreakingAPlacedCrystalGivesItBackAndEndsItsCharge() {
        placeShed(0);
        holdFor(12);
        breakBlock(new BlockBreakEvent(block(0, 64, 0), player));
        assertEquals("1 x AMETHYST_SHARD \"Storage Crystal: Shed\"", world.drops.get(0).toString());
        assertNull(plugin.listener().charge(player));
        assertNull(plugin.listener().shown(block(0, 64, 0)));
        placeShed(0);
        player.setGameMode(GameMode.CREATIVE);
        breakBlock(new BlockBreakEvent(block(0, 64, 0), player));
        assertEquals(1, world.drops.size());
        placeShed(0);
        BlockDestroyEvent destroyed = new BlockDestroyEvent(block(0, 64, 0), true);
        breakBlock(destroyed);
        assertFalse(destroyed.willDrop());
        assertEquals(2, world.drops.size());
    }

    @Test
    void job11ExplosionsEndermenAndPistonsSpareTapersAndCrystals() {
        placeTaper(block(5, 64, 0));
        placeShed(0);
        set(3, 64, 0, "stone");
        List<Block> blocks = new ArrayList<>(List.of(block(5, 64, 0), block(0, 64, 0), block(3, 64, 0)));
        fire(new EntityExplodeEvent(new Entity(EntityType.CREEPER, player.getLocation()), blocks));
        assertEquals(List.of(block(3, 64, 0)), blocks);
        blocks = new ArrayList<>(List.of(block(5, 64, 0), block(0, 64, 0)));
        fire(new BlockExplodeEvent(block(3, 64, 0), blocks));
        assertTrue(blocks.isEmpty());
        Entity enderman = new Entity(EntityType.ENDERMAN, player.getLocation());
        assertFalse(fire(new EntityChangeBlockEvent(enderman, block(0, 64, 0), server.createBlockData(Material.AIR))));
        assertTrue(fire(new EntityChangeBlockEvent(enderman, block(3, 64, 0), server.createBlockData(Material.AIR))));
        // The crystal is at x=0: a moved block beside it on the axis, or a piston right in front of it, is refused.
        assertFalse(fire(new BlockPistonExtendEvent(block(2, 64, 0), List.of(block(1, 64, 0)), BlockFace.WEST)));
        assertFalse(fire(new BlockPistonRetractEvent(block(3, 64, 0), List.of(block(1, 64, 0)), BlockFace.EAST)));
        assertFalse(fire(new BlockPistonExtendEvent(block(1, 64, 0), List.of(), BlockFace.WEST)));
        assertTrue(fire(new BlockPistonExtendEvent(block(3, 64, 1), List.of(block(2, 64, 1)), BlockFace.WEST)));
    }

    @Test
    void job12ALeavingPlayersScanNameAndChargeAreDropped() {
        scanOneBlock();
        placeShed(0);
        holdFor(8);
        click(block(5, 64, 5));
        hold(items().memoryCrystal());
        click(block(5, 64, 5));
        server.quit(player);
        assertNull(plugin.listener().scan(player));
        assertNull(plugin.listener().pendingName(player));
        assertNull(plugin.listener().charge(player));
        assertTrue(fire(new AsyncChatEvent(player, Component.text("Hut"))));
    }

    @Test
    void job13HelpShowsAdminBlocksToOpsLinksToPlayersUrlsToTheConsole() {
        HelpTopic topic = server.getHelpMap().getHelpTopic("EnderCraftBuildings");
        assertFalse(topic.getFullText(player).contains("endermite-chance"));
        ticks(1);
        assertEquals("Steve: EnderCraftBuildings: [Full guide on GitHub] [Report an issue]", lastMessage());
        player.setOp(true);
        assertTrue(topic.getFullText(player).contains("endermite-chance.taper"));
        String console = topic.getFullText(server.console);
        assertTrue(console.endsWith("Full guide: \u00a7f" + HelpGuide.REPOSITORY + "/tree/main/endercraftbuildings\n"
                + "\u00a76Report an issue: \u00a7f" + HelpGuide.REPOSITORY + "/issues"));
    }

    @Test
    void job14SettingsAreClampedAndDefaultTo5Percent() throws Exception {
        server.getPluginManager().disablePlugin(plugin);
        Files.writeString(plugins.resolve("EnderCraftBuildings/config.yml"), "endermite-chance:\n  taper: 7\n");
        enable();
        EnderCraftBuildingsPlugin.random = () -> 0.999;
        placeTaper(block(5, 64, 5));
        player.setGameMode(GameMode.CREATIVE);
        hold(storageCrystal(SHED, "Shed"));
        player.getInventory().addItem(items().emptyStorageCrystal(1));
        click(block(5, 64, 5));
        assertEquals(1, world.entities.size());
        EnderCraftBuildingsPlugin.random = () -> 0.051;
        placeShed(0);
        holdFor(48);
        assertEquals(1, world.entities.size());
        assertEquals(Material.OAK_STAIRS, block(0, 64, 1).getType());
        EnderCraftBuildingsPlugin.random = () -> 0.049;
        List.of(block(0, 64, 0), block(-1, 64, 0), block(0, 64, 1)).forEach(block -> block.setType(Material.AIR));
        placeShed(0);
        holdFor(48);
        assertEquals(2, world.entities.size());
    }
}
