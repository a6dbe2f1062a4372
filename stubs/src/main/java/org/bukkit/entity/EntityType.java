// Stand-in for the Paper API: the entity types the plug-in and the start use.
package org.bukkit.entity;

public enum EntityType { PLAYER, ALLAY, ENDERMITE, ENDERMAN, CREEPER }
