/*
 * Checks VillageArea.compute with the hall at the origin: a square around the hall, extended by
 * roads of several block types that start at its edge, by yards around buildings and by work
 * spots. It also covers contains, isBoundary, isRoadOnly and claimable with a tolerance of 8, and
 * shows a broken building dropping out of the land.
 */
package dev.dordera.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The village land: the hall's square, roads of the road blocks, building yards and work spots. */
class VillageAreaTest {
    private static final BlockPos HALL = new BlockPos(0, 64, 0);

    @TempDir
    Path dir;

    private static VillageArea compute(LiveServer s, List<Building> buildings, List<BlockPos> farms) {
        // With 16, the square runs from −16 to 16 on each axis.
        return VillageArea.compute(s.level, HALL, 16, 8, buildings, farms, List.of(), null);
    }

    @Test
    void theSquareAndEveryRoadMaterialMakeTheLand() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            VillageArea square = compute(s, List.of(), List.of());
            // 2 × 16 + 1 = 33.
            assertEquals("33 x 33 blocks", square.sizeText());
            assertTrue(square.contains(new BlockPos(16, 64, -16)));
            assertFalse(square.contains(new BlockPos(17, 64, 0)));
            assertFalse(square.contains(new BlockPos(0, 97, 0)));
            // isBoundary takes x and z; x 16 is the square's edge and x 15 is not.
            assertTrue(square.isBoundary(16, 3));
            assertFalse(square.isBoundary(15, 3));
            // Four 10-block strips, one leaving each side of the square at y 63, each of a
            // different material.
            s.run(p, "fill 17 63 0 26 63 0 stone_bricks", "fill -17 63 0 -26 63 0 cut_copper",
                    "fill 0 63 17 0 63 26 cobblestone", "fill 0 63 -17 0 63 -26 dirt_path");
            VillageArea roads = compute(s, List.of(), List.of());
            // 4 strips × 10 blocks = 40 road blocks.
            assertEquals(40, roads.roadCount());
            // The roads reach 26 and the land 2 beyond, to 28: 2 × 28 + 1 = 57.
            assertEquals("57 x 57 blocks", roads.sizeText());
            assertTrue(roads.contains(new BlockPos(28, 64, 0)));
            assertTrue(roads.isRoadOnly(28, 2));
            assertFalse(roads.contains(new BlockPos(29, 64, 0)));
            // Only strips along the roads join the land, not the corners between them.
            assertFalse(roads.contains(new BlockPos(26, 64, 3)));
            // Markers may go within 8 blocks of a road strip (2 beside the road), not of the hull's empty corners.
            assertTrue(roads.claimable(new BlockPos(36, 64, 0), 8));
            assertFalse(roads.claimable(new BlockPos(37, 64, 0), 8));
            assertFalse(roads.claimable(new BlockPos(27, 64, 27), 8));
        }
    }

    @Test
    void aRoadMustStartAtTheEdgeBeLongEnoughOpenAndLevel() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            // Five strips, each breaking a different road rule except the first four tiles going
            // east.
            s.run(p, "fill 0 63 -19 0 63 -30 dirt_path", // starts two blocks off the edge
                    "fill -17 63 0 -18 63 0 dirt_path", // two tiles only
                    "fill 0 63 17 0 63 26 dirt_path", "setblock 0 64 17 oak_planks", // covered where it starts
                    "fill 17 63 0 20 63 0 dirt_path", // four tiles, then a step up of two blocks
                    "fill 21 64 0 25 65 0 dirt_path");
            VillageArea area = compute(s, List.of(), List.of());
            // Only the four east tiles, 17 to 20, count as road.
            assertEquals(4, area.roadCount());
            // The east edge moves from 16 to 20 + 2 = 22, so the width is 16 + 22 + 1 = 39.
            assertEquals("39 x 33 blocks", area.sizeText());
        }
    }

    @Test
    void wholeBuildingsAndWorkSpotsAddTheirYards() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            s.join("Steve", true);
            // A Home whose box spans x 30 to 34 and z 0 to 4.
            Building home = new Building(MarkerType.HOME, 1, new BlockPos(32, 64, 2), new BoundingBox(30, 64, 0, 34, 66, 4),
                    25, List.of(), List.of(), List.of(), List.of(), null, Building.State.OK, "", 0L);
            VillageArea area = compute(s, List.of(home), List.of(new BlockPos(0, 64, -30)));
            // The interior grows by the yard and one more: 21..43.
            assertTrue(area.contains(new BlockPos(43, 64, 0)));
            assertFalse(area.contains(new BlockPos(44, 64, 0)));
            // The work spot at z −30 takes in z −38, 8 further out.
            assertTrue(area.contains(new BlockPos(0, 64, -38)));
            assertFalse(area.claimable(new BlockPos(0, 64, -38), 8));
            // 43 + 8 = 51, the far end of the tolerance past the Home's land.
            assertTrue(area.claimable(new BlockPos(51, 64, 0), 8));
            VillageArea broken = compute(s, List.of(home.broken("leak", 5L)), List.of());
            // The same Home marked broken adds no land at x 30.
            assertFalse(broken.contains(new BlockPos(30, 64, 0)));
        }
    }
}
