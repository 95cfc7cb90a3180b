// Stand-in of the host: an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** The type number used by the stand-in's file format. */
    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;
}
