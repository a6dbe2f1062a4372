/*
 * Creates the plugin's shaped recipes in the constructor: the memory crystal, four arrangements of
 * the empty storage crystal and the taper. Each recipe goes through add, which registers it with
 * the server and records its key, and a refused recipe aborts construction. close later removes
 * every recorded key, and keys exposes them as an immutable copy.
 */
package io.github.quadetec.endercraftbuildings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;

/** Registers and unregisters every plugin recipe. */
final class Recipes {
    private final Server server;
    private final List<NamespacedKey> keys = new ArrayList<>();

    Recipes(final Plugin plugin, final CrystalItems items) {
        server = plugin.getServer();

        final ShapedRecipe memory = new ShapedRecipe(
                new NamespacedKey(plugin, "memory_storage_crystal"), items.memoryCrystal());
        // A single column of shard, pearl and lantern, from top to bottom.
        memory.shape("A", "P", "L");
        memory.setIngredient('A', Material.AMETHYST_SHARD);
        memory.setIngredient('P', Material.ENDER_PEARL);
        memory.setIngredient('L', Material.SOUL_LANTERN);
        add(memory);

        // There is one 2×2 pattern for each way of putting the shard and the eye on opposite
        // diagonal corners, and each gets its own numbered key.
        final String[][] diagonals = {
                {"A ", " E"},
                {" A", "E "},
                {"E ", " A"},
                {" E", "A "}
        };
        for (int index = 0; index < diagonals.length; index++) {
            final ShapedRecipe empty = new ShapedRecipe(
                    new NamespacedKey(plugin, "empty_storage_crystal_" + index),
                    items.emptyStorageCrystal(1));
            empty.shape(diagonals[index]);
            empty.setIngredient('A', Material.AMETHYST_SHARD);
            empty.setIngredient('E', Material.ENDER_EYE);
            add(empty);
        }

        final ShapedRecipe taper = new ShapedRecipe(
                new NamespacedKey(plugin, "ender_biconical_taper"), items.taper());
        // Pearl and diamond sit in the top corners over a U of five obsidian.
        taper.shape("P D", "O O", "OOO");
        taper.setIngredient('P', Material.ENDER_PEARL);
        taper.setIngredient('D', Material.DIAMOND);
        taper.setIngredient('O', Material.OBSIDIAN);
        add(taper);
    }

    private void add(final ShapedRecipe recipe) {
        // A recipe the server refuses, for example one whose key is already registered, stops the
        // constructor with an exception.
        if (!server.addRecipe(recipe)) {
            throw new IllegalStateException("Could not register " + recipe.getKey());
        }
        // Keys are recorded only after successful registration, so close removes just what this
        // instance added.
        keys.add(recipe.getKey());
    }

    List<NamespacedKey> keys() {
        return List.copyOf(keys);
    }

    void close() {
        // The recipes leave the server, but the list is not cleared, so later calls to keys still
        // return them.
        keys.forEach(server::removeRecipe);
    }
}
