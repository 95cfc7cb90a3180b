/*
 * Drives each village job through HostRun.play as a list of player commands, then checks the
 * printed output and the event log read by events(dir). Shared command lists build the scenes:
 * FOUND places the Town Hall, HOUSE and TWO_BEDS add a closed room with beds, and VILLAGE joins
 * them with a Home Marker. STORAGE_ROOM and TRADING_POST add further spots. j24 and j26 play the
 * same world twice, so the second run sees what the first one saved, and j24 edits that save in
 * between.
 */
package dev.dordera.jobs;

import static dev.dordera.HostRun.count;
import static dev.dordera.HostRun.events;
import static dev.dordera.HostRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.Dordera;
import dev.dordera.HostRun;
import dev.dordera.feature.Features;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J1-J11 and J23-J26, each run through the example host as a player would. */
class VillageJobsTest {
    /**
     * Each test gets its own empty directory, so neither the world nor the dordera/events.log
     * beside it carries over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Every play call in a test uses this same subfolder, which is what lets j24 and j26 reopen a
     * world saved by an earlier call.
     */
    private Path world() {
        return dir.resolve("world");
    }

    /**
     * A 16-block town square around the hall at x 0 gives 16 blocks on each side plus the hall
     * column, the 33 x 33 that j4 expects.
     */
    private static final List<String> FOUND = List.of("give dordera:town_hall", "place 0 64 5");

    /** A 5x5 plank house east of the hall (inside 7..11, 64..66, 7..11), door on its north wall. */
    private static final List<String> HOUSE = List.of(
            "fill 6 63 6 12 67 12 oak_planks hollow",
            "setblock 9 64 6 oak_door[half=lower,facing=south]", "setblock 9 65 6 oak_door[half=upper,facing=south]");
    /**
     * Each bed is a foot and head pair, and both lie inside the house interior 7..11. j23 takes
     * only the first two commands, which leaves a single bed in the Home.
     */
    private static final List<String> TWO_BEDS = List.of(
            "setblock 8 64 10 red_bed[part=foot,facing=south]", "setblock 8 64 11 red_bed[part=head,facing=south]",
            "setblock 10 64 8 red_bed[part=foot,facing=north]", "setblock 10 64 7 red_bed[part=head,facing=north]");

    /** The hall, the house with two beds and its Home Marker. */
    private static final List<String> VILLAGE = Stream.of(FOUND, HOUSE, TWO_BEDS,
            List.of("hold dordera:home_marker", "place 10 64 10", "hold empty")).flatMap(List::stream).toList();

