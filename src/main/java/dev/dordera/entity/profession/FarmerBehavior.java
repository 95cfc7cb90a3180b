/*
 * Defines the farmer profession: civilian sleep and eat goals at 1 and 2, depositing and fetching
 * at 4, harvesting at 5, staying home at 7, and the civilian bed check.
 */
package dev.dordera.entity.profession;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.DepositToStorageGoal;
import dev.dordera.entity.goal.FetchSuppliesGoal;
import dev.dordera.entity.goal.HarvestCropsGoal;
import dev.dordera.village.rules.BarracksRule;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.GoalSelector;

/** Harvests crops, stores the harvest and fetches supplies. */
public final class FarmerBehavior implements ProfessionBehavior {

    @Override
    public void installGoals(SettlerEntity e, GoalSelector goals, GoalSelector targets) {
        ProfessionBehavior.civilianGoals(e, goals, 1);
        goals.addGoal(4, new DepositToStorageGoal(e, 1.0));
        // Deposit and fetch share priority 4, so once one runs the other cannot replace it, yet
        // either can take over from harvesting at 5.
        goals.addGoal(4, new FetchSuppliesGoal(e, 1.0));
        goals.addGoal(5, new HarvestCropsGoal(e, 1.0));
    }

    @Override public boolean mayUseBed(SettlerEntity e, TownHallBlockEntity hall, BlockPos bed) {
        return BarracksRule.civilianMayUseBed(hall, bed);
    }
}
