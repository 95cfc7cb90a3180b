// Stand-in of the host: the kinds of column heights a level can tell.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        MOTION_BLOCKING(Types::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(state -> blocksMotion(state) && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Whether a block counts for this height. */
        public Predicate<BlockState> isOpaque() {
            return opaque;
        }

        private static boolean blocksMotion(BlockState state) {
            return state.isLiquid() || state.blocksMotion();
        }
    }
}
