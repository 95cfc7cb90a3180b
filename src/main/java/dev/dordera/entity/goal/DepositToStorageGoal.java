package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.village.MarkerType;
import dev.dordera.village.StorageRooms;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * Carries the settler's goods to village storage once the backpack holds enough
 * non-food items or is full. A few food items stay with the settler.
 *
 * <p>Targets, in order: the nearest of the village's <b>input chests</b>
 * ({@link StorageRooms#inputChests}) that accepts any of the goods; failing that the
 * nearest sorted Storage Room container; failing that (no Storage Room built) the
 * nearest chest beside a Storage Marker.</p>
 */
public class DepositToStorageGoal extends Goal {

    /**
     * The trip starts once the carried non-food items reach this count, e.g. 16 single items or
     * one stack of 16. A backpack with no free space starts it sooner, whatever it holds.
     */
    private static final int TRIGGER_COUNT = 16;
    /** Food items kept in the backpack when unloading. */
    private static final int KEEP_FOOD = 4;
    /**
     * This counts down once for each canUse call that gets past the busy check, so the pause lasts
     * that many calls.
     */
    private static final int RETRY_DELAY = 100; // 5 s
    public static final String INPUT_FULL = "storage: the input chest is full";

    private final SettlerEntity settler;
    private final double speed;

    private BlockPos target;
    private int cooldown;
    private int timeout;

    public DepositToStorageGoal(SettlerEntity settler, double speed) {
        this.settler = settler;
        this.speed = speed;
        // Only MOVE is claimed, so this goal never runs alongside another goal that also moves the
        // settler.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    /** How many non-food items the settler carries. */
    private int depositableCount() {
        // This counts items, not stacks. Food is left out, so food alone never reaches
        // TRIGGER_COUNT.
        int n = 0;
        for (ItemStack s : settler.getInventory()) {
            if (!s.isEmpty() && !s.has(DataComponents.FOOD)) {
                n += s.getCount();
            }
        }
        return n;
    }

    @Override
    public boolean canUse() {
        if (this.settler.isBusy()) {
            return false;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
            return false;
        }
        // While there is free space the settler waits for TRIGGER_COUNT goods. A full backpack
        // goes even if it holds only food.
        if (depositableCount() < TRIGGER_COUNT && this.settler.inventoryHasSpace()) {
            return false;
        }
        if (!(this.settler.level() instanceof ServerLevel level)) {
            return false;
        }
        TownHallBlockEntity hall = this.settler.getVillage();
        if (hall == null) {
            this.cooldown = RETRY_DELAY;
            return false;
        }
        if (hall.markers(MarkerType.STORAGE).isEmpty()) {
            this.settler.setActivity("idle: backpack full but this village has no Storage Marker");
            this.cooldown = RETRY_DELAY;
            return false;
        }
        // chooseTarget sets the activity and the cooldown itself when it finds nothing.
        this.target = chooseTarget(level, hall);
        return this.target != null;
    }

    /** The non-food stacks the settler carries, or every stack if only food is aboard. */
    private List<ItemStack> depositable() {
        List<ItemStack> goods = new ArrayList<>();
        for (ItemStack s : this.settler.getInventory()) {
            if (!s.isEmpty() && !s.has(DataComponents.FOOD)) {
                goods.add(s);
            }
        }
        // This way a full backpack holding only food still has something to offer the input
        // chests.
        if (goods.isEmpty()) { // only food is aboard: offer that instead
            for (ItemStack s : this.settler.getInventory()) {
                if (!s.isEmpty()) {
                    goods.add(s);
                }
            }
        }
        return goods;
    }

    /** Nearest marked input chest with room, else the sorted chests, else the general chests by a marker. */
    private BlockPos chooseTarget(ServerLevel level, TownHallBlockEntity hall) {
        BlockPos me = this.settler.blockPosition();
        List<BlockPos> inputs = StorageRooms.inputChests(level, hall);
        // Once any input chest exists, only input chests are considered. If all of them are full
        // the result is null, and the sorted containers are not tried.
        if (!inputs.isEmpty()) {
            List<ItemStack> goods = depositable();
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            for (BlockPos p : inputs) {
                Container c = VillageWork.containerAt(level, p);
                if (c != null && VillageWork.acceptsAny(c, goods)) {
                    // Squared distances order the chests the same way as real distances, so no
                    // square root is needed.
                    double d = p.distSqr(me);
                    if (d < bestDist) {
                        bestDist = d;
                        best = p;
                    }
                }
            }
            if (best == null) {
                // No input chest has room for any of the goods.
                this.settler.setActivity(INPUT_FULL);
                this.cooldown = RETRY_DELAY;
            }
            return best;
        }
        List<BlockPos> roomContainers = StorageRooms.sortedContainers(level, hall);
        if (!roomContainers.isEmpty()) {
            // Sorted containers are picked by distance alone, without checking that they have
            // room.
            return VillageWork.nearest(roomContainers, me);
        }
        BlockPos open = VillageWork.nearest(VillageWork.storageContainers(level, hall), me);
        if (open == null) {
            this.settler.setActivity("idle: backpack full but no chest within 6 blocks of a Storage Marker");
            this.cooldown = RETRY_DELAY;
        }
        return open;
    }

    @Override
    public boolean canContinueToUse() {
        return this.target != null && this.timeout > 0;
    }

    @Override
    public void start() {
        // 800 ticks, counted down once per tick(), is 40 s at 20 ticks per second.
        this.timeout = 800;
        this.settler.setActivity("carrying "
                + this.settler.inventoryCount() + " items to storage at " + this.target.toShortString());
        VillageWork.walkTo(this.settler, this.target, this.speed);
    }

    @Override
    public void tick() {
        this.timeout--;
        if (this.target == null) {
            return;
        }
        if (!VillageWork.isNear(this.settler, this.target, 2.5)) {
            // A new path is requested only when the previous one has finished or failed.
            if (this.settler.getNavigation().isDone()) {
                VillageWork.walkTo(this.settler, this.target, this.speed);
            }
            return;
        }
        if (this.settler.level() instanceof ServerLevel level) {
            Container c = VillageWork.containerAt(level, this.target);
            if (c != null) {
                deposit(c);
                // The chest had no room for what is left.
                if (depositableCount() > 0 && !VillageWork.acceptsAny(c, depositable())) {
                    this.settler.setActivity(INPUT_FULL);
                    this.cooldown = RETRY_DELAY;
                } else {
                    this.settler.setActivity("unloaded into storage at " + this.target.toShortString());
                }
            }
        }
        // Each run makes one deposit attempt. Clearing the target ends the goal, whether or not a
        // container was found.
        this.target = null;
        this.timeout = 0;
    }

    /** Insert everything except up to {@link #KEEP_FOOD} food items, which stay in the backpack. */
    private void deposit(Container container) {
        // Food is kept from the first food slots found in slot order, up to KEEP_FOOD items in
        // total.
        NonNullList<ItemStack> inv = this.settler.getInventory();
        int foodKept = 0;
        for (int i = 0; i < inv.size(); i++) {
            ItemStack stack = inv.get(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (stack.has(DataComponents.FOOD) && foodKept < KEEP_FOOD) {
                // With one food item already kept and a stack of 10, keep is 3: 7 are split off
                // and offered, and any that do not fit are added back to the slot.
                int keep = Math.min(KEEP_FOOD - foodKept, stack.getCount());
                foodKept += keep;
                if (keep != stack.getCount()) {
                    // Split off the surplus and insert it; what does not fit goes back.
                    ItemStack surplus = stack.split(stack.getCount() - keep);
                    ItemStack left = VillageWork.insert(container, surplus);
                    if (!left.isEmpty()) {
                        stack.grow(left.getCount());
                    }
                }
                continue;
            }
            // The slot is replaced with whatever the container did not accept.
            ItemStack left = VillageWork.insert(container, stack);
            inv.set(i, left);
        }
    }

    @Override
    public void stop() {
        this.target = null;
        this.settler.getNavigation().stop();
        this.cooldown = Math.max(this.cooldown, 40);
    }
}
