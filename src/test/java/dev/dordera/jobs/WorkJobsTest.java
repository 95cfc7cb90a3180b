/*
 * Plays each working job through HostRun.play and checks its chat output and the event log. The
 * village helper builds a Town Hall and a small stone Storage Room with a copper chest and a
 * Storage Marker. For each stack given, it adds a give and a use aimed at that chest. settler
 * summons a settler and right-clicks it with a job token. Tests append their job sites to the
 * scene, run the clock and the report commands through play, and read the log with events(dir)
 * afterwards.
 */
package dev.dordera.jobs;

import static dev.dordera.HostRun.after;
import static dev.dordera.HostRun.events;
import static dev.dordera.HostRun.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.HostRun;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14 farmer, J15 lumberjack, J16 builder, J17 guard and J19 storage, played through the example host. */
class WorkJobsTest {
    @TempDir
    Path dir;

    /** A village with a Storage Room (3x3 stone room, copper chest at -11 65 -3, door east) holding {@code stock}. */
    private static List<String> village(String... stock) {
        // A mutable ArrayList so tests can append their sites. The hollow stone box spans -12..-8,
        // 64..67, -4..0, and the two breaks open its east wall at x -8 where the door goes.
        List<String> lines = new ArrayList<>(List.of(
                "give dordera:town_hall", "place 0 64 5",
                "fill -12 64 -4 -8 67 0 stone hollow", "break -8 65 -2", "break -8 66 -2",
                "give oak_door", "place -8 65 -2 east",
                "give copper_chest", "place -11 65 -3",
                "give dordera:storage_marker", "place -11 65 -1"));
        // One give-and-use pair per stack, each aimed at the copper chest at -11 65 -3.
        for (String item : stock) {
            Collections.addAll(lines, "give " + item, "use -11 65 -3");
        }
        return lines;
    }

    /** A settler with this job, made the way a player makes one. */
    private static List<String> settler(String token) {
        return List.of("summon dordera:settler 3 64 3", "tick step 5", "give dordera:" + token, "interact dordera:settler");
    }

    /**
     * Passes the scene list first and the extra commands after it, so they run in that order on
     * the world under the temp directory.
     */
    private String play(List<String> scene, String... lines) throws Exception {
        return HostRun.play(dir.resolve("world"), scene, lines);
    }

    @Test
    void theFarmerHarvestsReplantsDepositsAndFetchesSeeds() throws Exception {
        // Twelve ripe wheat plants stand on farmland, x 6..11 at z 8 and 9, with a Farm Marker
        // beside them and five seeds in storage.
        List<String> scene = village("wheat_seeds 5");
        Collections.addAll(scene, "fill 6 63 8 11 63 9 farmland", "fill 6 64 8 11 64 9 wheat[age=7]",
                "give dordera:farm_marker", "place 8 64 11");
        scene.addAll(settler("farmer_token"));
        String out = play(scene, "tick step 2400", "dordera storage", "dordera settlers");
        String log = events(dir);
        has(log, "took 5 Wheat Seeds from the Storage Room");
        for (int x = 6; x <= 11; x++) {
            assertTrue(log.contains("harvested and replanted at " + x + ", 64, 8")
                    && log.contains("harvested and replanted at " + x + ", 64, 9"), log);
        }
        // Twelve harvests bring at least 16 goods: the trip to the input chest, then seeds fetched again.
        has(log, "unloaded into storage at -11, 65, -3");
        // The first and last positions of the seed line must differ, which proves seeds were taken
        // twice: once at the start and again after the unload.
        assertTrue(log.indexOf(" Wheat Seeds from the Storage Room") < log.lastIndexOf(" Wheat Seeds from the Storage Room"), log);
        assertTrue(after(out, "dordera storage").contains("biggest stacks: Wheat "), out);
        // Twelve harvests are worth level 2.
        assertTrue(after(out, "dordera settlers").contains("Farmer (lvl 2): "), out);
    }

    @Test
    void theLumberjackFellsReplantsDepositsAndFetchesSaplings() throws Exception {
        List<String> scene = village("oak_sapling 8");
        Collections.addAll(scene, "fill -4 64 -8 -4 70 -8 oak_log", "fill -5 71 -9 -3 71 -7 oak_leaves",
                "fill 8 64 -8 8 65 -8 oak_log", "setblock 8 66 -8 oak_leaves",
                "give dordera:lumber_marker", "place 2 64 -6");
        scene.addAll(settler("lumberjack_token"));
        // The two breaks probe the felled base. Breaking -4 64 -8 must succeed because something
        // stands there, while -4 65 -8 above it must report no block.
        String out = play(scene, "tick step 1500", "dordera storage", "break -4 64 -8", "break -4 65 -8");
        String log = events(dir);
        // The 7-log trunk and the 2-log tree at 8 64 -8 add up to the 9 Oak Log expected in
        // storage.
        has(log, "took 8 Oak Sapling from the Storage Room", "walking to a tree at -4, 64, -8 (7 logs)",
                "felled a tree at -4, 64, -8 (carrying 14)", "carrying 16 items to storage at -11, 65, -3",
                "took 7 Oak Sapling from the Storage Room");
        assertTrue(after(out, "dordera storage").contains("biggest stacks: Oak Log 9"), out);
        // A sapling stands on the felled base, the trunk above it is gone.
        assertFalse(after(out, "break -4 64 -8").contains("Error"), out);
        assertTrue(after(out, "break -4 65 -8").contains("Error: there is no block at -4, 65, -8"), out);
    }

