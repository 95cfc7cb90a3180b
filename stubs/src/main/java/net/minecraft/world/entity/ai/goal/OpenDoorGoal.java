// Stand-in of the host: a mob opens the door on its path, and closes it behind itself if asked to.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import org.jetbrains.annotations.Nullable;

public class OpenDoorGoal extends Goal {
    private final Mob mob;
    private final boolean closeDoor;
    private @Nullable BlockPos doorPos;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canUse() {
        Path path = mob.getNavigation().getPath();
        // The game's goal also needs the mob to have bumped into something, and it skips doors
        // that don't open by hand, such as iron ones; here any DoorBlock near the path counts.
        if (path == null || path.isDone() || !mob.getNavigation().canOpenDoors()) return false;
        int from = Math.max(0, path.getNextNodeIndex() - 1);
        int to = Math.min(path.getNextNodeIndex() + 2, path.getNodeCount());
        for (int i = from; i < to; i++) {
            BlockPos pos = path.getNodePos(i);
            if (mob.distanceToSqr(pos.getX() + 0.5, mob.getY(), pos.getZ() + 0.5) <= 2.25
                    && mob.level().getBlockState(pos).getBlock() instanceof DoorBlock) {
                doorPos = pos;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        return closeDoor && forgetTime > 0;
    }

    @Override
    public void start() {
        forgetTime = 20;
        setOpen(true);
    }

    @Override
    public void stop() {
        if (closeDoor) setOpen(false);
    }

    @Override
    public void tick() {
        forgetTime--;
    }

    private void setOpen(boolean open) {
        if (doorPos == null) return;
        BlockState state = mob.level().getBlockState(doorPos);
        if (state.getBlock() instanceof DoorBlock door) door.setOpen(mob, mob.level(), state, doorPos, open);
    }
}
