// Stand-in of the host: the map marker kinds the mod uses.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * This stub defines only six kinds, as direct holders, while the game registers many more kinds in
 * its registry.
 */
public final class MapDecorationTypes {
    private static final Map<String, Holder<MapDecorationType>> BY_ID = new LinkedHashMap<>();

    public static final Holder<MapDecorationType> RED_X = register("red_x");
    public static final Holder<MapDecorationType> TARGET_X = register("target_x");
    public static final Holder<MapDecorationType> TARGET_POINT = register("target_point");
    public static final Holder<MapDecorationType> PLAINS_VILLAGE = register("village_plains");
    public static final Holder<MapDecorationType> WOODLAND_MANSION = register("mansion");
    public static final Holder<MapDecorationType> TRIAL_CHAMBERS = register("trial_chambers");

    private MapDecorationTypes() {
    }

    private static Holder<MapDecorationType> register(String name) {
        Holder<MapDecorationType> holder = Holder.direct(new MapDecorationType(Identifier.withDefaultNamespace(name)));
        BY_ID.put("minecraft:" + name, holder);
        return holder;
    }

    /** The kind by its id ("minecraft:red_x"); RED_X when unknown. */
    public static Holder<MapDecorationType> byId(String id) {
        return BY_ID.getOrDefault(id, RED_X);
    }
}
