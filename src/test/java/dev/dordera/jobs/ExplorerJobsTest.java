/*
 * Plays explorer and visitor scenarios through HostRun's command scripts and checks the chat lines
 * they print with has. One world is stopped and replayed to show that an explorer survives a
 * restart. A fixed seed makes the visitor scenario repeatable, and it is cleared afterwards.
 */
package dev.dordera.jobs;

import static dev.dordera.HostRun.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.HostRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20 explorers and J21 visitors, played from the example host. */
class ExplorerJobsTest {
    @TempDir
    Path dir;

    /**
     * This shared opening places a hall at 0 64 5, sets day, turns a summoned settler into an
     * explorer and empties the hand.
     */
    private static final List<String> EXPLORER = List.of(
            "give dordera:town_hall", "place 0 64 5", "time set day",
            "summon dordera:settler 2 64 3", "hold dordera:explorer_token", "interact dordera:settler", "hold empty");

    @Test
    void anExplorerBringsBackAMapToAPlacedStructureAndHandsItOver() throws Exception {
        // The village at 30 64 30 lies 30 east and 25 south of the hall, so its map reads 39
        // blocks south-east.
        String out = HostRun.play(dir.resolve("world"), EXPLORER,
                "place structure minecraft:village_plains 30 64 30",
                "tick step 100", "tick step 3600", "dordera explorer", "interact dordera:settler");
        has(out, "[chat] Your explorer set off ");
        assertTrue(out.contains("[chat] Your explorer brought back a map to a Village, 39 blocks south-east. "
                + "The explorer is holding it: right-click the explorer with an empty hand to take it."), out);
        has(out, "[chat] Last trip: brought back a map to a Village 39 blocks south-east",
                "[chat] The explorer hands you its Map to a Village.");
    }

    @Test
    void anAwayExplorerSurvivesARestartAndLinksTheVillageItWentToFind() throws Exception {
        Path world = dir.resolve("world");
        // A first hall at 120 64 5 is Steve's village, and the explorer's hall is placed at 0 64
        // 5. The run ends with stop while the explorer is still away.
        String out = HostRun.play(world,
                "tp 120 64 0", "give dordera:town_hall", "place 120 64 5", "tick step 120", "tp 0 64 0",
                "give dordera:town_hall", "place 0 64 5", "time set day",
                "summon dordera:settler 2 64 3", "hold dordera:explorer_token", "interact dordera:settler",
                "tick step 200", "stop");
        has(out, "[chat] Your explorer set off east to find Steve's village.");
        // The second run reopens the same world path, so the trip started before the restart
        // continues and then links the two villages.
        out = HostRun.play(world, "dordera explorer", "tick step 3900", "dordera explorer");
        has(out, "[chat] Explorer away east, back in 3 min.",
                "[chat] Your explorer found Steve's village 120 blocks east. The villages are linked.",
                "[chat] Linked: Steve's village (120 blocks E, 0 settlers)");
    }

    @Test
    void aVisitorWaitsIsRefusedWithoutAFreeHomeBedAndJoinsWithOne() throws Exception {
        System.setProperty("host.seed", "987654321");
        String out;
        try {
            out = HostRun.play(dir.resolve("world"), EXPLORER,
                    "fill -12 63 6 -6 67 12 stone_bricks hollow",
                    "setblock -9 64 6 oak_door[half=lower,facing=north]", "setblock -9 65 6 oak_door[half=upper,facing=north]",
                    "give red_bed", "place -10 64 9 east", "give dordera:home_marker", "place -8 64 10",
                    "tick step 3900", "dordera explorer", "tp 0 64 7", "interact dordera:settler",
                    "break -10 64 9", "hold dordera:farmer_token", "interact dordera:settler",
                    "hold red_bed", "place -10 64 9 east", "tick step 100",
                    "hold dordera:farmer_token", "interact dordera:settler");
        } finally {
            System.clearProperty("host.seed");
        }
        has(out, "[chat] Your explorer is back with a visitor. Give them any job token within a day",
                "[chat] Visitors: 1, waiting at the bell or the Town Hall.",
                "[chat] Visitor: I'll join if you give me a job (any token). Leaving in 20 min.",
                "[chat] No free bed in a Home. Build one and try again.",
                "[chat] The visitor joins Steve's village as a Farmer. They'll claim the bed in Home #1 tonight.");
    }
}
