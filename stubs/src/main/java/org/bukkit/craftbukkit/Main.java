// Stand-in for the Paper server: its start. Loads the plug-in jar, ticks 20 times a second on the main thread
// and turns console lines into the events a real server fires for a player's actions.
package org.bukkit.craftbukkit;

import com.destroystokyo.paper.event.block.BlockDestroyEvent;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Crafter;
import org.bukkit.block.Vault;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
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
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.plugin.Plugin;

/**
 * Unlike the real server entry point, which starts a Minecraft server, this loads a single plug-in
 * jar named by the first argument and turns console lines into the events that players' actions
 * would fire.
 */
public final class Main {
    private final Server server = new Server();
    private final World world = server.getWorld();
    private final BlockingQueue<FutureTask<Object>> tasks = new LinkedBlockingQueue<>();
    private final ClassLoader loader;
    private Plugin plugin;
    private Player player;
    private volatile boolean running = true;

    private Main(ClassLoader loader) {
        this.loader = loader;
        server.out = System.out::println;
    }

    public static void main(String[] args) throws Exception {
        Main main = new Main(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Main.class.getClassLoader()));
        main.enable();
        Thread console = new Thread(main::console, "console");
        console.setDaemon(true);
        console.start();
        while (main.running) {
            long next = System.nanoTime() + 50_000_000L;
            for (FutureTask<Object> task; (task = main.tasks.poll()) != null; ) task.run();
            main.server.tick();
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
        System.exit(0);
    }

    private void enable() throws Exception {
        plugin = server.getPluginManager().loadPlugin(loader, new File("plugins"));
        server.getPluginManager().enablePlugin(plugin);
        System.out.println("Enabled " + plugin.getName() + " " + plugin.getPluginMeta().getVersion());
    }

