/*
 * Gives the builder profession its goals, tool and bed rule: the shared civilian goals plus a
 * build goal, a brick in the main hand, and the civilian bed check from BarracksRule.
 */
package dev.dordera.entity.profession;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.BuildGoal;
import dev.dordera.village.rules.BarracksRule;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Builds with a brick in hand, and keeps to the beds civilians may use. */
public final class BuilderBehavior implements ProfessionBehavior {

    @Override
    public void installGoals(SettlerEntity e, GoalSelector goals, GoalSelector targets) {
        // Passing 1 puts sleeping at priority 1 and eating at 2, so both outrank building at 5,
        // while staying in the village sits at 7.
        ProfessionBehavior.civilianGoals(e, goals, 1);
        goals.addGoal(5, new BuildGoal(e, 1.0));
    }

    @Override
    public void equip(SettlerEntity e, boolean topUpHealth) {
        e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BRICK));
        // A zero drop chance keeps the brick from falling to the ground when the builder dies.
        e.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override public boolean mayUseBed(SettlerEntity e, TownHallBlockEntity hall, BlockPos bed) {
        return BarracksRule.civilianMayUseBed(hall, bed);
    }
}
