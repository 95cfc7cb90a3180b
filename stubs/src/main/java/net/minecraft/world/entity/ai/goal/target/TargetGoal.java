// Stand-in of the host: the common part of goals that choose a mob's target.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected @Nullable LivingEntity targetMob;

    protected TargetGoal(Mob mob, boolean mustSee) {
        // mustSee is not kept: nothing here needs or tracks line of sight, which the game's target
        // goals check when it is set.
        this.mob = mob;
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    /** Alive, not the mob itself, not a spectator or creative player. */
    protected boolean canAttack(@Nullable LivingEntity target) {
        return target != null && target != mob && target.isAlive()
                && !(target instanceof Player p && (p.isSpectator() || p.getAbilities().instabuild));
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget() != null ? mob.getTarget() : targetMob;
        if (!canAttack(target)) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(target) > range * range) return false;
        mob.setTarget(target);
        return true;
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
