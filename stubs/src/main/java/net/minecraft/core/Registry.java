// Stand-in of the host: a registry of values by id.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Null when absent (a defaulted registry gives its default). */
    T getValue(Identifier id);

    /** Null when the value is not registered. */
    Identifier getKey(T value);

    boolean containsKey(Identifier id);

    Stream<T> stream();

    /** Stores a value as its id string. */
    default Codec<T> byNameCodec() {
        return Codec.STRING.xmap(s -> {
            T value = getValue(Identifier.parse(s));
            if (value == null) {
                throw new IllegalArgumentException("Unknown id in " + key().identifier() + ": " + s);
            }
            return value;
        }, v -> String.valueOf(getKey(v)));
    }

    /** Adds a value; throws when the id is taken. */
    <V extends T> V add(Identifier id, V value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return registry.add(id, value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.add(key.identifier(), value);
    }
}
