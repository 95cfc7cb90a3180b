// Stand-in of the host: a two-way converter between a value and an NBT tag.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Unlike DFU's Codec, encoding and decoding go straight to NBT tags with no DynamicOps, and
 * failures are thrown as exceptions rather than returned in a DataResult.
 */
public interface Codec<A> {
    Tag encodeTag(A value);

    /** Throws a RuntimeException when the tag does not hold a valid value. */
    A decodeTag(Tag tag);

    static <A> Codec<A> of(Function<A, Tag> encode, Function<Tag, A> decode) {
        return new Codec<>() {
            public Tag encodeTag(A value) {
                return encode.apply(value);
            }

            public A decodeTag(Tag tag) {
                return decode.apply(tag);
            }
        };
    }

    private static Number num(Tag tag) {
        if (tag instanceof NumericTag n) {
            return n.box();
        }
        throw new IllegalArgumentException("Not a number: " + tag);
    }

    Codec<Boolean> BOOL = of(b -> ByteTag.valueOf(b), t -> num(t).byteValue() != 0);
    Codec<Integer> INT = of(IntTag::valueOf, t -> num(t).intValue());
    Codec<Long> LONG = of(LongTag::valueOf, t -> num(t).longValue());
    Codec<Float> FLOAT = of(FloatTag::valueOf, t -> num(t).floatValue());
    Codec<Double> DOUBLE = of(DoubleTag::valueOf, t -> num(t).doubleValue());
    Codec<String> STRING = of(StringTag::valueOf, t -> {
        if (t instanceof StringTag s) {
            return s.value();
        }
        throw new IllegalArgumentException("Not a string: " + t);
    });

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(list -> {
            ListTag out = new ListTag();
            for (A a : list) {
                out.add(self.encodeTag(a));
            }
            return out;
        }, t -> {
            if (!(t instanceof ListTag in)) {
                throw new IllegalArgumentException("Not a list: " + t);
            }
            List<A> out = new ArrayList<>();
            for (Tag e : in) {
                out.add(self.decodeTag(e));
            }
            return out;
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(s -> self.encodeTag(from.apply(s)), t -> to.apply(self.decodeTag(t)));
    }
}
