// Stand-in of the host: the saved data of one level, by id; decoded from the loaded tag when first asked.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");
    private final CompoundTag loaded;
    private final Map<String, SavedData> present = new LinkedHashMap<>();
    private final Map<String, SavedDataType<?>> types = new LinkedHashMap<>();

    /** The tag of a previous saveAll (an empty one for a new level). */
    public DimensionDataStorage(CompoundTag loaded) {
        this.loaded = loaded;
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            remember(type, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        String id = type.id().toString();
        SavedData data = present.get(id);
        if (data == null && loaded.contains(id)) {
            try {
                data = type.codec().decodeTag(loaded.get(id));
                remember(type, data);
            } catch (RuntimeException e) {
                LOGGER.error("Could not load saved data {}", id, e);
                loaded.remove(id);
            }
        }
        return (T) data;
    }

    private void remember(SavedDataType<?> type, SavedData data) {
        present.put(type.id().toString(), data);
        types.put(type.id().toString(), type);
    }

    /** Every data: the present ones through their codecs, the ones never asked for as loaded. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag saveAll() {
        CompoundTag out = loaded.copy();
        present.forEach((id, data) -> out.put(id, ((SavedDataType) types.get(id)).codec().encodeTag(data)));
        return out;
    }
}
