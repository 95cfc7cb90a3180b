/*
 * Plays one Trader through HostRun.play. The scene is a Town Hall, a Storage Room with a copper
 * input chest and two more chests, a bell with a Trade Marker beside it, and a settler given the
 * trader token. The first trade query comes before any stock is stored, and the second after one
 * emerald has bought 16 wheat. The chat output and the event log are then checked with has.
 */
package dev.dordera.jobs;

import static dev.dordera.HostRun.has;

import dev.dordera.HostRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: a Trader at a Trading Post, played from the example host. */
class TradeJobsTest {
    @TempDir
    Path dir;

    @Test
    void aTraderSellsFromStorageSortsTheInputChestAndStandsAtTheBell() throws Exception {
        // The item frame holding bread marks the chest at 7 64 10 as where the 16 bread from the
        // copper chest is sorted. The emerald the player pays ends up in the chest at 11 64 8,
        // which holds the wheat.
        String out = HostRun.play(dir.resolve("world"),
                "give dordera:town_hall", "place 0 64 5",
                // A Storage Room: a closed room with a door, a copper input chest and two chests.
                "fill 6 63 6 12 67 12 stone_bricks hollow",
                "setblock 9 64 6 oak_door[half=lower,facing=north]", "setblock 9 65 6 oak_door[half=upper,facing=north]",
                "give copper_chest", "place 10 64 10", "give chest", "place 11 64 8", "give chest", "place 7 64 10",
                "give dordera:storage_marker", "place 8 64 8",
                "setblock 3 64 2 bell", "give dordera:trade_marker", "place 3 64 3",
                "dordera trade",
                "hold empty", "give wheat 64", "use 11 64 8",
                // An item frame with bread on the chest at 7 64 10 labels it.
                "hold item_frame", "sneak on", "use 7 64 10", "sneak off", "hold bread", "interact minecraft:item_frame",
                "hold empty", "give bread 16", "use 10 64 10",
                "summon dordera:settler 2 64 3", "hold dordera:trader_token", "interact dordera:settler",
                "hold empty", "interact dordera:settler",
                "give emerald 1", "trade 1", "close",
                "dordera trade",
                "tp 3 64 4", "time set day", "tick step 400", "tick step 400", "dordera settlers");
        // The figures fit lots of 16 above the reserve of 32: 64 wheat gives (64-32)/16 = 2
        // trades, and after one sale the 48 left give (48-32)/16 = 1.
        has(out, "[chat] Nothing to trade: nothing in the Storage Room is above the reserve of 32",
                "[trade] 1: 1 Emerald -> 16 Wheat (0/2)", "sold 16 Wheat to Steve for 1 emerald; 48 Wheat left",
                "[chat] Trading Post at the bell at 3, 64, 2; treasury 1 emerald.",
                "[chat]  - the village sells 1 Emerald -> 16 Wheat (1 trade left)",
                "[action bar] The Trader is in the Storage Room; back when the copper chest is empty.",
                "Trader (lvl 1): at the Trading Post by the bell at 3, 64, 2");
        String log = HostRun.events(dir);
        has(log, "sorted 16 Bread into the container at 7, 64, 10", "sorted 1 Emerald into the container at 11, 64, 8");
    }
}
