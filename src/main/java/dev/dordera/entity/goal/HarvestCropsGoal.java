/*
 * Lets a settler find, claim, harvest and replant ripe crops around its village's Farm Markers.
 * canUse rate-limits a scan of the area around each loaded marker, picks the nearest ripe crop
 * that no other settler holds, and claims it through WorkClaims before the goal may run. The
 * target, timeout and workTicks fields carry the job from start through tick, which walks to the
 * crop, waits out the work time and then harvests. The claim is released after the harvest, or in
 * stop if the goal ends first, and target is cleared so the claim is not released twice.
 */
package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.village.MarkerType;
import dev.dordera.village.WorkClaims;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The farmer's worksite job: within {@link #FARM_SCAN} blocks of a village's
 * Farm Marker, spot a fully-grown crop, walk to it, harvest it and replant it.
 *
 * <p>The chosen crop is claimed through {@link WorkClaims} so that several
 * settlers do not all head for the same block.
 */
public class HarvestCropsGoal extends Goal {

    /**
     * Horizontal reach from each marker; with the fixed vertical span of two, one farm covers 17
     * by 5 by 17 blocks.
     */
    public static final int FARM_SCAN = 8;
    /**
     * A scan runs on only one of every 41 canUse calls: the call that finds the cooldown at zero
     * resets it to 40.
     */
    private static final int SCAN_DELAY = 40;
    private static final int BASE_WORK_TICKS = 30;

    private final SettlerEntity settler;
    private final double speed;
    private BlockPos target;
    private int scanCooldown;
    private int workTicks;
    /**
     * Counts down from 600 in tick; canContinueToUse ends the goal once it reaches zero, so this
     * caps the whole walk and harvest.
     */
    private int timeout;

    public HarvestCropsGoal(SettlerEntity settler, double speed) {
        this.settler = settler;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (settler.isBusy()) return false;
        if (scanCooldown > 0) { scanCooldown--; return false; }
        scanCooldown = SCAN_DELAY;
        if (!settler.inventoryHasSpace()) {
            settler.setActivity("idle: backpack full and nowhere to unload (need a chest beside a Storage Marker)");
            return false;
        }
        if (!(settler.level() instanceof ServerLevel level)) return false;
        TownHallBlockEntity hall = settler.getVillage();
        if (hall == null) { settler.setActivity("idle: not inside any village"); return false; }
        List<BlockPos> farms = hall.markers(MarkerType.FARM);
        if (farms.isEmpty()) { settler.setActivity("idle: this village has no Farm Marker"); return false; }
        target = findRipeCrop(level, farms);
        if (target == null) {
            settler.setActivity("waiting: no ripe crops within " + FARM_SCAN + " blocks of a Farm Marker");
            return false;
        }
        // If the claim fails, target is cleared so that stop does not release a claim this settler
        // never held.
        if (!WorkClaims.claim(level, target, settler.getUUID())) { target = null; return false; }
        return true;
    }

    private BlockPos findRipeCrop(ServerLevel level, List<BlockPos> farms) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos me = settler.blockPosition();
        for (BlockPos farm : farms) {
            if (!level.isLoaded(farm)) continue;
            // betweenClosed hands back one reused mutable position, which is why the winner is
            // copied with immutable() before it is kept.
            for (BlockPos p : BlockPos.betweenClosed(farm.offset(-FARM_SCAN, -2, -FARM_SCAN),
                    farm.offset(FARM_SCAN, 2, FARM_SCAN))) {
                if (!isRipe(level.getBlockState(p))) continue;
                if (WorkClaims.isClaimedByOther(level, p, settler.getUUID())) continue;
                double d = p.distSqr(me);
                // The strict comparison means that on equal distances the crop found first keeps
                // its place.
                if (d < bestDist) { bestDist = d; best = p.immutable(); }
            }
        }
        return best;
    }

    /** A vanilla crop that has reached its final stage. */
    public static boolean isRipe(BlockState state) {
        return state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state);
    }

    @Override
    public boolean canContinueToUse() {
        // Ends the job as soon as the crop is harvested or changed by anything else, because it is
        // no longer ripe.
        return target != null && timeout > 0
                && settler.level() instanceof ServerLevel level
                && isRipe(level.getBlockState(target));
    }

    @Override
    public void start() {
        timeout = 600;
        workTicks = 0;
        settler.setActivity("walking to ripe crops at " + target.toShortString());
        VillageWork.walkTo(settler, target, speed);
    }

    @Override
    public void tick() {
        timeout--;
        if (target == null) return;
        settler.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
        // While out of reach, the path is only renewed once the previous one has finished, so a
        // route in progress is not restarted every tick.
        if (!VillageWork.isNear(settler, target, 2.2)) {
            if (settler.getNavigation().isDone()) VillageWork.walkTo(settler, target, speed);
            return;
        }
        settler.getNavigation().stop();
        workTicks++;
        // Harvest time scales with the settler's work speed factor.
        if (workTicks < BASE_WORK_TICKS * settler.workSpeedFactor()) {
            if (workTicks == 1) settler.setActivity("harvesting at " + target.toShortString());
            // The arm swings on work ticks 6, 12, 18 and so on, purely as feedback while the work
            // timer runs.
            if (workTicks % 6 == 0) settler.swing(InteractionHand.MAIN_HAND);
            return;
        }
        if (settler.level() instanceof ServerLevel level) harvest(level, target);
        WorkClaims.release(settler.level(), target, settler.getUUID());
        target = null;
        // Setting timeout to zero makes canContinueToUse fail next tick, ending the goal after one
        // harvest.
        timeout = 0;
    }

    /**
     * Break the crop, put its drops into the settler's backpack, and replant
     * it with a seed taken from the drops or, failing that, from the backpack.
     */
    private void harvest(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The crop is checked again because it may have been broken or trampled during the walk
        // and work time.
        if (!isRipe(state)) return;
        Block block = state.getBlock();

        // Drops go into the backpack; whatever does not fit is dropped at the crop.
        List<ItemStack> drops = Block.getDrops(state, level, pos, null, settler, ItemStack.EMPTY);
        // Drops are taken from the state before it is destroyed, and destroyBlock is told not to
        // drop items, so every drop passes through the loop below.
        level.destroyBlock(pos, false, settler);

        boolean replanted = false;
        for (ItemStack drop : drops) {
            // Only the first matching stack gives up a seed; the rest of that stack still goes to
            // the backpack.
            if (!replanted && drop.getItem() instanceof BlockItem seed && seed.getBlock() == block) {
                drop.shrink(1);
                level.setBlockAndUpdate(pos, block.defaultBlockState());
                replanted = true;
            }
            ItemStack left = settler.addToInventory(drop);
            if (!left.isEmpty()) Block.popResource(level, pos, left);
        }
        // When no drop could serve as a seed, one is taken from the backpack instead. If neither
        // has one, the crop is left unplanted.
        if (!replanted) {
            for (ItemStack held : settler.getInventory()) {
                if (held.getItem() instanceof BlockItem seed && seed.getBlock() == block) {
                    held.shrink(1);
                    level.setBlockAndUpdate(pos, block.defaultBlockState());
                    break;
                }
            }
        }
        settler.gainExperience(1);
        settler.setActivity("harvested and replanted at " + pos.toShortString()
                + " (carrying " + settler.inventoryCount() + ")");
    }

    @Override
    public void stop() {
        if (target != null) WorkClaims.release(settler.level(), target, settler.getUUID());
        target = null;
        settler.getNavigation().stop();
    }
}
