package dev.dordera.village;

import dev.dordera.block.TownHallBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Per-{@link MarkerType} recognition. A {@code BuildingRule} decides how a
 * marker's building is scanned and may react to a player using the marker
 * directly.
 */
@FunctionalInterface
public interface BuildingRule {
    /** The scan for a marker of the given type. */
    BuildingScanner.Result scan(ServerLevel level, BlockPos marker, MarkerType type, int number);

    /**
     * Called when a player uses the marker directly.
     * Returns {@code true} when the interaction was handled. Default: no
     * interaction at all.
     */
    default boolean onUse(ServerLevel level, BlockPos marker, MarkerType type,
                          Player player, TownHallBlockEntity hall) {
        // Returning false leaves the use unhandled, which is also what MarkerType.onUse reports
        // for types with no rule.
        return false;
    }
}
