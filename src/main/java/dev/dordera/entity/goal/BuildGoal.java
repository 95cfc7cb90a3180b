package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.village.Blueprint;
import dev.dordera.village.BuildWork;
import dev.dordera.village.WorkClaims;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** Works the village's active build sites. Fetch what the next block needs from the Storage Room,
 *  carry it out to the build site and place blocks one at a time, unload what is left into the Storage
 *  Room once nothing is left to build. Materials only come from the Storage Room and a missing delivery
 *  idles the build, never stops it. */
public class BuildGoal extends Goal {
    public static final int BASE_WORK_TICKS = 30;
    private static final int SCAN_DELAY = 40;
    private static final int RETRY_DELAY = 100;
    /** How long a block that cannot be placed stays skipped before the crew gives it another try, in
     *  ticks. */
    private static final int SKIP_TICKS = 200;
    /**
     * Any value above zero replaces the computed work time per block; zero or below, including the
     * default -1, keeps the settler's own rate.
     */
    private static int buildTicksOverride = -1;

    public static void setBuildTicks(int ticks) {
        buildTicksOverride = ticks;
    }

    private enum Mode {
        FETCH,
        PLACE,
        RETURN
    }

    private final SettlerEntity settler;
    private final double speed;
    /** Blocks a builder had to abandon, keyed to the game time they may be tried again. */
    private final Map<BlockPos, Long> skip = new HashMap<>();
    private Mode mode;
    private BuildWork.Job job;
    private BuildWork.Target target;
    private BlockPos container;
    private int cooldown;
    private int workTicks;
    private int timeout;
    private int walkRetry;
    /** Set while the settler steps back out of the build space, so stop() leaves that walk running. */
    private boolean steppingBack;

