// Stand-in of the host: a converter of a value into and out of fields of a compound tag.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Reads and writes compound tags directly and throws on bad input; the library's MapCodec works
 * through DynamicOps and returns DataResult.
 */
public abstract class MapCodec<A> {
    public abstract void encodeInto(CompoundTag target, A value);

    public abstract A decodeFrom(CompoundTag source);

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public void encodeInto(CompoundTag target, A value) {
                target.put(name, codec.encodeTag(value));
            }

            public A decodeFrom(CompoundTag source) {
                Tag tag = source.get(name);
                if (tag == null) {
                    // A missing key throws here, where the library's field codec gives an error
                    // result.
                    throw new IllegalArgumentException("No key " + name);
                }
                return codec.decodeTag(tag);
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public void encodeInto(CompoundTag target, Optional<A> value) {
                value.ifPresent(v -> target.put(name, codec.encodeTag(v)));
            }

            public Optional<A> decodeFrom(CompoundTag source) {
                Tag tag = source.get(name);
                return tag == null ? Optional.empty() : Optional.of(codec.decodeTag(tag));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public void encodeInto(CompoundTag target, S value) {
                self.encodeInto(target, from.apply(value));
            }

            public S decodeFrom(CompoundTag source) {
                return to.apply(self.decodeFrom(source));
            }
        };
    }

    /** The codec of a whole compound tag holding these fields. */
    public Codec<A> codec() {
        return Codec.of(a -> {
            CompoundTag tag = new CompoundTag();
            encodeInto(tag, a);
            return tag;
        }, t -> {
            if (!(t instanceof CompoundTag c)) {
                throw new IllegalArgumentException("Not a compound: " + t);
            }
            return decodeFrom(c);
        });
    }
}
