package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.Profession;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.profession.ProfessionBehavior;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.BedBlock;

/**
 * The night goal: walk to a bed and sleep in it until morning or until
 * something disturbs the settler. Beds are claimed through vanilla's POI
 * database as free {@code HOME} points that the Town Hall accepts as settler
 * beds ({@link TownHallBlockEntity#isSettlerBed}) and the settler's job allows.
 *
 * <p>A settler keeps its bed from night to night, but gives it up if the bed
 * is gone, belongs to a player, or its job may no longer use it, and swaps it
 * for a preferred bed when one is free.
 */
public class SleepInBedGoal extends Goal {

    /** Ticks to wait before looking for a bed again after finding none. */
    private static final int RETRY_DELAY = 100;
    /** How recently being hurt keeps the settler awake (five seconds). */
    private static final int HURT_MEMORY = 100;
    /**
     * One game day; the clock divided by this gives the day number used to report "no free bed"
     * once per day.
     */
    private static final long DAY_TICKS = 24_000L;
    private static final int REPATH_TICKS = 40;
    private static final int WALK_TIMEOUT = 1200;
    /** How far a guard notices monsters. */
    private static final double GUARD_ALERT_RANGE = 12.0;

    private final SettlerEntity settler;
    private final double speed;
    private int cooldown;
    private int repath;
    private int walkTimeout;
    private boolean monsterNearby;
    /** The day we last reported having no free bed, so it is said once per day. */
    private long saidNoBedDay = -1;

