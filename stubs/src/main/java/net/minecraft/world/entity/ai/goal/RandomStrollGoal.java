// Stand-in of the host: an idle mob now and then walks to a random spot nearby.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class RandomStrollGoal extends Goal {
    public static final int DEFAULT_INTERVAL = 120;
    protected final PathfinderMob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected final double speedModifier;
    protected int interval;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, DEFAULT_INTERVAL);
    }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Unlike the game's goal, nothing here rules out a mob with a controlling passenger or one
        // that has been idle too long, and there is no forced trigger.
        if (mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) return false;
        Vec3 pos = getPosition();
        if (pos == null) return false;
        wantedX = pos.x;
        wantedY = pos.y;
        wantedZ = pos.z;
        return true;
    }

    /** A standable spot up to 10 blocks away (7 up or down), or null when none was found. */
    protected @Nullable Vec3 getPosition() {
        RandomSource random = mob.getRandom();
        NodeEvaluator ground = mob.getNavigation().getNodeEvaluator();
        BlockPos at = mob.blockPosition();
        for (int tries = 0; tries < 10; tries++) {
            int x = at.getX() + random.nextInt(21) - 10;
            int z = at.getZ() + random.nextInt(21) - 10;
            for (int dy = 7; dy >= -7; dy--) {
                BlockPos spot = new BlockPos(x, at.getY() + dy, z);
                if (ground.isStandable(mob.level(), spot)) return Vec3.atBottomCenterOf(spot);
            }
        }
        return null;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
