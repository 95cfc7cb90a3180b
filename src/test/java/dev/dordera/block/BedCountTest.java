/*
 * Checks how a Town Hall's census counts beds by building them with commands on a live server and
 * reading the report's settlers line. Loose beds come first, then a guard room, then a Home room,
 * then a player's reservation. After each change the server runs 100 ticks so that a fresh census
 * stands before the line is compared.
 */
package dev.dordera.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which beds a census counts: any bed in the area until the first Home, then only Home and Barracks beds. */
class BedCountTest {
    @TempDir
    Path dir;

    /**
     * orElseThrow fails the test when the report has no line beginning with Settlers.
     */
    private static String bedLine(LiveServer s, TownHallBlockEntity hall) {
        return hall.report(s.level).stream().map(Component::getString).filter(l -> l.startsWith("Settlers: ")).findFirst().orElseThrow();
    }

    /**
     * Builds a 7 by 5 by 7 hollow plank box from (x, 63, z), with a door in the middle of its
     * north wall, the beds on the floor and the marker inside. Beds go every second block from x +
     * 1, with the foot at z + 4 and the head at z + 5. For x = 4, z = 4 and three beds they stand
     * at x 5, 7 and 9 with heads at z 9. A fourth bed would land at x + 7, past the far wall.
     */
    private static void room(LiveServer s, ServerPlayer p, int x, int z, String marker, int beds) {
        s.run(p, "fill " + x + " 63 " + z + " " + (x + 6) + " 67 " + (z + 6) + " oak_planks hollow",
                "setblock " + (x + 3) + " 64 " + z + " oak_door[half=lower,facing=south]",
                "setblock " + (x + 3) + " 65 " + z + " oak_door[half=upper,facing=south]");
        for (int i = 0; i < beds; i++) {
            int bx = x + 1 + 2 * i;
            s.run(p, "setblock " + bx + " 64 " + (z + 4) + " red_bed[part=foot,facing=south]",
                    "setblock " + bx + " 64 " + (z + 5) + " red_bed[part=head,facing=south]");
        }
        s.run(p, "setblock " + (x + 5) + " 64 " + (z + 2) + " " + marker);
    }

    @Test
    void bedsCountByWhereTheyStandAndWhoOwnsThem() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            // Three loose beds around the hall at the origin: one close at (5, -8), one far out at
            // (30, 0), and one at (14, -15).
            s.run(p, "setblock 0 64 0 dordera:town_hall",
                    "setblock 5 64 -8 red_bed[part=foot,facing=south]", "setblock 5 64 -7 red_bed[part=head,facing=south]",
                    "setblock 30 64 0 red_bed[part=foot,facing=south]", "setblock 30 64 1 red_bed[part=head,facing=south]",
                    "setblock 14 64 -15 red_bed[part=foot,facing=south]", "setblock 14 64 -14 red_bed[part=head,facing=south]");
            TownHallBlockEntity hall = (TownHallBlockEntity) s.level.getBlockEntity(new BlockPos(0, 64, 0));
            s.ticks(100);
            // Only the beds inside the town square count, its corners too, and two settlers may always live here.
            assertEquals("Settlers: 0 / 2   Settler beds: 2   Happiness: 0%", bedLine(s, hall));
            assertTrue(hall.isSettlerBed(new BlockPos(5, 64, -7)));
            assertFalse(hall.isSettlerBed(new BlockPos(30, 64, 1)));
            room(s, p, -12, -12, "dordera:guard_marker", 2);
            s.ticks(100);
            // The guard room at (-12, -12) adds its two beds at x -11 and -9, counted apart as
            // guards only.
            assertEquals("Settlers: 0 / 4   Settler beds: 4 (2 for guards only)   Happiness: 0%", bedLine(s, hall));
            // The Home room's first bed has its head at (5, 64, 9), the block reserved below.
            room(s, p, 4, 4, "dordera:home_marker", 3);
            s.ticks(100);
            // With a Home, the loose bed no longer counts.
            assertEquals("Settlers: 0 / 5   Settler beds: 5 (2 for guards only)   Happiness: 0%", bedLine(s, hall));
            assertFalse(hall.isSettlerBed(new BlockPos(5, 64, -7)));
            // Reserving that Home bed for Steve takes it off the settlers' count: five beds become
            // four, and the line shows it as +1 yours.
            hall.reserveBedForPlayer(s.level, new BlockPos(5, 64, 9), "Steve");
            s.ticks(100);
            assertEquals("Settlers: 0 / 4   Settler beds: 4 (2 for guards only) (+1 yours)   Happiness: 0%", bedLine(s, hall));
            assertFalse(hall.isSettlerBed(new BlockPos(5, 64, 9)));
        }
    }
}
