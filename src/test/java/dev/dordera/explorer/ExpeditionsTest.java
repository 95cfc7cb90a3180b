/*
 * Plays out an explorer's trips on a live server and checks the outcome text each trip records on
 * its hall. The outcomes are nothing found, a visitor brought home, or a map placed in storage. It
 * also tests visitors: hiring needs a free bed in a Home, and a visitor leaves once its stay is
 * over. The helpers share one setup. hall() places the Town Hall at HALL and shortens trips to 40
 * ticks. home() builds a Home with a free bed. settler() summons a settler and assigns its job
 * with a token. trip() sends an explorer and waits for the outcome.
 */
package dev.dordera.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.Profession;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.feature.ExplorerFeature;
import dev.dordera.item.ProfessionTokenItem;
import dev.dordera.registry.ModItems;
import dev.dordera.village.StorageRooms;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An explorer's trip outcomes, and visitors: hiring and leaving. */
class ExpeditionsTest {
    private static final BlockPos HALL = new BlockPos(0, 64, 5);

    @TempDir
    Path dir;

    private static TownHallBlockEntity hall(LiveServer s, ServerPlayer p) {
        s.place(p, "dordera:town_hall", HALL, Direction.NORTH);
        s.run(p, "time set day");
        TownHallBlockEntity hall = (TownHallBlockEntity) s.level.getBlockEntity(HALL);
        // Trips are cut to 40 ticks so each test's world runs only briefly.
        ExplorerFeature.setExpeditionTicks(s.level, hall, 40);
        return hall;
    }

    /** A closed room with a door, a bed and a Home Marker. */
    private static void home(LiveServer s, ServerPlayer p) {
        // The hollow box gives an interior of -11..-7, 64..66, 7..11, with the door in the north
        // wall at z 6.
        s.run(p, "fill -12 63 6 -6 67 12 stone_bricks hollow",
                "setblock -9 64 6 oak_door[half=lower,facing=north]", "setblock -9 65 6 oak_door[half=upper,facing=north]");
        s.place(p, "red_bed", new BlockPos(-10, 64, 9), Direction.EAST);
        s.place(p, "dordera:home_marker", new BlockPos(-8, 64, 10), Direction.NORTH);
    }

    private static SettlerEntity settler(LiveServer s, ServerPlayer p, Profession job) {
        s.run(p, "summon dordera:settler 2 64 3");
        SettlerEntity settler = null;
        for (Entity e : s.level.getAllEntities()) {
            // The loop keeps the last settler found that is not already an explorer, so the newly
            // summoned one is chosen over an explorer from an earlier trip.
            if (e instanceof SettlerEntity found && found.getProfession() != Profession.EXPLORER) settler = found;
        }
        // A job other than EXPLORER is given a farmer token; the interaction then assigns the job.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(job == Profession.EXPLORER ? ModItems.EXPLORER_TOKEN : ModItems.FARMER_TOKEN));
        settler.interact(p, InteractionHand.MAIN_HAND);
        return settler;
    }

    /** Sends an explorer out and runs the world until its trip has ended; returns the trip's story. */
    private static String trip(LiveServer s, ServerPlayer p, TownHallBlockEntity hall) {
        settler(s, p, Profession.EXPLORER);
        // This polls up to 40 times, 20 ticks apart, for at most 800 ticks, stopping as soon as an
        // outcome is recorded.
        for (int i = 0; i < 40 && ExplorerFeature.lastOutcome(s.level, hall).isEmpty(); i++) s.ticks(20);
        return ExplorerFeature.lastOutcome(s.level, hall);
    }

