package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.village.BuildingScanner;
import dev.dordera.village.StorageRooms;
import dev.dordera.village.Trading;
import dev.dordera.village.rules.TradingPostRule;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Daily job. With nothing to sort, the settler stands at the marked bell of their
 * Trading Post, ready for a player to open the trade menu ({@link TradingPostRule}).
 */
public class StandAtPostGoal extends Goal {

	/** The no-job reason when there is neither a Storage Room nor a Trading Post. */
	public static final String NO_WORK = "idle: no Storage Room to sort and no Trading Post to stand at";

	/** The no-job reason when a post could exist but nobody named it yet. */
	public static final String NO_POST = "idle: nothing to sort and no Trading Post to stand at"
			+ " (put a Trade Marker next to a bell)";

	/** Reach to the bell that counts as being at the post. */
	public static final double AT_POST = 2.0;

	/**
	 * Allowed vertical gap to the bell when checking AT_POST.
	 */
	private static final double VERTICAL_REACH = 3.0;
	/**
	 * Players beyond 8 blocks are not looked at. It is compared squared against distanceToSqr.
	 */
	private static final double LOOK_RANGE = 8.0;
	/**
	 * The bell lookup in canUse runs at most once every 10 calls.
	 */
	private static final int CHECK_INTERVAL = 10;

	private final SettlerEntity settler;
	private final double speed;

	private BlockPos bell;
	/** Where to stand: the floor spot under the bell. */
	private BlockPos standAt;
	private int checkTimer;
	private int repath;
	private boolean arrived;

	public StandAtPostGoal(SettlerEntity settler, double speed) {
		this.settler = settler;
		this.speed = speed;
		// LOOK is claimed so other goals do not turn the head away from the player being faced.
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		if (settler.isBusy()) return false;
		if (--this.checkTimer > 0) return false;
		this.checkTimer = CHECK_INTERVAL;
		if (!(settler.level() instanceof ServerLevel level)) return false;

		TownHallBlockEntity hall = settler.getVillage();
		if (hall == null) return false;

		BlockPos post = TradingPostRule.bell(hall);
		if (post == null) {
			// Replace idle, looking-for, sorted and at-the-post messages with the one
			// that tells the fix
			if (settler.getActivity().startsWith("idle")
					|| settler.getActivity().startsWith("looking for")
					|| settler.getActivity().startsWith("sorted")
					|| settler.getActivity().startsWith("at the Trading Post")) {
				settler.setActivity(StorageRooms.ok(hall).isEmpty() ? NO_WORK : NO_POST);
			}
			return false;
		}
		// Stand down at night
		if (settler.isNightNow()) return false;

		this.bell = post;
		// The standing spot is computed once per start. Blocks changed under the bell later do not
		// move it.
		this.standAt = floorUnderBell(level, post);
		return true;
	}

	@Override
	public boolean canContinueToUse() {
		// Stop once the bell is gone or unloaded
		return !settler.isBusy()
				&& this.bell != null
				&& !settler.isNightNow()
				&& settler.level() instanceof ServerLevel level
				&& level.isLoaded(this.bell)
				&& level.getBlockState(this.bell).is(Blocks.BELL);
	}

	/**
	 * A standing cell under the bell: the spot above the first non-open block within
	 * four blocks below it, or the bell itself if all of them are open.
	 */
	private static BlockPos floorUnderBell(ServerLevel level, BlockPos bell) {
		BlockPos pos = bell.below();
		// Checks the four blocks below the bell. For a bell at y=70 it tests 69 down to 66, and if
		// 67 is solid it stands at 68.
		for (int i = 0; i < 4; i++) {
			if (!BuildingScanner.isOpen(level, pos)) return pos.above();
			pos = pos.below();
		}
		return bell;
	}

	@Override
	public void start() {
		this.arrived = false;
		this.repath = 0;
		// Already within reach, so the settler arrives without walking.
		if (Trading.canReach(settler, this.bell, AT_POST, VERTICAL_REACH)) {
			arrive();
		} else {
			settler.setActivity("walking to the Trading Post at the bell at " + this.bell.toShortString());
			VillageWork.walkTo(settler, this.standAt, this.speed);
		}
	}

	private void arrive() {
		this.arrived = true;
		settler.getNavigation().stop();
		settler.setActivity("at the Trading Post by the bell at " + this.bell.toShortString()
				+ ": right-click me to trade");
	}

	@Override
	public void tick() {
		if (this.bell == null) return;
		if (!Trading.canReach(settler, this.bell, AT_POST, VERTICAL_REACH)) {
			// Drifted off: walk back
			if (this.arrived) {
				this.arrived = false;
				settler.setActivity("walking back to the Trading Post at the bell at " + this.bell.toShortString());
			}
			// Re-paths every 40 ticks, or sooner once the current path has ended.
			if (--this.repath <= 0 || settler.getNavigation().isDone()) {
				this.repath = 40;
				VillageWork.walkTo(settler, this.standAt, this.speed);
			}
			return;
		}
		if (!this.arrived) arrive();
		// At the post: hold still and face the nearest player
		if (settler.getNavigation().isInProgress()) settler.getNavigation().stop();
		Player nearest = nearestPlayer();
		if (nearest != null) settler.getLookControl().setLookAt(nearest, 30.0F, 30.0F);
	}

	@Nullable
	private Player nearestPlayer() {
		Player best = null;
		double bestDist = LOOK_RANGE * LOOK_RANGE;
		for (Player p : settler.level().players()) {
			if (p.isSpectator() || !p.isAlive()) continue;
			double d = p.distanceToSqr(settler);
			// Using <= means a later player at exactly the same distance replaces an earlier one.
			if (d <= bestDist) {
				bestDist = d;
				best = p;
			}
		}
		return best;
	}

	/** Whether the settler has arrived at the marked bell. */
	public boolean isAtPost() {
		// arrived alone is not enough, because stop() nulls bell.
		return this.arrived && this.bell != null;
	}

	@Override
	public void stop() {
		this.bell = null;
		this.standAt = null;
		this.arrived = false;
		settler.getNavigation().stop();
	}
}
