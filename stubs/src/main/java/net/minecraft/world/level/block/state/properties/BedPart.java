// Stand-in of the host: a bed's half.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
