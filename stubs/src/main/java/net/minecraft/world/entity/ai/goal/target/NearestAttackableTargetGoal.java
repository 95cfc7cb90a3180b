// Stand-in of the host: a mob now and then picks the nearest attackable entity of a kind as its target.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected @Nullable LivingEntity target;

    /**
     * mustSee reaches TargetGoal, which drops it, so unseen entities can be chosen, unlike in the
     * game.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = reducedTickDelay(10);
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected void findTarget() {
        double range = getFollowDistance();
        double best = range * range;
        target = null;
        for (T candidate : mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range))) {
            double d = mob.distanceToSqr(candidate);
            if (d <= best && canAttack(candidate)) {
                best = d;
                target = candidate;
            }
        }
    }

    @Override
    public void start() {
        targetMob = target;
        mob.setTarget(target);
    }
}
