package dev.dordera.entity.profession;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.village.rules.BarracksRule;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.GoalSelector;

/**
 * A nitwit does not work. It keeps only the civilian goals, and its idleness shows as a
 * small mood penalty.
 */
public final class NitwitBehavior implements ProfessionBehavior {

    @Override
    public void installGoals(SettlerEntity e, GoalSelector goals, GoalSelector targets) {
        // No work goal, so the nitwit never counts as having worked.
        ProfessionBehavior.civilianGoals(e, goals, 1);
    }

    @Override public int moodAdjust(SettlerEntity e) {
        // A flat -5 whatever workedRecently says, milder than the default -10 for idleness.
        return -5;
    }

    @Override public boolean mayUseBed(SettlerEntity e, TownHallBlockEntity hall, BlockPos bed) {
        return BarracksRule.civilianMayUseBed(hall, bed);
    }
}
