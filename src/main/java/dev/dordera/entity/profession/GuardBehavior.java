/*
 * Defines the guard profession, which skips the civilian goal set: it fights, musters, sleeps,
 * eats and stays home in that priority order, targets attackers first and then nearby monsters,
 * carries an iron sword, gains 10 extra max health, and prefers barracks beds while keeping the
 * default that any bed may be used.
 */
package dev.dordera.entity.profession;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.EatWhenHungryGoal;
import dev.dordera.entity.goal.MusterAtTownHallGoal;
import dev.dordera.entity.goal.SleepInBedGoal;
import dev.dordera.entity.goal.StayInVillageGoal;
import dev.dordera.village.rules.BarracksRule;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Fights monsters with a sword and extra health, musters at the town hall, and prefers barracks beds. */
public final class GuardBehavior implements ProfessionBehavior {

    public static final double HEALTH_BONUS = 10.0;
    public static final double MUSTER_SPEED = 1.3;

    @Override
    public void installGoals(SettlerEntity e, GoalSelector goals, GoalSelector targets) {
        // Melee at priority 1 outranks every other goal installed here, so a guard with a target
        // fights before mustering, sleeping or eating; false means it stops chasing a target it
        // cannot see.
        goals.addGoal(1, new MeleeAttackGoal(e, 1.2, false));
        goals.addGoal(2, new MusterAtTownHallGoal(e, MUSTER_SPEED));
        goals.addGoal(3, new SleepInBedGoal(e, 1.0));
        goals.addGoal(4, new EatWhenHungryGoal(e, 1.0));
        goals.addGoal(STAY_HOME_PRIORITY, new StayInVillageGoal(e, 1.0));

        targets.addGoal(1, new HurtByTargetGoal(e));
        // The true flag requires line of sight to a monster before it is picked; a settler's
        // attacker still wins at priority 1.
        targets.addGoal(2, new NearestAttackableTargetGoal<>(e, Monster.class, true));
    }

    @Override
    public void equip(SettlerEntity e, boolean topUpHealth) {
        e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        e.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        AttributeInstance health = e.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            // Adding or replacing under the shared JOB_HEALTH_ID means repeated equip calls leave
            // one +10 modifier instead of stacking.
            health.addOrReplacePermanentModifier(new AttributeModifier(
                    SettlerEntity.JOB_HEALTH_ID, HEALTH_BONUS, AttributeModifier.Operation.ADD_VALUE));
            // Without the top-up only the maximum rises, so a settler at 20 of 20 would be left at
            // 20 of 30.
            if (topUpHealth) e.setHealth(e.getMaxHealth());
        }
    }

    /** Guards prefer beds in the barracks. */
    @Override
    public boolean prefersBed(SettlerEntity e, TownHallBlockEntity hall, BlockPos bed) {
        return BarracksRule.isBarracksBed(hall, bed);
    }
}
