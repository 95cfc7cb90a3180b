package dev.dordera.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
            System.clearProperty("host.seed");
        }
        assertTrue(out.contains("the dead will rise tonight (chance 25%"), out);
        assertTrue(out.contains("[chat] The bell rings: the dead are coming!"), out);
        assertTrue(out.contains("[sound] minecraft:block.bell.use at 3 64 2"), out);
        assertTrue(out.contains("[chat] The dead stir... a Necromancer marches on your village!"), out);
        assertTrue(out.contains("RAID: Necromancer spawned at -14, 64, 21"), out);
        assertTrue(out.contains("[chat] Muster: the guards are gathering at the Town Hall"), out);
        assertTrue(out.contains("Raids repelled: 0   RAID IN PROGRESS"), out);
        assertTrue(out.contains("[particles] minecraft:soul_fire_flame"), out);
        assertTrue(out.contains("[chat] The Necromancer has fallen! The village celebrates."), out);
        assertTrue(out.contains("[chat] Raids repelled: 1"), out);
    }

    @Test
    void aSpawnEggNecromancerAttacksAndItsDeathIsAStray() throws Exception {
        String out = HostRun.play(dir.resolve("world"),
                "give dordera:town_hall", "place 0 64 5", "summon dordera:settler 2 64 3",
                "hold dordera:necromancer_spawn_egg", "use 6 63 0", "hold empty", "tick step 300",
                "kill dordera:necromancer", "dordera status");
        assertTrue(out.contains("was slain by Necromancer"), out);
        assertTrue(out.contains("a stray Necromancer died nearby (not this village's raid)"), out);
        assertTrue(out.contains("[chat] Raids repelled: 0"), out);
    }
}
