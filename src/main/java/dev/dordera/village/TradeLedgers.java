/*
 * Holds one trade ledger per town hall, keyed by the hall's block position and saved with the
 * world. ledger() hands out the current day's ledger and replaces a stored one from an earlier day
 * with an empty ledger, so counts reset daily. For saving, each ledger becomes a LedgerRow whose
 * item maps are flattened into lists of ItemCount, and loading turns those rows back into ledgers.
 */
package dev.dordera.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dordera.Dordera;
import dev.dordera.block.TownHallBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Each hall's daily trade ledger, saved with the world. One row per hall; a
 * ledger starts over when the day changes.
 */
public final class TradeLedgers extends SavedData {
    private static final long DAY_TICKS = 24000L;

    /** The hall's ledger, rolled over if the day changed. */
    public Trading.Ledger ledger(ServerLevel level, TownHallBlockEntity hall) {
        // Days are whole 24000-tick spans of the overworld clock, so a clock time of 50000 falls
        // on day 2.
        long day = level.getOverworldClockTime() / DAY_TICKS;
        BlockPos key = hall.getBlockPos();
        Trading.Ledger l = ledgers.get(key);
        // A missing ledger, or one from any other day, is replaced by a new empty one and the old
        // counts are dropped. The data is marked dirty so the replacement gets saved.
        if (l == null || l.day != day) {
            l = new Trading.Ledger(day);
            ledgers.put(key, l);
            setDirty();
        }
        return l;
    }

    public TradeLedgers() {
        this(List.of());
    }

    private TradeLedgers(List<LedgerRow> rows) {
        // If two rows name the same hall, the later row wins.
        for (var r : rows) ledgers.put(r.hall(), r.toLedger());
    }

    private List<LedgerRow> rows() {
        List<LedgerRow> out = new ArrayList<>();
        for (var e : ledgers.entrySet()) out.add(LedgerRow.of(e.getKey(), e.getValue()));
        return out;
    }

    public static TradeLedgers get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private record ItemCount(Item item, int count) {
        /**
         * Items are written by their registry name.
         */
        static final Codec<ItemCount> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(ItemCount::item),
                Codec.INT.fieldOf("count").forGetter(ItemCount::count)
        ).apply(i, ItemCount::new));

        static List<ItemCount> from(Map<Item, Integer> counts) {
            List<ItemCount> out = new ArrayList<>();
            for (var e : counts.entrySet()) out.add(new ItemCount(e.getKey(), e.getValue()));
            return out;
        }

        static Map<Item, Integer> toMap(List<ItemCount> list) {
            Map<Item, Integer> out = new LinkedHashMap<>();
            // A repeated item keeps its last count, and the LinkedHashMap keeps the saved order.
            for (ItemCount ic : list) out.put(ic.item(), ic.count());
            return out;
        }
    }

    private record LedgerRow(BlockPos hall, long day,
                             List<ItemCount> sold, List<ItemCount> bought, List<ItemCount> shortfall) {
        static final Codec<LedgerRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("hall").forGetter(LedgerRow::hall),
                Codec.LONG.fieldOf("day").forGetter(LedgerRow::day),
                ItemCount.CODEC.listOf().fieldOf("sold").forGetter(LedgerRow::sold),
                ItemCount.CODEC.listOf().fieldOf("bought").forGetter(LedgerRow::bought),
                ItemCount.CODEC.listOf().fieldOf("shortfall").forGetter(LedgerRow::shortfall)
        ).apply(i, LedgerRow::new));

        /**
         * Records the ledger's day and turns its sold, bought and shortfall maps into lists.
         */
        static LedgerRow of(BlockPos hall, Trading.Ledger l) {
            return new LedgerRow(hall, l.day,
                    ItemCount.from(l.sold), ItemCount.from(l.bought), ItemCount.from(l.shortfall));
        }

        /**
         * Builds a new ledger for the stored day and fills its three maps from the saved lists.
         */
        Trading.Ledger toLedger() {
            Trading.Ledger l = new Trading.Ledger(day);
            l.sold.putAll(ItemCount.toMap(sold));
            l.bought.putAll(ItemCount.toMap(bought));
            l.shortfall.putAll(ItemCount.toMap(shortfall));
            return l;
        }
    }

    public static final Codec<TradeLedgers> CODEC = RecordCodecBuilder.create(i -> i.group(
            LedgerRow.CODEC.listOf().fieldOf("ledgers").forGetter(TradeLedgers::rows)
    ).apply(i, TradeLedgers::new));

    public static final SavedDataType<TradeLedgers> TYPE = new SavedDataType<>(
            Dordera.id("trade_ledgers"), TradeLedgers::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * A HashMap, so rows are written in no fixed order.
     */
    private final Map<BlockPos, Trading.Ledger> ledgers = new HashMap<>();
}
