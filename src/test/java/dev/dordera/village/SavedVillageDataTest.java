/*
 * Runs two servers in turn on one world directory. The first sets up a hall with a Home room, yard
 * 3, placement tolerance 2, a muster and ledger entries, then closes. The second reopens the world
 * and checks that each value comes back and that the yard and tolerance still shape the village
 * land.
 */
package dev.dordera.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.dordera.LiveServer;
import dev.dordera.block.TownHallBlockEntity;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Musters, trade ledgers and a village's yard and placement tolerance come back after a stop and a new start. */
class SavedVillageDataTest {
    @TempDir
    Path dir;

    @Test
    void mustersLedgersYardAndToleranceSurviveARestart() throws Exception {
        BlockPos hallPos = new BlockPos(0, 64, 0);
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            s.run(s.join("Steve", true), "setblock 0 64 0 dordera:town_hall",
                    "fill 4 63 4 10 67 10 oak_planks hollow", "setblock 7 64 4 oak_door[half=lower,facing=south]",
                    "setblock 7 65 4 oak_door[half=upper,facing=south]", "setblock 5 64 8 red_bed[part=foot,facing=south]",
                    "setblock 5 64 9 red_bed[part=head,facing=south]", "setblock 9 64 6 dordera:home_marker");
            TownHallBlockEntity hall = (TownHallBlockEntity) s.level.getBlockEntity(hallPos);
            // 3 and 2 replace values that would otherwise be 8, so the checks below can tell them
            // apart after the restart.
            hall.setYard(3);
            hall.setPlacementTolerance(2);
            Musters.get(s.level).put(hallPos, new Musters.Muster(1234L, true));
            Trading.Ledger ledger = TradeLedgers.get(s.level).ledger(s.level, hall);
            ledger.sold.put(Items.WHEAT, 12);
            ledger.shortfall.put(Items.BREAD, 3);
        }
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            TownHallBlockEntity hall = (TownHallBlockEntity) s.level.getBlockEntity(hallPos);
            assertEquals(new Musters.Muster(1234L, true), Musters.get(s.level).get(hallPos));
            Trading.Ledger ledger = TradeLedgers.get(s.level).ledger(s.level, hall);
            assertEquals(12, ledger.soldToday(Items.WHEAT));
            assertEquals(3, ledger.shortfall.get(Items.BREAD));
            // The founder's yard (3 around the Home, not 8) and placement tolerance (2, not 8).
            s.ticks(1);
            // The Home box ends at x 10, so x 18 lies 8 past it: outside with a yard of 3.
            assertFalse(hall.contains(new BlockPos(18, 64, 7)));
            // x 20 is too far from the land to be claimed with a tolerance of 2.
            assertFalse(hall.claimable(new BlockPos(20, 64, 0)));
        }
    }
}
