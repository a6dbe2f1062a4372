// Stand-in for the Paper API: an allay.
package org.bukkit.entity;

import org.bukkit.Location;

public class Allay extends Entity {

    public Allay(Location location) {
        super(EntityType.ALLAY, location);
    }
}
