package dev.dordera.entity.profession;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.FollowExplorerGoal;
import dev.dordera.entity.goal.LeaveVillageGoal;
import dev.dordera.entity.goal.WaitAtPostGoal;
import dev.dordera.explorer.Visitors;
import dev.dordera.item.ProfessionTokenItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A visitor: a settler that can be hired with a profession token, described on an empty-handed interact,
 * and otherwise leaves, follows an explorer or waits at its post.
 */
public final class VisitorBehavior implements ProfessionBehavior {
    /**
     * Lower numbers run first: leaving beats following an explorer, and following beats waiting at
     * the post.
     */
    @Override public void installGoals(SettlerEntity settler, GoalSelector goals, GoalSelector targets) {
        goals.addGoal(1,new LeaveVillageGoal(settler));          // out and gone
        goals.addGoal(2,new FollowExplorerGoal(settler));        // along on an expedition
        goals.addGoal(3,new WaitAtPostGoal(settler));            // otherwise: stay put
    }

    /**
     * Visitors never stroll; when they are not leaving or following, the wait goal keeps them in
     * place.
     */
    @Override public boolean strolls() {
        return false;
    }

    /**
     * A visitor's mood is never adjusted.
     */
    @Override public int moodAdjust(SettlerEntity settler) { return 0; }

    /**
     * A profession token is checked before an empty hand, and any other held item returns null so
     * the interaction stays unhandled here.
     */
    @Override public @Nullable InteractionResult onInteract(SettlerEntity settler, Player player, InteractionHand hand) {
        ItemStack held=player.getItemInHand(hand);
        if(held.getItem() instanceof ProfessionTokenItem token){
            // Hiring runs only on the server, but SUCCESS is returned on both sides.
            if(!settler.level().isClientSide()) Visitors.hire(settler,player,hand,token);
            return InteractionResult.SUCCESS;
        }
        if(held.isEmpty()){
            if(!settler.level().isClientSide()) Visitors.describe(settler,player);
            return InteractionResult.SUCCESS;
        }
        return null;
    }

    @Override public boolean mayUseBed(SettlerEntity settler, TownHallBlockEntity hall, BlockPos bedHead) {
        return false; // a visitor stays out of the village's beds
    }
}
