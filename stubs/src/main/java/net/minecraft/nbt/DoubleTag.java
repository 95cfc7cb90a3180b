// Stand-in of the host: an NBT tag holding one double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    /**
     * Always builds a new tag; the host shares one tag for zero.
     */
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    public byte getId() {
        return 6;
    }

    public DoubleTag copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
