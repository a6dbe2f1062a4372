/*
 * Runs a crystal building workflow on a Paper server. A memory crystal scans a box of blocks in
 * two clicks, and the player then names the result in chat. A taper block copies a stored building
 * into an empty storage crystal for a material cost. A placed storage crystal is held with
 * right-click until the building is recalled into the world. Event handlers keep per-player state
 * in the scans, names, charges and handledAt maps and per-block state in shown, while tick() must
 * run regularly to advance the counter, expire entries, draw particle boxes and finish charges;
 * other handlers guard tapers, placed crystals and custom items.
 */
package io.github.quadetec.endercraftbuildings;

import com.destroystokyo.paper.event.block.BlockDestroyEvent;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Vault;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Allay;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;

final class BuildingListener implements Listener {
    /**
     * 1200 counts of the tick field; that is 60 seconds when tick() runs once per server tick.
     */
    static final int NAME_TIMEOUT_TICKS = 20 * 60;
    static final int MAX_NAME_LENGTH = 32;
    /**
     * Lifetime of a crystal's outline in ticks; every show() call pushes the expiry this far past
     * the current tick.
     */
    static final int OUTLINE_TICKS = 30 * 20;
    /**
     * Largest gap between interact events that still counts as one held right-click. chargeClick
     * continues a charge when the gap is at most 10, and tick() cancels it once the gap passes 10.
     */
    static final int CHARGE_GAP_TICKS = 10;
    /**
     * When the ray trace finds no block, the targeted block is taken this many blocks ahead of the
     * eyes.
     */
    static final double AIR_TARGET_DISTANCE = 3.0;

    /**
     * Colour of the scan box while the selection is within the size limit; Color.RED replaces it
     * when the selection is too large.
     */
    private static final Color SCAN_COLOR = Color.fromRGB(170, 90, 255);
    /**
     * Colour of a placed crystal's outline when no block is in the way; it turns red otherwise.
     */
    private static final Color PLACE_COLOR = Color.fromRGB(80, 255, 200);

    private final Server server;
    private final CrystalItems items;
    private final Buildings buildings;
    private final TaperRecords tapers;
    private final PlacedCrystals crystals;
    /**
     * Resolves the block a player targets; both interact (for air clicks) and tick() (for
     * previews) go through this function.
     */
    private final Function<Player, Aim> aim;
    /**
     * Rolled against taperChance and placementChance; an endermite spawns when the roll is below
     * the chance.
     */
    private final DoubleSupplier random;
    /**
     * Receives work that must not run inside the event that produced it, such as name() from async
     * chat and quiet() after a taper is placed.
     */
    private final Consumer<Runnable> sync;
    /**
     * Both chances are read again at each use, so a changed value takes effect at once.
     */
    private final DoubleSupplier taperChance;
    private final DoubleSupplier placementChance;

    /**
     * air is true when the ray trace missed and block is the point AIR_TARGET_DISTANCE ahead of
     * the eyes.
     */
    record Aim(Block block, boolean air) {}
    record ScanSession(Block first) {}
    /**
     * token links the scan to one memory crystal item, so name() can find it even after it moves
     * slots; expires is an absolute value of tick.
     */
    record PendingName(String token, Blueprint blueprint, long expires) {}

    /**
     * Outline state for one placed crystal block. expires is renewed by show(), and blocked holds
     * the obstruction count, refreshed on clicks and every 20 ticks.
     */
    static final class Shown {
        final PlacedCrystals.Placed placed;
        final Blueprint blueprint;
        /**
         * The two opposite corner blocks of the building's box; they are the outline's endpoints
         * and give the particle centre in complete().
         */
        final Block[] corners;
        long expires;
        int blocked;

        Shown(PlacedCrystals.Placed placed, Blueprint blueprint, Block[] corners) {
            this.placed = placed;
            this.blueprint = blueprint;
            this.corners = corners;
        }
    }

    /**
     * An ongoing hold on a crystal. start and holdTicks decide when it completes, and last is the
     * tick of the most recent matching interact.
     */
    static final class Charge {
        final Block block;
        final Shown shown;
        final long start;
        final int holdTicks;
        long last;

        Charge(Block block, Shown shown, long start, int holdTicks) {
            this.block = block;
            this.shown = shown;
            this.start = start;
            this.holdTicks = holdTicks;
            // Starting last at start measures the first gap from the first click.
            this.last = start;
        }
    }

    /**
     * Plain HashMaps are touched only from main-thread events and tick(). names is concurrent
     * because the async chat handler reads it.
     */
    private final Map<UUID, ScanSession> scans = new HashMap<>();
    private final Map<UUID, PendingName> names = new ConcurrentHashMap<>();
    /**
     * Keyed by the crystal's Block, so lookups depend on Block equality for the same position.
     */
    private final Map<Block, Shown> shown = new HashMap<>();
    private final Map<UUID, Charge> charges = new HashMap<>();
    /**
     * Tick of the last interact accepted per player, used by fresh().
     */
    private final Map<UUID, Long> handledAt = new HashMap<>();
    /**
     * Advanced only by tick(); every expiry, gap and interval in this class is measured against
     * it.
     */
    private long tick;

