/*
 * Decides when a settler sets off exploring or walks home, then steers it there. canUse gates on
 * checks every CHECK_INTERVAL calls and fills either plan (trip out) or homeSpot (walk home);
 * start and tick branch on which one is set, homeSpot first. Clearing the set field is how tick
 * ends the goal, since canContinueToUse needs one of them. Timeouts and repath counters count game
 * ticks because the goal asks for an update every tick.
 */
package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.explorer.Expeditions;
import dev.dordera.explorer.ExplorerAttachments;
import dev.dordera.explorer.Nearby;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jetbrains.annotations.Nullable;

/**
 * Sets an explorer off on an expedition: once the next trip is due, during the day,
 * fed well enough and with no raid on, the explorer walks the planned path to the
 * village's edge and departs there (see {@link Expeditions}). If no way out is found,
 * the trip is postponed.
 * <p>An explorer with {@link ExplorerAttachments.ExplorerData#walkHome()} set walks
 * back to the village's meeting spot instead, which closes the trip.</p>
 */
public class ExpeditionGoal extends Goal {

    public static final double SPEED = 1.1;
    /**
     * Number of canUse calls between full checks; planning and village lookups run at most this
     * often.
     */
    private static final int CHECK_INTERVAL = 20;
    /**
     * Ticks between repath checks; a new route is only requested when navigation has already
     * finished.
     */
    private static final int REPATH = 40;

    private final SettlerEntity settler;
    /**
     * Starts at 0, so the very first canUse call already runs the full check.
     */
    private int checkTimer;
    @Nullable
    private Expeditions.Plan plan;
    @Nullable
    private BlockPos homeSpot;
    /**
     * Ticks left before giving up: 1200 for the walk home, the plan's own timeout for a trip.
     */
    private int timeout;
    private int repath;
    /**
     * Consecutive failed plans; reset to 0 on success or after the third failure postpones the
     * trip.
     */
    private int planFailures;

    public ExpeditionGoal(SettlerEntity settler) {
        this.settler = settler;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (this.settler.isBusy()) {
            return false;
        }
        // Busy settlers return before this, so the timer only counts down while idle.
        if (--this.checkTimer > 0) {
            return false;
        }
        this.checkTimer = CHECK_INTERVAL;
        if (!(this.settler.level() instanceof ServerLevel level)) {
            return false;
        }
        TownHallBlockEntity hall = this.settler.getVillage();
        if (hall == null) {
            return false;
        }
        ExplorerAttachments.ExplorerData data = ExplorerAttachments.explorer(this.settler);
        // A pending walk home wins over every trip condition below, even at night or during a
        // raid.
        if (data.walkHome()) {
            this.homeSpot = Expeditions.meetingSpot(level, hall);
            this.plan = null;
            return true;
        }
        long now = level.getGameTime();
        if (now < data.nextTripAt()) {
            return false;
        }
        if (this.settler.isNightNow()) {
            this.settler.setActivity("waiting for morning to set off exploring");
            return false;
        }
        if (this.settler.getHunger() < Expeditions.MIN_HUNGER) {
            this.settler.setActivity("waiting: too hungry to set off exploring (hunger "
                    + this.settler.getHunger() + "%, needs 40%)");
            return false;
        }
        if (hall.isRaidActive()) {
            this.settler.setActivity("waiting: the village is under attack, no exploring now");
            return false;
        }
        if (!this.settler.onGround()) { // set off only once standing on the ground
            return false;
        }
        this.plan = Expeditions.plan(level, hall, this.settler);
        if (this.plan == null) {
            // With CHECK_INTERVAL 20 the third failure comes about 40 calls after the first; only
            // then is the trip postponed.
            if (++this.planFailures < 3) {
                return false; // retry on a later check
            }
            this.planFailures = 0;
            this.settler.setActivity("waiting: no way out of the village; trying again in "
                    + Nearby.shortMinutes(6000L));
            postpone(now, data);
            return false;
        }
        this.planFailures = 0;
        // start checks homeSpot before plan, so a leftover spot would send the settler home
        // instead of out.
        this.homeSpot = null; // an earlier walk-home's destination must not leak in
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return (this.plan != null || this.homeSpot != null)
                && this.settler.isAlive() && !this.settler.isBusy();
    }

