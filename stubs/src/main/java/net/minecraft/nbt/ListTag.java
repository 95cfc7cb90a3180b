// Stand-in of the host: an NBT list of tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() {
        return 9;
    }

    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : this) {
            out.add(t.copy());
        }
        return out;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(size());
        // Each element is written with its own type byte, unlike vanilla.
        for (Tag t : this) {
            NbtIo.writeTag(out, t);
        }
    }
}