    @Test
    void theBuilderRaisesAChosenPlanLayerByLayer() throws Exception {
        List<String> scene = village("cobblestone 30");
        Collections.addAll(scene, "give dordera:build_marker", "place 8 64 12");
        // Nine uses step the plan choice from Small Home at 1 of 9 to the Wall segment at 9 of 9,
        // and the sneak-use then starts it.
        for (int i = 0; i < 9; i++) scene.add("use 8 64 12");
        Collections.addAll(scene, "sneak on", "use 8 64 12", "sneak off", "dordera build");
        scene.addAll(settler("builder_token"));
        String out = play(scene, "tick step 2000", "dordera build", "dordera settlers", "dordera storage");
        has(out, "[chat] Build Site #1: Small Home (1 of 9, needs ",
                "[chat] Build Site #1: Wall segment (9 of 9, needs 23 Cobblestone). Sneak-right-click to start",
                "[chat] Build Site #1 started: Wall segment. Builders will fetch 23 Cobblestone from the Storage Room.",
                "[chat] Build Site #1: Wall segment, 0 of 23 blocks placed (marker at 8, 64, 12).",
                "[chat] Build Site #1 finished: Wall segment.",
                "[chat] Build Site #1: Wall segment, finished (marker at 8, 64, 12); it stays as village ground.");
        // Experience from the 23 blocks: level 3.
        assertTrue(after(out, "dordera settlers").contains("Builder (lvl 3)"), out);
        // The 30 cobblestone in storage less the 23 the wall segment took leaves 7.
        assertTrue(after(out, "dordera storage").contains("biggest stacks: Cobblestone 7"), out);
        // Layer by layer: every block of the lowest layer before any of the next.
        String log = events(dir);
        int lastLow = log.lastIndexOf("placing Cobblestone at 8, 64, ");
        int firstMid = log.indexOf("placing Cobblestone at 8, 65, ");
        int lastMid = log.lastIndexOf("placing Cobblestone at 8, 65, ");
        int firstTop = log.indexOf("placing Cobblestone at 8, 66, ");
        // lastLow >= 0 requires that the bottom layer was placed at all. If the middle or top
        // layer is missing, firstMid or firstTop is -1 and the chain fails.
        assertTrue(lastLow >= 0 && lastLow < firstMid && lastMid < firstTop, log);
        has(log, "took 23 Cobblestone from storage for Build Site #1");
    }

    @Test
    void theBuilderBuildsWallColumnsAndRepairsABrokenBuilding() throws Exception {
        List<String> scene = village("cobblestone 64");
        scene.addAll(settler("builder_token"));
        // Breaking -10 67 -2 pierces the Storage Room roof at y 67, so the census reports a leak
        // and the builder must mend it within the next 1300 ticks.
        String out = play(scene, "dordera wall", "tick step 1500", "dordera build", "dordera wall stop", "dordera build",
                "break -10 67 -2", "tick step 1300", "dordera buildings");
        // 136 columns at 3 cobblestone each give the 408 announced.
        assertTrue(after(out, "dordera wall").contains("[chat] Wall started around Steve's village: 136 columns, 408 cobblestone,"), out);
        String progress = after(out, "dordera build");
        // The pattern accepts any count from 1 up with no leading zero, since how far the builder
        // gets is not fixed. (?s) lets .* span lines.
        assertTrue(progress.matches("(?s).*\\[chat] Wall: [1-9][0-9]* of 408 blocks placed.*"), progress);
        assertTrue(after(out, "dordera wall stop").contains("[chat] Wall cancelled: "), out);
        has(out, "[chat] No Build Sites in Steve's village.",
                "[chat] Storage Room #1 is no longer whole: Not enclosed: the room leaks near ",
                "[chat] Storage Room #1 repaired: Cobblestone at -10, 67, -2, whole again.");
        assertTrue(after(out, "dordera buildings").contains("Storage Room #1: OK"), out);
        String log = events(dir);
        has(log, "building the village wall: placing Cobblestone at ");
        assertTrue(log.contains("returned ") && log.contains(" leftover items to storage"), log);
    }

