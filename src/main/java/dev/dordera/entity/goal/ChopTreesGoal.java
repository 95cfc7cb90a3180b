/*
 * Claims one tree at a time and fells it log by log. canUse scans a box around each loaded Lumber
 * Marker for the nearest tree base no other settler has claimed, then claims it. start collects
 * that tree's logs once, and tick walks to the base and breaks them lowest first, moving the drops
 * into the settler's inventory. When the logs run out or the inventory fills, tick replants,
 * releases the claim and clears base, which ends the goal; stop releases the claim on every other
 * exit.
 */
package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.village.MarkerType;
import dev.dordera.village.WorkClaims;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Fells trees near the village's Lumber Markers through real block breaks: the logs' drops go into the
 *  backpack, and a carried sapling is planted back on the felled base. Each tree is claimed so two
 *  lumbermen never work the same one. */
public class ChopTreesGoal extends Goal {
    /**
     * Horizontal half-width of the scan box, so each marker covers 21 by 21 columns from 3 below
     * to 4 above the marker, 8 layers in all.
     */
    public static final int LUMBER_SCAN = 10;
    private static final int SCAN_DELAY = 60;
    /**
     * Ticks per log before scaling by workSpeedFactor: a factor of 0.8 gives 20 ticks, 1.0 gives
     * 25.
     */
    private static final int BASE_WORK_TICKS = 25;
    private static final int MAX_TREE_LOGS = 48;

    private final SettlerEntity settler;
    private final double speed;
    /**
     * The claimed base of the tree being worked; canContinueToUse holds only while it is non-null.
     */
    private BlockPos base;
    /**
     * Filled once in start and consumed from the front, so the lowest remaining log is always the
     * next one broken.
     */
    private final List<BlockPos> logs = new ArrayList<>();
    private int scanCooldown;
    private int workTicks;
    /**
     * Set to 1200 in start and decremented each tick; the goal ends when it reaches zero, reached
     * or not.
     */
    private int timeout;

    public ChopTreesGoal(SettlerEntity settler, double speed) {
        this.settler = settler;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (settler.isBusy()) {
            return false;
        }
        if (scanCooldown > 0) {
            scanCooldown--;
            return false;
        }
        // Reset before any early return, so a successful scan, an idle one and a refused one all
        // wait 60 calls before the next.
        scanCooldown = SCAN_DELAY;
        if (!settler.inventoryHasSpace()) {
            settler.setActivity("idle: backpack full and nowhere to unload "
                    + "(need a chest beside a Storage Marker)");
            return false;
        }
        if (!(settler.level() instanceof ServerLevel level)) {
            return false;
        }
        TownHallBlockEntity hall = settler.getVillage();
        if (hall == null) {
            settler.setActivity("idle: not inside any village");
            return false;
        }
        List<BlockPos> markers = hall.markers(MarkerType.LUMBER);
        if (markers.isEmpty()) {
            settler.setActivity("idle: this village has no Lumber Marker");
            return false;
        }
        base = findTree(level, markers);
        if (base == null) {
            settler.setActivity("waiting: no free tree (logs with leaves above) within "
                    + LUMBER_SCAN + " blocks of a Lumber Marker");
            return false;
        }
        // If the claim is refused, base goes back to null so nothing acts on a tree owned by
        // someone else.
        if (!WorkClaims.claim(level, base, settler.getUUID())) {
            base = null;
            return false;
        }
        return true;
    }

