// Stand-in for the Paper API: the persistent data types the plug-in stores.
package org.bukkit.persistence;

/**
 * Unlike Bukkit, where this is an interface that also converts between primitive and complex
 * values, this stub keeps only the complex type.
 */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<byte[], byte[]> BYTE_ARRAY = new PersistentDataType<>(byte[].class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<int[], int[]> INTEGER_ARRAY = new PersistentDataType<>(int[].class);
    public static final PersistentDataType<PersistentDataContainer, PersistentDataContainer> TAG_CONTAINER =
            new PersistentDataType<>(PersistentDataContainer.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
