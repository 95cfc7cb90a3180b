package dev.dordera.village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * What makes a room of a given type valid, answered from the scanned room and
 * the level.
 */
public interface RoomRule {

    /** Why this room cannot be counted yet, or {@code null} when it can. */
    @Nullable
    String problem(ServerLevel level, BuildingScanner.Room room);

    /** Extra spots the rule names for the room; none by default. */
    default List<BlockPos> extras(ServerLevel level, BuildingScanner.Room room) {
        // A rule that only checks validity can leave this as is.
        return List.of();
    }
}
