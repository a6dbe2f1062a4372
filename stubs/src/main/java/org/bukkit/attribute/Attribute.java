// Stand-in for the Paper API: player attributes.
package org.bukkit.attribute;

public enum Attribute { BLOCK_INTERACTION_RANGE }
