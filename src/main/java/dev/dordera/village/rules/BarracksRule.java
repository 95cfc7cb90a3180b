package dev.dordera.village.rules;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.village.Building;
import dev.dordera.village.BuildingScanner;
import dev.dordera.village.MarkerType;
import dev.dordera.village.RoomRule;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A Barracks is a military dwelling: it needs at least one bed in the room for the guards
 * to sleep in.
 */
public final class BarracksRule implements RoomRule {

    public static final BarracksRule INSTANCE = new BarracksRule();

    private BarracksRule() {}

    @Override
    @Nullable
    public String problem(ServerLevel level, BuildingScanner.Room room) {
        // Beds are counted only in this room, so a bed past an inside door does not count. Null
        // means the room passes.
        if (room.beds().isEmpty()) {
            return "A Barracks needs at least one bed in this room for the guards to sleep in"
                    + " (doors split rooms, so a bedroom behind an inside door is another room).";
        }
        return null;
    }

    /**
     * True when {@code bedHead} belongs to one of {@code village}'s buildings of the guard
     * kind.
     */
    public static boolean isBarracksBed(TownHallBlockEntity village, BlockPos bedHead) {
        // Null when no building of this village claims the bed. Such a bed is not a barracks bed.
        Building claimant = village.buildingWithBed(bedHead);
        return claimant != null && claimant.type() == MarkerType.GUARD;
    }

    /** Civilians may use any bed that is not a barracks bed. */
    public static boolean civilianMayUseBed(TownHallBlockEntity village, BlockPos bedHead) {
        // Unclaimed beds, and beds claimed by non-guard buildings, are open to civilians.
        return !isBarracksBed(village, bedHead);
    }
}
