/*
 * Checks the static container helpers of VillageWork against real chests and barrels placed on a
 * live server. Insert is tested on a nearly full chest, and taking items is tested on a mixed
 * chest. Finding storage is tested around a Storage Marker with containers at several distances.
 * Each helper works on a Container, or on block positions resolved through containerAt.
 */
package dev.dordera.entity.goal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VillageWork's container rules: what goes in, what comes out, and which chests are village storage. */
class VillageWorkTest {
    @TempDir
    Path dir;

    @Test
    void insertTopsUpThenFillsEmptySlotsAndReturnsWhatDidNotFit() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            s.run(p, "setblock 5 64 5 chest");
            Container c = VillageWork.containerAt(s.level, new BlockPos(5, 64, 5));
            // Every one of the 27 slots is filled with 64 stone, then slot 3 is set to 60 wheat
            // and slot 7 is emptied. Those two slots are the only room left.
            for (int i = 0; i < 27; i++) c.setItem(i, new ItemStack(Items.STONE, 64));
            c.setItem(3, new ItemStack(Items.WHEAT, 60));
            c.setItem(7, ItemStack.EMPTY);
            ItemStack wheat = new ItemStack(Items.WHEAT, 70);
            assertTrue(VillageWork.acceptsAny(c, List.of(wheat)));
            // 4 top up slot 3, 64 fill the empty slot 7, 2 are left; the argument is untouched.
            ItemStack left = VillageWork.insert(c, wheat);
            assertEquals(2, left.getCount());
            assertEquals(70, wheat.getCount());
            assertEquals(64, c.getItem(3).getCount());
            assertEquals(64, c.getItem(7).getCount());
            // After the insert, both slots that could take wheat are full, so not even one more
            // wheat is accepted.
            assertFalse(VillageWork.acceptsAny(c, List.of(new ItemStack(Items.WHEAT))));
            // Inserting an empty stack leaves nothing over.
            assertTrue(VillageWork.insert(c, ItemStack.EMPTY).isEmpty());
        }
    }

    @Test
    void takeGathersOneKindUpToAStackAndFoodComesOneAtATime() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            s.run(p, "setblock 5 64 5 chest");
            Container c = VillageWork.containerAt(s.level, new BlockPos(5, 64, 5));
            c.setItem(0, new ItemStack(Items.DIRT, 3));
            c.setItem(1, new ItemStack(Items.WHEAT_SEEDS, 5));
            c.setItem(2, new ItemStack(Items.OAK_SAPLING, 4));
            c.setItem(3, new ItemStack(Items.WHEAT_SEEDS, 6));
            c.setItem(4, new ItemStack(Items.BREAD, 2));
            // The first matching kind only, gathered from every slot, up to the asked amount.
            ItemStack taken = VillageWork.takeItem(c, FetchSuppliesGoal::isSeed, 8);
            // Slot 1 gives its 5 seeds and slot 3 gives 3 of its 6, which makes 8.
            assertEquals("8 minecraft:wheat_seeds", taken.toString());
            assertEquals(3, c.getItem(3).getCount());
            // The saplings in slot 2 do not match and stay untouched.
            assertEquals(4, c.getItem(2).getCount());
            assertTrue(VillageWork.takeItem(c, st -> st.is(Items.EMERALD), 8).isEmpty());
            // Only one bread is taken of the two, leaving one in slot 4.
            assertEquals(1, VillageWork.takeFood(c).getCount());
            assertEquals(1, c.getItem(4).getCount());
            assertTrue(VillageWork.holdsAny(c, FetchSuppliesGoal::isSapling));
        }
    }

    @Test
    void storageIsEveryContainerWithinSixBlocksOfAStorageMarkerAndADoubleChestCountsOnce() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            // The marker is at 10 64 10. The double chest sits 4 and 5 blocks east, the barrel 6
            // blocks south, the lone chest 7 blocks south and the copper chest 4 blocks off on
            // both axes. Only the lone chest is too far.
            s.run(p, "setblock 10 64 10 dordera:storage_marker",
                    "setblock 14 64 10 chest[facing=north,type=left]", "setblock 15 64 10 chest[facing=north,type=right]",
                    "setblock 10 64 16 barrel", "setblock 10 64 17 chest", "setblock 6 64 6 copper_chest");
            List<BlockPos> storage = VillageWork.storageContainers(s.level, new BlockPos(10, 64, 10));
            // The double chest is listed once, at its left half 14 64 10, so three positions
            // remain.
            assertEquals(3, storage.size());
            assertEquals(java.util.Set.of(new BlockPos(6, 64, 6), new BlockPos(10, 64, 16), new BlockPos(14, 64, 10)),
                    java.util.Set.copyOf(storage));
            Container dbl = VillageWork.containerAt(s.level, new BlockPos(14, 64, 10));
            // containerAt joins both halves into one 54-slot container, so slot 40 below lands in
            // the right half.
            assertEquals(54, dbl.getContainerSize());
            VillageWork.containerAt(s.level, new BlockPos(10, 64, 16)).setItem(0, new ItemStack(Items.BREAD));
            dbl.setItem(40, new ItemStack(Items.APPLE));
            // The nearest container holding food.
            assertEquals(new BlockPos(14, 64, 10), VillageWork.nearestHolding(s.level, storage, new BlockPos(14, 64, 12),
                    st -> st.has(net.minecraft.core.component.DataComponents.FOOD)));
            assertEquals(new BlockPos(10, 64, 16), VillageWork.nearestHolding(s.level, storage, new BlockPos(14, 64, 12),
                    st -> st.is(Items.BREAD)));
        }
    }
}
