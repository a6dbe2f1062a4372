// Stand-in for the Paper API: an item data component type.
package io.papermc.paper.datacomponent;

public interface DataComponentType {

    interface Valued<T> extends DataComponentType {}
}