    BuildingListener(
            Server server,
            CrystalItems items,
            Buildings buildings,
            TaperRecords tapers,
            PlacedCrystals crystals,
            Function<Player, Aim> aim,
            DoubleSupplier random,
            Consumer<Runnable> sync,
            DoubleSupplier taperChance,
            DoubleSupplier placementChance) {
        this.server = server;
        this.items = items;
        this.buildings = buildings;
        this.tapers = tapers;
        this.crystals = crystals;
        this.aim = aim;
        this.random = random;
        this.sync = sync;
        this.taperChance = taperChance;
        this.placementChance = placementChance;
    }

    /**
     * Accessors return null when the player or block has no such state.
     */
    ScanSession scan(Player player) {
        return scans.get(player.getUniqueId());
    }

    PendingName pendingName(Player player) {
        return names.get(player.getUniqueId());
    }

    Charge charge(Player player) {
        return charges.get(player.getUniqueId());
    }

    Shown shown(Block block) {
        return shown.get(block);
    }

    /**
     * Reach comes from the block interaction range attribute, or 4.5 when the player has none.
     * Fluids are ignored by the ray trace. On a miss, the point 3 blocks along the look direction
     * is used, with y clamped into the world's buildable range. For example, an eye at y 318.5
     * looking straight up in a world with max height 320 gives y 321.5, which is clamped to 319.
     */
    static Aim aim(Player player) {
        AttributeInstance range = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE);
        double reach = range == null ? 4.5 : range.getValue();
        RayTraceResult hit = player.rayTraceBlocks(reach, FluidCollisionMode.NEVER);
        if (hit != null && hit.getHitBlock() != null) return new Aim(hit.getHitBlock(), false);
        Location eye = player.getEyeLocation();
        Location point = eye.clone().add(eye.getDirection().multiply(AIR_TARGET_DISTANCE));
        World world = eye.getWorld();
        int y = Math.clamp(point.getBlockY(), world.getMinHeight(), world.getMaxHeight() - 1);
        return new Aim(world.getBlockAt(point.getBlockX(), y, point.getBlockZ()), true);
    }

    /**
     * Handles right-clicks only, in this order: a taper, then a placed crystal, then a held memory
     * or storage crystal. Each branch denies both the block use and the item use, so vanilla
     * behaviour does not also run.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void interact(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        String kind = items.kind(item);
        Block clicked = event.getClickedBlock();

        // Sneaking with a non-crystal item returns before any DENY, so vanilla placement against
        // the taper still works. Crystals work from either hand; other items only from the main
        // hand and while no crystal is held, so the hint is sent once rather than per hand and an
        // off-hand crystal is not turned away.
        if (clicked != null && tapers.contains(clicked)) {
            boolean crystal = CrystalItems.MEMORY.equals(kind) || CrystalItems.STORAGE.equals(kind);
            if (!crystal && player.isSneaking() && item != null && !item.getType().isAir()) return;
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            // Example: a player holding a diamond in the main hand and nothing in the off hand
            // gets the "use a crystal" hint, but only from the main-hand event, and only if
            // fresh() accepts it.
            if ((crystal || event.getHand() == EquipmentSlot.HAND && !holding(player, CrystalItems.MEMORY)
                    && !holding(player, CrystalItems.STORAGE)) && fresh(player)) imprint(player, item, clicked);
            return;
        }

        // Any right-click on a placed crystal, including with an empty hand, feeds the charge. A
        // sneaking player holding a non-crystal item falls through to vanilla.
        if (clicked != null && crystals.get(clicked) != null) {
            PlacedCrystals.Placed placed = crystals.get(clicked);
            if (!CrystalItems.STORAGE.equals(kind) && !CrystalItems.MEMORY.equals(kind)
                    && player.isSneaking() && item != null && !item.getType().isAir()) return;
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            if (fresh(player)) chargeClick(player, clicked, placed);
            return;
        }

        if (CrystalItems.MEMORY.equals(kind)) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            // An air click has no clicked block, so the scan corner comes from the aim function
            // instead.
            if (fresh(player)) scanClick(player, event.getHand(), clicked != null ? clicked : aim.apply(player).block());
        } else if (CrystalItems.STORAGE.equals(kind)) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            if (!fresh(player)) return;
            // The storage crystal goes on the clicked face; air clicks only get a hint.
            if (clicked != null) placeCrystal(player, event.getHand(), item, clicked, event.getBlockFace());
            else actionBar(player, "Right-click a block to place the storage crystal.", NamedTextColor.GRAY);
        }
    }

    // Ignores repeated interact events from the same player within two ticks (e.g. both hands firing).
    private boolean fresh(Player player) {
        Long last = handledAt.get(player.getUniqueId());
        // Example: accepted at tick 100, an event at tick 101 is dropped and one at tick 102 is
        // accepted. Continued charge clicks therefore register at most every other tick.
        if (last != null && tick - last < 2) return false;
        handledAt.put(player.getUniqueId(), tick);
        return true;
    }

    /**
     * Two-click state machine. A pending name blocks new scans, the first click stores a corner,
     * and the second click cancels when sneaking or else scans. The scan uses the player's facing
     * and tags the crystal in the hand that clicked.
     */
    void scanClick(Player player, EquipmentSlot hand, Block clicked) {
        UUID id = player.getUniqueId();
        if (names.containsKey(id)) {
            message(player, "Type a name for your scanned building in chat first, or type cancel.", NamedTextColor.YELLOW);
            return;
        }
        ScanSession session = scans.get(id);
        if (session == null) {
            scans.put(id, new ScanSession(clicked));
            message(player, "First corner set. Right-click the opposite corner (max 32 x 32 x 32); aim at open air to pick the spot "
                    + (int) AIR_TARGET_DISTANCE + " blocks ahead. Sneak + right-click to cancel.", NamedTextColor.LIGHT_PURPLE);
            return;
        }
        // Sneaking is checked only after a first corner exists, so a sneaking first click still
        // sets a corner.
        if (player.isSneaking()) {
            scans.remove(id);
            message(player, "Scan cancelled.", NamedTextColor.GRAY);
            return;
        }
        // A second corner in another world is reported as too large, the same as an oversized box;
        // the session stays so the player can try again.
        if (!session.first().getWorld().equals(clicked.getWorld()) || !Buildings.withinLimit(session.first(), clicked)) {
            message(player, "That selection is too large. Each side can be at most 32 blocks.", NamedTextColor.RED);
            return;
        }
        Buildings.Scan scan = buildings.scan(session.first(), clicked, Facing.fromYaw(player.getLocation().getYaw()));
        // The session is cleared before the empty check, so an empty scan has to start again from
        // the first corner.
        scans.remove(id);
        if (scan.blueprint().blockCount() == 0) {
            message(player, "There are no copyable blocks in that selection.", NamedTextColor.RED);
            return;
        }
        // A fresh random token per scan means only the item tagged now will match in name().
        String token = UUID.randomUUID().toString();
        items.setToken(player.getInventory().getItem(hand), token);
        names.put(id, new PendingName(token, scan.blueprint(), tick + NAME_TIMEOUT_TICKS));
        // For example, one skipped block gives " Skipped 1 unobtainable block (...)"; zero gives
        // no extra text.
        String skipped = scan.skipped() == 0 ? "" : " Skipped " + scan.skipped() + " unobtainable block"
                + (scan.skipped() == 1 ? "" : "s") + " (fluids, bedrock, portals, spawners, etc.).";
        message(player, "Scanned " + scan.blueprint().blockCount() + " blocks." + skipped, NamedTextColor.AQUA);
        message(player, "Type a name for this building in chat (max " + MAX_NAME_LENGTH + " characters), or type cancel.",
                NamedTextColor.LIGHT_PURPLE);
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1f, 1f);
    }

    /**
     * LOWEST priority cancels the message before other listeners treat it as chat. Only the
     * concurrent map is read here; the rest of the work goes through sync.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void chat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!names.containsKey(player.getUniqueId())) return;
        event.setCancelled(true);
        // originalMessage ignores edits made by other listeners, and plain text drops any
        // formatting.
        String text = PlainTextComponentSerializer.plainText().serialize(event.originalMessage());
        sync.accept(() -> name(player, text));
    }

    void name(Player player, String raw) {
        UUID id = player.getUniqueId();
        // Removing first means a duplicate or late call finds nothing and returns; invalid input
        // puts the same entry back, so its expiry is not extended.
        PendingName pending = names.remove(id);
        if (pending == null) return;
        String text = raw.strip();
        if (text.equalsIgnoreCase("cancel")) {
            message(player, "Scan discarded.", NamedTextColor.GRAY);
            return;
        }
        // Example: "  Tower  " strips to "Tower" (5 characters) and is accepted. 33 characters,
        // blank input, or any control character sends the player back to retry.
        if (text.isEmpty() || text.length() > MAX_NAME_LENGTH || text.chars().anyMatch(Character::isISOControl)) {
            names.put(id, pending);
            message(player, "Building names must be 1-" + MAX_NAME_LENGTH + " characters. Try again, or type cancel.",
                    NamedTextColor.RED);
            return;
        }
        PlayerInventory inventory = player.getInventory();
        // getContents covers every slot, so the tagged crystal is found wherever it was moved; the
        // first match is imprinted.
        for (ItemStack stack : inventory.getContents()) {
            if (items.hasToken(stack, pending.token())) {
                items.imprintMemory(stack, pending.blueprint(), text);
                message(player, "\"" + text + "\" is stored in your memory storage crystal.", NamedTextColor.AQUA);
                player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.2f);
                return;
            }
        }
        message(player, "Your memory storage crystal is no longer in your inventory; the scan was lost.", NamedTextColor.RED);
    }

    /**
     * Checks run before anything changes: crystal kind, stored blueprint, an empty crystal in the
     * inventory, then materials. Only after all pass are materials taken, one empty crystal used
     * up, and a copy of the source added.
     */
    void imprint(Player player, ItemStack source, Block taper) {
        String kind = items.kind(source);
        if (!CrystalItems.MEMORY.equals(kind) && !CrystalItems.STORAGE.equals(kind)) {
            message(player, "Use a memory storage crystal or a storage crystal on the taper.", NamedTextColor.GRAY);
            return;
        }
        Blueprint blueprint = items.blueprint(source);
        if (blueprint == null) {
            message(player, "That crystal does not hold a building yet.", NamedTextColor.RED);
            return;
        }
        PlayerInventory inventory = player.getInventory();
        // -1 marks that no empty storage crystal was found; the first matching slot is used.
        int emptySlot = -1;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (CrystalItems.EMPTY.equals(items.kind(inventory.getItem(slot)))) {
                emptySlot = slot;
                break;
            }
        }
        if (emptySlot < 0) {
            message(player, "You need an empty storage crystal in your inventory.", NamedTextColor.RED);
            return;
        }
        boolean free = player.getGameMode() == GameMode.CREATIVE;
        Map<Material, Integer> cost = buildings.cost(blueprint);
        if (!free) {
            LinkedHashMap<Material, Integer> missing = new LinkedHashMap<>();
            // Example: cost 64 stone with 40 in storage records 24 stone as missing, and nothing
            // is removed.
            cost.forEach((material, amount) -> {
                int have = available(inventory, material);
                if (have < amount) missing.put(material, amount - have);
            });
            if (!missing.isEmpty()) {
                message(player, "Missing materials for \"" + items.buildingName(source) + "\": " + describe(missing),
                        NamedTextColor.RED);
                return;
            }
            // Removal runs only once no material is missing, so a failed check never takes a
            // partial cost.
            cost.forEach((material, amount) -> inventory.removeItem(new ItemStack(material, amount)));
        }

        ItemStack empty = inventory.getItem(emptySlot);
        empty.setAmount(empty.getAmount() - 1);
        // A slot whose count reaches zero is set to null instead of keeping a zero-size stack.
        inventory.setItem(emptySlot, empty.getAmount() <= 0 ? null : empty);
        ItemStack result = items.copyFrom(source);
        // Whatever addItem cannot fit is dropped at the player's feet.
        inventory.addItem(result).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));

        Location center = taper.getLocation().clone().add(0.5, 1, 0.5);
        taper.getWorld().spawnParticle(Particle.PORTAL, center, 60, 0.3, 0.4, 0.3, 0.6);
        taper.getWorld().playSound(center, Sound.BLOCK_END_PORTAL_FRAME_FILL, 1f, 0.8f);
        message(player, "The taper splits the light: a storage crystal for \""
                + items.buildingName(source) + "\" is ready.", NamedTextColor.AQUA);
        if (random.getAsDouble() < taperChance.getAsDouble()) taper.getWorld().spawnEntity(center, EntityType.ENDERMITE);
    }

    /**
     * isSimilar compares against a plain stack, so renamed or otherwise changed items are not
     * counted. Only storage contents are scanned, not armor or the off hand.
     */
    static int available(PlayerInventory inventory, Material material) {
        ItemStack plain = new ItemStack(material);
        int total = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack != null && stack.isSimilar(plain)) total += stack.getAmount();
        }
        return total;
    }

    /**
     * Lists up to 8 entries, then a count of the rest. Example: 10 missing materials give 8
     * entries and "and 2 more". Each entry reads like "24 oak planks", built from the material key
     * with underscores turned to spaces.
     */
    static String describe(Map<Material, Integer> missing) {
        ArrayList<String> parts = new ArrayList<>();
        for (Map.Entry<Material, Integer> entry : missing.entrySet()) {
            if (parts.size() == 8) {
                parts.add("and " + (missing.size() - 8) + " more");
                break;
            }
            parts.add(entry.getValue() + " " + entry.getKey().getKey().getKey().replace('_', ' '));
        }
        return String.join(", ", parts);
    }

    void placeCrystal(Player player, EquipmentSlot hand, ItemStack item, Block clicked, BlockFace face) {
        Blueprint blueprint = items.blueprint(item);
        if (blueprint == null) return;
        // When the clicked block is itself free, the crystal replaces it and faces up; otherwise
        // it goes on the adjacent block across a face that must be cartesian.
        boolean replace = Materials.free(clicked);
        if (!replace && (face == null || !face.isCartesian())) return;
        Block target = replace ? clicked : clicked.getRelative(face);
        if (!Materials.free(target)) {
            actionBar(player, "There is no room for the crystal there.", NamedTextColor.RED);
            return;
        }
        // Height limits are checked before any block changes, so a building that cannot fit leaves
        // the world untouched.
        if (!Buildings.inWorld(blueprint, target)) {
            actionBar(player, "The building would not fit inside the world's height limits.", NamedTextColor.RED);
            return;
        }
        BlockState replaced = target.getState();
        Directional cluster = (Directional) server.createBlockData(Material.AMETHYST_CLUSTER);
        cluster.setFacing(replace ? BlockFace.UP : face);
        // The cluster is set without physics before firing BlockPlaceEvent, so other listeners see
        // the new block and can veto it.
        target.setBlockData(cluster, false);
        BlockPlaceEvent check = new BlockPlaceEvent(target, replaced, clicked, item, player, true, hand);
        server.getPluginManager().callEvent(check);
        if (check.isCancelled() || !check.canBuild()) {
            // On a veto, the saved state is forced back without physics, restoring the replaced
            // block.
            replaced.update(true, false);
            return;
        }
        // The placement yaw sets the facing stored with the crystal; outline, obstruction checks
        // and recall all use it.
        PlacedCrystals.Placed placed = new PlacedCrystals.Placed(items.rawBlueprint(item),
                items.buildingName(item), items.blockCount(item), Facing.fromYaw(player.getLocation().getYaw()));
        crystals.put(target, placed);
        if (player.getGameMode() != GameMode.CREATIVE) {
            item.setAmount(item.getAmount() - 1);
            player.getInventory().setItem(hand, item.getAmount() <= 0 ? null : item);
        }
        target.getWorld().playSound(target.getLocation().clone().add(0.5, 0.5, 0.5), Sound.BLOCK_AMETHYST_CLUSTER_PLACE, 1f, 1f);
        Shown outline = show(target, placed, blueprint);
        if (outline.blocked > 0) {
            actionBar(player, blockedText(outline.blocked) + " Clear the red box, then hold right-click on the crystal.",
                    NamedTextColor.RED);
        } else {
            actionBar(player, String.format("Hold right-click on the crystal to recall %s (%.1fs)",
                    placed.name(), CrystalItems.holdSeconds(placed.count())), NamedTextColor.LIGHT_PURPLE);
        }
    }

    /**
     * An existing outline is reused with its corners and blocked count; only a new one computes
     * them. Every call renews the expiry.
     */
    private Shown show(Block block, PlacedCrystals.Placed placed, Blueprint blueprint) {
        Shown current = shown.get(block);
        if (current == null) {
            current = new Shown(placed, blueprint, Buildings.corners(blueprint, block, placed.facing()));
            current.blocked = blocked(block, current);
            shown.put(block, current);
        }
        current.expires = tick + OUTLINE_TICKS;
        return current;
    }

    /**
     * Counts blocks in the way by planning the building at this crystal with the stored facing.
     */
    private int blocked(Block block, Shown outline) {
        return Buildings.obstructions(buildings.plan(outline.blueprint, block, outline.placed.facing()), block);
    }

    /**
     * Makes sure the outline exists and is renewed; it decodes the stored blueprint on first use
     * and reports unreadable data. A click continuing the same player's charge on the same block
     * only updates last. Otherwise obstructions are recounted, and a clear path starts a new
     * charge.
     */
    void chargeClick(Player player, Block block, PlacedCrystals.Placed placed) {
        UUID id = player.getUniqueId();
        Shown outline = shown.get(block);
        if (outline == null) {
            Blueprint blueprint;
            try {
                blueprint = Blueprint.decode(placed.blueprint());
            } catch (IllegalArgumentException exception) {
                actionBar(player, "This crystal's hologram is unreadable.", NamedTextColor.RED);
                return;
            }
            outline = show(block, placed, blueprint);
        } else show(block, placed, outline.blueprint);

        Charge charge = charges.get(id);
        // A click on a different crystal, or after a gap over 10 ticks, falls through and restarts
        // the timer from zero.
        if (charge != null && charge.block.equals(block) && tick - charge.last <= CHARGE_GAP_TICKS) {
            charge.last = tick;
            return;
        }
        outline.blocked = blocked(block, outline);
        if (outline.blocked > 0) {
            charges.remove(id);
            actionBar(player, blockedText(outline.blocked), NamedTextColor.RED);
            return;
        }
        // Example: a hold time of 2.5 seconds gives round(50.0) = 50 ticks.
        int holdTicks = (int) Math.round(CrystalItems.holdSeconds(placed.count()) * 20);
        charges.put(id, new Charge(block, outline, tick, holdTicks));
        actionBar(player, String.format("Keep holding right-click to recall %s (%.1fs)",
                placed.name(), holdTicks / 20.0), NamedTextColor.LIGHT_PURPLE);
    }

    /**
     * Rechecks everything when the hold finishes: crystal still recorded, building inside height
     * limits, nothing in the way, and a BlockPlaceEvent allowed for every target. Any failure
     * returns false before a block changes.
     */
    boolean complete(Player player, Charge charge) {
        Block block = charge.block;
        PlacedCrystals.Placed placed = crystals.get(block);
        if (placed == null) return false;
        Blueprint blueprint = charge.shown.blueprint;
        if (!Buildings.inWorld(blueprint, block)) return false;
        List<Buildings.Target> targets = buildings.plan(blueprint, block, placed.facing());
        int blocked = Buildings.obstructions(targets, block);
        if (blocked > 0) {
            charge.shown.blocked = blocked;
            actionBar(player, blockedText(blocked), NamedTextColor.RED);
            return false;
        }
        ItemStack crystal = items.storageCrystal(placed.blueprint(), placed.name(), placed.count());
        for (Buildings.Target target : targets) {
            // Each target gets its own BlockPlaceEvent with a rebuilt storage crystal as the item,
            // so protection listeners can veto any single position.
            BlockPlaceEvent check = new BlockPlaceEvent(target.block(), target.block().getState(), block, crystal, player, true, EquipmentSlot.HAND);
            server.getPluginManager().callEvent(check);
            if (check.isCancelled() || !check.canBuild()) {
                actionBar(player, "You are not allowed to build there.", NamedTextColor.RED);
                return false;
            }
        }
        crystals.remove(block);
        shown.remove(block);
        // The crystal block is cleared before the targets are set, so a target at the crystal's
        // own position keeps its building block.
        block.setType(Material.AIR, false);
        for (Buildings.Target target : targets) target.block().setBlockData(target.data(), false);
        Block[] corners = charge.shown.corners;
        // Midpoint of the two corners, plus half a block. Example: corners (0,64,0) and (10,70,4)
        // give (5.5,67.5,2.5).
        Location center = corners[0].getLocation().clone().add(corners[1].getLocation()).multiply(0.5).add(0.5, 0.5, 0.5);
        World world = block.getWorld();
        world.spawnParticle(Particle.REVERSE_PORTAL, center, 200, blueprint.width() / 3.0, blueprint.height() / 3.0, blueprint.length() / 3.0, 0.05);
        world.playSound(center, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.7f);
        world.playSound(block.getLocation().clone().add(0.5, 0.5, 0.5), Sound.BLOCK_AMETHYST_CLUSTER_BREAK, 1f, 1f);
        actionBar(player, "The building returns from the End. The storage crystal shatters.", NamedTextColor.AQUA);
        if (random.getAsDouble() < placementChance.getAsDouble()) {
            world.spawnEntity(block.getLocation().clone().add(0.5, 0, 0.5), EntityType.ENDERMITE);
        }
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void consume(PlayerItemConsumeEvent event) {
        if (CrystalItems.STORAGE.equals(items.kind(event.getItem()))) event.setCancelled(true);
    }

    /**
     * Must run regularly; every interval and expiry in this class counts these calls. Order:
     * naming timeouts, scan sessions and previews, charges, then outlines.
     */
    void tick() {
        tick++;

        Iterator<Map.Entry<UUID, PendingName>> pending = names.entrySet().iterator();
        while (pending.hasNext()) {
            Map.Entry<UUID, PendingName> entry = pending.next();
            // Entries whose expiry equals the current tick are removed. For example, a scan named
            // at tick 100 expires when tick reaches 1300.
            if (entry.getValue().expires() > tick) continue;
            pending.remove();
            Player player = server.getPlayer(entry.getKey());
            if (player != null) message(player, "Naming timed out; the scan was discarded.", NamedTextColor.GRAY);
        }

        Iterator<Map.Entry<UUID, ScanSession>> scanIterator = scans.entrySet().iterator();
        while (scanIterator.hasNext()) {
            Map.Entry<UUID, ScanSession> entry = scanIterator.next();
            Player player = server.getPlayer(entry.getKey());
            if (player == null) {
                scanIterator.remove();
                continue;
            }
            // Putting the memory crystal out of both hands ends the session.
            if (!holding(player, CrystalItems.MEMORY)) {
                scanIterator.remove();
                message(player, "Scan cancelled.", NamedTextColor.GRAY);
                continue;
            }
            if (tick % 4 != 0) continue;
            Block first = entry.getValue().first();
            Block hovered = aim.apply(player).block();
            // A hovered block in another world is replaced by the first corner, so the box shrinks
            // to one block.
            if (!hovered.getWorld().equals(first.getWorld())) hovered = first;
            outline(player, first, hovered, Buildings.withinLimit(first, hovered) ? SCAN_COLOR : Color.RED);
        }
        // Every 4 ticks, players holding a memory crystal who are neither scanning nor naming, and
        // who aim at air, see a one-block box at the air target.
        if (tick % 4 == 0) for (Player player : server.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            if (scans.containsKey(id) || names.containsKey(id) || !holding(player, CrystalItems.MEMORY)) continue;
            Aim target = aim.apply(player);
            if (target.air()) outline(player, target.block(), target.block(), SCAN_COLOR);
        }

        Iterator<Map.Entry<UUID, Charge>> chargeIterator = charges.entrySet().iterator();
        while (chargeIterator.hasNext()) {
            Map.Entry<UUID, Charge> entry = chargeIterator.next();
            Charge charge = entry.getValue();
            Player player = server.getPlayer(entry.getKey());
            // Compared by identity: a charge whose outline was removed or replaced (picked up,
            // expired or recalled) is dropped without a message.
            if (player == null || shown.get(charge.block) != charge.shown) {
                chargeIterator.remove();
                continue;
            }
            if (tick - charge.last > CHARGE_GAP_TICKS) {
                chargeIterator.remove();
                actionBar(player, "Recall cancelled.", NamedTextColor.GRAY);
                continue;
            }
            long elapsed = tick - charge.start;
            // The charge is removed before complete(), so a failed recall leaves no charge and the
            // player must hold again.
            if (elapsed >= charge.holdTicks) {
                chargeIterator.remove();
                complete(player, charge);
                continue;
            }
            // Example: holdTicks 50 and elapsed 20 give progress 0.4, 8 bars, 12 dots and "40%".
            double progress = (double) elapsed / charge.holdTicks;
            Location center = charge.block.getLocation().clone().add(0.5, 0.5, 0.5);
            if (elapsed % 4 == 0) {
                int filled = (int) Math.round(progress * 20);
                actionBar(player, "Recalling " + charge.shown.placed.name() + " "
                        + "|".repeat(filled) + ".".repeat(20 - filled) + " " + (int) (progress * 100) + "%", NamedTextColor.LIGHT_PURPLE);
                charge.block.getWorld().spawnParticle(Particle.PORTAL, center, 12, 0.2, 0.3, 0.2, 0.5);
            }
            if (elapsed % 10 == 0) {
                // The pitch rises from 0.5 at the start towards 2.0 at completion.
                charge.block.getWorld().playSound(center, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.8f, (float) (0.5 + 1.5 * progress));
            }
        }

        Iterator<Map.Entry<Block, Shown>> outlineIterator = shown.entrySet().iterator();
        while (outlineIterator.hasNext()) {
            Map.Entry<Block, Shown> entry = outlineIterator.next();
            Block block = entry.getKey();
            Shown outline = entry.getValue();
            if (outline.expires <= tick) {
                outlineIterator.remove();
                continue;
            }
            // Once per 20 ticks, outlines whose crystal is gone are dropped and obstruction counts
            // refreshed, so a cleared or newly blocked path changes the colour.
            if (tick % 20 == 0) {
                if (crystals.get(block) == null) {
                    outlineIterator.remove();
                    continue;
                }
                outline.blocked = blocked(block, outline);
            }
            if (tick % 4 == 0) {
                Color color = outline.blocked > 0 ? Color.RED : PLACE_COLOR;
                for (Player player : block.getWorld().getPlayers()) {
                    // Squared distances avoid a square root; players within 96 blocks of the
                    // crystal see the outline.
                    if (player.getLocation().distanceSquared(block.getLocation()) <= 96.0 * 96.0) {
                        outline(player, outline.corners[0], outline.corners[1], color);
                    }
                }
            }
        }
    }

    /**
     * Either hand counts.
     */
    private boolean holding(Player player, String kind) {
        return kind.equals(items.kind(player.getInventory().getItemInMainHand()))
                || kind.equals(items.kind(player.getInventory().getItemInOffHand()));
    }

    /**
     * The box spans from the minimum block corner to one past the maximum, covering whole blocks.
     * The particle step is at least 0.5 and grows with the longest side, e.g. 40 blocks give 1.25.
     * Particles go only to the given player.
     */
    static void outline(Player player, Block a, Block b, Color color) {
        double minX = Math.min(a.getX(), b.getX()), maxX = Math.max(a.getX(), b.getX()) + 1;
        double minY = Math.min(a.getY(), b.getY()), maxY = Math.max(a.getY(), b.getY()) + 1;
        double minZ = Math.min(a.getZ(), b.getZ()), maxZ = Math.max(a.getZ(), b.getZ()) + 1;
        double longest = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        double step = Math.max(0.5, longest / 32.0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 0.9f);
        World world = a.getWorld();
        double[] xs = {minX, maxX}, ys = {minY, maxY}, zs = {minZ, maxZ};
        for (double y : ys) for (double z : zs) line(player, world, minX, y, z, maxX, y, z, step, dust);
        for (double x : xs) for (double z : zs) line(player, world, x, minY, z, x, maxY, z, step, dust);
        for (double x : xs) for (double y : ys) line(player, world, x, y, minZ, x, y, maxZ, step, dust);
    }

    private static void line(Player player, World world,
            double x1, double y1, double z1, double x2, double y2, double z2, double step, Particle.DustOptions dust) {
        // Lines are axis-aligned, so the largest coordinate difference is the true length.
        double length = Math.max(Math.abs(x2 - x1), Math.max(Math.abs(y2 - y1), Math.abs(z2 - z1)));
        // At least one segment, with both endpoints drawn. Example: length 10 at step 0.5 gives 20
        // segments and 21 particles.
        int points = Math.max(1, (int) Math.ceil(length / step));
        for (int i = 0; i <= points; i++) {
            double t = (double) i / points;
            player.spawnParticle(Particle.DUST, new Location(world, x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, z1 + (z2 - z1) * t),
                    1, 0, 0, 0, 0, dust);
        }
    }

    /**
     * MONITOR with ignoreCancelled records only placements that went through; quieting the vault
     * is deferred through sync instead of running inside the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void placeTaper(BlockPlaceEvent event) {
        if (!CrystalItems.TAPER.equals(items.kind(event.getItemInHand()))) return;
        Block block = event.getBlockPlaced();
        tapers.add(block);
        sync.accept(() -> quiet(block));
    }

    @EventHandler
    public void chunkLoad(ChunkLoadEvent event) {
        List<Block> blocks = tapers.blocks(event.getChunk());
        // The list is taken now and quieted later through sync.
        if (!blocks.isEmpty()) sync.accept(() -> blocks.forEach(BuildingListener::quiet));
    }

    // Keeps a taper's vault permanently inactive and showing an ender eye.
    static void quiet(Block block) {
        // Skips blocks that are no longer vaults. The state update time is pushed to
        // Long.MAX_VALUE, and update(true, false) writes the vault without physics.
        if (block.getType() != Material.VAULT || !(block.getState() instanceof Vault vault)) return;
        if (vault.getBlockData() instanceof org.bukkit.block.data.type.Vault data
                && data.getVaultState() != org.bukkit.block.data.type.Vault.State.INACTIVE) {
            data.setVaultState(org.bukkit.block.data.type.Vault.State.INACTIVE);
            vault.setBlockData(data);
        }
        vault.setNextStateUpdateTime(Long.MAX_VALUE);
        vault.setDisplayedItem(new ItemStack(Material.ENDER_EYE));
        vault.update(true, false);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) {
        Block block = event.getBlock();
        boolean creative = event.getPlayer().getGameMode() == GameMode.CREATIVE;
        // A broken taper leaves the records, vanilla drops and experience are suppressed, and
        // outside creative the taper item is dropped in their place.
        if (tapers.contains(block)) {
            tapers.remove(block);
            event.setDropItems(false);
            event.setExpToDrop(0);
            if (!creative) block.getWorld().dropItemNaturally(block.getLocation().clone().add(0.5, 0.5, 0.5), items.taper());
            return;
        }
        PlacedCrystals.Placed placed = crystals.get(block);
        if (placed == null) return;
        event.setDropItems(false);
        event.setExpToDrop(0);
        // A broken crystal returns its stored building as an item unless the breaker is in
        // creative.
        pickUp(block, placed, !creative);
    }

    /**
     * Covers destruction not caught by BlockBreakEvent; the crystal item always drops here and
     * vanilla drops are turned off.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void destroy(BlockDestroyEvent event) {
        PlacedCrystals.Placed placed = crystals.get(event.getBlock());
        if (placed == null) return;
        event.setWillDrop(false);
        pickUp(event.getBlock(), placed, true);
    }

    /**
     * Clears the record, the outline and any player's charge on this block; tick() would also drop
     * such charges because their outline is gone. The dropped item is rebuilt from the stored
     * blueprint, name and count.
     */
    private void pickUp(Block block, PlacedCrystals.Placed placed, boolean drop) {
        crystals.remove(block);
        shown.remove(block);
        charges.values().removeIf(charge -> charge.block.equals(block));
        if (drop) {
            block.getWorld().dropItemNaturally(block.getLocation().clone().add(0.5, 0.5, 0.5),
                    items.storageCrystal(placed.blueprint(), placed.name(), placed.count()));
        }
    }

    private boolean protectedBlock(Block block) {
        return tapers.contains(block) || crystals.get(block) != null;
    }

    @EventHandler(ignoreCancelled = true)
    public void entityExplode(EntityExplodeEvent event) {
        // Taking a block out of the list spares it from the explosion.
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(ignoreCancelled = true)
    public void blockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(ignoreCancelled = true)
    public void entityChangeBlock(EntityChangeBlockEvent event) {
        // Only placed crystals are guarded against entities changing them here; tapers are not
        // checked.
        if (crystals.get(event.getBlock()) != null) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void pistonExtend(BlockPistonExtendEvent event) {
        if (pistonTouchesCrystal(event.getBlock(), event.getBlocks(), event.getDirection())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void pistonRetract(BlockPistonRetractEvent event) {
        if (pistonTouchesCrystal(event.getBlock(), event.getBlocks(), event.getDirection())) event.setCancelled(true);
    }

    /**
     * Cancels if a crystal sits directly in front of the piston, is among the moved blocks, or is
     * next to any moved block along the movement direction, on either side.
     */
    private boolean pistonTouchesCrystal(Block piston, List<Block> moved, BlockFace direction) {
        if (crystals.get(piston.getRelative(direction)) != null) return true;
        for (Block block : moved) {
            if (crystals.get(block) != null || crystals.get(block.getRelative(direction)) != null
                    || crystals.get(block.getRelative(direction.getOppositeFace())) != null) return true;
        }
        return false;
    }

    @EventHandler
    public void prepareCraft(PrepareItemCraftEvent event) {
        // Any custom item in the grid clears the result, so custom items cannot be used as
        // crafting inputs.
        for (ItemStack stack : event.getInventory().getMatrix()) {
            if (items.custom(stack)) {
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    @EventHandler
    public void prepareSmithing(PrepareSmithingEvent event) {
        for (ItemStack stack : event.getInventory().getContents()) {
            if (items.custom(stack)) {
                event.setResult(null);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void crafter(CrafterCraftEvent event) {
        // The crafter's contents come from its block state; a block that is not an inventory
        // holder is left alone.
        if (!(event.getBlock().getState() instanceof InventoryHolder holder)) return;
        for (ItemStack stack : holder.getInventory().getContents()) {
            if (items.custom(stack)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void allay(PlayerInteractEntityEvent event) {
        // The item checked is the one in the hand that interacted with the allay.
        if (event.getRightClicked() instanceof Allay
                && items.custom(event.getPlayer().getInventory().getItem(event.getHand()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Clears all per-player state, which discards any scan awaiting a name. Outlines are keyed
        // by block and stay until they expire.
        UUID id = event.getPlayer().getUniqueId();
        scans.remove(id);
        names.remove(id);
        charges.remove(id);
        handledAt.remove(id);
    }

    private static String blockedText(int blocked) {
        // Example: 1 gives "1 block is in the way."; 3 gives "3 blocks are in the way."
        return blocked + " block" + (blocked == 1 ? " is" : "s are") + " in the way.";
    }

    /**
     * Chat messages are for instructions that should stay readable, and the action bar is for
     * status that changes often.
     */
    private static void message(Player player, String text, NamedTextColor color) {
        player.sendMessage(Component.text(text, color));
    }

    private static void actionBar(Player player, String text, NamedTextColor color) {
        player.sendActionBar(Component.text(text, color));
    }
}
