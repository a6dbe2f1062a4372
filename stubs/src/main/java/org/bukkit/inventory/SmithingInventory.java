// Stand-in for the Paper API: a smithing table's template, base and addition slots.
package org.bukkit.inventory;

public class SmithingInventory extends Inventory {

    public SmithingInventory() {
        super(3);
    }
}
