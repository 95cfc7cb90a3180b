package dev.dordera.village;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.dordera.LiveServer;
import dev.dordera.block.TownHallBlockEntity;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Musters and trade ledgers are world data: they come back after a stop and a new start. */
class SavedVillageDataTest {
    @TempDir
    Path dir;

    @Test
    void mustersAndTradeLedgersSurviveARestart() throws Exception {
        BlockPos hallPos = new BlockPos(0, 64, 0);
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            s.run(s.join("Steve", true), "setblock 0 64 0 dordera:town_hall");
            TownHallBlockEntity hall = (TownHallBlockEntity) s.level.getBlockEntity(hallPos);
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
        }
    }
}