    /** Reads lines one after the other; each but chat runs on the main thread between ticks. */
    private void console() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
                String[] words = line.strip().split("\\s+");
                try {
                    if (words[0].equals("chat")) chat(line.strip().substring(4).strip());
                    else if (words[0].equals("wait")) waitTicks(Long.parseLong(words[1]));
                    else if (words[0].equals("hold")) hold(words);
                    else if (!words[0].isEmpty() && !words[0].startsWith("#")) onMain(() -> command(words));
                } catch (RuntimeException | ExecutionException failure) {
                    System.out.println("error: " + (failure instanceof ExecutionException ? failure.getCause() : failure));
                }
            }
            onMain(() -> server.getPluginManager().disablePlugin(plugin));
        } catch (Exception failure) {
            failure.printStackTrace();
        }
        running = false;
    }

    private void onMain(Runnable action) throws InterruptedException, ExecutionException {
        FutureTask<Object> task = new FutureTask<>(action, null);
        tasks.add(task);
        task.get();
    }

    private void waitTicks(long ticks) throws InterruptedException {
        long until = server.currentTick() + ticks;
        while (server.currentTick() < until) Thread.sleep(5);
    }

    /** A right-click held on a block: one click every 4 ticks. */
    private void hold(String[] words) throws InterruptedException, ExecutionException {
        for (int tick = 0; tick < Double.parseDouble(words[4]) * 20; tick += 4) {
            onMain(() -> click(block(words, 1), BlockFace.UP));
            waitTicks(4);
        }
    }

    private void chat(String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        if (fire(event)) server.log("<" + player.getName() + "> " + text);
    }

    /** True when the event went through. */
    private boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        return !(event instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    private Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static Material material(String name) {
        return Material.valueOf(name.replace("minecraft:", "").toUpperCase(Locale.ROOT));
    }

    private void say(String text) {
        System.out.println(text);
    }

    private void command(String[] words) {
        PlayerInventory inventory = player == null ? null : player.getInventory();
        switch (words[0]) {
            case "join" -> player = server.join(words[1]);
            case "quit" -> {
                server.quit(player);
                player = null;
            }
            case "op" -> player.setOp(words[1].equals("on"));
            case "mode" -> player.setGameMode(GameMode.valueOf(words[1].toUpperCase(Locale.ROOT)));
            case "sneak" -> player.setSneaking(words[1].equals("on"));
            case "tp" -> player.teleport(new Location(world, Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), words.length > 4 ? Float.parseFloat(words[4]) : 0,
                    words.length > 5 ? Float.parseFloat(words[5]) : 0));
            case "give" -> give(new ItemStack(material(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1));
            case "slot" -> inventory.setHeldItemSlot(Integer.parseInt(words[1]));
            case "swap" -> {
                ItemStack main = inventory.getItemInMainHand();
                inventory.setItem(EquipmentSlot.HAND, inventory.getItemInOffHand());
                inventory.setItem(EquipmentSlot.OFF_HAND, main);
            }
            case "inv" -> {
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    ItemStack item = inventory.getItem(slot);
                    if (item == null) continue;
                    List<Component> lore = item.hasItemMeta() ? item.getItemMeta().lore() : null;
                    say(slot + ": " + item + (lore == null ? "" : " | " + String.join(" / ",
                            lore.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList())));
                }
            }
            case "set" -> block(words, 1).setBlockData(server.createBlockData(words[4]));
            case "fill" -> box(block(words, 1), block(words, 4)).forEach(block -> block.setBlockData(server.createBlockData(words[7])));
            case "show" -> box(block(words, 1), block(words, words.length > 4 ? 4 : 1)).stream().filter(block -> !block.isEmpty())
                    .forEach(block -> say(block + " " + block.getBlockData().getAsString()
                            + (block.getState() instanceof Vault vault ? " showing " + vault.getDisplayedItem() : "")));
            case "click" -> click(words[1].equals("air") ? null : block(words, 1),
                    words.length > 4 ? BlockFace.valueOf(words[4].toUpperCase(Locale.ROOT)) : BlockFace.UP);
            case "break" -> {
                Block block = block(words, 1);
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                if (!fire(event)) return;
                // Drops one item of the block's placement material, where the real server rolls
                // the block's loot table, so that glass, for example, drops nothing there without
                // silk touch.
                if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE) drop(block);
                block.setType(Material.AIR);
            }
            case "destroy" -> {
                Block block = block(words, 1);
                BlockDestroyEvent event = new BlockDestroyEvent(block, true);
                if (!fire(event)) return;
                if (event.willDrop()) drop(block);
                block.setType(Material.AIR);
            }
            case "enderman" -> {
                Block block = block(words, 1);
                // Fires for any block, though a real enderman only picks up blocks from a small
                // set that it can hold.
                boolean taken = fire(new EntityChangeBlockEvent(new Entity(EntityType.ENDERMAN, block.getLocation()), block,
                        server.createBlockData(Material.AIR)));
                if (taken) block.setType(Material.AIR);
                say(taken ? "the enderman took the block" : "the enderman could not take the block");
            }
            case "explode" -> {
                Block center = block(words, 1);
                int radius = Integer.parseInt(words[4]);
                // Takes every non-empty block in the cube, where a real explosion traces rays and
                // spares blocks by their blast resistance; the blocks removed here drop nothing.
                List<Block> blocks = new ArrayList<>(box(center.getRelative(-radius, -radius, -radius),
                        center.getRelative(radius, radius, radius)).stream().filter(block -> !block.isEmpty()).toList());
                Event event = words.length > 5 ? new BlockExplodeEvent(center, blocks)
                        : new EntityExplodeEvent(new Entity(EntityType.CREEPER, center.getLocation()), blocks);
                boolean exploded = fire(event);
                if (exploded) blocks.forEach(block -> block.setType(Material.AIR));
                say("the explosion removed " + (exploded ? blocks.size() : 0) + " blocks");
            }
            case "piston" -> piston(block(words, 1), BlockFace.valueOf(words[4].toUpperCase(Locale.ROOT)), words.length > 5);
            case "craft" -> craft(Arrays.copyOfRange(words, 1, 10));
            case "smith" -> {
                SmithingInventory table = new SmithingInventory();
                table.setItem(1, inventory.getItemInMainHand());
                // The result is preset to a copy of the held item, where the real server computes
                // it from a smithing recipe.
                PrepareSmithingEvent event = new PrepareSmithingEvent(table, inventory.getItemInMainHand().clone());
                fire(event);
                say(event.getResult() == null ? "the smithing table shows nothing" : "the smithing table shows " + event.getResult());
            }
            case "crafter" -> {
                if (!(block(words, 1).getState() instanceof Crafter crafter)) throw new IllegalArgumentException("no crafter there");
                crafter.getInventory().setItem(0, inventory.getItemInMainHand().clone());
                crafter.update(true, false);
                say(fire(new CrafterCraftEvent(crafter.getBlock())) ? "the crafter crafts" : "the crafter does not craft");
            }
            // Fires at once for whatever is held, food or not, and consumes nothing, where the
            // real event follows a finished eat or drink of a consumable.
            case "eat" -> say(fire(new PlayerItemConsumeEvent(player, inventory.getItemInMainHand())) ? "eaten" : "it cannot be eaten");
            case "allay" -> {
                boolean given = fire(new PlayerInteractEntityEvent(player, new Allay(player.getLocation()), EquipmentSlot.HAND));
                if (given) inventory.setItem(EquipmentSlot.HAND, null);
                say(given ? "the allay took the item" : "the allay was not given the item");
            }
            case "pickup" -> {
                // Picks up every drop in the world at once, wherever it lies, where a real player
                // only collects items close to it.
                inventory.addItem(world.drops.toArray(new ItemStack[0]));
                world.drops.clear();
            }
            case "chunk" -> fire(new ChunkLoadEvent(world.getChunkAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]))));
            case "see" -> see();
            case "help" -> help(player, words.length > 1 ? words[1] : plugin.getName());
            case "console" -> help(server.console, words.length > 2 ? words[2] : plugin.getName());
            case "reload" -> {
                server.getPluginManager().disablePlugin(plugin);
                server.getHelpMap().clear();
                try {
                    enable();
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            }
            default -> say("unknown command " + words[0]);
        }
    }

    private static List<Block> box(Block a, Block b) {
        List<Block> blocks = new ArrayList<>();
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                    blocks.add(a.getWorld().getBlockAt(x, y, z));
        return blocks;
    }

    private void drop(Block block) {
        Material item = block.getBlockData().getPlacementMaterial();
        if (item.isItem() && !item.isAir()) world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(item));
    }

    /** The main hand, then the off hand, as vanilla does; a held block is placed when the event leaves it usable. */
    private void click(Block block, BlockFace face) {
        for (EquipmentSlot hand : List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND)) {
            ItemStack item = player.getInventory().getItem(hand);
            ItemStack held = item.getType().isAir() ? null : item;
            if (block == null && held == null) continue;
            PlayerInteractEvent event = new PlayerInteractEvent(player, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                    held, block, face, hand);
            fire(event);
            if (block != null && held != null && event.useItemInHand() != Event.Result.DENY && held.getType().isBlock()) {
                place(block, face, held, hand);
                return;
            }
        }
    }

    private void place(Block clicked, BlockFace face, ItemStack item, EquipmentSlot hand) {
        Block target = clicked.isReplaceable() ? clicked : clicked.getRelative(face);
        if (!target.isReplaceable()) return;
        BlockState replaced = target.getState();
        target.setBlockData(server.createBlockData(item.getType()));
        // canBuild is always true here, where the real server computes it, for example from spawn
        // protection.
        if (!fire(new BlockPlaceEvent(target, replaced, clicked, item, player, true, hand))) {
            replaced.update(true, false);
            say("the placement was cancelled");
            return;
        }
        say("placed " + item.getType() + " at " + target);
        if (player.getGameMode() != GameMode.CREATIVE) {
            item.setAmount(item.getAmount() - 1);
            player.getInventory().setItem(hand, item);
        }
    }

    /** Extending pushes the blocks ahead one step; pulling draws the block two ahead back by one. */
    private void piston(Block piston, BlockFace face, boolean pull) {
        List<Block> moved = new ArrayList<>();
        if (pull) {
            if (!piston.getRelative(face).getRelative(face).isEmpty()) moved.add(piston.getRelative(face).getRelative(face));
        } else {
            // Collects up to 12 blocks of any kind and moves them, where a real piston moves
            // nothing when more than 12 blocks would move or one of them is immovable, such as
            // obsidian.
            for (Block next = piston.getRelative(face); !next.isEmpty() && moved.size() < 12; next = next.getRelative(face)) moved.add(next);
        }
        BlockFace direction = pull ? face.getOppositeFace() : face;
        Event event = pull ? new BlockPistonRetractEvent(piston, moved, direction) : new BlockPistonExtendEvent(piston, moved, direction);
        if (!fire(event)) {
            say("the piston did not move");
            return;
        }
        for (Block block : moved.reversed()) {
            block.getRelative(direction).setBlockData(block.getBlockData());
            block.setType(Material.AIR);
        }
        say("the piston moved " + moved.size() + " blocks");
    }

    /** Each cell is a material (the first inventory stack of it), #SLOT, or -; one of each is taken for the result. */
    private void craft(String[] cells) {
        PlayerInventory inventory = player.getInventory();
        int[] slots = new int[9];
        ItemStack[] grid = new ItemStack[9];
        for (int cell = 0; cell < 9; cell++) {
            String name = cells[cell];
            slots[cell] = name.equals("-") ? -1 : name.startsWith("#") ? Integer.parseInt(name.substring(1)) : first(material(name));
            if (slots[cell] >= 0 && inventory.getItem(slots[cell]) != null) {
                grid[cell] = inventory.getItem(slots[cell]).clone();
                grid[cell].setAmount(1);
            } else if (!name.equals("-")) throw new IllegalArgumentException("no " + name + " in the inventory");
        }
        ShapedRecipe recipe = server.getRecipes().stream().filter(candidate -> candidate.matches(grid)).findFirst().orElse(null);
        CraftingInventory table = new CraftingInventory(grid, recipe == null ? null : recipe.getResult());
        fire(new PrepareItemCraftEvent(table));
        if (table.getResult() == null) {
            say("the crafting grid shows nothing");
            return;
        }
        for (int slot : slots) {
            if (slot < 0) continue;
            ItemStack stack = inventory.getItem(slot);
            stack.setAmount(stack.getAmount() - 1);
            inventory.setItem(slot, stack);
        }
        give(table.getResult());
        say("crafted " + table.getResult());
    }

    /** Into the inventory; what does not fit drops at the player's feet. */
    private void give(ItemStack item) {
        player.getInventory().addItem(item).values().forEach(left -> world.dropItem(player.getLocation(), left));
    }

    private int first(Material material) {
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null && item.getType() == material) return slot;
        }
        return -1;
    }

    /** The particles the player got in the last second, by kind and dust colour, with their bounding box. */
    private void see() {
        Map<String, double[]> seen = new TreeMap<>();
        for (Player.Seen particle : player.particles) {
            if (particle.tick() < server.currentTick() - 20) continue;
            String kind = particle.particle() + (particle.data() instanceof Particle.DustOptions dust ? " " + dust.getColor() : "");
            Location at = particle.location();
            double[] box = seen.computeIfAbsent(kind, key -> new double[] {0, 1e9, 1e9, 1e9, -1e9, -1e9, -1e9});
            box[0]++;
            double[] point = {at.getX(), at.getY(), at.getZ()};
            for (int axis = 0; axis < 3; axis++) {
                box[1 + axis] = Math.min(box[1 + axis], point[axis]);
                box[4 + axis] = Math.max(box[4 + axis], point[axis]);
            }
        }
        if (seen.isEmpty()) say("no particles");
        seen.forEach((kind, box) -> say(String.format("%s: %d from %.1f %.1f %.1f to %.1f %.1f %.1f", kind, (int) box[0],
                box[1], box[2], box[3], box[4], box[5], box[6])));
    }

    private void help(CommandSender sender, String name) {
        HelpTopic topic = server.getHelpMap().getHelpTopic(name);
        if (topic == null || !topic.canSee(sender)) sender.sendMessage("No help for " + name);
        else topic.getFullText(sender).lines().forEach(sender::sendMessage);
    }
}
