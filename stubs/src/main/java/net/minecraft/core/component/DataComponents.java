// Stand-in of the host: the item stack components the stand-in knows.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    private static final Map<String, DataComponentType<?>> BY_ID = new HashMap<>();
    // Names are kept as plain text.
    private static final Codec<Component> TEXT = Codec.STRING.xmap(s -> (Component) Component.literal(s), Component::getString);

    public static final DataComponentType<FoodProperties> FOOD = register("food", FoodProperties.CODEC);
    /**
     * The game stores a full text component here; round trips through this codec keep only
     * getString(), dropping styles and translation keys.
     */
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", TEXT);
    public static final DataComponentType<MapId> MAP_ID = register("map_id", MapId.CODEC);
    public static final DataComponentType<MapDecorations> MAP_DECORATIONS = register("map_decorations", MapDecorations.CODEC);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String id, Codec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>(id, codec);
        BY_ID.put(id, type);
        return type;
    }

    public static DataComponentType<?> byId(String id) {
        return BY_ID.get(id);
    }
}
