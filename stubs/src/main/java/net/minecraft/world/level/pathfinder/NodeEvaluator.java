// Stand-in of the host: which cells a walking mob may stand in and pass through.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class NodeEvaluator {
    private boolean canPassDoors = true;
    private boolean canOpenDoors;
    private boolean canFloat;

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    /** A cell a mob can be in: no collision, or a door it may pass (open) or open. */
    public boolean isPassable(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock) {
            return canOpenDoors || canPassDoors && state.getValue(DoorBlock.OPEN);
        }
        return state.getCollisionShape(level, pos).isEmpty();
    }

    /** A cell a mob can stand in: a solid floor below and two free cells. */
    public boolean isStandable(Level level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState floor = level.getBlockState(below);
        return !(floor.getBlock() instanceof DoorBlock) && !floor.getCollisionShape(level, below).isEmpty()
                && isPassable(level, pos) && isPassable(level, pos.above());
    }
}
