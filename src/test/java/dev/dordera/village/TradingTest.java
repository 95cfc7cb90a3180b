/*
 * Checks Trading on a village whose Storage Room, a stone-brick box with a copper input chest and
 * two chests, supplies the offers. The first test shows stock above a reserve sold in whole lots
 * and the treasury's emeralds spent on purchases down a list. The second settles a sale, a
 * purchase and a short sale, then checks the chests, the treasury and the ledger. put writes
 * stacks straight into empty slots, so no block has to be opened.
 */
package dev.dordera.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;
import dev.dordera.block.TownHallBlockEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trading: offers built from the Storage Room, and settling a trade through storage and the treasury. */
class TradingTest {
    /**
     * The copper chest that takes in bought goods.
     */
    private static final BlockPos INPUT = new BlockPos(10, 64, 10);
    private static final BlockPos SORTED = new BlockPos(11, 64, 8);
    /**
     * The chest under the item frame of the settle test, which labels it for emeralds.
     */
    private static final BlockPos LABELLED = new BlockPos(7, 64, 10);

    @TempDir
    Path dir;

    /** A village at 0 64 5 with a Storage Room: the copper input chest and two chests. */
    static TownHallBlockEntity village(LiveServer s, ServerPlayer p) {
        s.place(p, "dordera:town_hall", new BlockPos(0, 64, 5), Direction.NORTH);
        s.run(p, "fill 6 63 6 12 67 12 stone_bricks hollow",
                "setblock 9 64 6 oak_door[half=lower,facing=north]", "setblock 9 65 6 oak_door[half=upper,facing=north]");
        s.place(p, "copper_chest", INPUT, Direction.NORTH);
        s.place(p, "chest", SORTED, Direction.NORTH);
        s.place(p, "chest", LABELLED, Direction.NORTH);
        s.place(p, "dordera:storage_marker", new BlockPos(8, 64, 8), Direction.NORTH);
        return (TownHallBlockEntity) s.level.getBlockEntity(new BlockPos(0, 64, 5));
    }

    static void put(LiveServer s, BlockPos chest, Item item, int count) {
        Container c = StorageRooms.containerAt(s.level, chest);
        // Walks slots from 0, filling only empty ones with at most a default stack each until
        // count runs out; 70 wheat becomes 64 in one slot and 6 in the next.
        for (int i = 0; count > 0; i++) {
            if (c.getItem(i).isEmpty()) {
                int n = Math.min(count, item.getDefaultMaxStackSize());
                c.setItem(i, new ItemStack(item, n));
                count -= n;
            }
        }
    }

    private static int count(LiveServer s, BlockPos chest, Item item) {
        return StorageRooms.countOf(s.level, List.of(chest), item);
    }

    private static List<String> offers(LiveServer s, TownHallBlockEntity hall) {
        List<String> out = new ArrayList<>();
        for (MerchantOffer o : Trading.offers(s.level, hall)) {
            out.add((Trading.isPurchase(o) ? "buys " : "sells ") + Trading.describe(o));
        }
        return out;
    }

    @Test
    void offersSellWholeLotsAboveTheReserveAndSpendTheTreasuryDownTheList() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            TownHallBlockEntity hall = village(s, p);
            put(s, SORTED, Items.WHEAT, 47);
            // With only 47 wheat, no offer is made.
            assertEquals(List.of(), offers(s, hall));
            assertTrue(Trading.whyEmpty(s.level, hall).startsWith("Nothing to trade: nothing in the Storage Room"));
            put(s, INPUT, Items.WHEAT, 23);
            put(s, SORTED, Items.EMERALD, 10);
            put(s, SORTED, Items.BREAD, 10);
            put(s, SORTED, Items.OAK_SAPLING, 40);
            // 70 wheat: two lots of 16 leave 38. Bread needs 7 lots to pass 64; the oak saplings are on
            // sale stock (above the reserve) so the rest of the budget goes to the spruce saplings.
            assertEquals(List.of("sells 1 Emerald -> 16 Wheat (2 trades left)",
                    "buys 8 Bread -> 1 Emerald (7 trades left)",
                    "buys 4 Spruce Sapling -> 1 Emerald (3 trades left)"), offers(s, hall));
            // The treasury counts the 10 emeralds put in the sorted chest.
            assertEquals(10, Trading.treasury(s.level, hall));
        }
    }

    @Test
    void settlingMovesGoodsAndEmeraldsThroughStorageAndKeepsTheLedger() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer p = s.join("Steve", true);
            TownHallBlockEntity hall = village(s, p);
            // An item frame holding an emerald on the chest's top face labels that chest for
            // emeralds.
            ItemFrame frame = new ItemFrame(s.level, LABELLED.above(), Direction.UP);
            frame.setItem(new ItemStack(Items.EMERALD));
            s.level.addFreshEntity(frame);
            assertEquals(LABELLED, Trading.labelledContainer(s.level, hall, Items.EMERALD));
            put(s, SORTED, Items.WHEAT, 64);

            MerchantOffer sale = Trading.offers(s.level, hall).get(0);
            // settle returns how many units fell short; 0 means the whole lot moved, 64 − 16
            // leaving 48 wheat, and the earned emerald went to the labelled chest.
            assertEquals(0, Trading.settle(s.level, hall, sale, "Alex"));
            assertEquals(48, count(s, SORTED, Items.WHEAT));
            assertEquals(1, count(s, LABELLED, Items.EMERALD));

            // The village buys with its one emerald: the bread goes into the copper chest, the emerald out.
            MerchantOffer purchase = Trading.offers(s.level, hall).get(1);
            // With one emerald in the treasury, only one purchase is left.
            assertEquals("8 Bread -> 1 Emerald (1 trade left)", Trading.describe(purchase));
            assertEquals(0, Trading.settle(s.level, hall, purchase, "Alex"));
            // Bought goods land in the copper input chest.
            assertEquals(8, count(s, INPUT, Items.BREAD));
            assertEquals(0, Trading.treasury(s.level, hall));

            // Stock taken away after the offer was made: the sale goes through short.
            MerchantOffer late = Trading.offers(s.level, hall).get(0);
            StorageRooms.containerAt(s.level, SORTED).clearContent();
            put(s, SORTED, Items.WHEAT, 5);
            // The old offer was for 16 wheat but only 5 remain: 16 − 5 = 11 short.
            assertEquals(11, Trading.settle(s.level, hall, late, "Alex"));
            Trading.Ledger ledger = Trading.ledger(s.level, hall);
            // The ledger counts the 16 wheat of the first sale and the 5 of the short one: 21.
            assertEquals("21 Wheat", ledger.soldText());
            assertEquals("8 Bread", ledger.boughtText());
            assertEquals("11 Wheat", ledger.shortText());
            // The emerald from the short sale leaves the treasury at 1.
            assertEquals(1, Trading.treasury(s.level, hall));
        }
    }
}
