package dev.dordera.village;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.explorer.HallDirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Tracks where every townhall is across the level, so anything deciding "which
 * village does this belong to" can answer it without each caller walking loaded
 * chunks. Also announces players crossing village boundaries.
 */
public final class VillageRegistry {

    /**
     * Halls are grouped per dimension.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> HALLS = new HashMap<>();
    /** Where each player was last seen, so the boundary overlay fires on the
     * transition rather than every tick they stand in town. */
    private static final Map<UUID, Visit> LAST_VILLAGE = new HashMap<>();

    /**
     * The name is kept as it was on entering.
     */
    private record Visit(BlockPos hall, String name) {}

    public static void register(final ServerLevel level, final BlockPos pos) {
        HALLS.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(pos.immutable());
    }

    public static void unregister(final ServerLevel level, final BlockPos pos) {
        final Set<BlockPos> set = HALLS.get(level.dimension());
        if (set == null) return;
        // An emptied set stays in the map, and all() treats it as holding no halls.
        set.remove(pos);
    }

    /** Every registered townhall block entity in {@code level} that is loaded and still there. */
    public static List<TownHallBlockEntity> all(final ServerLevel level) {
        final List<TownHallBlockEntity> result = new ArrayList<>();
        final Set<BlockPos> set = HALLS.get(level.dimension());
        if (set == null) return result;
        // This iterates a copy because entries are removed inside the loop.
        for (final BlockPos pos : new ArrayList<>(set)) {
            if (!level.isLoaded(pos)) continue; // an unloaded chunk is not proof of death
            if (level.getBlockEntity(pos) instanceof TownHallBlockEntity hall) {
                result.add(hall);
            } else {
                set.remove(pos); // broken and its chunk loaded: really gone
            }
        }
        return result;
    }

    /** The village whose area contains {@code pos}, or null if it is wilderness. */
    public static TownHallBlockEntity villageAt(final ServerLevel level, final BlockPos pos) {
        TownHallBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (final TownHallBlockEntity hall : all(level)) {
            if (!hall.contains(pos)) continue;
            // Closest hall wins where areas overlap.
            final double d = hall.getBlockPos().distSqr(pos);
            // distSqr is three-dimensional. With strict <, the hall that all() returns first wins
            // a tie.
            if (d < bestDist) { bestDist = d; best = hall; }
        }
        return best;
    }

    /**
     * The village whose area is near {@code pos}, within {@code tolerance}
     * (the hall itself does not have to be close).
     */
    public static TownHallBlockEntity villageNear(final ServerLevel level,
                                                  final BlockPos pos, final int tolerance) {
        TownHallBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (final TownHallBlockEntity hall : all(level)) {
            // Overlaps are settled as in villageAt, by the nearest hall.
            if (!hall.claimable(pos, tolerance)) continue;
            final double d = hall.getBlockPos().distSqr(pos);
            if (d < bestDist) { bestDist = d; best = hall; }
        }
        return best;
    }

    /**
     * The nearest hall within {@code reach} blocks horizontally. When no loaded
     * hall is in reach, falls back to the halls known to the directory, loading
     * the chunk of the nearest one.
     */
    public static TownHallBlockEntity nearestHallWithin(final ServerLevel level,
                                                        final BlockPos pos, final int reach) {
        TownHallBlockEntity best = null;
        // reach is squared as a double, so a large reach cannot overflow int.
        double bestDist = (double) reach * reach;
        for (final TownHallBlockEntity hall : all(level)) {
            // Only horizontal distance counts; the hall's height is ignored.
            final double dx = hall.getBlockPos().getX() - pos.getX();
            final double dz = hall.getBlockPos().getZ() - pos.getZ();
            final double d = dx * dx + dz * dz;
            // With <=, a hall exactly at reach counts, and on a tie the later one wins.
            if (d <= bestDist) { bestDist = d; best = hall; }
        }
        if (best != null) return best;

        // Nothing loaded in reach: look through the directory's known halls.
        final HallDirectory dir = HallDirectory.peek(level);
        if (dir == null) return null;
        BlockPos bestPos = null;
        double bestKnownDist = (double) reach * reach;
        for (final HallDirectory.Entry e : dir.entries()) {
            final double dx = e.pos.getX() - pos.getX();
            final double dz = e.pos.getZ() - pos.getZ();
            final double d = dx * dx + dz * dz;
            if (d <= bestKnownDist) { bestKnownDist = d; bestPos = e.pos; }
        }
        if (bestPos == null) return null;
        // This loads the chunk now, so the hall's block entity can be read.
        level.getChunk(bestPos);
        // The directory can name a position that holds no hall, which gives null.
        return level.getBlockEntity(bestPos) instanceof TownHallBlockEntity hall ? hall : null;
    }

    /** Runs each tick: announces village boundary crossings. */
    public static void tickOverlay(final MinecraftServer server) {
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!(player.level() instanceof ServerLevel level)) continue;
            // villageAt walks every loaded hall, once per player per tick.
            final TownHallBlockEntity hall = villageAt(level, player.blockPosition());
            final Visit before = LAST_VILLAGE.get(player.getUUID());
            final BlockPos nowPos = hall == null ? null : hall.getBlockPos();
            final BlockPos beforePos = before == null ? null : before.hall();
            // Halls are compared by position. Crossing straight into another village fires both
            // leaving and entering, while staying put fires nothing.
            if (Objects.equals(nowPos, beforePos)) continue;

            // The stored name is used for leaving, since the hall may be gone.
            if (before != null) {
                player.sendOverlayMessage(
                    Component.literal("Leaving " + before.name())
                        .withColor(0xAAAAAA));
                EventLog.write("player " + player.getGameProfile().name(),
                    "left " + before.name() + " at " + player.blockPosition().toShortString());
            }
            if (hall != null) {
                player.sendOverlayMessage(
                    Component.literal("Entering " + hall.displayName())
                        .withColor(0x55FF55));
                EventLog.write("player " + player.getGameProfile().name(),
                    "entered " + hall.displayName() + " at " + player.blockPosition().toShortString());
                LAST_VILLAGE.put(player.getUUID(), new Visit(nowPos, hall.displayName()));
            } else {
                LAST_VILLAGE.remove(player.getUUID());
            }
        }
    }

    public static void clear() {
        HALLS.clear();
        LAST_VILLAGE.clear();
    }

    private VillageRegistry() {}
}
