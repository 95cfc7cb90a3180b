/*
 * Drives a Town Hall's raid on a live server. One test reads the printed log to see when the
 * nightly raid roll happens. The other starts a raid, removes its Necromancer without a death and
 * then reports the death by hand. Each output() call returns only text printed since the last
 * call, so every pattern check looks at the ticks just run.
 */
package dev.dordera.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;
import dev.dordera.entity.NecromancerEntity;
import dev.dordera.entity.SettlerEntity;

import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Necromancer's raid: the nightly roll, and a Necromancer gone missing whose later death still wins. */
class TownHallRaidTest {
    private static final BlockPos HALL = new BlockPos(0, 64, 5);

    @TempDir
    Path dir;

    /**
     * Settlers stand in a row at x = 2, 3 and on, along z = 3, which is two blocks north of the
     * hall at z = 5.
     */
    private static TownHallBlockEntity village(LiveServer s, ServerPlayer p, int settlers) {
        s.place(p, "dordera:town_hall", HALL, Direction.NORTH);
        for (int i = 0; i < settlers; i++) s.run(p, "summon dordera:settler " + (2 + i) + " 64 3");
        s.run(p, "gamemode creative", "time set day");
        s.ticks(101); // a census counts them
        return (TownHallBlockEntity) s.level.getBlockEntity(HALL);
    }

    @Test
    void theRaidIsRolledOnceANightFromThreeSettlersWithAChanceByPopulation() throws Exception {
        // Either outcome of the roll matches, as long as it names 25%, the chance expected here
        // with three settlers.
        Pattern roll = Pattern.compile("(the dead will rise tonight \\(chance|quiet night \\(raid chance was) 25%");
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            TownHallBlockEntity hall = village(s, p, 2);
            assertEquals(2, hall.getPopulation());
            s.run(p, "time set night");
            s.ticks(200);
            assertFalse(roll.matcher(s.output()).find());
            s.run(p, "summon dordera:settler 4 64 3");
            s.ticks(200);
            // The night's roll was used up by the census that found two settlers.
            assertFalse(roll.matcher(s.output()).find());
            // 37000 is 24000 plus 13000, the same time of night that time set night gives, one day
            // later, so a new night's roll is due.
            s.run(p, "time set 37000");
            s.ticks(100);
            assertTrue(roll.matcher(s.output()).find());
            // A further 100 ticks of that night print neither outcome, showing the roll happens
            // once.
            s.ticks(100);
            assertFalse(Pattern.compile("quiet night|will rise tonight").matcher(s.output()).find());
        }
    }

    @Test
    void aMissingNecromancerCallsTheRaidOffButItsLaterDeathStillWinsOnce() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            TownHallBlockEntity hall = village(s, p, 3);
            // 300 ticks of grace are 15 seconds at 20 ticks a second, the figure the called-off
            // message prints.
            hall.setRaidGraceTicks(300);
            NecromancerEntity necro = hall.startRaid(s.level);
            // It comes from the edge of the village land.
            assertTrue(hall.isBoundaryColumn(necro.blockPosition().getX(), necro.blockPosition().getZ()));
            // discard removes him without going through die(), so the hall hears of no death.
            necro.discard();
            s.ticks(200);
            // At 200 ticks the grace has not run out yet. By 400 ticks it has, and the raid is
            // over.
            assertTrue(hall.isRaidActive());
            s.ticks(200);
            assertFalse(hall.isRaidActive());
            assertTrue(s.output().contains("raid called off: the Necromancer has been missing for 15 s"));
            SettlerEntity one = hall.settlers(s.level).get(0);
            int before = one.getHappiness();
            // The death is reported by hand after the raid has ended. It still counts as a win and
            // raises the first settler's happiness by 15.
            hall.onNecromancerDied(s.level, necro);
            assertEquals(1, hall.getRaidsWon());
            assertEquals(before + 15, one.getHappiness());
            // Counted once: the same death again is only a stray.
            hall.onNecromancerDied(s.level, necro);
            assertEquals(1, hall.getRaidsWon());
            assertTrue(s.output().contains("a stray Necromancer died nearby (not this village's raid)"));
        }
    }
}
