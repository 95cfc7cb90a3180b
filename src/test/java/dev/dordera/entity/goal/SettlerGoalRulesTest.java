/*
 * Drives the settler goals against a live server and checks their results: which bed
 * SleepInBedGoal claims, when DepositToStorageGoal unloads and what it keeps, and where
 * FetchSuppliesGoal takes from. A final test checks that an idle settler's wandering stays within
 * its hall's area. Every test builds its village through the same two helpers. In that village the
 * hall sits at 0 64 5, and a stone room holds the marker of the building under test. Goals are
 * created directly and driven by calling canUse, start and tick.
 */
package dev.dordera.entity.goal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.Profession;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.registry.ModEntities;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the settlers' routine rests on: bed choice, and when a settler carries goods to storage or fetches supplies. */
class SettlerGoalRulesTest {
    @TempDir
    Path dir;

    /**
     * The position is set before addFreshEntity so the settler enters the world in place.
     * Profession and home hall are set afterwards, and the hall position matches the one village()
     * places.
     */
    private static SettlerEntity settler(LiveServer s, Profession job, double x, double y, double z) {
        SettlerEntity e = ModEntities.SETTLER.create(s.level, EntitySpawnReason.MOB_SUMMONED);
        e.setPos(x, y, z);
        s.level.addFreshEntity(e);
        e.setProfession(job);
        e.setHomeTownHall(new BlockPos(0, 64, 5));
        return e;
    }

    /** A village at 0 64 5 with a 3x3 room of stone at x -12..-8, z -4..0 (door east) holding the marker's building. */
    private static TownHallBlockEntity village(LiveServer s, ServerPlayer p, String marker, String... furniture) {
        s.place(p, "dordera:town_hall", new BlockPos(0, 64, 5), Direction.NORTH);
        // The hollow fill leaves an air interior of -11..-9, 65..66, -3..-1; the door pair cuts
        // through the east wall at x -8, z -2.
        s.run(p, "fill -12 64 -4 -8 67 0 stone hollow", "setblock -8 65 -2 oak_door[half=lower,facing=east]",
                "setblock -8 66 -2 oak_door[half=upper,facing=east]");
        s.run(p, furniture);
        s.place(p, marker, new BlockPos(-11, 65, -1), Direction.NORTH);
        return (TownHallBlockEntity) s.level.getBlockEntity(new BlockPos(0, 64, 5));
    }

