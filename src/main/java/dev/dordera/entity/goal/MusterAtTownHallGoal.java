package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.feature.BarracksFeature;
import dev.dordera.village.EventLog;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jetbrains.annotations.Nullable;

/**
 * While a muster is called for the settler's village (see
 * {@link BarracksFeature}), hurry to the
 * <strong>Town Hall</strong> and stand there on watch. A sleeping settler
 * gets up first. Settlers that are busy or fighting a target ignore the call.
 *
 * <p>Within {@link #MUSTER_RADIUS} of the Town Hall the settler reports itself
 * mustered; once closer still it stops walking.
 */
public class MusterAtTownHallGoal extends Goal {

    /** Standing this close to the Town Hall counts as "at the muster". */
    public static final double MUSTER_RADIUS = 6.0;
    /**
     * Reported as mustered at 6 blocks, but keeps walking until within 4, so settlers end up
     * inside the muster area rather than on its edge.
     */
    private static final double STOP_RADIUS = MUSTER_RADIUS - 2.0;
    private static final int REPATH_TICKS = 20;

    private final SettlerEntity settler;
    private final double speed;
    private int repath;
    private boolean reportedMustered;

    public MusterAtTownHallGoal(SettlerEntity settler, double speed) {
        this.settler = settler;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /** @return the village we are mustering for, or {@code null} if there is no call. */
    private @Nullable TownHallBlockEntity musteringHall() {
        TownHallBlockEntity hall = settler.getVillage();
        return (hall != null && BarracksFeature.isMustering(hall)) ? hall : null;
    }

    @Override
    public boolean canUse() {
        // Busy settlers and those with a target ignore the muster.
        if (settler.isBusy()) return false;
        if (settler.getTarget() != null) return false;
        return musteringHall() != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Unlike canUse, this does not check isBusy. Only the muster ending or gaining a target
        // ends the goal.
        return musteringHall() != null && settler.getTarget() == null;
    }

    @Override
    public void start() {
        TownHallBlockEntity hall = settler.getVillage();
        if (hall == null) return;
        // Wake up before heading out.
        if (settler.isSleeping()) settler.stopSleeping();
        repath = REPATH_TICKS;
        reportedMustered = false;
        BlockPos target = hall.getBlockPos();
        settler.setActivity("mustering: hurrying to the Town Hall at " + target.toShortString());
        EventLog.write("settler " + settler.shortId(), "muster called: hurrying to the Town Hall at "
                + target.toShortString() + " from " + settler.blockPosition().toShortString());
        VillageWork.walkTo(settler, target, speed);
    }

    @Override
    public void tick() {
        TownHallBlockEntity hall = settler.getVillage();
        if (hall == null) return;
        BlockPos target = hall.getBlockPos();
        // Reported once per muster; start clears the flag for the next call.
        if (!reportedMustered && VillageWork.isNear(settler, target, MUSTER_RADIUS)) {
            reportedMustered = true;
            settler.setActivity("mustered at the Town Hall: on watch");
            EventLog.write("settler " + settler.shortId(), "mustered at the Town Hall ("
                    + settler.blockPosition().toShortString() + ")");
        }
        if (VillageWork.isNear(settler, target, STOP_RADIUS)) {
            // Holds position while close. Drifting past the stop radius makes the settler walk
            // back on the next re-path.
            settler.getNavigation().stop();      // stand to
        } else if (--repath <= 0) {
            repath = REPATH_TICKS;
            if (settler.getNavigation().isDone()) VillageWork.walkTo(settler, target, speed);
        }
    }

    @Override
    public void stop() {
        settler.getNavigation().stop();
        EventLog.write("settler " + settler.shortId(), "stands down from the muster"
                + (reportedMustered ? " at the Town Hall" : "") + " ("
                + settler.blockPosition().toShortString() + ")");
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Keeps the repath counter in step with real ticks.
        return true;
    }
}
