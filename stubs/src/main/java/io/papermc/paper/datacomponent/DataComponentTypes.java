// Stand-in for the Paper API: the item data components the plug-in sets.
package io.papermc.paper.datacomponent;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Integer> MAX_STACK_SIZE = new DataComponentType.Valued<>() {};

    private DataComponentTypes() {}
}
