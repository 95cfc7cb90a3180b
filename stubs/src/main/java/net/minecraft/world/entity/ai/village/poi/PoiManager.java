// Stand-in of the host: the points of interest of a level, with take/release tickets.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    /** Keeps the points in step with a block: a bed head is a HOME point, anything else none. */
    public void updateFor(BlockPos pos, BlockState state) {
        // Only bed heads become points here; the game also registers other blocks, such as
        // job-site blocks and bells, as points of interest.
        if (state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD) {
            records.computeIfAbsent(pos.immutable(), p -> new PoiRecord(p, PoiTypes.HOME_TYPE));
        } else {
            records.remove(pos);
        }
    }

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        double max = (double) radius * radius;
        return records.values().stream()
                .filter(r -> r.getPos().distSqr(center) <= max && type.test(r.getPoiType()) && occupancy.test.test(r))
                .sorted(Comparator.<PoiRecord>comparingDouble(r -> r.getPos().distSqr(center)).thenComparingLong(r -> r.getPos().asLong()));
    }

    /** The matching points within {@code radius} blocks of the centre on x and on z, at any height. */
    public Stream<PoiRecord> getInSquare(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return records.values().stream()
                .filter(r -> Math.abs(r.getPos().getX() - center.getX()) <= radius && Math.abs(r.getPos().getZ() - center.getZ()) <= radius
                        && type.test(r.getPoiType()) && occupancy.test.test(r));
    }

    /** Takes a ticket of the nearest free matching point. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> pos, BlockPos center,
            int radius) {
        return getInRange(type, center, radius, Occupancy.HAS_SPACE)
                .filter(r -> pos.test(r.getPoiType(), r.getPos()))
                .findFirst()
                .map(r -> {
                    r.acquireTicket();
                    return r.getPos();
                });
    }

    public void release(BlockPos pos) {
        PoiRecord record = records.get(pos);
        if (record == null) {
            throw new IllegalStateException("POI never registered at " + pos);
        }
        record.releaseTicket();
    }

    /** The taken tickets, for the world save. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (PoiRecord r : records.values()) {
            if (r.isOccupied()) {
                CompoundTag tag = new CompoundTag();
                tag.putInt("x", r.getPos().getX());
                tag.putInt("y", r.getPos().getY());
                tag.putInt("z", r.getPos().getZ());
                tag.putInt("taken", r.getPoiType().value().maxTickets() - r.getFreeTickets());
                list.add(tag);
            }
        }
        return list;
    }

    public void loadTickets(ListTag list) {
        for (Tag t : list) {
            CompoundTag tag = (CompoundTag) t;
            PoiRecord r = records.get(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)));
            for (int i = tag.getIntOr("taken", 0); r != null && i > 0; i--) {
                r.acquireTicket();
            }
        }
    }

    /**
     * The game also has an IS_OCCUPIED filter, for points with a ticket taken; this has only two.
     */
    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace),
        ANY(r -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) {
            this.test = test;
        }

    }
}
