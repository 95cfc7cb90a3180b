package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * When a settler is idle and strays outside their village ({@link TownHallBlockEntity#contains}),
 * walk them back to its Town Hall. Inside the rectangle counts as in the village, so this
 * leaves them alone: it only pulls stragglers home.
 */
public class StayInVillageGoal extends Goal {

	private final SettlerEntity settler;
	private final double speed;
	private BlockPos hallPos;
	private int checkTimer;

	public StayInVillageGoal(SettlerEntity settler, double speed) {
		this.settler = settler;
		this.speed = speed;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		if (settler.isBusy()) return false;
		if (--this.checkTimer > 0) return false;
		// Village bounds are checked only once every 40 canUse calls.
		this.checkTimer = 40;
		// A settler who worked recently is away from the hall on purpose
		if (settler.workedInLast(100)) return false;
		// Only pull a straggler when no other goal is already moving them
		if (!settler.getNavigation().isDone()) return false;

		BlockPos home = settler.getHomeTownHall();
		if (home == null) return false;
		if (!(settler.level() instanceof ServerLevel level)) return false;
		if (!level.isLoaded(home)) return false;
		if (!(level.getBlockEntity(home) instanceof TownHallBlockEntity hall)) return false;
		if (hall.contains(settler.blockPosition())) return false; // already home

		this.hallPos = home;
		return true;
	}

	@Override
	public boolean canContinueToUse() {
		// Keep walking until back inside the rectangle or the path ends
		if (this.hallPos == null || settler.getNavigation().isDone() || inVillage()) return false;
		return true;
	}

	/** True once the settler is inside this village's bounds (checks the block entity is still set up). */
	private boolean inVillage() {
		// An unloaded hall, or a block that is no longer a Town Hall, counts as not inside.
		return this.hallPos != null
				&& settler.level() instanceof ServerLevel level
				&& level.isLoaded(this.hallPos)
				&& level.getBlockEntity(this.hallPos) instanceof TownHallBlockEntity hall
				&& hall.contains(settler.blockPosition());
	}

	@Override
	public void start() {
		settler.setActivity("wandered out of the village, walking back to the Town Hall at "
				+ this.hallPos.toShortString());
		VillageWork.walkTo(settler, this.hallPos, this.speed);
	}

	@Override
	public void stop() {
		// The message is set only when the settler actually got back in, not when the path just
		// ended.
		if (inVillage()) settler.setActivity("back inside the village");
		settler.getNavigation().stop();
		this.hallPos = null;
	}
}