    @Test
    void aTripWithNothingToFindTellsWhy() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            TownHallBlockEntity hall = hall(s, p);
            assertEquals("nothing out there this time: no free bed in a Home, so nobody came along", trip(s, p, hall));
        }
    }

    @Test
    void aFreeHomeBedLetsTheChanceBringAVisitor() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            TownHallBlockEntity hall = hall(s, p);
            home(s, p);
            ExplorerFeature.setVisitorChance(s.level, hall, 0);
            // A 0% chance is quoted in the outcome, so the free bed alone is shown not to be
            // enough.
            assertEquals("nothing out there this time: nobody wanted to come along this time (0% chance)", trip(s, p, hall));
        }
        System.setProperty("host.seed", "11"); // where the visitor walks
        // A second world directory gives a fresh world with the seed set above.
        try (LiveServer s = LiveServer.start(dir.resolve("world2"))) {
            ServerPlayer p = s.join("Steve", true);
            TownHallBlockEntity hall = hall(s, p);
            home(s, p);
            ExplorerFeature.setVisitorChance(s.level, hall, 100);
            assertEquals("brought a visitor home (give them any job token within a day)", trip(s, p, hall));
            List<SettlerEntity> visitors = Visitors.visitorsOf(s.level, hall);
            assertEquals(1, visitors.size());
            // It waits at the meeting spot: the Town Hall, as the village has no Trading Post bell.
            SettlerEntity visitor = visitors.get(0);
            assertEquals(HALL, ExplorerAttachments.visitor(visitor).post());
            // This waits up to 100 rounds of 20 ticks for the visitor to report waiting at the
            // hall, then checks that it is within 5 blocks.
            for (int i = 0; i < 100 && !visitor.getActivity().startsWith("visiting: waiting at 0, 64, 5"); i++) s.ticks(20);
            assertTrue(visitor.blockPosition().closerThan(HALL, 5), visitor.blockPosition().toShortString());
        } finally {
            System.clearProperty("host.seed");
        }
    }

    @Test
    void aMapGoesIntoAStorageChestAndTheStructureIsMappedOnce() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            TownHallBlockEntity hall = hall(s, p);
            // The portal at -30 64 -20 lies 30 west and 25 north of the hall; √(900+625) ≈ 39.05
            // gives the 39 blocks north-west in the outcome. The stone box then becomes the
            // storage room for the map.
            s.run(p, "place structure minecraft:ruined_portal -30 64 -20",
                    "fill 6 63 6 12 67 12 stone_bricks hollow",
                    "setblock 9 64 6 oak_door[half=lower,facing=north]", "setblock 9 65 6 oak_door[half=upper,facing=north]");
            s.place(p, "copper_chest", new BlockPos(10, 64, 10), Direction.NORTH);
            s.place(p, "chest", new BlockPos(11, 64, 8), Direction.NORTH);
            s.place(p, "dordera:storage_marker", new BlockPos(8, 64, 8), Direction.NORTH);
            assertEquals("brought back a map to a Ruined Portal 39 blocks north-west", trip(s, p, hall));
            assertTrue(s.output().contains("Your explorer brought back a map to a Ruined Portal, 39 blocks north-west."
                    + " It is in the chest at 11, 64, 8."));
            // Exactly one filled map ends up in the chest at 11 64 8.
            assertEquals(1, StorageRooms.countOf(s.level, List.of(new BlockPos(11, 64, 8)), Items.FILLED_MAP));
            HallDirectory.Entry entry = HallDirectory.get(s.level).find(HALL);
            // With the portal already mapped, no unmapped structure is left for this hall.
            assertNull(ExplorerMaps.findUnmapped(s.level, hall, entry));
        }
    }

    @Test
    void aVisitorIsHiredOnlyWithAFreeHomeBedAndLeavesWhenItsStayIsOver() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            p.setGameMode(false);
            TownHallBlockEntity hall = hall(s, p);
            SettlerEntity visitor = ExplorerFeature.spawnVisitor(s.level, hall, new BlockPos(3, 64, 3));
            assertNotNull(visitor);
            ItemStack token = new ItemStack(ModItems.GUARD_TOKEN, 2);
            p.setItemInHand(InteractionHand.MAIN_HAND, token);
            // Without a Home bed the hire is refused, and the settler stays a visitor with both
            // tokens left.
            Visitors.hire(visitor, p, InteractionHand.MAIN_HAND, (ProfessionTokenItem) ModItems.GUARD_TOKEN);
            assertEquals(Profession.VISITOR, visitor.getProfession());
            assertEquals(2, token.getCount());

            home(s, p);
            p.setItemInHand(InteractionHand.MAIN_HAND, token);
            // Once the Home exists, the same call makes it a guard and uses one token.
            Visitors.hire(visitor, p, InteractionHand.MAIN_HAND, (ProfessionTokenItem) ModItems.GUARD_TOKEN);
            assertEquals(Profession.GUARD, visitor.getProfession());
            assertEquals(1, token.getCount());
            assertFalse(Visitors.isVisitor(visitor));

            // A 20-tick stay ends quickly. The loop then waits up to 30 rounds of 20 ticks for the
            // second visitor to be removed.
            ExplorerFeature.setVisitorStayTicks(s.level, hall, 20);
            SettlerEntity second = ExplorerFeature.spawnVisitor(s.level, hall, new BlockPos(3, 64, 3));
            // The output is drained here so the search below sees only messages from the visitor's
            // stay.
            s.output();
            for (int i = 0; i < 30 && !second.isRemoved(); i++) s.ticks(20);
            assertTrue(second.isRemoved());
            assertTrue(s.output().contains("[chat] The visitor left."));
        }
    }
}
