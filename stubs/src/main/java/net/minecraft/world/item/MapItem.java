// Stand-in of the host: the filled map item.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.maps.MapIndex;

public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }

    /** A filled map with a new map id (the counter lives in the level's saved data). */
    public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        stack.set(DataComponents.MAP_ID, level.getDataStorage().computeIfAbsent(MapIndex.TYPE).getNextMapId());
        return stack;
    }

    /** The stand-in draws no map pictures. */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
    }
}
