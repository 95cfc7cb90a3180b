// Stand-in of the host: the markers drawn on one filled map, kept on its stack.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;

/**
 * Vanilla keys entries in a map from key to entry. This stub keeps a list with the key inside each
 * entry, so withDecoration moves a replaced entry to the end.
 */
public record MapDecorations(List<Entry> decorations) {
    public static final MapDecorations EMPTY = new MapDecorations(List.of());
    public static final Codec<MapDecorations> CODEC = Entry.CODEC.listOf().xmap(MapDecorations::new, MapDecorations::decorations);

    /** A copy with the entry under that key replaced or added. */
    public MapDecorations withDecoration(Entry entry) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : decorations) {
            if (!e.key().equals(entry.key())) out.add(e);
        }
        out.add(entry);
        return new MapDecorations(List.copyOf(out));
    }

    public record Entry(String key, Holder<MapDecorationType> type, double x, double z, float rotation) {
        private static final Codec<Holder<MapDecorationType>> TYPE =
                Codec.STRING.xmap(MapDecorationTypes::byId, h -> h.value().id().toString());
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(Entry::key),
                TYPE.fieldOf("type").forGetter(Entry::type),
                Codec.DOUBLE.fieldOf("x").forGetter(Entry::x),
                Codec.DOUBLE.fieldOf("z").forGetter(Entry::z),
                Codec.FLOAT.fieldOf("rotation").forGetter(Entry::rotation)
        ).apply(i, Entry::new));
    }
}
