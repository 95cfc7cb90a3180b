/*
 * Plays Necromancer scenarios through HostRun and checks the printed output. The first runs a
 * seeded night raid with a bell, settlers and a guard, ending when the Necromancer is killed. The
 * second spawns a Necromancer from an egg, whose death is reported as a stray and does not count
 * as a repelled raid.
 */
package dev.dordera.jobs;

import static dev.dordera.HostRun.has;

import dev.dordera.HostRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J22: the Necromancer's raid and a spawn-egg Necromancer, played from the example host. */
class RaidJobsTest {
    @TempDir
    Path dir;

    @Test
    void aNightRaidRingsTheBellsRaisesTheDeadAndIsWonByKillingTheNecromancer() throws Exception {
        // With this seed the night's 25% roll comes up and the Necromancer arrives within 20 s.
        System.setProperty("host.seed", "4004");
        String out;
        try {
            out = HostRun.play(dir.resolve("world"),
                    "give dordera:town_hall", "place 0 64 5", "setblock 3 64 2 bell",
                    "summon dordera:settler 2 64 3", "summon dordera:settler 3 64 4", "summon dordera:settler 1 64 7",
                    "hold dordera:guard_token", "interact dordera:settler", "hold empty", "gamemode creative",
                    "time set night", "tick step 800", "dordera status", "tick step 200",
                    "kill dordera:necromancer", "tick step 100", "dordera status");
        } finally {
            // The seed is cleared in finally so it does not carry into other tests.
            System.clearProperty("host.seed");
        }
        has(out, "the dead will rise tonight (chance 25%", "[chat] The bell rings: the dead are coming!",
                "[sound] minecraft:block.bell.use at 3 64 2",
                "[chat] The dead stir... a Necromancer marches on your village!",
                "RAID: Necromancer spawned at -14, 64, 21", "[chat] Muster: the guards are gathering at the Town Hall",
                "Raids repelled: 0   RAID IN PROGRESS", "[particles] minecraft:soul_fire_flame",
                "[chat] The Necromancer has fallen! The village celebrates.", "[chat] Raids repelled: 1");
    }

    @Test
    void aSpawnEggNecromancerAttacksAndItsDeathIsAStray() throws Exception {
        // The egg is used at 6 63 0 and the world then runs for 300 ticks, long enough in this run
        // for the Necromancer to kill a settler.
        String out = HostRun.play(dir.resolve("world"),
                "give dordera:town_hall", "place 0 64 5", "summon dordera:settler 2 64 3",
                "hold dordera:necromancer_spawn_egg", "use 6 63 0", "hold empty", "tick step 300",
                "kill dordera:necromancer", "dordera status");
        // Raids repelled stays 0 because the dead Necromancer was not part of a raid.
        has(out, "was slain by Necromancer", "a stray Necromancer died nearby (not this village's raid)",
                "[chat] Raids repelled: 0");
    }
}
