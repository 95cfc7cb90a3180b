// Stand-in of the host: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks the host's isEmpty and stillValid methods.
 */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int count);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 99;
    }

    void setChanged();

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    void clearContent();
}
