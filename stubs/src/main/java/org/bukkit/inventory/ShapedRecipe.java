// Stand-in for the Paper API: a shaped crafting recipe of up to three rows.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows;
    private final Map<Character, Material> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... rows) {
        // No check of the rows here; Bukkit rejects an empty shape and rows longer than three.
        this.rows = rows.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material material) {
        ingredients.put(symbol, material);
        return this;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public ItemStack getResult() {
        return result.clone();
    }

    /** True when the nine cells (row by row) hold exactly this shape at some offset; only types count. */
    public boolean matches(ItemStack[] grid) {
        // Mirrored placements do not match here, though the game also accepts a shaped recipe
        // flipped left to right.
        int width = rows[0].length();
        for (int top = 0; top + rows.length <= 3; top++) {
            for (int left = 0; left + width <= 3; left++) {
                boolean match = true;
                for (int cell = 0; cell < 9 && match; cell++) {
                    int row = cell / 3 - top;
                    int column = cell % 3 - left;
                    boolean inside = row >= 0 && row < rows.length && column >= 0 && column < width;
                    Material wanted = inside ? ingredients.get(rows[row].charAt(column)) : null;
                    match = wanted == null ? grid[cell] == null : grid[cell] != null && grid[cell].getType() == wanted;
                }
                if (match) return true;
            }
        }
        return false;
    }
}
