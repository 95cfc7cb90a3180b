// Stand-in of the host: saving, loading and taking items of a slot list.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** The non-empty slots under "Items", each as {Slot, item}. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        // Each slot is saved as an int Slot with the stack nested under item; the game writes a
        // byte Slot beside the stack's own fields.
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                ValueOutput slot = list.addChild();
                slot.putInt("Slot", i);
                slot.store("item", ItemStack.CODEC, stack);
            }
        }
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ValueInput slot : input.childrenListOrEmpty("Items")) {
            int index = slot.getIntOr("Slot", -1);
            if (index >= 0 && index < items.size()) {
                items.set(index, slot.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
            }
        }
    }

    public static ItemStack removeItem(List<ItemStack> items, int slot, int count) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && count > 0
                ? items.get(slot).split(count) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }
}
