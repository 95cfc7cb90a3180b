// Stand-in of the host: an NBT tag holding one float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    /**
     * Always builds a new tag; the host shares one tag for zero.
     */
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    public byte getId() {
        return 5;
    }

    public FloatTag copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
