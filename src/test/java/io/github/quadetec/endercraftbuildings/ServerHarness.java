/*
 * Gives each test a fresh server with the plug-in loaded from a temporary plugins folder and one
 * player named Steve. The helpers set blocks, fire events through the plug-in manager and then
 * advance ticks, so scheduled work has run before a test checks the result. Server output collects
 * in log, and lastMessage reads the newest line from it. start resets the plug-in's static random
 * and aim hooks before enabling, so each test begins from the same hooks whatever an earlier test
 * set.
 */
package io.github.quadetec.endercraftbuildings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plug-in into the stand-in server from plugin.yml, as the start does, with one player online. */
abstract class ServerHarness {
    @TempDir
    Path plugins;
    final List<String> log = new ArrayList<>();
    Server server;
    World world;
    EnderCraftBuildingsPlugin plugin;
    Player player;

    @BeforeEach
    void start() throws Exception {
        // No endermites unless a test asks for them.
        EnderCraftBuildingsPlugin.random = () -> 0.99;
        // These statics outlive a single test, so aim goes back to the listener's own method in
        // case a previous test replaced it.
        EnderCraftBuildingsPlugin.aim = BuildingListener::aim;
        server = new Server();
        // The sink is attached before enable, so any line the plug-in reports while enabling is
        // captured too.
        server.out = log::add;
        world = server.getWorld();
        enable();
        // The player joins after enable, so the join event reaches any listener the plug-in
        // registered while enabling.
        player = server.join("Steve");
    }

    void enable() throws Exception {
        plugin = (EnderCraftBuildingsPlugin) server.getPluginManager().loadPlugin(getClass().getClassLoader(), plugins.toFile());
        server.getPluginManager().enablePlugin(plugin);
    }

    CrystalItems items() {
        return plugin.items();
    }

    Block block(int x, int y, int z) {
        return world.getBlockAt(x, y, z);
    }

    void set(int x, int y, int z, String data) {
        block(x, y, z).setBlockData(server.createBlockData(data));
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        // Returns true when the event went through; an event that cannot be cancelled always
        // counts as allowed.
        return !(event instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    ItemStack hold(ItemStack item) {
        player.getInventory().setItem(EquipmentSlot.HAND, item);
        return item;
    }

    void face(double x, double y, double z, float yaw) {
        player.teleport(new Location(world, x, y, z, yaw, 0));
    }

    /** A right-click with the main hand on the block's face (the top by default; null clicks the air), then two ticks. */
    PlayerInteractEvent click(Block block) {
        return click(block, BlockFace.UP);
    }

    PlayerInteractEvent click(Block block, BlockFace face) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // A null block turns the click into an air click. An empty hand passes a null item,
        // because an air stack counts as no item.
        PlayerInteractEvent event = new PlayerInteractEvent(player, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                item.getType().isAir() ? null : item, block, face, EquipmentSlot.HAND);
        fire(event);
        // Two ticks run any task scheduled up to two ticks ahead before the caller inspects the
        // event.
        ticks(2);
        return event;
    }

    /** What the server does when a player places the taper item on a block. */
    void placeTaper(Block target) {
        // The vault goes in first because a place event describes a block that is already in the
        // world.
        target.setType(org.bukkit.Material.VAULT);
        // The block below is the one clicked against, and the final true lets the build go ahead.
        fire(new BlockPlaceEvent(target, target.getState(), target.getRelative(0, -1, 0), items().taper(), player, true, EquipmentSlot.HAND));
        ticks(1);
    }

    void chat(String text) {
        fire(new io.papermc.paper.event.player.AsyncChatEvent(player, net.kyori.adventure.text.Component.text(text)));
        ticks(1);
    }

    String lastMessage() {
        // reduce keeps the last matching line, so this is the newest line starting with Steve, or
        // an empty string when there is none.
        return log.stream().filter(line -> line.startsWith("Steve")).reduce((a, b) -> b).orElse("");
    }

    ItemStack storageCrystal(Blueprint blueprint, String name) {
        // Builds the item from the encoded blueprint and its block count, which the item needs
        // alongside the name.
        return items().storageCrystal(blueprint.encode(), name, blueprint.blockCount());
    }
}
