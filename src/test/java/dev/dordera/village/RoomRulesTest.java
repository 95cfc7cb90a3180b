/*
 * Checks room recognition through MarkerType.scan on plank boxes built by command. The marker's
 * flood fill must find a closed room of allowed size with a door, and each type then adds its own
 * need: a bed for a Home, a copper chest for a Storage Room, a size cap for an Outpost. The
 * helpers build a hollow box, a two-block door and a two-block bed. scan turns a Result into "OK "
 * or "NO " and its message, so each test can match on a prefix.
 */
package dev.dordera.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Room recognition: the flood fill's enclosure, size and door rules, and each room type's own need. */
class RoomRulesTest {
    @TempDir
    Path dir;

    /** A hollow plank box whose inside is {@code inside} x {@code inside}, 3 high, floor at y 64. */
    private static void box(LiveServer s, ServerPlayer p, int x, int z, int inside) {
        // The walls sit at x and x + far, so the inside runs x + 1 to x + inside; with x 20 and
        // inside 5 the walls are at 20 and 26 and the inside is 21 to 25. The floor at 63 and the
        // ceiling at 67 leave y 64 to 66 open.
        int far = inside + 1;
        s.run(p, "fill " + x + " 63 " + z + " " + (x + far) + " 67 " + (z + far) + " oak_planks hollow");
    }

    private static void door(LiveServer s, ServerPlayer p, int x, int z) {
        // Both halves are set by hand at y 64 and 65; when x or z lies on a wall, the door
        // replaces those wall blocks.
        s.run(p, "setblock " + x + " 64 " + z + " oak_door[half=lower,facing=south]",
                "setblock " + x + " 65 " + z + " oak_door[half=upper,facing=south]");
    }

    private static void bed(LiveServer s, ServerPlayer p, int x, int z) {
        // The foot goes at z and the head at z + 1, both facing south.
        s.run(p, "setblock " + x + " 64 " + z + " red_bed[part=foot,facing=south]",
                "setblock " + x + " 64 " + (z + 1) + " red_bed[part=head,facing=south]");
    }

    private static String scan(LiveServer s, MarkerType type, BlockPos marker) {
        BuildingScanner.Result r = type.scan(s.level, marker, 1);
        return (r.ok() ? "OK " : "NO ") + r.message();
    }

    @Test
    void aHomeIsAClosedRoomWithABedAndADoor() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            BlockPos marker = new BlockPos(24, 64, 24);
            box(s, p, 20, 20, 5);
            s.run(p, "setblock 24 64 24 dordera:home_marker");
            // The box has no door yet, so the door rule is the first to fail.
            assertTrue(scan(s, MarkerType.HOME, marker).startsWith("NO No door"));
            door(s, p, 23, 20);
            assertTrue(scan(s, MarkerType.HOME, marker).startsWith("NO A Home needs a bed"));
            bed(s, p, 22, 24);
            BuildingScanner.Result ok = MarkerType.HOME.scan(s.level, marker, 1);
            assertTrue(ok.ok(), ok.message());
            assertEquals("5x5 room", ok.building().sizeText());
            // The bed's foot is at z 24 and its head at z 25, and the building lists the head
            // position.
            assertEquals(java.util.List.of(new BlockPos(22, 64, 25)), ok.building().beds());
            assertEquals(new BlockPos(23, 64, 20), ok.building().door());
            // A hole in the roof opens the room to the sky.
            s.run(p, "setblock 22 67 22 air");
            // y 67 is the ceiling, so this hole is in the roof over the inside.
            assertTrue(scan(s, MarkerType.HOME, marker).startsWith("NO Not enclosed: the room leaks near 22, "));
            // A marker with no open side cannot scan at all.
            s.run(p, "fill 40 64 40 42 66 42 stone", "setblock 41 65 41 dordera:home_marker");
            assertTrue(scan(s, MarkerType.HOME, new BlockPos(41, 65, 41)).startsWith("NO The marker is buried"));
        }
    }

    @Test
    void roomsHaveAMinimumAndAMaximumSize() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            // An inside of 2x2, one short of the minimum on each side.
            box(s, p, 20, 20, 2);
            door(s, p, 21, 20);
            assertTrue(scan(s, MarkerType.HOME, new BlockPos(22, 64, 22)).startsWith("NO Too small: the inside must be at least 3x3"));
            box(s, p, -60, -60, 34);
            door(s, p, -50, -60);
            assertTrue(scan(s, MarkerType.HOME, new BlockPos(-55, 64, -55)).startsWith("NO Too big: the inside is 33 wide"));
            // An Outpost is a shelter of at most 5x5 inside.
            box(s, p, 60, 60, 6);
            door(s, p, 63, 60);
            bed(s, p, 62, 64);
            assertTrue(scan(s, MarkerType.OUTPOST, new BlockPos(65, 64, 65)).startsWith("NO An Outpost is a small shelter: the inside is 6x6"));
            box(s, p, 80, 60, 5);
            door(s, p, 83, 60);
            bed(s, p, 82, 64);
            // A 5x5 inside passes, and the first Outpost is numbered 1.
            assertTrue(scan(s, MarkerType.OUTPOST, new BlockPos(84, 64, 64)).startsWith("OK Outpost #1 recognised: 5x5 room, 1 bed"));
        }
    }

    @Test
    void eachRoomTypeHasItsOwnNeedAndDoorsSplitRooms() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            box(s, p, 20, 20, 5);
            door(s, p, 23, 20);
            s.run(p, "setblock 22 64 24 chest");
            BlockPos marker = new BlockPos(24, 64, 24);
            // The same room fails in a different way for each type: a plain chest is not enough
            // for storage, and there is no bed for a Barracks.
            assertTrue(scan(s, MarkerType.STORAGE, marker).startsWith("NO A Storage Room needs a copper chest"));
            assertTrue(scan(s, MarkerType.GUARD, marker).startsWith("NO A Barracks needs at least one bed"));
            s.run(p, "setblock 21 64 24 copper_chest");
            BuildingScanner.Result storage = MarkerType.STORAGE.scan(s.level, marker, 1);
            // The copper chest becomes the input and the plain chest a container.
            assertEquals(java.util.List.of(new BlockPos(21, 64, 24)), storage.building().inputs());
            assertEquals(java.util.List.of(new BlockPos(22, 64, 24)), storage.building().containers());
            // An inner wall with a door makes the bedroom behind it a room of its own.
            box(s, p, 40, 20, 5);
            door(s, p, 43, 20);
            // An inner wall at z 23 splits the inside into a front part, z 21 to 22, and a back
            // part, z 24 to 25; the door set in it keeps the back part its own room.
            s.run(p, "fill 41 64 23 45 66 23 oak_planks");
            door(s, p, 43, 23);
            bed(s, p, 42, 24);
            BlockPos front = new BlockPos(45, 64, 21);
            String home = scan(s, MarkerType.HOME, front);
            // The marker stands in the front part, so the bed behind the inner door does not count
            // for this room.
            assertTrue(home.startsWith("NO A Home needs a bed in this room"), home);
            assertFalse(MarkerType.FARM.isScanned());
            // FARM is not a scanned type, and scan returns a fixed message instead of filling.
            assertEquals("NO Farm markers do not make buildings.", scan(s, MarkerType.FARM, front));
        }
    }
}