    /**
     * The registry checks read BuiltInRegistries in this JVM, so they rely on the play call above
     * having loaded the mod in the same process.
     */
    @Test
    void j1LoadingRegistersEverythingAndListsTheCreativeTab() throws Exception {
        String out = HostRun.play(world(), "dordera help");
        has(out, "Renderer: dordera:settler dev.dordera.client.SettlerRenderer dordera:textures/entity/settler.png",
                "Renderer: dordera:necromancer dev.dordera.client.NecromancerRenderer",
                "Renderer: dordera:risen_zombie ", "Renderer: dordera:risen_skeleton ",
                "Creative tab dordera:dordera \"Dordera\": 17 items", "dordera:town_hall Town Hall",
                "dordera:outpost_marker Outpost Marker", "dordera:builder_token Builder Token",
                "dordera:necromancer_spawn_egg Necromancer Spawn Egg",
                "[chat] /dordera wall - builders raise");
        // The load line prints once per process, as the game inits mods once.
        for (String id : List.of("town_hall", "home_marker", "build_marker")) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(Dordera.id(id)), id);
        }
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(Dordera.id("town_hall")));
        for (String id : List.of("settler", "necromancer", "risen_zombie", "risen_skeleton")) {
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(Dordera.id(id)), id);
        }
        assertEquals(4, Features.ALL.size());
    }

    /**
     * A sparse 50 MB events.log is in place before the run. Afterwards exactly one archive may
     * exist, named events- plus eight digits, a dash and six digits, and it must be larger than 50
     * MB. The live log must then hold only this run's few lines.
     */
    @Test
    void j2GreetingAndAnEventLogThatRollsOverPastItsCap() throws Exception {
        // A log grown to its 50 MB cap over earlier runs (sparse, so it takes no disk).
        Files.createDirectories(dir.resolve("dordera"));
        // setLength extends the file to 52,428,800 bytes (50 x 1024 x 1024) without writing any
        // data.
        try (RandomAccessFile grown = new RandomAccessFile(dir.resolve("dordera/events.log").toFile(), "rw")) {
            grown.setLength(50L * 1024 * 1024);
        }
        String out = HostRun.play(world(), "give dordera:town_hall", "place 0 64 5");
        has(out, "[chat] Dordera beta 0.9.3. Right-click a settler with an empty hand to see what it is doing.",
                "[chat] Found something odd? Type /dordera bug <what happened> and it goes straight into the beta log.");
        try (Stream<Path> files = Files.list(dir.resolve("dordera"))) {
            List<Path> archived = files.filter(f -> f.getFileName().toString().matches("events-\\d{8}-\\d{6}\\.log")).toList();
            assertEquals(1, archived.size());
            assertTrue(Files.size(archived.get(0)) > 50L * 1024 * 1024);
        }
        String log = events(dir);
        // Staying under 10,000 characters shows the live log started fresh instead of continuing
        // the 50 MB file.
        assertTrue(log.length() < 10_000);
        has(log, "[player Steve] joined at 0, 64, 0", "[village 0, 64, 5] Town Hall placed: village founded",
                "[player Steve] left at 0, 64, 0", "[server] stopping");
    }

    /**
     * The bug and the note get the same thanks, hence a count of 2. The bug is sent before any
     * hall exists, so its log line says no village, while the note names the village at 0, 64, 5.
     */
    @Test
    void j3FeedbackIsThankedAndLoggedWithThePosition() throws Exception {
        String out = HostRun.play(world(), "dordera bug the chest ate my bread", "give dordera:town_hall",
                "place 0 64 5", "dordera note lovely roads");
        assertEquals(2, count(out, "[chat] Thanks, logged with your position. Rowan will see it."));
        has(events(dir), "[player Steve] BUG at 0, 64, 0 (no village): the chest ate my bread",
                "[player Steve] NOTE at 0, 64, 0 (village at 0, 64, 5): lovely roads");
    }

    /**
     * A count of 2 expects the usage list once from bare dordera and once from dordera help. A
     * missing or a third copy of any line fails.
     */
    @Test
    void j25HelpListsEveryUsageLine() throws Exception {
        String out = HostRun.play(world(), "dordera", "dordera help");
        for (String cmd : List.of("status", "settlers", "villages", "buildings", "storage", "name <text>", "shrink",
                "bug <text>", "note <text>", "trade", "explorer", "guards", "build", "wall")) {
            assertEquals(2, count(out, "[chat] /dordera " + cmd + " - "), cmd);
        }
    }

    @Test
    void j4FoundingAVillage() throws Exception {
        String out = HostRun.play(world(), "dordera villages", "give dordera:town_hall", "place 0 64 5", "dordera villages");
        has(out, "[chat] 0 loaded village(s):",
                "[chat] Steve's village is founded! Your town square is the 33 x 33 blocks around this Town Hall",
                "[chat] 1 loaded village(s):",
                "[chat]  - Steve's village (Town Hall at 0, 64, 5)  33 x 33 blocks  pop 0/2  happiness 0%");
    }

    /**
     * Using the hall block and the status command both print the summary line, hence a count of 2.
     */
    @Test
    void j5TheVillageReportByHallAndCommand() throws Exception {
        String out = HostRun.play(world(), VILLAGE, "use 0 64 5", "dordera status");
        String report = "[chat] Steve's village: 37 x 33 blocks, 1 building, 0 road blocks, 0 settlers   (Town Hall at 0, 64, 5)";
        assertEquals(2, count(out, report));
        has(out, "[chat] Settlers: 0 / 2   Settler beds: 2   Happiness: 0%",
                "[chat] Homes: 1   Only beds inside Homes and Barracks count.", "[chat] Markers: home 1",
                "[chat] No Trading Post: put a Trade Marker next to a bell.", "[chat] Explorer range: 300 blocks.",
                "[chat] Raids repelled: 0", "[chat] No settlers yet: use a Settler Spawn Egg near the hall.");
    }

    /**
     * Three rename attempts are made. The first comes before any hall and is refused. The second
     * is 33 characters, over the 24 limit. The third is padded with spaces that are trimmed,
     * leaving the 15-character Oakridge Hollow.
     */
    @Test
    void j6RenameWithinTheLimits() throws Exception {
        String out = HostRun.play(world(), "dordera name Oakridge", "give dordera:town_hall", "place 0 64 5",
                "dordera name Oakridge Hollow by the Far Fields", "dordera name   Oakridge Hollow   ", "dordera villages");
        has(out, "You are not inside a Dordera village.", "A village name is 1 to 24 characters.",
                "[chat] Steve's village is now called Oakridge Hollow.",
                "[chat]  - Oakridge Hollow (Town Hall at 0, 64, 5)");
        has(events(dir), "[player Steve] renamed Steve's village to Oakridge Hollow");
    }

    @Test
    void j7BreakingTheHallDissolvesTheVillage() throws Exception {
        String out = HostRun.play(world(), "give dordera:town_hall", "place 0 64 5", "break 0 64 5",
                "dordera villages", "dordera status");
        has(out, "[chat] 0 loaded village(s):", "You are not inside a Dordera village.");
        has(events(dir), "[village 0, 64, 5] Town Hall removed: village dissolved");
    }

    /**
     * A dirt path along z 4 from x 17 to 40 starts one block past the square's east edge at x 16,
     * and the village then spans 59 blocks in x instead of 33. The teleports move the player off
     * to 80, 80 and back onto the road at x 38 and 35, which produces the leave and enter
     * messages.
     */
    @Test
    void j8RoadsCarryTheLandAndPlayersSeeTheEdge() throws Exception {
        String out = HostRun.play(world(), "fill 17 63 4 40 63 4 dirt_path", "give dordera:town_hall", "place 0 64 5",
                "tick step 1", "dordera villages", "tp 80 64 80", "tick step 20", "tp 38 64 4", "tick step 20",
                "tp 80 64 80", "tick step 20", "tp 35 64 4", "hold dordera:farmer_token", "tick step 20");
        has(out, "[chat]  - Steve's village (Town Hall at 0, 64, 5)  59 x 33 blocks",
                "[action bar] Leaving Steve's village", "[action bar] Entering Steve's village",
                "[particles] dust #d9895a 1.0", "[particles] dust #4fcf9a 1.0");
        // The player starts at 0, 64, 0, inside the square, and the first Entering message must
        // come before the first Leaving one.
        assertTrue(out.indexOf("[action bar] Entering") < out.indexOf("[action bar] Leaving"));
        // No edge is shown until a mod item is held.
        assertFalse(out.substring(0, out.indexOf("> hold dordera:farmer_token")).contains("[particles]"));
    }

    /** The other rooms and spots of J9 and J26 (a storage room west of the hall, a bell with a trade marker). */
    private static final List<String> STORAGE_ROOM = List.of(
            "fill -12 63 6 -6 67 12 oak_planks hollow",
            "setblock -9 64 6 oak_door[half=lower,facing=south]", "setblock -9 65 6 oak_door[half=upper,facing=south]",
            "setblock -10 64 10 copper_chest", "setblock -8 64 10 chest", "hold dordera:storage_marker", "place -9 64 11");
    /**
     * The Trade Marker sits directly north of the bell at z -5, and j9 lists it as a 1x1 Trading
     * Post.
     */
    private static final List<String> TRADING_POST = List.of("setblock 4 64 -4 bell", "hold dordera:trade_marker", "place 4 64 -5");

    /**
     * Every marker kind is laid out, some in rooms that qualify and some that must be refused. The
     * refused ones are a doorless room north-east of the hall and a Home Marker at 200, 64, 200,
     * outside any village. The Outpost hut near 100, 100 is accepted although it lies far from the
     * hall. Breaking the Home Marker at 10 64 10 drops the building count from 5 to 4.
     */
    @Test
    void j9MarkersMakeBuildingsAndSpotsAndRefuseWhatDoesNotFit() throws Exception {
        // Copied into an ArrayList because the list made by Stream.toList cannot be added to.
        List<String> input = new ArrayList<>(VILLAGE);
        input.add("dordera buildings");
        input.addAll(STORAGE_ROOM);
        input.addAll(TRADING_POST);
        input.addAll(List.of(
                // Barracks north-west, an Outpost hut out east, a doorless room north-east.
                "fill -12 63 -10 -6 67 -4 oak_planks hollow",
                "setblock -9 64 -4 oak_door[half=lower,facing=north]", "setblock -9 65 -4 oak_door[half=upper,facing=north]",
                "setblock -10 64 -8 red_bed[part=foot,facing=north]", "setblock -10 64 -9 red_bed[part=head,facing=north]",
                "hold dordera:guard_marker", "place -8 64 -8",
                "fill 100 63 100 104 66 104 oak_planks hollow",
                "setblock 102 64 100 oak_door[half=lower,facing=south]", "setblock 102 65 100 oak_door[half=upper,facing=south]",
                "setblock 101 64 102 red_bed[part=foot,facing=south]", "setblock 101 64 103 red_bed[part=head,facing=south]",
                "hold dordera:outpost_marker", "place 103 64 103",
                "hold dordera:farm_marker", "place -3 64 -3", "hold dordera:lumber_marker", "place 3 64 15",
                "fill 6 63 -10 12 67 -4 oak_planks hollow", "hold dordera:home_marker", "place 10 64 -8",
                "hold dordera:home_marker", "place 200 64 200",
                "hold empty", "use 10 64 10", "use -3 64 -3", "use 200 64 200", "dordera buildings",
                "break 10 64 10", "dordera buildings"));
        String out = HostRun.play(world(), input);
        has(out, "[chat] Home #1 recognised: 5x5 room, 2 beds, door at 9, 64, 6.",
                "[chat] From now on only beds inside Homes count toward how many settlers can live here.",
                "[chat] Storage Room #1 recognised: 5x5 room, 1 copper chest, 1 other container, door at -9, 64, 6.",
                "[chat] Trading Post recognised at the bell at 4, 64, -4.",
                "[chat] Barracks #1 recognised: 5x5 room, 1 bed, door at -9, 64, -4.",
                "[chat] Outpost #1 recognised: 3x3 room, 1 bed, door at 102, 64, 100.",
                "[chat] Registered with Steve's village. Farm Marker: farmers harvest",
                "[chat] Registered with Steve's village. Lumber Marker: lumberjacks fell",
                "[chat] No door: put a door in a wall so settlers can get in.",
                "[chat] The marker stays where it is. Fix the room, then right-click the marker to check again.",
                "[chat] No village here. It must be inside a village or within 8 blocks of its edge",
                "[chat] Home #1: OK. 5x5 room, 2 beds, door at 9, 64, 6.",
                "[chat] Part of Steve's village. Farm Marker:",
                "[chat] This marker is outside any village.",
                "[chat] 5 building(s):", "[chat]  - Home #1: OK  5x5 room, 2 bed(s), marker at 10, 64, 10",
                "[chat]  - Storage Room #1: OK  5x5 room, 1 copper chest(s), 1 other container(s), marker at -9, 64, 11",
                "[chat]  - Trading Post #1: OK  1x1 room, marker at 4, 64, -5",
                "[chat]  - Barracks #1: OK  5x5 room, 1 bed(s), marker at -8, 64, -8",
                "[chat]  - Outpost #1: OK  3x3 room, marker at 103, 64, 103", "[chat] 4 building(s):");
        // Only the output after the last buildings command is checked, since the earlier listings
        // did show Home #1.
        assertFalse(out.substring(out.lastIndexOf("> dordera buildings")).contains("Home #1"));
        has(events(dir), "Home #1 removed (marker gone)");
    }

    /**
     * Breaking 12 65 9 opens the house's east wall, which the fill ran to x 12, so the next census
     * reports a leak beside it at 13, 65, 9. It also drops the Home, the beds go from 2 to 0 and
     * the village shrinks back to 33 x 33. Setting the plank back restores all of it.
     */
    @Test
    void j10CensusCountsAndTellsOfBrokenAndMendedBuildings() throws Exception {
        String out = HostRun.play(world(), VILLAGE, "summon dordera:settler 3 64 3", "tick step 100", "dordera status",
                "break 12 65 9", "tick step 100", "dordera status", "setblock 12 65 9 oak_planks", "tick step 100",
                "dordera status");
        has(out, "[chat] Steve's village: 37 x 33 blocks, 1 building, 0 road blocks, 1 settler",
                "[chat] Settlers: 1 / 2   Settler beds: 2", "[chat] Jobs: Nitwit x1",
                "[chat] Home #1 is no longer whole: Not enclosed: the room leaks near 13, 65, 9.",
                "[chat] Steve's village: 33 x 33 blocks, 0 buildings", "[chat] Homes: 0 (+1 broken, not counting)",
                "[chat] Settlers: 1 / 2   Settler beds: 0", "[chat] Home #1 is whole again.");
        // The last line showing 2 beds must come after the mend message, so the restored count has
        // to be printed again and not only before the break.
        assertTrue(out.lastIndexOf("Settler beds: 2") > out.indexOf("is whole again"));
    }

    /**
     * With two beds and one settler, 3650 ticks must be long enough for a second settler to
     * arrive.
     */
    @Test
    void j11ASettlerArrivesWhileBedsAllow() throws Exception {
        String out = HostRun.play(world(), VILLAGE, "summon dordera:settler 3 64 3", "tick step 3650", "dordera settlers");
        has(out, "[chat] A new settler has arrived in your village.", "[chat] 2 settler(s):");
        has(events(dir), "GREW: a new settler arrived at ");
    }

    /**
     * Only the first bed pair goes into the Home; a second bed at -3 64 12..13 stands outside it.
     * At night the settler sleeps at 8, 64, 11. The player then uses the outside bed and, after
     * teleporting back, the Home bed, claiming both. The settler gets out, and status shows 0
     * settler beds plus 2 belonging to the player.
     */
    @Test
    void j23APlayersBedIsHisAndTheSettlerGetsOut() throws Exception {
        List<String> input = new ArrayList<>(FOUND);
        input.addAll(HOUSE);
        input.addAll(TWO_BEDS.subList(0, 2));
        input.addAll(List.of("hold dordera:home_marker", "place 10 64 10", "hold empty",
                "setblock -3 64 12 red_bed[part=foot,facing=south]", "setblock -3 64 13 red_bed[part=head,facing=south]",
                "summon dordera:settler 3 64 3", "time set night", "tick step 300", "dordera settlers",
                "use -3 64 13", "tp 0 64 0", "use 8 64 11", "dordera settlers", "tick step 100", "dordera status"));
        String out = HostRun.play(world(), input);
        has(out, "sleeping at 8, 64, 11", "[chat] The settler got out of your bed. It is yours from now on.",
                "gave up the bed at 8, 64, 11: it belongs to Steve", "[chat] Settlers: 1 / 2   Settler beds: 0 (+2 yours)");
        has(events(dir), "Steve now owns the bed at -3, 64, 13", "Steve now owns the bed at 8, 64, 11");
    }

    @Test
    void j24ALegacyVillageShrinksToTheNormalSquare() throws Exception {
        // This first run only founds the village and saves the world. toArray fits the varargs
        // form of play.
        HostRun.play(world(), FOUND.toArray(String[]::new));
        // The save of an older version: the hall stored only its 60-block "radius".
        Path file = world().resolve("level.dat");
        // The block entities sit under levels, then the dimension id, then block_entities. The
        // OrEmpty getters give empty values for a missing key, which would leave halls at 0 and
        // fail the check below.
        CompoundTag root = NbtIo.read(file);
        int halls = 0;
        for (Tag t : root.getCompoundOrEmpty("levels").getCompoundOrEmpty("minecraft:overworld").getListOrEmpty("block_entities")) {
            CompoundTag hall = (CompoundTag) t;
            if (hall.getStringOr("id", "").equals("dordera:town_hall")) {
                // The three newer keys are dropped and only radius 60 is kept, so the next load
                // must treat the hall as coming from an older save.
                hall.remove("base_radius");
                hall.remove("legacy_bounds");
                hall.remove("area");
                hall.putInt("radius", 60);
                halls++;
            }
        }
        // Exactly one hall must have been rewritten; otherwise the second run would start from an
        // unchanged save.
        assertEquals(1, halls);
        NbtIo.write(root, file);
        // Radius 60 gives 60 blocks on each side plus the hall column, 121 x 121. The farm marker
        // at 45, 64, 5 lies inside that square but outside the 16-block one. The first shrink
        // lists it, confirm goes ahead and reports it outside, and the third shrink says the
        // square is already normal.
        String out = HostRun.play(world(), "tick step 100", "dordera status", "dordera villages",
                "hold dordera:farm_marker", "place 45 64 5", "dordera shrink", "dordera shrink confirm", "dordera shrink");
        has(out, "[chat] Village bounds have changed: Steve's village keeps its old 60-block square until the founder runs /dordera shrink.",
                "[chat] This village still uses its old 60-block square.", "121 x 121 blocks",
                "[chat] Steve's village uses a 60-block town square. Shrinking it to 16 keeps whole buildings",
                "[chat] 1 marker would be outside: farm 45, 64, 5. Lay a road to them or move them, then run /dordera shrink confirm.",
                "[chat] Steve's village now uses the normal 16-block town square: ",
                "[chat] 1 marker(s) are now outside the village",
                "[chat] Steve's village already uses the normal 16-block town square");
    }

    /**
     * The first run builds everything: a second village at 0 64 100 renamed Brookside, two job
     * tokens, a started build plan, and a night's sleep. The second run on the same world only
     * sends queries, so every expected line must come from the saved state.
     */
    @Test
    void j26EverythingComesBackAfterARestart() throws Exception {
        List<String> input = new ArrayList<>(VILLAGE);
        input.addAll(STORAGE_ROOM);
        input.addAll(TRADING_POST);
        input.addAll(List.of("hold dordera:build_marker", "place -6 64 -10", "hold empty", "use -6 64 -10",
                "sneak on", "use -6 64 -10", "sneak off", "hold dordera:farm_marker", "place -3 64 -3",
                "summon dordera:settler 3 64 3", "summon dordera:settler -3 64 -1",
                "tp 3 64 2", "hold dordera:farmer_token", "interact dordera:settler",
                "tp -3 64 -2", "hold dordera:explorer_token", "interact dordera:settler",
                "give dordera:town_hall", "place 0 64 100", "tp 0 64 99", "dordera name Brookside", "tp 0 64 0",
                "tick step 300", "time set night", "tick step 300", "dordera settlers"));
        String before = HostRun.play(world(), input);
        // These checks make sure the explorer has left and a settler is housed before the restart;
        // otherwise the reload checks would prove nothing.
        has(before, "[chat] Your explorer set off ", "lives in Home #1");
        String out = HostRun.play(world(), "dordera villages", "dordera buildings", "dordera settlers", "dordera build",
                "dordera explorer", "dordera status");
        has(out, "[chat]  - Steve's village (Town Hall at 0, 64, 5)", "[chat]  - Brookside (Town Hall at 0, 64, 100)",
                "[chat]  - Home #1: OK  5x5 room, 2 bed(s), marker at 10, 64, 10",
                "[chat]  - Storage Room #1: OK  5x5 room, 1 copper chest(s)",
                "[chat]  - Trading Post #1: OK", "[chat]  - Build Site #1: OK",
                "[chat] Markers: storage 1, farm 1, home 1, trade 1, build 1",
                "Farmer (lvl 1): ", "lives in Home #1",
                "[chat] Build Site #1: Small Home, 0 of 75 blocks placed (marker at -6, 64, -10).",
                "[chat] Explorer away ", "Brookside");
    }
}
