/*
 * Wires the plugin together on enable. It builds the item, material, building and taper helpers,
 * hands them to BuildingListener along with callbacks for aim, randomness, main-thread scheduling
 * and endermite chances, then registers listeners and recipes and starts a per-tick update. The
 * aim and random hooks are read through lambdas on each call, so replacing them after enable still
 * takes effect; blockRules is read only once, during enable.
 */
package io.github.quadetec.endercraftbuildings;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;
import java.util.function.Function;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class EnderCraftBuildingsPlugin extends JavaPlugin implements Listener {

    // Replaceable hooks: block rotation rules, random source and player aim.
    static BlockRules blockRules = BlockRules.PAPER;

    static DoubleSupplier random = () -> ThreadLocalRandom.current().nextDouble();

    static Function<Player, BuildingListener.Aim> aim = BuildingListener::aim;

    private Recipes recipes;
    private CrystalItems items;
    private BuildingListener listener;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        items = new CrystalItems(this);
        Materials materials = new Materials(getServer(), blockRules);
        Buildings buildings = new Buildings(getServer(), blockRules, materials);
        TaperRecords tapers = new TaperRecords(new NamespacedKey(this, "tapers"));
        listener = new BuildingListener(getServer(), items, buildings, tapers,
                new PlacedCrystals(this), player -> aim.apply(player), () -> random.getAsDouble(),
                task -> getServer().getScheduler().runTask(this, task),
                () -> chance("endermite-chance.taper"),
                () -> chance("endermite-chance.placement"));
        recipes = new Recipes(this, items);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(listener, this);
        // listener.tick runs every server tick, starting one tick after enable.
        getServer().getScheduler().runTaskTimer(this, listener::tick, 1L, 1L);
        // Players already online receive the recipes here, since the join handler only covers
        // later logins.
        getServer().getOnlinePlayers().forEach(player -> player.discoverRecipes(recipes.keys()));
        // Tapers already in loaded chunks are handled right away.
        for (World world : getServer().getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                tapers.blocks(chunk).forEach(BuildingListener::quiet);
            }
        }
        HelpGuide.register(this, "endercraftbuildings");
    }

    private double chance(String key) {
        // Config is read on each call; a missing key defaults to 0.05, and values are clamped into
        // 0..1, so 1.5 becomes 1.0.
        return Math.clamp(getConfig().getDouble(key, 0.05), 0.0, 1.0);
    }

    CrystalItems items() {
        return items;
    }

    BuildingListener listener() {
        return listener;
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        event.getPlayer().discoverRecipes(recipes.keys());
    }

    @Override
    public void onDisable() {
        // recipes is still null if onEnable stopped before creating it.
        if (recipes != null) {
            recipes.close();
        }
    }
}
