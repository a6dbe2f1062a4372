// Stand-in for the Paper API: one world, heights -64..319, blocks kept sparse (air by default).
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.PropertyData;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Blocks live in a sparse map from which air is removed, and block-entity values live in a second
 * map. That second map is cleared when a block's type changes.
 */
public final class World {
    private static final BlockData AIR = PropertyData.create(Material.AIR);

    private final Server server;
    private final String name;
    private final Map<Block, BlockData> blocks = new HashMap<>();
    private final Map<Block, Map<String, Object>> tiles = new HashMap<>();
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();
    /** Items dropped and entities spawned, for the start's pickup command and for tests. */
    public final List<ItemStack> drops = new ArrayList<>();
    public final List<Entity> entities = new ArrayList<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        // The heights are fixed here, whereas the real values depend on the world's dimension.
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Chunk getChunkAt(int x, int z) {
        // Each chunk asked for is created and kept, so getLoadedChunks lists every chunk ever
        // requested; the real server also unloads chunks.
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), key -> new Chunk(this, x, z));
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList();
    }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) {
        getPlayers().forEach(player -> player.spawnParticle(particle, location, count, dx, dy, dz, extra, null));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The sound is only logged, so no player hears it, unlike in Bukkit.
        server.log("sound " + sound + " at " + location);
    }

    /**
     * This returns nothing, where Bukkit returns the dropped Item entity. The stack itself is kept
     * in drops.
     */
    public void dropItem(Location location, ItemStack item) {
        drops.add(item);
        server.log("dropped " + item + " at " + location);
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        dropItem(location, item);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type == EntityType.ALLAY ? new Allay(location) : new Entity(type, location);
        entities.add(entity);
        server.log("spawned " + type + " at " + location);
        return entity;
    }

    public BlockData blockData(Block block) {
        return blocks.getOrDefault(block, AIR);
    }

    /** Sets a block; a new type drops the old block entity values. */
    public void store(Block block, BlockData data) {
        BlockData old = data.getMaterial().isAir() ? blocks.remove(block) : blocks.put(block, data);
        if (old == null || old.getMaterial() != data.getMaterial()) tiles.remove(block);
    }

    public Map<String, Object> tile(Block block) {
        return tiles.computeIfAbsent(block, key -> new HashMap<>());
    }

    @Override
    public String toString() {
        return name;
    }
}