    @Override
    public void start() {
        this.repath = REPATH;
        if (this.homeSpot != null) {
            this.timeout = 1200; // a minute to walk home
            this.settler.setActivity("walking back into the village to " + this.homeSpot.toShortString());
            VillageWork.walkTo(this.settler, this.homeSpot, 1.0);
            return;
        }
        // Reached when neither field is set; canContinueToUse then ends the goal straight away.
        if (this.plan == null) {
            this.timeout = 1200;
            return;
        }
        this.timeout = this.plan.timeoutTicks();
        String where = this.plan.target() == null ? " to look for people"
                : " to find " + this.plan.targetName();
        this.settler.setActivity("setting off " + this.plan.direction().word() + where);
        // Follows the precomputed path; repaths in tick use walkTo to the edge instead.
        this.settler.getNavigation().moveTo(this.plan.path(), SPEED);
    }

    @Override
    public void tick() {
        if (!(this.settler.level() instanceof ServerLevel level)) {
            return;
        }
        this.timeout--;
        if (this.homeSpot != null) {
            // The walk ends on either arrival within 3 blocks or the timeout; both lead to
            // finishWalkHome.
            if (!VillageWork.isNear(this.settler, this.homeSpot, 3.0) && this.timeout > 0) {
                if (--this.repath <= 0) {
                    this.repath = REPATH;
                    if (this.settler.getNavigation().isDone()) {
                        VillageWork.walkTo(this.settler, this.homeSpot, 1.0);
                    }
                }
                return;
            }
            finishWalkHome(level);
            return;
        }
        if (this.plan == null) {
            return;
        }
        // Departure needs the home Town Hall loaded; the plan is dropped either way, so an
        // unloaded hall ends the attempt without a trip.
        if (VillageWork.isNear(this.settler, this.plan.edge(), 1.6)) {
            BlockPos home = this.settler.getHomeTownHall();
            if (home != null && level.isLoaded(home)
                    && level.getBlockEntity(home) instanceof TownHallBlockEntity hall) {
                Expeditions.depart(level, hall, this.settler, this.plan);
            }
            this.plan = null; // the expedition takes over from here
            return;
        }
        // An edge not reached in time counts as no way out and postpones the trip 6000 ticks.
        if (this.timeout <= 0) {
            this.settler.setActivity("waiting: no way out of the village to the "
                    + this.plan.direction().word() + "; trying again in "
                    + Nearby.shortMinutes(6000L));
            postpone(level.getGameTime(), ExplorerAttachments.explorer(this.settler));
            this.plan = null;
            return;
        }
        if (--this.repath <= 0) {
            this.repath = REPATH;
            if (this.settler.getNavigation().isDone()) {
                VillageWork.walkTo(this.settler, this.plan.edge(), SPEED);
            }
        }
    }

    @Override
    public void stop() {
        this.plan = null;
        this.homeSpot = null;
        this.settler.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every game tick keeps timeout and repath in real ticks and lets the edge check
        // catch the settler within 1.6 blocks.
        return true;
    }

    /**
     * Reached the meeting spot (or gave up walking): clears the walk-home flag and
     * reports when the next trip is due.
     */
    private void finishWalkHome(ServerLevel level) {
        ExplorerAttachments.ExplorerData data = ExplorerAttachments.explorer(this.settler);
        // Replaces the record with walkHome false, keeping nextTripAt and the trip count.
        ExplorerAttachments.setExplorer(this.settler, new ExplorerAttachments.ExplorerData(
                data.nextTripAt(), false, data.trips()));
        // Clamped so a trip already due reads as zero; e.g. nextTripAt 12000 at time 9000 gives
        // 3000 ticks.
        long wait = Math.max(0L, data.nextTripAt() - level.getGameTime());
        this.settler.setActivity("back home after " + data.trips()
                + (data.trips() == 1 ? " trip" : " trips")
                + "; next trip in " + Nearby.shortMinutes(wait));
        this.homeSpot = null;
    }

    /** Push the next trip 6000 ticks out, keeping the trip counter. */
    private void postpone(long now, ExplorerAttachments.ExplorerData data) {
        // Also clears walkHome; e.g. at time 24000 the next trip becomes due at 30000.
        ExplorerAttachments.setExplorer(this.settler, new ExplorerAttachments.ExplorerData(
                now + 6000L, false, data.trips()));
    }
}
