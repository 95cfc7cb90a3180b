package dev.dordera.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.level.Level;

/**
 * A skeleton raised by a Necromancer. It is drawn and fights like a skeleton, but it goes for the
 * settlers as well as for players.
 */
public class RisenSkeletonEntity extends Skeleton {

    public RisenSkeletonEntity(EntityType<? extends RisenSkeletonEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, SettlerEntity.class, true));
    }
}