    private BlockPos findTree(ServerLevel level, List<BlockPos> markers) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos me = settler.blockPosition();
        for (BlockPos marker : markers) {
            // Markers in unloaded chunks are passed over so their area is never read.
            if (!level.isLoaded(marker)) {
                continue;
            }
            for (BlockPos p : BlockPos.betweenClosed(marker.offset(-LUMBER_SCAN, -3, -LUMBER_SCAN),
                    marker.offset(LUMBER_SCAN, 4, LUMBER_SCAN))) {
                // A tree this settler already claimed still counts; only other settlers' claims
                // exclude it.
                if (!isTreeBase(level, p) || WorkClaims.isClaimedByOther(level, p, settler.getUUID())) {
                    continue;
                }
                double d = p.distSqr(me);
                if (d < bestDist) {
                    bestDist = d;
                    // betweenClosed hands out a reused mutable position, so the winner is copied
                    // before the loop moves on.
                    best = p.immutable();
                }
            }
        }
        return best;
    }

    /** A trunk worth felling: a log with no log below it, and leaves on top of its log column within
     *  8 blocks. */
    public static boolean isTreeBase(ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos).is(BlockTags.LOGS)) {
            return false;
        }
        // A log below means this is a higher part of a column, not its base.
        if (level.getBlockState(pos.below()).is(BlockTags.LOGS)) {
            return false; // not the base of the column
        }
        // Leaves must cap an unbroken log column: log, four logs, then leaves at dy 5 passes; a
        // gap of air at dy 3 fails.
        for (int dy = 1; dy <= 8; dy++) {
            BlockState above = level.getBlockState(pos.above(dy));
            if (above.is(BlockTags.LEAVES)) {
                return true;
            }
            if (!above.is(BlockTags.LOGS)) {
                break;
            }
        }
        return false;
    }

    /** Up to {@link #MAX_TREE_LOGS} connected logs of the tree, found breadth-first from the base and
     *  ordered bottom to top. */
    private static List<BlockPos> collectTrunk(ServerLevel level, BlockPos base) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(base);
        seen.add(base);
        // Stops after 48 logs even if more are connected, so very large trees are only partly
        // felled.
        while (!queue.isEmpty() && found.size() < MAX_TREE_LOGS) {
            BlockPos p = queue.poll();
            // Only the base can fail this, since neighbours are queued only when they are logs.
            if (!level.getBlockState(p).is(BlockTags.LOGS)) {
                continue;
            }
            found.add(p);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Neighbours are the 3 by 3 ring on this layer and the layer above, never
                    // below, so the search cannot climb down into a nearby tree's roots.
                    for (int dy = 0; dy <= 1; dy++) {
                        BlockPos n = p.offset(dx, dy, dz);
                        // seen.add both marks the position and rejects one already queued.
                        if (n.getY() >= base.getY() && seen.add(n) && level.getBlockState(n).is(BlockTags.LOGS)) {
                            queue.add(n);
                        }
                    }
                }
            }
        }
        // List.sort is stable, so logs on the same layer keep their breadth-first order.
        found.sort((a, b) -> Integer.compare(a.getY(), b.getY()));
        return found;
    }

    @Override
    public boolean canContinueToUse() {
        return base != null && timeout > 0;
    }

    @Override
    public void start() {
        timeout = 1200;
        workTicks = 0;
        logs.clear();
        if (settler.level() instanceof ServerLevel level) {
            // The trunk is read once here; a log removed later is caught only by the state check
            // when its turn comes.
            logs.addAll(collectTrunk(level, base));
        }
        settler.setActivity("walking to a tree at " + base.toShortString()
                + " (" + logs.size() + " logs)");
        VillageWork.walkTo(settler, base, speed);
    }

    @Override
    public void tick() {
        timeout--;
        if (base == null) {
            return;
        }
        settler.getLookControl().setLookAt(base.getX() + 0.5, base.getY() + 1.0, base.getZ() + 0.5);
        // Repaths only when the last path has finished, so a walk in progress is not restarted
        // every tick.
        if (!VillageWork.isNear(settler, base, 2.5)) {
            if (settler.getNavigation().isDone()) {
                VillageWork.walkTo(settler, base, speed);
            }
            return;
        }
        settler.getNavigation().stop();
        if (!(settler.level() instanceof ServerLevel level)) {
            return;
        }
        // A full inventory ends the tree early, leaving the remaining logs standing.
        if (logs.isEmpty() || !settler.inventoryHasSpace()) {
            // Tree down (or backpack full of drops): plant a sapling if one rides in the backpack.
            replant(level);
            settler.setActivity("felled a tree at " + base.toShortString()
                    + " (carrying " + settler.inventoryCount() + ")");
            WorkClaims.release(level, base, settler.getUUID());
            base = null;
            timeout = 0;
            return;
        }
        workTicks++;
        if (workTicks == 1) {
            settler.setActivity("chopping at " + base.toShortString());
        }
        // Renews the claim when timeout hits a multiple of 100, about every 100 ticks while
        // chopping.
        if (timeout % 100 == 0) {
            WorkClaims.claim(level, base, settler.getUUID());
        }
        if (workTicks % 5 == 0) {
            settler.swing(InteractionHand.MAIN_HAND);
        }
        if (workTicks < BASE_WORK_TICKS * settler.workSpeedFactor()) {
            return;
        }
        workTicks = 0;
        // The log leaves the list even if it is already gone, so the next work period moves on to
        // the one above.
        BlockPos log = logs.remove(0);
        BlockState state = level.getBlockState(log);
        if (!state.is(BlockTags.LOGS)) {
            return; // already gone
        }
        // Drops as if broken by hand, without a tool.
        List<ItemStack> drops = Block.getDrops(state, level, log, null, settler, ItemStack.EMPTY);
        level.destroyBlock(log, false, settler);
        for (ItemStack drop : drops) {
            ItemStack left = settler.addToInventory(drop);
            if (!left.isEmpty()) {
                // Pack filled mid-tree: the rest lies on the ground.
                Block.popResource(level, log, left);
            }
        }
        settler.gainExperience(1);
    }

    /** Plants one carried sapling back on the felled base, if the base is free and stands on dirt. */
    private void replant(ServerLevel level) {
        if (base == null) {
            return;
        }
        // Planting needs an empty base above dirt; otherwise no sapling is spent.
        if (!level.getBlockState(base).isAir()) {
            return;
        }
        if (!level.getBlockState(base.below()).is(BlockTags.DIRT)) {
            return;
        }
        for (ItemStack stack : settler.getInventory()) {
            // The first sapling stack in inventory order is used, one item from it.
            if (stack.getItem() instanceof BlockItem item
                    && item.getBlock() instanceof SaplingBlock sapling) {
                stack.shrink(1);
                level.setBlockAndUpdate(base, sapling.defaultBlockState());
                return;
            }
        }
    }

    @Override
    public void stop() {
        // Releasing here frees the tree for another lumberman when the goal is cut short.
        if (base != null) {
            WorkClaims.release(settler.level(), base, settler.getUUID());
        }
        base = null;
        logs.clear();
        settler.getNavigation().stop();
    }
}
