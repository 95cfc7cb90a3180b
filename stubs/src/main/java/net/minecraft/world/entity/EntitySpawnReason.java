// Stand-in of the host: why an entity was created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, COMMAND, SPAWN_ITEM_USE, MOB_SUMMONED, EVENT, LOAD, TRIGGERED
}
