package dev.dordera.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;

/**
 * A zombie raised by a Necromancer. It is drawn and fights like a zombie, but it goes for the
 * settlers as well as for players.
 */
public class RisenZombieEntity extends Zombie {

    public RisenZombieEntity(EntityType<? extends RisenZombieEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, SettlerEntity.class, true));
    }
}