    @Test
    void theGuardFightsAMonsterAndSleepsInTheBarracks() throws Exception {
        List<String> scene = new ArrayList<>(List.of("give dordera:town_hall", "place 0 64 5",
                "fill 12 64 -4 16 67 0 stone hollow", "break 12 65 -2", "break 12 66 -2",
                "give oak_door", "place 12 65 -2 west", "give red_bed", "place 14 65 -1 north",
                "give dordera:guard_marker", "place 13 65 -3"));
        scene.addAll(settler("guard_token"));
        scene.addAll(List.of("dordera guards", "summon zombie 8 64 8"));
        // Eight ten-tick rounds each ask for the guard list, so one of those replies is expected
        // to catch the guard fighting.
        for (int i = 0; i < 8; i++) Collections.addAll(scene, "tick step 10", "dordera guards");
        // Seeded: after the fight the guard must stand within reach of the Barracks bed at nightfall.
        System.setProperty("host.seed", "5");
        String out;
        try {
            out = play(scene, "tick step 600", "kill zombie", "time set night", "tick step 400", "dordera guards");
        } finally {
            // Cleared in finally so the fixed seed cannot carry into other tests in the same JVM,
            // even when play throws.
            System.clearProperty("host.seed");
        }
        has(out, "[chat] Barracks #1 recognised: 3x3 room, 1 bed, door at 12, 65, -2.");
        // lists[1] holds the reply to the guards command issued right after the token, before the
        // zombie is summoned. The last element holds the reply after nightfall.
        String[] lists = out.split("> dordera guards\n");
        assertTrue(lists[1].contains("[chat] 1 guard in Steve's village:"), lists[1]);
        assertTrue(lists[1].matches("(?s).*\\): on watch  \\|  at -?\\d+, 64, -?\\d+  \\|  health 30/30  \\|  no bed.*"), lists[1]);
        has(out, "): fighting Zombie  |  at ");
        // No entity found means the zombie was already gone before the explicit kill.
        assertTrue(after(out, "kill zombie").contains("No entity was found"), out);
        String last = lists[lists.length - 1];
        has(last, "): sleeping  |  at 14, 65, -2 in Barracks #1  |  health ",
                "|  bed in Barracks #1  |  sleeping at 14, 65, -2");
    }

    @Test
    void storageShowsTheTenBiggestStacksTheChestsAndACopperGolem() throws Exception {
        // The first storage query runs before any room exists. Wheat 40 and bread 12 go into the
        // copper input chest at -13 65 -5, and nine more stacks into the plain chest at -11 65 -5.
        List<String> scene = new ArrayList<>(List.of("give dordera:town_hall", "place 0 64 5", "dordera storage",
                "fill -14 64 -6 -8 67 0 stone hollow", "break -8 65 -3", "break -8 66 -3",
                "give oak_door", "place -8 65 -3 east", "give copper_chest", "place -13 65 -5",
                "give chest", "place -11 65 -5", "give dordera:storage_marker", "place -12 65 -1",
                "give wheat 40", "use -13 65 -5", "give bread 12", "use -13 65 -5"));
        for (String stock : List.of("cobblestone 64", "oak_log 30", "dirt 20", "stone 19", "oak_planks 18",
                "carrot 17", "potato 16", "emerald 15", "apple 3")) {
            Collections.addAll(scene, "give " + stock, "use -11 65 -5");
        }
        String out = play(scene, "dordera storage", "hold empty", "use -12 65 -1",
                "summon copper_golem -10 65 -2", "dordera storage", "use -12 65 -1");
        String[] lists = out.split("> dordera storage\n");
        assertTrue(lists[1].contains("[chat] No storage yet: place a Storage Marker in a closed room with a copper chest"), lists[1]);
        String top = "Cobblestone 64, Wheat 40, Oak Log 30, Dirt 20, Stone 19, Oak Planks 18, Carrot 17, Potato 16, Emerald 15, Bread 12";
        // 52 waiting is the 40 wheat plus the 12 bread in the input chest, and the treasury of 15
        // matches the 15 emeralds stored.
        assertTrue(lists[2].contains("[chat] Storage Room #1: 1 chest, 33% full, 52 items waiting in the input chest, treasury 15 emeralds"), lists[2]);
        // Eleven kinds are stored but only ten are listed, largest first, so the 3 apples drop
        // out. The newline after Bread 12 proves nothing else follows on that line.
        assertTrue(lists[2].contains("[chat]  - biggest stacks: " + top + "\n"), lists[2]);
        assertFalse(lists[2].contains("copper golem"), lists[2]);
        // The golem line must appear only once a copper golem has been summoned, both in the
        // storage report and on the marker's later use.
        assertTrue(lists[3].contains("[chat]  - A copper golem is in here: it sorts without labels"), lists[3]);
        String use = after(out, "use -12 65 -1");
        has(use, "[chat] Storage Room #1: OK. 5x5 room, 1 copper chest, 1 other container, door at -8, 65, -3.");
        assertTrue(use.contains("[chat] 52 items waiting in the input chest.\n[chat] Holding: " + top + ".\n"), use);
        assertTrue(out.substring(out.lastIndexOf("> use -12 65 -1")).contains("[chat] A copper golem is in here"), out);
    }
}
