/*
 * Finds the containers of a town hall's valid storage rooms and reads what they hold. Positions
 * come from each room's recorded inputs and containers. They are kept only if they are loaded and
 * still resolve to an inventory through containerAt, and the hall-wide lists join the per-room
 * lists in building order. The counting methods take such a list and resolve each position again,
 * skipping any that no longer hold an inventory, and summary puts their figures into one line per
 * room.
 */
package dev.dordera.village;

import dev.dordera.block.TownHallBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Storage rooms: their input chests, their sorted containers, and what those
 * hold.
 */
public final class StorageRooms {
    private StorageRooms() {}

    /** The hall's valid storage rooms, in the hall's order. */
    public static List<Building> ok(TownHallBlockEntity hall) {
        List<Building> out = new ArrayList<>();
        for (Building b : hall.getBuildings()) {
            if (b.type() == MarkerType.STORAGE && b.isOk()) out.add(b);
        }
        return out;
    }

    public static List<BlockPos> inputChests(ServerLevel level, TownHallBlockEntity hall) {
        List<BlockPos> out = new ArrayList<>();
        // Each call checks the world again, so the list reflects the blocks as they are now, not
        // as they were when the room was scanned.
        for (Building b : ok(hall)) out.addAll(inputChests(level, b));
        return out;
    }

    public static List<BlockPos> inputChests(ServerLevel level, Building room) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : room.inputs()) {
            // A position must be loaded, be in the copper chest tag and still hold an inventory,
            // so a chest broken or swapped for another kind since the scan drops out.
            if (level.isLoaded(p) && level.getBlockState(p).is(BlockTags.COPPER_CHESTS)
                    && containerAt(level, p) != null) out.add(p);
        }
        return out;
    }

    public static List<BlockPos> sortedContainers(ServerLevel level, TownHallBlockEntity hall) {
        List<BlockPos> out = new ArrayList<>();
        for (Building b : ok(hall)) out.addAll(sortedContainers(level, b));
        return out;
    }

    public static List<BlockPos> sortedContainers(ServerLevel level, Building room) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : room.containers()) {
            // Sorted containers need no particular block type, only a loaded position that has an
            // inventory.
            if (level.isLoaded(p) && containerAt(level, p) != null) out.add(p);
        }
        return out;
    }

    /** Every input chest, then every sorted container, of every valid room. */
    public static List<BlockPos> allContainers(ServerLevel level, TownHallBlockEntity hall) {
        // inputChests returns a new ArrayList, so extending it touches no other list, and input
        // chests stay first.
        List<BlockPos> out = inputChests(level, hall);
        out.addAll(sortedContainers(level, hall));
        return out;
    }

    /** The inventory at a block: double chests combine, any other container block entity counts. */
    public static Container containerAt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chest) {
            Container combined = ChestBlock.getContainer(chest, state, level, pos, true);
            // For a chest block, the combined inventory covers both halves of a double chest. When
            // it is null, the lookup falls back to the block entity.
            if (combined != null) return combined;
        }
        // Returns null when there is no block entity or when it is not a container.
        return level.getBlockEntity(pos) instanceof Container c ? c : null;
    }

    /** Whether a copper golem is in or right next to the room's interior. */
    public static boolean golemInside(ServerLevel level, Building room) {
        // The interior box grows by one block on every side, so a golem standing in a wall or
        // doorway still counts.
        return !level.getEntitiesOfClass(CopperGolem.class, AABB.of(room.interior()).inflate(1.0)).isEmpty();
    }

    /** Items across the containers, biggest stacks first. */
    public static Map<Item, Integer> totals(ServerLevel level, List<BlockPos> containers) {
        Map<Item, Integer> counts = new LinkedHashMap<>();
        for (BlockPos p : containers) {
            Container c = containerAt(level, p);
            if (c == null) continue;
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                // Stacks of one item merge into one total, so 64 and 10 cobblestone in two slots
                // give 74.
                if (!s.isEmpty()) counts.merge(s.getItem(), s.getCount(), Integer::sum);
            }
        }
        List<Map.Entry<Item, Integer>> sorted = new ArrayList<>(counts.entrySet());
        // Sorts totals from largest to smallest. The list sort is stable, so items with equal
        // totals keep the order in which they were first seen.
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // A LinkedHashMap keeps that sorted order for callers that iterate over the result.
        Map<Item, Integer> out = new LinkedHashMap<>();
        for (var e : sorted) out.put(e.getKey(), e.getValue());
        return out;
    }

    /** "name count" pairs, biggest first, at most {@code n} kinds. */
    public static String topStacks(ServerLevel level, List<BlockPos> containers, int n) {
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (var e : totals(level, containers).entrySet()) {
            // The counter is tested before it grows, so with n = 3 the fourth entry stops the
            // loop, and an n of zero or less shows nothing.
            if (shown++ >= n) break;
            if (sb.length() > 0) sb.append(", ");
            sb.append(new ItemStack(e.getKey()).getHoverName().getString()).append(' ').append(e.getValue());
        }
        // An empty result, whether from no items or from no allowed kinds, reads as the word
        // nothing.
        return sb.length() == 0 ? "nothing" : sb.toString();
    }

    public static int itemCount(ServerLevel level, List<BlockPos> containers) {
        int n = 0;
        for (BlockPos p : containers) {
            Container c = containerAt(level, p);
            if (c == null) continue;
            // Empty stacks count as zero, so every slot can be added without a check.
            for (int i = 0; i < c.getContainerSize(); i++) n += c.getItem(i).getCount();
        }
        return n;
    }

    public static int countOf(ServerLevel level, List<BlockPos> containers, Item item) {
        int n = 0;
        for (BlockPos p : containers) {
            Container c = containerAt(level, p);
            if (c == null) continue;
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.is(item)) n += s.getCount();
            }
        }
        return n;
    }

    /** Percent of slots holding anything. */
    public static int percentFull(ServerLevel level, List<BlockPos> containers) {
        int slots = 0;
        int used = 0;
        for (BlockPos p : containers) {
            Container c = containerAt(level, p);
            if (c == null) continue;
            for (int i = 0; i < c.getContainerSize(); i++) {
                slots++;
                if (!c.getItem(i).isEmpty()) used++;
            }
        }
        // Integer division rounds down, so 5 used slots out of 27 give 500 / 27 = 18. With no
        // slots the result is 0 instead of a division by zero.
        return slots == 0 ? 0 : used * 100 / slots;
    }

    /** A one-line summary of a storage room. */
    public static String summary(ServerLevel level, Building room) {
        List<BlockPos> sorted = sortedContainers(level, room);
        List<BlockPos> inputs = inputChests(level, room);
        List<BlockPos> all = new ArrayList<>(inputs);
        all.addAll(sorted);
        // Waiting items are counted only in input chests and fullness only over sorted containers,
        // while emeralds are counted across both.
        int waiting = itemCount(level, inputs);
        int emeralds = countOf(level, all, Items.EMERALD);
        return room.displayName() + ": " + sorted.size() + (sorted.size() == 1 ? " chest" : " chests")
                + ", " + percentFull(level, sorted) + "% full, "
                + waiting + (waiting == 1 ? " item" : " items") + " waiting in the input chest, "
                + "treasury " + emeralds + (emeralds == 1 ? " emerald" : " emeralds");
    }

    public static final String GOLEM_WARNING =
            "A copper golem is in here: it sorts without labels and can reach chests in nearby houses.";
}
