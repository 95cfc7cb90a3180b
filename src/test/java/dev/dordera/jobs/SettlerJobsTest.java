package dev.dordera.jobs;

import static dev.dordera.HostRun.after;
import static dev.dordera.HostRun.count;
import static dev.dordera.HostRun.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.HostRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12 settlers and J13 the civilian routine, played through the example host. */
class SettlerJobsTest {
    @TempDir
    Path dir;

    @Test
    void aTokenSetsTheProfessionAndAnEmptyHandShowsTheStatus() throws Exception {
        String out = HostRun.play(dir.resolve("world"),
                "give dordera:town_hall", "place 0 64 5",
                "give dordera:settler_spawn_egg", "use 2 63 2",
                "summon dordera:settler 3 64 3",
                "tick step 5",
                "dordera settlers",
                "give dordera:farmer_token", "interact dordera:settler",
                "interact dordera:settler",
                "gamemode creative", "give dordera:guard_token",
                "interact dordera:settler", "interact dordera:settler",
                "dordera settlers");
        assertTrue(after(out, "dordera settlers").contains("2 settler(s):"), out);
        assertTrue(after(out, "dordera settlers").contains(
                "Nitwit (lvl 1): idle: no job yet (use a token on me)  |  happiness 50%  hunger 100%  health 20/20  carrying 0"
                + "  |  village at 0, 64, 5, no bed\n  (the line above 1 more time)"), out);
        // The survival token is used up: the second right-click comes with an empty hand and shows the status.
        String first = out.substring(out.indexOf("> give dordera:farmer_token"));
        assertTrue(first.contains("[action bar] This settler is now a Farmer."), out);
        assertTrue(after(first.substring(first.indexOf("> interact dordera:settler") + 5), "interact dordera:settler")
                .contains("[chat] Farmer (lvl 1): looking for farmer work  |  happiness 50%"), out);
        // In creative the token stays in hand: two right-clicks, two changes.
        String creative = out.substring(out.indexOf("> gamemode creative"));
        assertEquals(2, count(creative, "[action bar] This settler is now a Guard."), out);
        String list = creative.substring(creative.lastIndexOf("> dordera settlers"));
        assertTrue(list.contains("Guard (lvl 1): looking for guard work  |  happiness 50%  hunger 100%"), list);
        assertTrue(list.contains("Nitwit (lvl 1)"), list);
    }

    @Test
    void settlersGetHungryEatFromStorageThenFromThePackAndStarveWithoutFood() throws Exception {
        // Two settlers (the village is full, so none grows in) and two loaves in a chest by a Storage Marker.
        String out = HostRun.play(dir.resolve("world"),
                "give dordera:town_hall", "place 0 64 5",
                "give chest", "place 6 64 8", "give dordera:storage_marker", "place 7 64 8",
                "give bread 2", "use 6 64 8",
                "summon dordera:settler 6 64 6", "summon dordera:settler -8 64 -6",
                "tick step 75000", "dordera settlers",
                "tick step 40000", "dordera settlers",
                "tick step 20000", "dordera settlers");
        String[] lists = out.split("> dordera settlers\n");
        // Hunger falls one point a minute: below 40 the near one eats a loaf from storage and packs the other.
        assertTrue(lists[1].contains("ate from storage  |  happiness "), lists[1]);
        assertTrue(lists[1].contains("hunger 68%  health 20/20  carrying 1"), lists[1]);
        assertTrue(lists[1].contains("hungry: no food in the Storage Room or in any chest beside a Storage Marker"), lists[1]);
        assertTrue(lists[2].contains("ate from backpack  |  happiness "), lists[2]);
        assertTrue(lists[2].contains("carrying 0"), lists[2]);
        // The one without food starves, and its mood has sunk to the bottom.
        assertTrue(lists[2].contains("happiness 5%"), lists[2]);
        assertTrue(after(out, "tick step 20000").contains(
                "[chat] A nitwit has died of hunger. Keep food in a chest beside a Storage Marker."), out);
        assertTrue(lists[3].contains("1 settler(s):"), lists[3]);
        assertTrue(events(dir).contains("STARVING: no food anywhere in the village"));
    }

    @Test
    void settlersSleepAtNightWakeInTheMorningAndWalkBackIntoTheVillage() throws Exception {
        String out = HostRun.play(dir.resolve("world"),
                "give dordera:town_hall", "place 0 64 5",
                "give red_bed", "place 6 64 0 north", "summon dordera:settler 3 64 3", "tick step 20",
                "time set night", "tick step 300", "dordera settlers",
                "time set day", "tick step 100", "dordera settlers",
                // A road carries the village east; a settler stands out on it.
                "fill 17 63 5 40 63 5 dirt_path", "tick step 600",
                "summon dordera:settler 34 64 5", "tick step 20",
                // The road is gone: the settler out there is outside the village now.
                "fill 17 63 5 40 63 5 grass_block", "tick step 900", "dordera villages", "dordera settlers");
        String[] lists = out.split("> dordera settlers\n");
        assertTrue(lists[1].contains("sleeping at 6, 64, -1  |  happiness"), lists[1]);
        assertTrue(lists[1].contains("village at 0, 64, 5, bed at 6, 64, -1"), lists[1]);
        assertTrue(lists[2].contains("woke up  |  happiness"), lists[2]);
        assertTrue(after(out, "dordera villages").contains("33 x 33 blocks"), out);
        assertTrue(lists[3].contains("back inside the village  |  happiness"), lists[3]);
        assertTrue(events(dir).contains("wandered out of the village, walking back to the Town Hall at 0, 64, 5"));
    }
}
