// Stand-in of the host: the typed key of one item stack component.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {
    private final String id;
    private final Codec<T> codec;

    public DataComponentType(String id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public String id() {
        return id;
    }

    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
