// Stand-in of the host: two containers seen as one (a double chest).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    private boolean inFirst(int slot) {
        return slot < first.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return inFirst(slot) ? first.getItem(slot) : second.getItem(slot - first.getContainerSize());
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return inFirst(slot) ? first.removeItem(slot, count) : second.removeItem(slot - first.getContainerSize(), count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return inFirst(slot) ? first.removeItemNoUpdate(slot) : second.removeItemNoUpdate(slot - first.getContainerSize());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (inFirst(slot)) {
            first.setItem(slot, stack);
        } else {
            second.setItem(slot - first.getContainerSize(), stack);
        }
    }

    @Override
    public int getMaxStackSize() {
        return first.getMaxStackSize();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return inFirst(slot) ? first.canPlaceItem(slot, stack) : second.canPlaceItem(slot - first.getContainerSize(), stack);
    }

    @Override
    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }

    @Override
    public void clearContent() {
        first.clearContent();
        second.clearContent();
    }
}
