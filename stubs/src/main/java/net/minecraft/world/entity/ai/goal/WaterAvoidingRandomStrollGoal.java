// Stand-in of the host: a random stroll that keeps out of water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    @Override
    protected @Nullable Vec3 getPosition() {
        // In water the game seeks land up to 15 blocks away; this takes any spot.
        if (mob.isInWater()) return super.getPosition();
        for (int tries = 0; tries < 3; tries++) {
            Vec3 spot = super.getPosition();
            if (spot == null) return null;
            BlockPos cell = BlockPos.containing(spot);
            if (!mob.level().getBlockState(cell).is(Blocks.WATER) && !mob.level().getBlockState(cell.below()).is(Blocks.WATER)) return spot;
        }
        return null;
    }
}
