// Stand-in for the Paper API: the particles the plug-in shows.
package org.bukkit;

public enum Particle {
    DUST, PORTAL, REVERSE_PORTAL;

    public record DustOptions(Color getColor, float getSize) {}
}
