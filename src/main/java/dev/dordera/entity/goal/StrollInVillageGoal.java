package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The settler's general being-a-villager behaviour: possible stroll destinations are
 * limited to land inside their village ({@link TownHallBlockEntity#contains}).
 */
public class StrollInVillageGoal extends WaterAvoidingRandomStrollGoal {

	/** How many fresh random destinations to try before giving up for this pass. */
	private static final int TRIES = 8;

	private final SettlerEntity settler;

	public StrollInVillageGoal(SettlerEntity settler, double speed) {
		super(settler, speed);
		this.settler = settler;
	}

	@Override
	public boolean canUse() {
		// Leave settlers who worked recently alone
		if (settler.workedInLast(100)) return false;
		// Otherwise the vanilla stroll goal decides, including its own random chance to start.
		return super.canUse();
	}

	/** This settler's village, if it is loaded. Unclaimed settlers have none. */
	@Nullable
	private TownHallBlockEntity village() {
		BlockPos home = settler.getHomeTownHall();
		if (home == null) return null;
		if (!(settler.level() instanceof ServerLevel level) || !level.isLoaded(home)) return null;
		return level.getBlockEntity(home) instanceof TownHallBlockEntity hall ? hall : null;
	}

	@Override
	@Nullable
	protected Vec3 getPosition() {
		TownHallBlockEntity hall = village();
		// With no claimed or loaded village there is nothing to confine the stroll to.
		if (hall == null) return super.getPosition(); // no village to be confined to
		// Outside the village: stand still rather than stroll
		if (!hall.contains(settler.blockPosition())) return null;
		// Draw a few fresh spots and keep the first inside the village's bounds
		for (int i = 0; i < TRIES; i++) {
			Vec3 spot = super.getPosition();
			// BlockPos.containing floors each coordinate, so the test uses the block the spot lies
			// in.
			if (spot != null && hall.contains(BlockPos.containing(spot))) return spot;
		}
		// A null position means the stroll does not start this time.
		return null; // no candidate inside the village: stand still
	}
}
