// Stand-in for the Paper server: block data as a sorted property map behind the block's data interfaces.
package org.bukkit.block.data;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Candle;
import org.bukkit.block.data.type.Piston;
import org.bukkit.block.data.type.SeaPickle;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Snow;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.block.data.type.TurtleEgg;
import org.bukkit.block.data.type.Vault;
import org.bukkit.block.structure.StructureRotation;

/**
 * Each block data is a dynamic proxy over a sorted map of property strings, and its getters and
 * setters are answered by method name rather than by real per-block classes. A material that
 * create does not list gets no properties, so parse rejects any property given for it, even one
 * the real block has.
 */
public final class PropertyData implements InvocationHandler {
    private static final List<String> TURN = List.of("north", "east", "south", "west");

    private final Material material;
    private final TreeMap<String, String> properties;
    private final Class<?>[] types;

    private PropertyData(Material material, TreeMap<String, String> properties, Class<?>[] types) {
        this.material = material;
        this.properties = properties;
        this.types = types;
    }

    public static BlockData create(Material material) {
        String name = material.name();
        if (name.endsWith("_STAIRS")) return of(material, "facing=north,half=bottom,shape=straight,waterlogged=false", Stairs.class);
        if (name.endsWith("_SLAB")) return of(material, "type=bottom,waterlogged=false", Slab.class);
        if (name.endsWith("TRAPDOOR")) return of(material, "facing=north,half=bottom,open=false,powered=false,waterlogged=false", TrapDoor.class);
        if (name.endsWith("_DOOR")) return of(material, "facing=north,half=lower,hinge=left,open=false,powered=false", Directional.class, Bisected.class);
        if (name.endsWith("_BED")) return of(material, "facing=north,occupied=false,part=foot", Bed.class);
        if (name.endsWith("CANDLE")) return of(material, "candles=1,lit=false,waterlogged=false", Candle.class);
        if (name.endsWith("WALL_TORCH")) return of(material, "facing=north", Directional.class);
        if (name.endsWith("_LOG")) return of(material, "axis=y");
        return switch (material) {
            case PISTON, STICKY_PISTON -> of(material, "extended=false,facing=north", Piston.class);
            case SEA_PICKLE -> of(material, "pickles=1,waterlogged=false", SeaPickle.class);
            case TURTLE_EGG -> of(material, "eggs=1,hatch=0", TurtleEgg.class);
            case SNOW -> of(material, "layers=1", Snow.class);
            case VAULT -> of(material, "facing=north,ominous=false,vault_state=inactive", Vault.class);
            case AMETHYST_CLUSTER -> of(material, "facing=up,waterlogged=false", Directional.class, Waterlogged.class);
            case LANTERN, SOUL_LANTERN -> of(material, "hanging=false,waterlogged=false", Waterlogged.class);
            case TALL_GRASS, SUNFLOWER, TALL_SEAGRASS -> of(material, "half=lower", Bisected.class);
            case WATER, LAVA -> of(material, "level=0");
            case WATER_CAULDRON, POWDER_SNOW_CAULDRON -> of(material, "level=1");
            case FARMLAND -> of(material, "moisture=0");
            default -> of(material, "");
        };
    }

    /** Parses "minecraft:oak_stairs[facing=east,half=bottom]"; the namespace and the brackets are optional. */
    public static BlockData parse(String text) {
        String[] parts = text.strip().split("[\\[\\]]");
        BlockData data = create(Material.valueOf(parts[0].replace("minecraft:", "").toUpperCase(Locale.ROOT)));
        PropertyData handler = (PropertyData) Proxy.getInvocationHandler(data);
        if (parts.length > 1) for (String pair : parts[1].split(",")) {
            String[] entry = pair.split("=", 2);
            if (!handler.properties.containsKey(entry[0].strip())) throw new IllegalArgumentException("Unknown property " + pair);
            handler.properties.put(entry[0].strip(), entry[1].strip());
        }
        return data;
    }

    private static BlockData of(Material material, String defaults, Class<?>... types) {
        TreeMap<String, String> properties = new TreeMap<>();
        for (String pair : defaults.split(",")) {
            if (!pair.isEmpty()) properties.put(pair.split("=")[0], pair.split("=")[1]);
        }
        return new PropertyData(material, properties, types).proxy();
    }

    private BlockData proxy() {
        Class<?>[] all = new Class<?>[types.length + 1];
        all[0] = BlockData.class;
        System.arraycopy(types, 0, all, 1, types.length);
        return (BlockData) Proxy.newProxyInstance(BlockData.class.getClassLoader(), all, this);
    }

    private String asString() {
        StringBuilder text = new StringBuilder(material.getKey().toString());
        properties.forEach((key, value) -> text.append(text.indexOf("[") < 0 ? "[" : ",").append(key).append('=').append(value));
        return properties.isEmpty() ? text.toString() : text + "]";
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        switch (name) {
            case "getMaterial": return material;
            case "getAsString", "toString": return asString();
            case "hashCode": return asString().hashCode();
            case "equals": return args[0] instanceof BlockData other && other.getAsString().equals(asString());
            case "clone": return new PropertyData(material, new TreeMap<>(properties), types).proxy();
            case "getPlacementMaterial":
                // A wall-mounted block places from its standing item, e.g. a wall torch from a torch.
                return material.name().contains("WALL_") ? Material.valueOf(material.name().replace("WALL_", "")) : material;
            // Only a facing of north, east, south or west turns, plus a log axis on odd steps;
            // every other property stays as it is.
            case "rotate":
                int steps = ((StructureRotation) args[0]).ordinal();
                properties.computeIfPresent("facing", (key, face) -> TURN.contains(face) ? TURN.get((TURN.indexOf(face) + steps) % 4) : face);
                if (steps % 2 == 1) properties.computeIfPresent("axis", (key, axis) -> axis.equals("x") ? "z" : axis.equals("z") ? "x" : axis);
                return null;
            default:
        }
        // getVaultState and setVaultState use the property vault_state, isWaterlogged uses waterlogged.
        String property = name.substring(name.startsWith("is") ? 2 : 3).replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        if (name.startsWith("set")) {
            // A door's or tall plant's half is stored as top or bottom here, whereas the real
            // block keeps upper and lower; the getter below reads either form.
            properties.put(property, args[0].toString().toLowerCase(Locale.ROOT));
            return null;
        }
        String value = properties.get(property);
        Class<?> type = method.getReturnType();
        if (type == int.class) return Integer.parseInt(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        // Doors and tall plants write their halves lower and upper, read as BOTTOM and TOP.
        return Enum.valueOf((Class<Enum>) type, value.replace("lower", "bottom").replace("upper", "top").toUpperCase(Locale.ROOT));
    }
}
