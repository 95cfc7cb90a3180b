package dev.dordera.village;

import dev.dordera.Dordera;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.goal.VillageWork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The inventory side of townspeople trading.
 *
 * Offers are stocked from the village's own Storage Rooms, and settling a trade moves the physical
 * items in and out of the Storage Room containers. A villager sells exactly the produce named in the
 * {@link #PRODUCE} tag and buys from exactly the starter set {@link #WANTED}.
 */
public final class Trading {

    /**
     * Holds only static members.
     */
    private Trading() {
    }

    /** Everything the village is prepared to sell: the {@code produce} item tag. */
    public static final TagKey<Item> PRODUCE = TagKey.create(Registries.ITEM, Dordera.id("produce"));

    /** Leave this much of anything a player wants to buy sitting in the Storage Room. */
    public static final int RESERVE = 32;
    /** Sell in lots of this so a sale is a stack rather than a single piece. */
    public static final int SELL_COUNT = 16;
    /** Distance, in blocks, within which trading takes place. */
    public static final double TRADE_RANGE = 8.0;
    /**
     * Target level for anything a village is trying to build up. Each purchase slot buys as many
     * lots as it takes to reach this level and not one more.
     */
    public static final int BUY_CAP = 64;

    /** A thing the village would like to buy, and how many of it make a lot worth one emerald. */
    public record Purchase(Item item, int count) {}

    /** The starter purchase list. */
    public static final List<Purchase> WANTED = List.of(
            new Purchase(Items.BREAD, 8),
            new Purchase(Items.OAK_SAPLING, 4),
            new Purchase(Items.SPRUCE_SAPLING, 4),
            new Purchase(Items.BIRCH_SAPLING, 4),
            new Purchase(Items.WHEAT_SEEDS, 8));

    /** Whether the village sells this thing at all: the produce tag names it. */
    public static boolean isProduce(Item item) {
        return item.builtInRegistryHolder().is(PRODUCE);
    }

    /**
     * Whether a position is within {@code horizontal} blocks of a mob, and no more than one block
     * below or {@code vertical} blocks above it.
     */
    public static boolean canReach(PathfinderMob mob, BlockPos pos, double horizontal, double vertical) {
        double dx = pos.getX() + 0.5 - mob.getX();
        double dz = pos.getZ() + 0.5 - mob.getZ();
        // Horizontal reach is a circle around the block centre, compared squared to avoid a square
        // root.
        if (dx * dx + dz * dz > horizontal * horizontal) {
            return false;
        }
        // Measured from the block's base to the mob's feet. A block one below the mob still
        // counts.
        double dy = pos.getY() - mob.getY();
        return dy >= -1 && dy <= vertical;
    }

    /** How many emeralds the village has, which is its treasury. */
    public static int treasury(ServerLevel level, TownHallBlockEntity hall) {
        return StorageRooms.countOf(level, StorageRooms.allContainers(level, hall), Items.EMERALD);
    }

    /** The offers a villager of this village would stock today. */
    public static MerchantOffers offers(ServerLevel level, TownHallBlockEntity hall) {
        MerchantOffers out = new MerchantOffers();
        // Without a usable Storage Room there are no offers at all.
        if (StorageRooms.ok(hall).isEmpty()) {
            return out;
        }
        List<BlockPos> all = StorageRooms.allContainers(level, hall);
        Map<Item, Integer> totals = StorageRooms.totals(level, all);

        // Sell whatever produce is above the reserve, in lots of SELL_COUNT. A slot sells at most as
        // many lots as the surplus covers.
        for (Map.Entry<Item, Integer> e : totals.entrySet()) {
            if (!isProduce(e.getKey()) || e.getValue() <= RESERVE) {
                continue;
            }
            // Whole lots only, so at least RESERVE stays behind. 70 wheat gives (70 - 32) / 16 = 2
            // lots, leaving 38.
            int maxUses = (e.getValue() - RESERVE) / SELL_COUNT;
            // A surplus smaller than one lot (33 to 47 held) offers no slot.
            if (maxUses < 1) {
                continue;
            }
            out.add(new MerchantOffer(
                    new ItemCost(Items.EMERALD, 1),
                    new ItemStack(e.getKey(), SELL_COUNT),
                    maxUses, 0, 0));
        }

        // Buy with the treasury, spent from the top of WANTED down. Each slot gets enough uses to
        // close the gap to BUY_CAP and no further, as far as the remaining emeralds allow.
        int emeralds = totals.getOrDefault(Items.EMERALD, 0);
        // With no emeralds there are no purchase slots, only sales.
        if (emeralds > 0) {
            int budget = emeralds;
            for (Purchase p : WANTED) {
                int have = totals.getOrDefault(p.item(), 0);
                // Skip items already at the cap. Also skip produce above the reserve, which is the
                // only produce that can be on sale, so the village never both buys and sells one
                // item.
                if (have >= BUY_CAP || isProduce(p.item()) && have > RESERVE) {
                    continue;
                }
                // Lots needed to reach BUY_CAP, rounded up. Bread at 10 in stock: (64 - 10 + 7) /
                // 8 = 7 lots, 56 bread, so it lands at 66. Saplings at 0: (64 + 3) / 4 = 16 lots.
                // Because of the skip above, have is below BUY_CAP here, so the quotient is
                // already at least 1.
                int wantedUses = Math.max(1, (BUY_CAP - have + p.count() - 1) / p.count());
                // One budget is shared down WANTED, so earlier entries take the emeralds first.
                // With 10 emeralds and 7 bread lots wanted, bread gets 7 and the oak saplings get
                // the last 3.
                int uses = Math.min(budget, wantedUses);
                // Reached once the budget is spent. Every later entry is skipped as well.
                if (uses == 0) {
                    continue;
                }
                budget -= uses;
                out.add(new MerchantOffer(
                        new ItemCost(p.item(), p.count()),
                        new ItemStack(Items.EMERALD, 1),
                        uses, 0, 0));
            }
        }
        return out;
    }

    /** Whether this slot is the village buying, as opposed to selling. */
    public static boolean isPurchase(MerchantOffer offer) {
        // Purchases are built as goods for emeralds and sales as emeralds for produce. So any slot
        // paying out emeralds counts as a purchase.
        return offer.getResult().is(Items.EMERALD);
    }

    /** A one-line account of a slot. */
    public static String describe(MerchantOffer offer) {
        // Remaining uses of the slot. The singular wording is used only when exactly one is left.
        int left = offer.getMaxUses() - offer.getUses();
        return offer.getCostA().getCount() + " " + offer.getCostA().getHoverName().getString()
                + " -> " + offer.getResult().getCount() + " "
                + offer.getResult().getHoverName().getString()
                + " (" + left + (left == 1 ? " trade left)" : " trades left)");
    }

    /** Why a village has nothing to trade, or {@code null} if it does. */
    public static @Nullable String whyEmpty(ServerLevel level, TownHallBlockEntity hall) {
        if (StorageRooms.ok(hall).isEmpty()) {
            return "Nothing to trade: build a Storage Room.";
        }
        // Rebuilds the offers from current storage, so the answer matches what offers() would
        // stock right now.
        if (!offers(level, hall).isEmpty()) {
            return null;
        }
        return "Nothing to trade: nothing in the Storage Room is above the reserve of " + RESERVE
                + " and there are no emeralds to buy with.";
    }

    /**
     * Settle one completed trade, moving the physical items.
     *
     * @return the item shortfall if the Storage Room could not honour a sale. Always 0 for a
     *         purchase.
     */
    public static int settle(
            ServerLevel level, TownHallBlockEntity hall, MerchantOffer offer, String who) {
        List<BlockPos> sorted = StorageRooms.sortedContainers(level, hall);
        List<BlockPos> inputs = StorageRooms.inputChests(level, hall);
        TradeLedgers ledgers = TradeLedgers.get(level);
        Ledger ledger = ledgers.ledger(level, hall);
        String village = "village " + hall.getBlockPos().toShortString();

        if (isPurchase(offer)) {
            ItemStack bought = offer.getCostA().copy();
            String name = bought.getHoverName().getString();
            int count = bought.getCount();
            // The input chests first, then the ordinary rooms. Whatever fits nowhere is lost and
            // logged.
            ItemStack left = putInto(level, inputs, bought);
            if (!left.isEmpty()) {
                left = putInto(level, sorted, left);
            }
            if (!left.isEmpty()) {
                EventLog.write(village, "bought " + count + " " + name + " from " + who
                        + " but " + left.getCount() + " did not fit anywhere in the Storage Room"
                        + " and were lost");
            }
            // The emerald handed over is backed by taking one from storage. If storage runs short,
            // this is only logged and the method still returns 0.
            int paid = takeOut(level, sorted, inputs, Items.EMERALD, offer.getResult().getCount());
            if (paid < offer.getResult().getCount()) {
                // A short treasury is logged.
                EventLog.write(village, "treasury short: " + who + " was paid "
                        + offer.getResult().getCount() + " emerald(s) but only " + paid
                        + " could be taken from the Storage Room");
            }
            ledger.bought.merge(bought.getItem(), count, Integer::sum);
            ledgers.setDirty();
            EventLog.write(village, "bought " + count + " " + name + " from " + who
                    + " for " + offer.getResult().getCount() + " emerald; treasury now "
                    + treasury(level, hall));
            return 0;
        }

        Item item = offer.getResult().getItem();
        String name = offer.getResult().getHoverName().getString();
        int wanted = offer.getResult().getCount();
        // Storage may have changed since the offers were built, so fewer than wanted can be
        // removed. The difference is the shortfall.
        int removed = takeOut(level, sorted, inputs, item, wanted);
        int shortfall = wanted - removed;

        ItemStack payment = offer.getCostA().copy();
        // Payment goes into the container labelled for it, if there is one, then the input chests,
        // then the ordinary rooms.
        BlockPos labelled = labelledContainer(level, hall, payment.getItem());
        // With no labelled container, the payment goes straight on to the input chests.
        ItemStack left = labelled == null ? payment : putInto(level, List.of(labelled), payment);
        if (!left.isEmpty()) {
            left = putInto(level, inputs, left);
        }
        if (!left.isEmpty()) {
            left = putInto(level, sorted, left);
        }
        if (!left.isEmpty()) {
            EventLog.write(village, "the emerald " + who + " paid did not fit anywhere"
                    + " in the Storage Room and was lost");
        }

        // Records what actually left storage, which can be 0. The unmet part is kept separately in
        // shortfall.
        ledger.sold.merge(item, removed, Integer::sum);
        if (shortfall > 0) {
            ledger.shortfall.merge(item, shortfall, Integer::sum);
            EventLog.write(village, "SHORT: sold " + wanted + " " + name + " to " + who
                    + " but the Storage Room only had " + removed
                    + "; short by " + shortfall + " (" + ledger.shortToday(item) + " today)");
        } else {
            EventLog.write(village, "sold " + wanted + " " + name + " to " + who
                    + " for " + payment.getCount() + " emerald; "
                    + StorageRooms.countOf(level, StorageRooms.allContainers(level, hall), item)
                    + " " + name + " left");
        }
        ledgers.setDirty();
        return shortfall;
    }

    /** Remove up to {@code wanted} of {@code item}, drawing Storage Room chests first, then inputs. */
    private static int takeOut(ServerLevel level, List<BlockPos> sorted, List<BlockPos> inputs,
            Item item, int wanted) {
        int taken = 0;
        // A fresh list, so appending the inputs leaves sorted untouched. The order is ordinary
        // rooms, then input chests.
        List<BlockPos> order = new ArrayList<>(sorted);
        order.addAll(inputs);
        for (BlockPos p : order) {
            // Keep drawing on the same container until it gives an empty stack or the count is
            // met.
            while (taken < wanted) {
                // Looked up again on every pass. A container that is gone stops this position and
                // moves on to the next.
                Container c = StorageRooms.containerAt(level, p);
                if (c == null) {
                    break;
                }
                ItemStack part = VillageWork.takeItem(c, s -> s.is(item), wanted - taken);
                if (part.isEmpty()) {
                    break;
                }
                taken += part.getCount();
            }
            if (taken >= wanted) {
                return taken;
            }
        }
        return taken;
    }

    /** File a stack into the first containers that have room, returning whatever is left. */
    private static ItemStack putInto(
            ServerLevel level, List<BlockPos> containers, ItemStack stack) {
        ItemStack left = stack;
        for (BlockPos p : containers) {
            if (left.isEmpty()) {
                break;
            }
            Container c = StorageRooms.containerAt(level, p);
            if (c == null) {
                continue;
            }
            left = VillageWork.insert(c, left);
        }
        return left;
    }

    /** Labelled containers in a room: a non-empty item frame on a container names what goes in it. */
    public static Map<BlockPos, Item> labels(ServerLevel level, Building room) {
        // Kept in room.containers() order, so labelledContainer picks the first labelled container
        // in that order.
        Map<BlockPos, Item> out = new LinkedHashMap<>();
        // Inflated by 2 so frames hung on the outer faces of containers at the room's edge are
        // included. Empty frames label nothing.
        List<ItemFrame> frames = level.getEntitiesOfClass(ItemFrame.class,
                AABB.of(room.interior()).inflate(2), f -> !f.getItem().isEmpty());
        if (frames.isEmpty()) {
            return out;
        }
        for (BlockPos container : room.containers()) {
            if (!level.isLoaded(container)) {
                continue;
            }
            // A large chest's label may hang on either half.
            BlockPos otherHalf = null;
            BlockState state = level.getBlockState(container);
            if (state.getBlock() instanceof ChestBlock && state.hasProperty(ChestBlock.TYPE)
                    && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                // For a double chest, the neighbouring half, so a frame on either half labels this
                // container.
                otherHalf = container.relative(ChestBlock.getConnectedDirection(state));
            }
            for (ItemFrame frame : frames) {
                // The block a frame hangs on lies behind it, opposite its facing.
                BlockPos support = frame.getPos().relative(frame.getDirection().getOpposite());
                if (support.equals(container) || support.equals(otherHalf)) {
                    // The first matching frame wins, and each container gets at most one label.
                    out.put(container, frame.getItem().getItem());
                    break;
                }
            }
        }
        return out;
    }

    /** The container a trade's payment should be filed in, if a room's label names it and it exists. */
    public static @Nullable BlockPos labelledContainer(
            ServerLevel level, TownHallBlockEntity hall, Item item) {
        for (Building room : StorageRooms.ok(hall)) {
            for (Map.Entry<BlockPos, Item> e : labels(level, room).entrySet()) {
                // Only a label whose container still exists is used. Otherwise the search goes on
                // to the next label or room.
                if (e.getValue() == item && StorageRooms.containerAt(level, e.getKey()) != null) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** A day's trade: what the village sold, what it bought, and what it was short of. */
    public static final class Ledger {
        final long day;
        final Map<Item, Integer> sold = new LinkedHashMap<>();
        final Map<Item, Integer> bought = new LinkedHashMap<>();
        final Map<Item, Integer> shortfall = new LinkedHashMap<>();

        Ledger(long day) {
            this.day = day;
        }

        public int soldToday(Item item) {
            return sold.getOrDefault(item, 0);
        }

        public int boughtToday(Item item) {
            return bought.getOrDefault(item, 0);
        }

        public int shortToday(Item item) {
            return shortfall.getOrDefault(item, 0);
        }

        public boolean anyShortfall() {
            return !shortfall.isEmpty();
        }

        public String soldText() {
            return text(sold);
        }

        public String boughtText() {
            return text(bought);
        }

        public String shortText() {
            return text(shortfall);
        }

        private static String text(Map<Item, Integer> counts) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Item, Integer> e : counts.entrySet()) {
                // Zero entries, such as a sale that removed nothing, are left out. An empty
                // account reads "nothing".
                if (e.getValue() <= 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(e.getValue()).append(' ')
                        .append(new ItemStack(e.getKey()).getHoverName().getString());
            }
            return sb.length() == 0 ? "nothing" : sb.toString();
        }
    }

    /** The village's trade ledger. */
    public static Ledger ledger(ServerLevel level, TownHallBlockEntity hall) {
        return TradeLedgers.get(level).ledger(level, hall);
    }
}