    public BuildGoal(SettlerEntity settler, double speed) {
        this.settler = settler;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * With the override off this is 30 ticks scaled by the settler's factor, e.g. 0.5 gives 15
     * ticks. It never goes below 1, so a tiny factor still needs one tick.
     */
    private int workTicksNeeded() {
        return buildTicksOverride > 0 ? buildTicksOverride
                : Math.max(1, (int) (BASE_WORK_TICKS * settler.workSpeedFactor()));
    }

    /** Units of an item the settler is carrying right now. */
    private int carried(Item item) {
        int n = 0;
        for (ItemStack s : settler.getInventory()) {
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    private boolean carriesAnything() {
        for (ItemStack s : settler.getInventory()) {
            if (!s.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // ── broken-block skip list ───────────────────────────────────────────────

    /** The positions currently skipped, with expired entries pruned. */
    private Set<BlockPos> liveSkips() {
        // An entry still counts during the tick equal to its deadline and is dropped only once the
        // game time has passed it. This returns the map's own key view, not a copy.
        long now = settler.level().getGameTime();
        Iterator<Map.Entry<BlockPos, Long>> it = skip.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() < now) {
                it.remove();
            }
        }
        return skip.keySet();
    }

    private void skipFor(BlockPos pos, int ticks) {
        skip.put(pos.immutable(), settler.level().getGameTime() + ticks);
    }

    @Override
    public boolean canUse() {
        if (settler.isBusy()) {
            return false;
        }
        // The cooldown counts down once per canUse call, not per game tick.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (!(settler.level() instanceof ServerLevel level)) {
            return false;
        }
        TownHallBlockEntity hall = settler.getVillage();
        if (hall == null) {
            settler.setActivity("idle: not inside any village");
            cooldown = SCAN_DELAY;
            return false;
        }
        List<BuildWork.Job> jobs = BuildWork.jobs(level, hall);
        BlockPos me = settler.blockPosition();
        if (jobs.isEmpty()) {
            // Nothing to build. If this settler is loaded with materials, carry them back to storage.
            if (carriesAnything()) {
                // Leftovers go back only when no job exists. If no material container is found,
                // the settler idles while still carrying them.
                container = VillageWork.nearest(BuildWork.materialContainers(level, hall), me);
                if (container != null) {
                    mode = Mode.RETURN;
                    return true;
                }
            }
            // A site without an entrance never becomes a job, so say why instead of a plain idle.
            String doorMissing = BuildWork.doorMissingMessage(level, hall);
            settler.setActivity(doorMissing != null ? doorMissing
                    : "idle: no Build Site is active (place a Build Marker, right-click it to choose a "
                    + "blueprint, sneak-right-click to start)");
            cooldown = SCAN_DELAY;
            return false;
        }
        // Several sites can be live at once. Take the block nearest this settler across all of them,
        // not the first site in the list.
        Set<BlockPos> skips = new HashSet<>(liveSkips());
        job = null;
        target = null;
        double best = Double.MAX_VALUE;
        for (BuildWork.Job j : jobs) {
            // This site's nearest open block. A block another builder has claimed is no bid, so look
            // past it, up to a few times.
            BuildWork.Target t = null;
            // At most 8 candidates per site. Each claimed one is added to the local skips so
            // next() can return a different block.
            for (int tries = 0; tries < 8; tries++) {
                BuildWork.Target candidate = j.next(level, me, skips);
                if (candidate == null) {
                    break;
                }
                if (!WorkClaims.isClaimedByOther(level, candidate.pos(), settler.getUUID())) {
                    t = candidate;
                    break;
                }
                // Passed over for this scan only.
                skips.add(candidate.pos());
            }
            if (t == null) {
                continue;
            }
            double d = t.pos().distSqr(me);
            if (d < best) {
                best = d;
                job = j;
                target = t;
            }
        }
        if (target == null) {
            cooldown = 20; // everything is placed, or claimed by builders already on it
            return false;
        }

        // Already carrying the item means no trip to storage; go straight to placing.
        if (carried(target.item()) > 0) {
            // The block is ours now so a second builder does not go for the same one.
            WorkClaims.claim(level, target.pos(), settler.getUUID());
            mode = Mode.PLACE;
            return true;
        }

        Item needed = target.item();
        container = VillageWork.nearestHolding(level, BuildWork.materialContainers(level, hall), me,
                s -> s.is(needed));
        if (container == null) {
            // Falls back to 1 when the remaining-materials map has no entry for the item.
            int want = job.remaining(level).getOrDefault(needed, 1);
            settler.setActivity("waiting for " + want + " " + Blueprint.itemName(needed)
                    + " in the Storage Room for " + job.name(level));
            cooldown = RETRY_DELAY;
            return false;
        }
        // Claimed before the walk to storage, so no other builder picks this block while this one
        // is away fetching.
        WorkClaims.claim(level, target.pos(), settler.getUUID());
        mode = Mode.FETCH;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // finish() zeroes the timeout, so every path that finishes ends the goal at the next
        // check. PLACE needs a target; FETCH and RETURN need a container.
        if (mode == null || timeout <= 0) {
            return false;
        }
        return mode == Mode.PLACE ? target != null : container != null;
    }

    @Override
    public void start() {
        // Budget of 600 ticks for one walk-and-act cycle.
        timeout = 600;
        workTicks = 0;
        walkRetry = 0;
        ServerLevel level = (ServerLevel) settler.level();
        switch (mode) {
            case FETCH -> {
                settler.setActivity("fetching " + Blueprint.itemName(target.item()) + " from storage for "
                        + job.name(level));
                VillageWork.walkTo(settler, container, speed);
            }
            case PLACE -> {
                settler.setActivity("walking to " + job.name(level) + ", next block at "
                        + target.pos().toShortString());
                // Walk to the target's standing spot, not to the block itself.
                VillageWork.walkTo(settler, target.stand(), speed);
            }
            case RETURN -> {
                settler.setActivity("nothing to build: returning leftover materials to storage");
                VillageWork.walkTo(settler, container, speed);
            }
            default -> {
            }
        }
    }

    @Override
    public void tick() {
        // Counts down even on a tick that does nothing else.
        timeout--;
        if (!(settler.level() instanceof ServerLevel level)) {
            return;
        }
        switch (mode) {
            case FETCH -> tickFetch(level);
            case PLACE -> tickPlace(level);
            case RETURN -> tickReturn(level);
            default -> {
            }
        }
    }

    /**
     * Releases the claim and ends the goal, but leaves job and mode set until stop().
     */
    private void finish() {
        if (target != null) {
            WorkClaims.release(settler.level(), target.pos(), settler.getUUID());
        }
        target = null;
        container = null;
        timeout = 0;
    }

    private void tickFetch(ServerLevel level) {
        if (!VillageWork.isNear(settler, container, 2.5)) {
            if (settler.getNavigation().isDone()) {
                VillageWork.walkTo(settler, container, speed);
            }
            return;
        }
        // Reaching the container ends the fetch whatever happens here; it must never loop.
        Container c = VillageWork.containerAt(level, container);
        if (c != null) {
            // Take the block in hand, then whatever else the blueprint still needs while there is room.
            Map<Item, Integer> need = job.remaining(level);
            // Without a count in the remaining map, one unit is fetched.
            int took = takeFor(c, target.item(), need.getOrDefault(target.item(), 1));
            StringBuilder what = new StringBuilder(took + " " + Blueprint.itemName(target.item()));
            for (Map.Entry<Item, Integer> e : need.entrySet()) {
                // The target item was already taken above. Once the pack is full, every further
                // entry is skipped.
                if (e.getKey() == target.item() || !settler.inventoryHasSpace()) {
                    continue;
                }
                int n = takeFor(c, e.getKey(), e.getValue());
                if (n > 0) {
                    what.append(", ").append(n).append(' ').append(Blueprint.itemName(e.getKey()));
                }
            }
            settler.setActivity("took " + what + " from storage for " + job.name(level));
        }
        // Zero cooldown lets the next canUse find the carried item at once and go to PLACE.
        cooldown = 0;
        finish();
    }

    /** Moves what is still missing of {@code needed} (at most one stack) from the container into the pack,
     *  putting back whatever does not fit. Returns how many moved. */
    private int takeFor(Container c, Item item, int needed) {
        // Takes what is still missing, capped at one stack. E.g. need 100 cobblestone, carrying
        // 10, stack size 64 gives 64. Need 5 while carrying 5 gives 0, and nothing is taken.
        int want = Math.min(needed - carried(item), new ItemStack(item).getMaxStackSize());
        if (want <= 0) {
            return 0;
        }
        ItemStack taken = VillageWork.takeItem(c, s -> s.is(item), want);
        if (taken.isEmpty()) {
            return 0;
        }
        int count = taken.getCount();
        ItemStack left = settler.addToInventory(taken);
        if (!left.isEmpty()) {
            VillageWork.insert(c, left);
        }
        // Counts only what stayed in the pack, not what went back into the container.
        return count - left.getCount();
    }

    /** Whether the block is within placing reach: 4.5 blocks horizontally and 8 vertically. */
    private boolean inReach(BlockPos pos) {
        // Measured from the block's centre horizontally (4.5 squared is 20.25), and from the
        // block's bottom to the settler's feet vertically.
        double dx = settler.getX() - (pos.getX() + 0.5);
        double dz = settler.getZ() - (pos.getZ() + 0.5);
        return dx * dx + dz * dz <= 4.5 * 4.5 && Math.abs(settler.getY() - pos.getY()) <= 8;
    }

    private void tickPlace(ServerLevel level) {
        BlockPos pos = target.pos();
        // The space the block (and its partner, if any) will take up.
        AABB spot = new AABB(pos);
        if (target.partnerPos() != null) {
            // A two-block placement checks the box spanning both positions.
            spot = spot.minmax(new AABB(target.partnerPos()));
        }
        if (settler.getBoundingBox().intersects(spot)) {
            // Standing in the build space: step back to the standing spot and try later.
            skipFor(pos, 60);
            VillageWork.walkTo(settler, target.stand(), speed);
            steppingBack = true;
            cooldown = 10;
            finish();
            return;
        }
        if (!inReach(pos)) {
            // A finished path that did not get there is asked again now and then; after enough tries
            // the block is skipped for a while so another one can be taken.
            if (settler.getNavigation().isDone() && timeout % 20 == 0) {
                if (++walkRetry > 8) {
                    settler.setActivity("cannot reach " + pos.toShortString() + " for " + job.name(level)
                            + ", trying another block");
                    skipFor(pos, SKIP_TICKS);
                    finish();
                    return;
                }
                VillageWork.walkTo(settler, target.stand(), speed);
            }
            return;
        }
        // Stops walking so the settler stays in reach while the work timer runs.
        settler.getNavigation().stop();
        settler.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

        workTicks++;
        if (workTicks == 1) {
            settler.setActivity("building " + job.name(level) + ": placing "
                    + Blueprint.itemName(target.item()) + " at " + pos.toShortString());
        }
        if (workTicks % 6 == 0) {
            settler.swing(InteractionHand.MAIN_HAND);
        }
        // The timer restarts at 0 with each start(), so leaving a block mid-work loses the
        // progress on it.
        if (workTicks < workTicksNeeded()) {
            return;
        }

        // Any living body in the space: skip the block for a moment rather than place into it.
        if (!level.getEntitiesOfClass(LivingEntity.class, spot).isEmpty()) {
            skipFor(pos, 40);
            cooldown = 10;
            finish();
            return;
        }
        // Something that cannot be replaced occupies the spot: skip it for a while and say so.
        if (BuildWork.isMissing(level, pos, target.state()) && !BuildWork.isPlaceable(level.getBlockState(pos))) {
            settler.setActivity("waiting: " + job.name(level) + " is blocked by "
                    + level.getBlockState(pos).getBlock().getName().getString()
                    + " at " + pos.toShortString() + ", clear it");
            skipFor(pos, SKIP_TICKS);
            cooldown = SCAN_DELAY;
            finish();
            return;
        }
        if (!BuildWork.isMissing(level, pos, target.state())) {
            cooldown = 0; // nothing to place; the next canUse takes the next block
            finish();
            return;
        }
        // Nothing left in the pack. The claim is released, and canUse sends the settler to fetch
        // again.
        if (!consume(target.item())) {
            cooldown = 0;
            finish();
            return;
        }
        // The item is spent before the block is placed, so a placement never happens without its
        // material.
        BuildWork.place(level, target);
        settler.swing(InteractionHand.MAIN_HAND);
        settler.gainExperience(1);
        job.placed(level, target, settler);
        cooldown = 0; // next block follows immediately
        finish();
    }

    private boolean consume(Item item) {
        for (ItemStack s : settler.getInventory()) {
            if (s.is(item)) {
                s.shrink(1);
                return true;
            }
        }
        return false;
    }

    private void tickReturn(ServerLevel level) {
        if (!VillageWork.isNear(settler, container, 2.5)) {
            if (settler.getNavigation().isDone()) {
                VillageWork.walkTo(settler, container, speed);
            }
            return;
        }
        Container c = VillageWork.containerAt(level, container);
        if (c != null) {
            int returned = 0;
            // Walks by index so each slot can be overwritten with whatever did not fit.
            for (int i = 0; i < settler.getInventory().size(); i++) {
                ItemStack s = settler.getInventory().get(i);
                if (s.isEmpty()) {
                    continue;
                }
                int before = s.getCount();
                ItemStack left = VillageWork.insert(c, s);
                settler.getInventory().set(i, left);
                returned += before - left.getCount();
            }
            settler.setActivity("returned " + returned + " leftover items to storage; "
                    + "idle: no Build Site is active");
        }
        // Waits RETRY_DELAY before scanning for jobs again after unloading.
        cooldown = RETRY_DELAY;
        finish();
    }

    @Override
    public void stop() {
        // Clearing mode makes canContinueToUse false until canUse picks a new mode.
        if (!steppingBack) settler.getNavigation().stop();
        steppingBack = false;
        if (target != null) {
            WorkClaims.release(settler.level(), target.pos(), settler.getUUID());
        }
        target = null;
        container = null;
        job = null;
        mode = null;
    }
}
