// Stand-in for the Paper API: an online player, who reports what is sent to it through the server's log.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class Player extends Entity implements CommandSender {
    /** A particle sent to this player; data is the dust options, or null. */
    public record Seen(long tick, Particle particle, Location location, Object data) {}

    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<NamespacedKey> recipes = new LinkedHashSet<>();
    public final List<Seen> particles = new ArrayList<>();
    private boolean sneaking;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(Server server, String name, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        // As on an offline-mode server, a name keeps the same id on every join.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    /**
     * Always succeeds and fires no teleport event, where Paper may cancel or fail a teleport.
     */
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public Location getEyeLocation() {
        // The eye height stays 1.62 even while sneaking; on a real server it drops when the player
        // sneaks.
        return getLocation().add(0, 1.62, 0);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Every permission here defaults to op. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    @Override
    public void sendMessage(String message) {
        server.log(name + ": " + message.replaceAll("\u00a7.", ""));
    }

    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendActionBar(Component message) {
        server.log(name + " [action bar]: " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.log("sound " + sound + " for " + name);
    }

    /**
     * Count, offsets and extra are dropped here and nothing is drawn; Paper spreads count
     * particles by the offsets.
     */
    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra, T data) {
        // Only the last second is kept.
        particles.removeIf(seen -> seen.tick() < server.currentTick() - 20);
        particles.add(new Seen(server.currentTick(), particle, location.clone(), data));
    }

    public int discoverRecipes(Collection<NamespacedKey> keys) {
        List<NamespacedKey> found = keys.stream().filter(recipes::add).toList();
        if (!found.isEmpty()) server.log(name + " discovered recipes " + found);
        return found.size();
    }

    public Set<NamespacedKey> getDiscoveredRecipes() {
        return Set.copyOf(recipes);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute gives a new instance of 4.5, whichever is asked; Paper returns the
        // player's own instance for it.
        return new AttributeInstance(4.5);
    }

    /** Steps along the look direction to the first block that is not air (nor fluid, unless fluids collide). */
    public RayTraceResult rayTraceBlocks(double reach, FluidCollisionMode mode) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        for (double travelled = 0; travelled <= reach; travelled += 0.05) {
            Block block = eye.getBlock();
            // Any mode but NEVER stops at every liquid, where SOURCE_ONLY in Paper stops only at
            // source blocks.
            if (!block.isEmpty() && (mode != FluidCollisionMode.NEVER || !block.isLiquid())) return new RayTraceResult(block);
            eye.add(step);
        }
        return null;
    }
}