    public SleepInBedGoal(SettlerEntity settler, double speed) {
        this.settler = settler;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /** Whether something should keep the settler from sleeping. */
    private boolean disturbed() {
        if (settler.getTarget() != null) return true;                                // under attack
        if (settler.getLastHurtByMob() != null
                && settler.tickCount - settler.getLastHurtByMobTimestamp() < HURT_MEMORY) return true;
        if (settler.getProfession() == Profession.GUARD) {
            TownHallBlockEntity hall = settler.getVillage();
            if (hall != null && hall.isRaidActive()) return true;                    // raids keep guards up
            // Scan for monsters every tick while awake, every 20 ticks while asleep.
            if (settler.tickCount % 20 == 0 || !settler.isSleeping()) {
                monsterNearby = !settler.level().getEntitiesOfClass(Monster.class, settler.getBoundingBox()
                        .inflate(GUARD_ALERT_RANGE), LivingEntity::isAlive).isEmpty();
            }
            return monsterNearby;
        }
        return false;
    }

    @Override
    public boolean canUse() {
        if (settler.isBusy()) return false;
        // Counts down per canUse call, so RETRY_DELAY is roughly that many ticks.
        if (cooldown > 0) { cooldown--; return false; }
        if (!settler.isNightNow()) return false;
        if (disturbed()) return false;
        // A hungry settler low on food does not go to bed.
        if (settler.isHungry() && settler.getHunger() < 15) return false;
        if (!(settler.level() instanceof ServerLevel level)) return false;
        TownHallBlockEntity hall = settler.getVillage();
        if (hall == null) { cooldown = RETRY_DELAY; return false; }
        PoiManager poi = level.getPoiManager();
        ProfessionBehavior job = settler.getProfession().behavior();
        // Drop the current bed if it can no longer be used.
        BlockPos bed = settler.getBedPos();
        if (bed != null) {
            boolean isBed = level.getBlockState(bed).getBlock() instanceof BedBlock;
            // The reasons are checked in order: missing block, then player bed, then job rule.
            if (!isBed || hall.isPlayerBed(bed) || !job.mayUseBed(settler, hall, bed)) {
                settler.abandonBed(!isBed ? "the bed is gone"
                        : hall.isPlayerBed(bed) ? "that bed belongs to a player" : "this job may not sleep there");
                bed = null;
            }
        }
        // Swap a bed the job does not prefer for a free preferred one.
        if (bed != null && !job.prefersBed(settler, hall, bed)) {
            // take reserves the found HOME point, so another settler cannot claim the same bed.
            Optional<BlockPos> preferred = poi.take(holder -> holder.is(PoiTypes.HOME),
                    (holder, pos) -> hall.isSettlerBed(pos) && job.prefersBed(settler, hall, pos),
                    settler.blockPosition(), hall.getRadius());
            if (preferred.isPresent()) {
                // The old bed is given up only after a preferred one was actually taken, so the
                // settler never ends up with no bed.
                settler.abandonBed("a Barracks bed is free");
                bed = preferred.get();
                settler.setBedPos(bed);
                settler.setActivity("claimed the bed at " + bed.toShortString());
            }
        }
        // No bed yet: claim a preferred one, otherwise any bed the job may use.
        if (bed == null) {
            // First pass claims a preferred bed; the second accepts any bed the job may use.
            Optional<BlockPos> claimed = poi.take(holder -> holder.is(PoiTypes.HOME),
                    (holder, pos) -> hall.isSettlerBed(pos) && job.prefersBed(settler, hall, pos),
                    settler.blockPosition(), hall.getRadius());
            if (claimed.isEmpty()) {
                claimed = poi.take(holder -> holder.is(PoiTypes.HOME),
                        (holder, pos) -> hall.isSettlerBed(pos) && job.mayUseBed(settler, hall, pos),
                        settler.blockPosition(), hall.getRadius());
            }
            if (claimed.isEmpty()) {
                // Day number, e.g. a clock time of 50 000 is day 2, so the message appears at most
                // once per day.
                long today = level.getOverworldClockTime() / DAY_TICKS;
                if (today != saidNoBedDay) {
                    settler.setActivity("night: no free bed in the village");
                    saidNoBedDay = today;
                }
                cooldown = RETRY_DELAY;
                return false;
            }
            bed = claimed.get();
            settler.setBedPos(bed);
            settler.setActivity("claimed the bed at " + bed.toShortString());
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal ends at morning, when the bed is dropped, or when disturbed() reports trouble.
        return settler.getBedPos() != null && settler.isNightNow() && !disturbed();
    }

    @Override
    public void start() {
        walkTimeout = WALK_TIMEOUT;
        repath = REPATH_TICKS;
        VillageWork.walkTo(settler, settler.getBedPos(), speed);
    }

    @Override
    public void tick() {
        BlockPos bed = settler.getBedPos();
        if (bed == null) return;
        // While asleep nothing is driven here; waking is left to canContinueToUse and stop.
        if (settler.isSleeping()) return;
        if (!VillageWork.isNear(settler, bed, 1.8)) {
            // Give up on a bed that cannot be reached in time.
            if (--walkTimeout <= 0) { settler.abandonBed("could not reach it"); return; }
            if (--repath <= 0) {
                repath = REPATH_TICKS;
                if (settler.getNavigation().isDone()) VillageWork.walkTo(settler, bed, speed);
            }
            return;
        }
        // The block is checked again on arrival, since the bed may have been broken during the
        // walk.
        if (settler.level().getBlockState(bed).getBlock() instanceof BedBlock) {
            settler.getNavigation().stop();
            settler.startSleeping(bed);
            settler.markSlept();
            settler.setActivity("sleeping at " + bed.toShortString());
        } else {
            // The bed was broken before the settler got there.
            settler.abandonBed("the bed is gone");
        }
    }

    @Override
    public void stop() {
        if (settler.isSleeping()) {
            settler.stopSleeping();
            // disturbed() also refreshes monsterNearby, so the wake-up reason reflects the current
            // surroundings.
            settler.setActivity(disturbed() ? "woke up: trouble nearby" : "woke up");
        }
        settler.getNavigation().stop();
        // A short pause before canUse may try again, so the settler does not go straight back to
        // bed.
        cooldown = 20;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }
}
