// Stand-in for the Paper API: an attribute's current value.
package org.bukkit.attribute;

public record AttributeInstance(double getValue) {}
