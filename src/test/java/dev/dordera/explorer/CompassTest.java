/*
 * Checks Compass: the eight-way bearing and rounded block distance between two positions, rotation
 * through the eight points with wraparound, lookup by name with a fallback to NORTH, and the yaw
 * of a point.
 */
package dev.dordera.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class CompassTest {

    @Test
    void bearingsAndDistancesDescribePlaces() {
        BlockPos hall = new BlockPos(0, 64, 0);
        // The offset 291 east and 291 north gives √(2·291²) ≈ 411.5, reported as 412. Negative z
        // counts as north.
        assertEquals("412 blocks north-east", Compass.describe(hall, new BlockPos(291, 70, -291)));
        assertEquals(Compass.SOUTH, Compass.towards(hall, new BlockPos(0, 64, 9)));
        assertEquals(Compass.WEST, Compass.towards(hall, new BlockPos(-9, 64, 0)));
        // When both positions are the same there is no direction, and NORTH comes back.
        assertEquals(Compass.NORTH, Compass.towards(hall, hall));
        // The offset of 2 east and 1 south lies about 26.6° from east. That is past half of a 45°
        // sector, so it reads as south-east.
        assertEquals(Compass.SOUTH_EAST, Compass.towards(hall, new BlockPos(2, 64, 1)));
    }

    @Test
    void rotationWrapsAndNamesFallBackToNorth() {
        // Rotating one step back from NORTH wraps round to NORTH_WEST.
        assertEquals(Compass.NORTH_WEST, Compass.NORTH.rotate(-1));
        assertEquals(Compass.NORTH, Compass.NORTH_WEST.rotate(1));
        assertEquals(Compass.SOUTH, Compass.byName("SOUTH"));
        assertEquals(Compass.NORTH, Compass.byName("up"));
        // SOUTH gives yaw 0, matching Minecraft, where yaw 0 faces positive z.
        assertEquals(0.0F, Compass.SOUTH.yaw(), 1e-4);
    }
}