    @Test
    void civiliansKeepOutOfTheBarracksGuardsPreferItAndPlayerBedsAreGivenUp() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            TownHallBlockEntity hall = village(s, p, "dordera:guard_marker",
                    "setblock -10 65 -1 red_bed[part=foot,facing=north]", "setblock -10 65 -2 red_bed[part=head,facing=north]",
                    "setblock 2 64 -1 red_bed[part=foot,facing=north]", "setblock 2 64 -2 red_bed[part=head,facing=north]");
            // The bed at -10 65 -2 lies inside the marked room, so the hall reports it as part of
            // the Barracks.
            assertEquals("Barracks", hall.buildingWithBed(new BlockPos(-10, 65, -2)).type().buildingName());
            // The sleep goal only looks for a bed at night; the day case at the end of this test
            // relies on that.
            s.run(p, "time set night");
            // The nitwit stands beside the Barracks bed but takes the one outside.
            SettlerEntity nitwit = settler(s, Profession.NITWIT, -7.5, 64, -2.5);
            SettlerEntity guard = settler(s, Profession.GUARD, 2.5, 64, 0.5);
            // A farmer is a civilian, so it is barred from the Barracks bed just as the nitwit is.
            SettlerEntity other = settler(s, Profession.FARMER, 1.5, 64, 1.5);
            // canUse claims the bed as it runs, which is why getBedPos is already set on the next
            // line.
            assertTrue(new SleepInBedGoal(nitwit, 1.0).canUse());
            assertEquals(new BlockPos(2, 64, -2), nitwit.getBedPos());
            // The guard stands beside the outside bed but takes the Barracks one.
            assertTrue(new SleepInBedGoal(guard, 1.0).canUse());
            assertEquals(new BlockPos(-10, 65, -2), guard.getBedPos());
            // Both beds taken: none left that a civilian may use.
            assertFalse(new SleepInBedGoal(other, 1.0).canUse());
            // A refused canUse still records why, in the settler's activity text.
            assertEquals("night: no free bed in the village", other.getActivity());
            assertNull(other.getBedPos());
            // A bed a player claimed is given up; the freed bed is then free for another.
            hall.markPlayerBed(new BlockPos(2, 64, -2));
            // The nitwit held the bed at 2 64 -2; once that bed is a player's, canUse drops the
            // claim and finds nothing else the nitwit may take.
            assertFalse(new SleepInBedGoal(nitwit, 1.0).canUse());
            assertNull(nitwit.getBedPos());
            // Day: nobody looks for a bed.
            s.run(p, "time set day");
            SettlerEntity late = settler(s, Profession.NITWIT, 1.5, 64, 1.5);
            assertFalse(new SleepInBedGoal(late, 1.0).canUse());
            assertNull(late.getBedPos());
        }
    }

    @Test
    void goodsGoToStorageFromSixteenOrAFullPackAndFourFoodStayAboard() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            // The copper chest at -11 65 -3 is inside the Storage room, and the farmer below
            // starts beside it.
            village(s, p, "dordera:storage_marker", "setblock -11 65 -3 copper_chest");
            SettlerEntity farmer = settler(s, Profession.FARMER, -10.5, 65, -2.5);
            DepositToStorageGoal deposit = new DepositToStorageGoal(farmer, 1.0);
            // Bread counts as food, not goods, so after this line the farmer carries 15 goods and
            // 10 food.
            farmer.addToInventory(new ItemStack(Items.WHEAT, 15));
            farmer.addToInventory(new ItemStack(Items.BREAD, 10));
            assertFalse(deposit.canUse(), "15 goods and food do not make a trip");
            // One seed raises the goods to 16, the count at which a trip starts.
            farmer.addToInventory(new ItemStack(Items.WHEAT_SEEDS, 1));
            assertTrue(deposit.canUse(), "16 goods do");
            // The farmer already stands next to the chest, so one start and one tick complete the
            // unload.
            deposit.start();
            deposit.tick();
            Container input = VillageWork.containerAt(s.level, new BlockPos(-11, 65, -3));
            assertEquals("15 minecraft:wheat", input.getItem(0).toString());
            assertEquals("6 minecraft:bread", input.getItem(1).toString());
            // 10 bread minus the 6 stored leaves 4 aboard. The 15 wheat and the seed are all
            // unloaded, so the count is just those 4.
            assertEquals(4, farmer.inventoryCount());
            assertEquals("unloaded into storage at -11, 65, -3", farmer.getActivity());
            // Food alone never makes a trip while there is room; a full pack always does.
            DepositToStorageGoal again = new DepositToStorageGoal(farmer, 1.0);
            // Four bread alone, with free slots, does not start a trip.
            assertFalse(again.canUse());
            // Putting one potato in every empty slot leaves no free space, which then starts a
            // trip.
            for (int i = 0; i < farmer.getInventory().size(); i++) {
                if (farmer.getInventory().get(i).isEmpty()) farmer.getInventory().set(i, new ItemStack(Items.POTATO));
            }
            assertFalse(farmer.inventoryHasSpace());
            assertTrue(again.canUse());
        }
    }

    @Test
    void suppliesAreFetchedOnlyWhenNoneAreCarriedAndSortedChestsComeFirst() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            // The copper chest holds the oak saplings; the plain chest holds birch saplings and
            // seeds. The test calls them input and sorted.
            village(s, p, "dordera:storage_marker", "setblock -11 65 -3 copper_chest", "setblock -9 65 -3 chest");
            Container input = VillageWork.containerAt(s.level, new BlockPos(-11, 65, -3));
            Container sorted = VillageWork.containerAt(s.level, new BlockPos(-9, 65, -3));
            input.setItem(0, new ItemStack(Items.OAK_SAPLING, 20));
            sorted.setItem(5, new ItemStack(Items.BIRCH_SAPLING, 20));
            sorted.setItem(6, new ItemStack(Items.WHEAT_SEEDS, 20));
            SettlerEntity lumberjack = settler(s, Profession.LUMBERJACK, -10.5, 65, -2.5);
            lumberjack.addToInventory(new ItemStack(Items.OAK_SAPLING));
            FetchSuppliesGoal fetch = new FetchSuppliesGoal(lumberjack, 1.0);
            // Any sapling already carried blocks fetching.
            assertFalse(fetch.canUse(), "one sapling aboard is enough");
            lumberjack.getInventory().clear();
            assertTrue(fetch.canUse());
            fetch.start();
            fetch.tick();
            // Birch is taken from the sorted chest even though oak sits in the input chest's first
            // slot. 20 minus 8 taken leaves 12 birch, and the input chest keeps all 20 oak.
            assertEquals("took 8 Birch Sapling from the Storage Room", lumberjack.getActivity());
            assertEquals(12, sorted.getItem(5).getCount());
            assertEquals(20, input.getItem(0).getCount());
            // Other trades fetch nothing.
            assertFalse(new FetchSuppliesGoal(settler(s, Profession.BUILDER, -10.5, 65, -2.5), 1.0).canUse());
        }
    }

    @Test
    void anIdleSettlerStrollsAboutInsideItsVillage() throws Exception {
        System.setProperty("host.seed", "7"); // where it strolls
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            s.place(p, "dordera:town_hall", new BlockPos(0, 64, 5), Direction.NORTH);
            TownHallBlockEntity hall = (TownHallBlockEntity) s.level.getBlockEntity(new BlockPos(0, 64, 5));
            // The nitwit starts 12 blocks east and 13 south of the hall, and the loop checks that
            // it is still within the hall's area.
            SettlerEntity nitwit = settler(s, Profession.NITWIT, 12.5, 64, 18.5);
            java.util.Set<BlockPos> visited = new java.util.HashSet<>();
            // 60 rounds of 50 ticks is 3000 ticks, with a position check after each round.
            for (int i = 0; i < 60; i++) {
                s.ticks(50);
                assertTrue(hall.contains(nitwit.blockPosition()), nitwit.blockPosition().toShortString());
                visited.add(nitwit.blockPosition());
            }
            // At least three distinct block positions show the settler moved and did not stand
            // still.
            assertTrue(visited.size() >= 3, visited.toString());
        } finally {
            // The property is cleared in finally so the seed does not carry into other tests.
            System.clearProperty("host.seed");
        }
    }
}
