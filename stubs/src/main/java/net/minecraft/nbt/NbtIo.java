// Stand-in of the host: reads and writes compound tags in the stand-in's own binary file format.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NbtIo {
    private static final int MAGIC = 0x44525354; // marks a stand-in file

    private NbtIo() {
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            // A marker int replaces vanilla's root type byte and name, so these files are not
            // vanilla NBT.
            out.writeInt(MAGIC);
            tag.write(out);
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a stand-in tag file: " + file);
            }
            return (CompoundTag) readPayload(in, (byte) 10);
        }
    }

    static void writeTag(DataOutput out, Tag tag) throws IOException {
        out.writeByte(tag.getId());
        tag.write(out);
    }

    private static Tag readPayload(DataInput in, byte id) throws IOException {
        switch (id) {
            case 1: return ByteTag.valueOf(in.readByte());
            case 3: return IntTag.valueOf(in.readInt());
            case 4: return LongTag.valueOf(in.readLong());
            case 5: return FloatTag.valueOf(in.readFloat());
            case 6: return DoubleTag.valueOf(in.readDouble());
            case 8: return StringTag.valueOf(in.readUTF());
            case 9: {
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(readPayload(in, in.readByte()));
                }
                return list;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    c.put(key, readPayload(in, in.readByte()));
                }
                return c;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            // Short, byte array and long array types fail here, though vanilla reads all three.
            default: throw new IOException("Unknown tag type " + id);
        }
    }
}
