// Stand-in for the Paper server: one world, online players, recipes, help, plug-ins, scheduler and ticks.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.PropertyData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Ticks advance only when tick() is called, which also runs the scheduler's due tasks; a real
 * server ticks by itself.
 */
public final class Server {
    /** Receives each plain line the server reports: messages, chat, sounds, drops, spawns, discoveries. */
    public Consumer<String> out = line -> {};

    private final World world = new World(this, "world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, ShapedRecipe> recipes = new LinkedHashMap<>();
    private final HelpMap helpMap = new HelpMap();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private volatile long tick;

    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            log(message.replaceAll("\u00a7.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public void log(String line) {
        out.accept(line);
    }

    public long currentTick() {
        return tick;
    }

    /** Runs one server tick: the scheduled tasks that are due. */
    public void tick() {
        tick++;
        scheduler.tick(tick);
    }

    public BlockData createBlockData(String data) {
        return PropertyData.parse(data);
    }

    public BlockData createBlockData(Material material) {
        return PropertyData.create(material);
    }

    public World getWorld() {
        return world;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public synchronized Player getPlayer(UUID id) {
        return players.get(id);
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        // This returns a copy taken under the lock, not the live view that the real server
        // returns.
        return new ArrayList<>(players.values());
    }

    /** A player joins at 0.5 64 0.5 facing south and the join event fires. */
    public Player join(String name) {
        Player player = new Player(this, name, new Location(world, 0.5, 64, 0.5));
        synchronized (this) {
            players.put(player.getUniqueId(), player);
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (this) {
            players.remove(player.getUniqueId());
        }
    }

    /** False when the key is taken already. */
    public boolean addRecipe(ShapedRecipe recipe) {
        return recipes.putIfAbsent(recipe.getKey(), recipe) == null;
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Collection<ShapedRecipe> getRecipes() {
        return recipes.values();
    }

    public HelpMap getHelpMap() {
        return helpMap;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
