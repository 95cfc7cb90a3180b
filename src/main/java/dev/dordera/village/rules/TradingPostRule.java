package dev.dordera.village.rules;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.village.Building;
import dev.dordera.village.BuildingRule;
import dev.dordera.village.BuildingScanner;
import dev.dordera.village.MarkerType;
import dev.dordera.village.VillageArea;
import dev.dordera.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * A Trading Post is a single-point Marker anchored to a bell: hang a bell within
 * {@value #BELL_REACH} blocks of the Trade Marker, right-click the marker, and it is
 * recognised at that bell (no room). One per village — a second Trade Marker is refused
 * ("already has one"). The bell is kept as the post's single {@code extras} entry.
 */
public final class TradingPostRule implements BuildingRule {

    /** Bell-scan radius around the Trade Marker, in every direction. */
    public static final int BELL_REACH = 4;

    // ---- BuildingRule -------------------------------------------------------------------

    @Override
    public BuildingScanner.Result scan(ServerLevel level, BlockPos marker, MarkerType type, int number) {
        // A 9x9x9 cube around the marker is searched, since each axis runs from -4 to +4.
        BlockPos bell = nearestBell(level, marker);
        if (bell == null) {
            return new BuildingScanner.Result(null,
                "No bell within " + BELL_REACH + " blocks of the Trade Marker. Hang one"
                    + " within " + BELL_REACH + " blocks, then right-click the marker to check again.");
        }
        // If no village is within 8 blocks, the duplicate check is skipped and the post is
        // accepted.
        TownHallBlockEntity hall = VillageRegistry.villageNear(level, marker, VillageArea.PLACEMENT_TOLERANCE);
        if (hall != null) {
            for (Building other : hall.getBuildings()) {
                // The marker's own entry is skipped, so rescanning an existing post does not
                // refuse itself. Only ok posts block a new one.
                if (other.type() == MarkerType.TRADE && other.isOk() && !other.marker().equals(marker)) {
                    BlockPos otherBell = bellOf(other);
                    // The message reports the other post's bell, or its marker when that post has
                    // no bell entry.
                    return new BuildingScanner.Result(null,
                        "Your village already has a Trading Post at "
                            + (otherBell == null ? other.marker() : otherBell).toShortString()
                            + ". One is enough; break this marker.");
                }
            }
        }
        // The box is just the bell block, so its area is 1.
        BoundingBox box = new BoundingBox(bell.getX(), bell.getY(), bell.getZ(), bell.getX(), bell.getY(), bell.getZ());
        // The bell is stored as the only extras entry, and bellOf reads it back from there.
        Building post = new Building(type, number, marker.immutable(), box, 1,
            List.of(), List.of(), List.of(), List.of(bell), null, Building.State.OK, "", 0L);
        return new BuildingScanner.Result(post,
            "Trading Post recognised at the bell at " + bell.toShortString() + ".");
    }

    // ---- bell lookup ---------------------------------------------------------------------

    /**
     * The bell nearest {@code marker} within {@value #BELL_REACH} blocks, or null (also when
     * the marker's position isn't loaded).
     */
    @Nullable
    public static BlockPos nearestBell(ServerLevel level, BlockPos marker) {
        // Only the marker's own position is tested for loading. If it is not loaded, no blocks are
        // read.
        if (!level.isLoaded(marker)) {
            return null;
        }
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(
                marker.offset(-BELL_REACH, -BELL_REACH, -BELL_REACH),
                marker.offset(BELL_REACH, BELL_REACH, BELL_REACH))) {
            if (!level.getBlockState(p).is(Blocks.BELL)) {
                continue;
            }
            // Squared distances are compared, which keeps the same order without a square root.
            // The strict test keeps the first bell found on a tie.
            double d = p.distSqr(marker);
            if (d < bestDist) {
                bestDist = d;
                // Copy the position because betweenClosed reuses one mutable position for every
                // step.
                best = p.immutable();
            }
        }
        return best;
    }

    /** The bell a Trading Post is anchored to (its single {@code extras} entry). */
    @Nullable
    public static BlockPos bellOf(Building post) {
        return post.extras().isEmpty() ? null : post.extras().get(0);
    }

    /** The village's registered, ok Trading Post, or null. */
    @Nullable
    public static Building post(TownHallBlockEntity hall) {
        // The first ok Trading Post in the building list wins.
        for (Building b : hall.getBuildings()) {
            if (b.type() == MarkerType.TRADE && b.isOk()) {
                return b;
            }
        }
        return null;
    }

    /** The bell of {@code hall}'s Trading Post, or null. */
    @Nullable
    public static BlockPos bell(TownHallBlockEntity hall) {
        Building post = post(hall);
        return post == null ? null : bellOf(post);
    }
}
