/*
 * Tests, each on its own live server in a temporary world, that blueprints list their placements
 * bottom layer first, with solid blocks ahead of non-solid ones on a layer and the zero-offset
 * anchor at the end. The tests also check what a plan bills, how the menu and the wall and road
 * choices pick a plan, and how a started site hands out targets. Every result is checked against
 * blocks set by commands and read back from the level. The last test counts the wall's columns and
 * drops from that count whatever already stands.
 */
package dev.dordera.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.feature.BuilderFeature;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Build order: lowest layer first, what hangs on a neighbour after the solid blocks, the anchor last; the bill; the wall's columns. */
class BuildOrderTest {
    /**
     * JUnit supplies a fresh temporary directory for each test, so no world carries over from one
     * test to the next.
     */
    @TempDir
    Path dir;

    @Test
    void plansAreOrderedLayerByLayerWithTheAnchorLastAndBillOnlyFirstHalves() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            for (Blueprint plan : List.of(Blueprint.SMALL_HOME, Blueprint.WATCHTOWER, Blueprint.FARM, Blueprint.WELL)) {
                List<Blueprint.Placement> blocks = plan.blocks();
                // A plan is anchored only when one placement sits at offset zero; only then is the
                // last placement left out of the order check and required to be that anchor.
                boolean anchored = blocks.stream().anyMatch(b -> b.offset().equals(BlockPos.ZERO));
                // For anchored plans the loop stops one pair short, so the anchor at the end is
                // not held to the layer order.
                for (int i = 1; i < blocks.size() - (anchored ? 1 : 0); i++) {
                    Blueprint.Placement a = blocks.get(i - 1), b = blocks.get(i);
                    // Each pair must rise in y, or stay on one y without a solid-rendering block
                    // after a non-solid one; a torch then stone on the same layer would fail.
                    assertTrue(a.offset().getY() < b.offset().getY() || a.offset().getY() == b.offset().getY()
                            && (a.state().isSolidRender() || !b.state().isSolidRender()), plan.id() + " at " + i);
                }
                // For an unanchored plan this asserts the last placement is not at zero, which
                // holds because no placement is.
                assertEquals(anchored, blocks.get(blocks.size() - 1).offset().equals(BlockPos.ZERO), plan.id());
            }
            // The upper door half and the bed head are not billed.
            assertEquals(77, Blueprint.SMALL_HOME.blocks().size());
            // blockCount counts only billed placements: 77 listed minus the two unbilled halves
            // gives 75.
            assertEquals(75, Blueprint.SMALL_HOME.blockCount());
            Map<Item, Integer> bill = Blueprint.SMALL_HOME.bill();
            assertEquals(46, bill.get(Items.COBBLESTONE));
            assertEquals(25, bill.get(Items.OAK_PLANKS));
            assertEquals(1, bill.get(Items.OAK_DOOR));
            // Overrides bill another item: farmland costs dirt, wheat costs seeds.
            assertEquals(Map.of(Items.DIRT, 23, Items.WHEAT_SEEDS, 23, Items.WATER_BUCKET, 1,
                    dev.dordera.registry.ModBlocks.FARM_MARKER.asItem(), 1), Blueprint.FARM.bill());
            // The entry with count zero is left out of the text, so only the door is named.
            assertEquals("1 Oak Door", Blueprint.billText(Map.of(Items.OAK_DOOR, 1, Items.DIRT, 0)));
            // The menu: nine choices, then back to nothing; walls and roads face away from the hall.
            assertEquals(Blueprint.STORAGE_ROOM, Blueprint.next(Blueprint.SMALL_HOME));
            assertNull(Blueprint.next(Blueprint.WALL_NORTH_SOUTH));
            // The target lies 3 east and 10 south of the hall, mostly along z, and the expected
            // wall runs east-west, across that offset.
            assertEquals(Blueprint.WALL_EAST_WEST, Blueprint.wallFor(new BlockPos(0, 64, 0), new BlockPos(3, 64, 10)));
            // Here the target lies mostly along x, and the expected road runs east-west, along the
            // offset.
            assertEquals(Blueprint.ROAD_EAST_WEST, Blueprint.roadFor(new BlockPos(0, 64, 0), new BlockPos(10, 64, 3)));
        }
    }

    @Test
    void aStartedSiteHandsOutItsBlocksBottomUpAndTheMarkerCellLast() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            BlockPos marker = new BlockPos(10, 64, 10);
            // The marker block goes in first, since the site and the job are keyed to the marker's
            // position.
            s.run(p, "setblock 10 64 10 dordera:build_marker");
            BuildSites data = BuildSites.get(s.level);
            // The chosen WELL site is marked started before it is stored, so the job below treats
            // it as live work.
            data.put(data.choose(marker, new BlockPos(0, 64, 5), Blueprint.WELL).started());
            BuildWork.SiteJob job = new BuildWork.SiteJob(marker);
            assertTrue(job.hasWork(s.level));
            // Before anything is placed, 16 cobblestone are still due.
            assertEquals(16, job.remaining(s.level).get(Items.COBBLESTONE));
            List<BlockPos> order = new ArrayList<>();
            // Each call gets a new empty set, and each target is placed before the next call, so
            // the job sees the world change; the loop ends when next returns null.
            for (BuildWork.Target t = job.next(s.level, marker, new HashSet<>()); t != null; t = job.next(s.level, marker, new HashSet<>())) {
                order.add(t.pos());
                BuildWork.place(s.level, t);
                // This guards the loop: a 31st target fails at once instead of looping on.
                assertTrue(order.size() <= 30);
            }
            assertEquals(30, order.size());
            // The last target is left out of the height check because the marker cell comes last,
            // whatever its height.
            for (int i = 1; i < order.size() - 1; i++) {
                assertTrue(order.get(i - 1).getY() <= order.get(i).getY(), order.toString());
            }
            // The water goes where the marker stood, once everything else is in.
            assertEquals(marker, order.get(29));
            assertEquals(Blocks.WATER, s.level.getBlockState(marker).getBlock());
            assertFalse(job.hasWork(s.level));
            // A block in the way of an unstarted plan is named.
            s.run(p, "setblock 30 64 30 dordera:build_marker", "setblock 31 64 31 stone");
            assertEquals("there is Stone at 31, 64, 31", BuildWork.obstacle(s.level, Blueprint.WELL, new BlockPos(30, 64, 30)));
        }
    }

    @Test
    void aRestartedWallLeavesOutWhatStands() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            s.place(p, "dordera:town_hall", new BlockPos(0, 64, 5), Direction.NORTH);
            TownHallBlockEntity hall = (TownHallBlockEntity) s.level.getBlockEntity(new BlockPos(0, 64, 5));
            // Three blocks per column, y 64 to 66: 128 × 3 = 384 cobblestone.
            assertTrue(BuilderFeature.startWall(s.level, hall).getString().contains(": 128 columns, 384 cobblestone"));
            // The wall is stopped so that the next start counts the columns again from the world.
            BuilderFeature.stopWall(s.level, hall);
            // One column stands whole, the next has its lowest block: 3 + 1 of the 384 stand.
            LongIterator it = hall.getArea().boundaryColumns().iterator();
            // The first two boundary columns in iteration order; each is a packed long that
            // unpackX and unpackZ split.
            long whole = it.nextLong(), part = it.nextLong();
            s.run(p, "fill " + VillageArea.unpackX(whole) + " 64 " + VillageArea.unpackZ(whole) + " "
                    + VillageArea.unpackX(whole) + " 66 " + VillageArea.unpackZ(whole) + " cobblestone",
                    "setblock " + VillageArea.unpackX(part) + " 64 " + VillageArea.unpackZ(part) + " cobblestone");
            String again = BuilderFeature.startWall(s.level, hall).getString();
            // The whole column drops out, leaving 127; the part column stays but needs only 2: 384
            // − 3 − 1 = 380.
            assertTrue(again.contains(": 127 columns, 380 cobblestone"), again);
            // The player walls the rest: a builder looking for work finds the wall finished.
            for (it = hall.getArea().boundaryColumns().iterator(); it.hasNext();) {
                long c = it.nextLong();
                s.run(p, "fill " + VillageArea.unpackX(c) + " 64 " + VillageArea.unpackZ(c) + " "
                        + VillageArea.unpackX(c) + " 66 " + VillageArea.unpackZ(c) + " cobblestone");
            }
            // Every job the hall still lists must have no next target once all columns are filled.
            for (BuildWork.Job job : BuildWork.jobs(s.level, hall)) assertNull(job.next(s.level, hall.getBlockPos(), new HashSet<>()));
            assertTrue(BuildWork.jobs(s.level, hall).isEmpty());
            assertTrue(BuilderFeature.wallJob(s.level, hall).progressText().startsWith("finished"));
        }
    }
}
