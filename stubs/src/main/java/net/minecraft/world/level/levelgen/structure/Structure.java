// Stand-in of the host: a kind of generated structure (only its id is used, through tags).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
