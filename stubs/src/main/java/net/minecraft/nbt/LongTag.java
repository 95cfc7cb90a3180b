// Stand-in of the host: an NBT tag holding one long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    /**
     * Always builds a new tag; the host reuses cached tags for small values.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public byte getId() {
        return 4;
    }

    public LongTag copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
