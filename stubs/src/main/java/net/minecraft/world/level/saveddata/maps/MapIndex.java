// Stand-in of the host: the level's counter of map ids, saved with the level's data.
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class MapIndex extends SavedData {
    public static final Codec<MapIndex> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("map", -1).forGetter(m -> m.lastMapId)
    ).apply(i, MapIndex::new));
    /**
     * The data fix type is null in this stub, where the game passes a DataFixTypes value for this
     * data.
     */
    public static final SavedDataType<MapIndex> TYPE =
            new SavedDataType<>(Identifier.withDefaultNamespace("idcounts"), MapIndex::new, CODEC, null);

    private int lastMapId;

    public MapIndex() {
        this(-1);
    }

    private MapIndex(int lastMapId) {
        this.lastMapId = lastMapId;
    }

    public MapId getNextMapId() {
        setDirty();
        return new MapId(++lastMapId);
    }
}
