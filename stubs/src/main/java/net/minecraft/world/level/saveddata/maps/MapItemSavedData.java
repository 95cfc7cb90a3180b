// Stand-in of the host: map data; here only the target markers, which live on the map's stack.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.MapDecorations;

public final class MapItemSavedData {
    private MapItemSavedData() {
    }

    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String key, Holder<MapDecorationType> type) {
        MapDecorations now = stack.get(DataComponents.MAP_DECORATIONS);
        if (now == null) now = MapDecorations.EMPTY;
        stack.set(DataComponents.MAP_DECORATIONS,
                now.withDecoration(new MapDecorations.Entry(key, type, pos.getX(), pos.getZ(), 180.0F)));
    }
}
