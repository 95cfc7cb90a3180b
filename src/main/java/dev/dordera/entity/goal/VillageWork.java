package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.village.MarkerType;
import dev.dordera.village.StorageRooms;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The small chores every work goal shares: walking to a block, finding containers, and moving
 * items in and out of them. Every container this changes is marked changed.
 */
public final class VillageWork {
    /** Chests this close to a Storage Marker (in each direction) are village storage. */
    private static final int STORAGE_REACH = 6;

    private VillageWork() {
    }

    /** Starts walking to the block (navigation picks a reachable spot next to it). */
    public static void walkTo(Mob mob, BlockPos pos, double speed) {
        mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, speed);
    }

    /** Whether the entity is within {@code distance} blocks of the block's centre. */
    public static boolean isNear(Entity entity, BlockPos pos, double distance) {
        return entity.position().distanceTo(Vec3.atCenterOf(pos)) <= distance;
    }

    /** The position closest to {@code from}; null for an empty list. */
    public static @Nullable BlockPos nearest(List<BlockPos> positions, BlockPos from) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : positions) {
            double d = p.distSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    /** The nearest of the containers that holds something matching; null when none does. */
    public static @Nullable BlockPos nearestHolding(ServerLevel level, List<BlockPos> containers, BlockPos from,
            Predicate<ItemStack> wanted) {
        List<BlockPos> holding = new ArrayList<>();
        for (BlockPos p : containers) {
            Container c = containerAt(level, p);
            if (c != null && holdsAny(c, wanted)) holding.add(p);
        }
        return nearest(holding, from);
    }

    /** The inventory at a block, or null: the same lookup the Storage Rooms use. */
    public static @Nullable Container containerAt(ServerLevel level, BlockPos pos) {
        return StorageRooms.containerAt(level, pos);
    }

    /** Whether any non-empty stack in the container matches. */
    public static boolean holdsAny(Container c, Predicate<ItemStack> wanted) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (!s.isEmpty() && wanted.test(s)) return true;
        }
        return false;
    }

    /** Whether the container has room for at least part of any of the stacks. */
    public static boolean acceptsAny(Container c, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            int limit = limit(c, stack);
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty() ? c.canPlaceItem(i, stack)
                        : ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < limit) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes up to {@code max} of the first matching item (gathered from every slot with the same
     * item and components, at most one full stack) and returns it as one stack; EMPTY when nothing
     * matches.
     */
    public static ItemStack takeItem(Container c, Predicate<ItemStack> wanted, int max) {
        ItemStack taken = ItemStack.EMPTY;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty()) continue;
            if (taken.isEmpty()) {
                if (!wanted.test(s)) continue;
                max = Math.min(max, s.getMaxStackSize());
                if (max <= 0) return ItemStack.EMPTY;
                taken = c.removeItem(i, Math.min(max, s.getCount()));
            } else if (ItemStack.isSameItemSameComponents(s, taken)) {
                int n = Math.min(max - taken.getCount(), s.getCount());
                taken.grow(c.removeItem(i, n).getCount());
            }
            if (!taken.isEmpty() && taken.getCount() >= max) break;
        }
        if (!taken.isEmpty()) c.setChanged();
        return taken;
    }

    /** Removes exactly one food item; EMPTY when the container holds no food. */
    public static ItemStack takeFood(Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (!s.isEmpty() && s.has(DataComponents.FOOD)) {
                ItemStack one = c.removeItem(i, 1);
                c.setChanged();
                return one;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Puts the stack into the container: first topping up stacks of the same item, then into empty
     * slots. The argument is left untouched; the part that did not fit is returned (EMPTY when all
     * of it went in).
     */
    public static ItemStack insert(Container c, ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack left = stack.copy();
        int limit = limit(c, left);
        boolean changed = false;
        for (int i = 0; i < c.getContainerSize() && !left.isEmpty(); i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, left) || s.getCount() >= limit) continue;
            int moved = Math.min(limit - s.getCount(), left.getCount());
            s.grow(moved);
            c.setItem(i, s);
            left.shrink(moved);
            changed = true;
        }
        for (int i = 0; i < c.getContainerSize() && !left.isEmpty(); i++) {
            if (!c.getItem(i).isEmpty() || !c.canPlaceItem(i, left)) continue;
            c.setItem(i, left.split(Math.min(limit, left.getCount())));
            changed = true;
        }
        if (changed) c.setChanged();
        return left.isEmpty() ? ItemStack.EMPTY : left;
    }

    /** The containers beside every Storage Marker of the village, each listed once. */
    public static List<BlockPos> storageContainers(ServerLevel level, TownHallBlockEntity hall) {
        Set<BlockPos> out = new LinkedHashSet<>();
        for (BlockPos marker : hall.markers(MarkerType.STORAGE)) {
            out.addAll(storageContainers(level, marker));
        }
        return new ArrayList<>(out);
    }

    /**
     * The containers within {@value #STORAGE_REACH} blocks of one Storage Marker. The right half of a
     * double chest is skipped, so each double chest is listed once.
     */
    public static List<BlockPos> storageContainers(ServerLevel level, BlockPos marker) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(marker.offset(-STORAGE_REACH, -STORAGE_REACH, -STORAGE_REACH),
                marker.offset(STORAGE_REACH, STORAGE_REACH, STORAGE_REACH))) {
            if (!level.isLoaded(p) || level.getBlockEntity(p) == null) continue;
            BlockState state = level.getBlockState(p);
            if (state.getBlock() instanceof ChestBlock && state.hasProperty(ChestBlock.TYPE)
                    && state.getValue(ChestBlock.TYPE) == ChestType.RIGHT) continue;
            if (containerAt(level, p) != null) out.add(p.immutable());
        }
        return out;
    }

    /** How many of this stack one slot of the container may hold. */
    private static int limit(Container c, ItemStack stack) {
        return Math.min(c.getMaxStackSize(), stack.getMaxStackSize());
    }
}
