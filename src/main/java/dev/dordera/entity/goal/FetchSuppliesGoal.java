package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.Profession;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.village.StorageRooms;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;

/**
 * Profession supplies: a farmer carrying no seeds, or a lumberjack carrying no
 * saplings, walks to the nearest Storage Room container holding them and takes up to
 * {@link #FETCH_COUNT}. Sorted containers are searched before the input chests.
 * Whatever does not fit in the backpack goes back into the container. Other
 * professions never fetch.
 */
public class FetchSuppliesGoal extends Goal {

    /** How many items one trip takes. */
    public static final int FETCH_COUNT = 8;
    /**
     * This counts down once per canUse call that gets past the busy check.
     */
    private static final int RETRY_DELAY = 600; // 30 s when nothing was found

    private final SettlerEntity settler;
    private final double speed;

    private BlockPos target;
    private int cooldown;
    private int timeout;

    public FetchSuppliesGoal(SettlerEntity settler, double speed) {
        this.settler = settler;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    /** Which goods a profession needs on hand. */
    public static Predicate<ItemStack> suppliesFor(Profession profession) {
        return switch (profession) {
            case FARMER -> FetchSuppliesGoal::isSeed;
            case LUMBERJACK -> FetchSuppliesGoal::isSapling;
            // Other professions get a predicate that never matches. No container can qualify, so
            // the search ends in the retry delay.
            default -> s -> false;
        };
    }

    /** The label for a profession's supplies (action lines: "fetching seeds…"). */
    public static String suppliesName(Profession profession) {
        // Every profession except LUMBERJACK is labelled "seeds".
        return profession == Profession.LUMBERJACK ? "saplings" : "seeds";
    }

    /** A seed a farmer could put in the ground: crop and stem block items. */
    public static boolean isSeed(ItemStack stack) {
        // Crop and stem blocks both count, so both kinds of seed items qualify.
        return stack.getItem() instanceof BlockItem item
                && (item.getBlock() instanceof CropBlock || item.getBlock() instanceof StemBlock);
    }

    /** A sapling a lumberjack could plant. */
    public static boolean isSapling(ItemStack stack) {
        return stack.getItem() instanceof BlockItem item && item.getBlock() instanceof SaplingBlock;
    }

    private boolean carriesSupplies(Predicate<ItemStack> wanted) {
        for (ItemStack s : this.settler.getInventory()) {
            if (!s.isEmpty() && wanted.test(s)) {
                return true;
            }
        }
        return false;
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
        Predicate<ItemStack> wanted = suppliesFor(this.settler.getProfession());
        // Carrying even one matching item is enough to skip the trip.
        if (carriesSupplies(wanted)) {
            return false; // already carrying what the profession needs
        }
        // With no free slot, whatever was taken would only go straight back.
        if (!this.settler.inventoryHasSpace()) {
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
        if (StorageRooms.ok(hall).isEmpty()) {
            // No Storage Room to fetch from.
            this.cooldown = RETRY_DELAY;
            return false;
        }

        BlockPos me = this.settler.blockPosition();
        // The sorted Storage Room containers first, then the input chests.
        this.target = VillageWork.nearestHolding(level,
                StorageRooms.sortedContainers(level, hall), me, wanted);
        if (this.target == null) {
            this.target = VillageWork.nearestHolding(level,
                    StorageRooms.inputChests(level, hall), me, wanted);
        }
        if (this.target == null) {
            this.cooldown = RETRY_DELAY;
        }
        return this.target != null;
    }

    @Override
    public boolean canContinueToUse() {
        return this.target != null && this.timeout > 0;
    }

    @Override
    public void start() {
        // 600 ticks is 30 s at 20 ticks per second.
        this.timeout = 600;
        this.settler.setActivity("fetching " + suppliesName(this.settler.getProfession()) + " from the Storage Room");
        VillageWork.walkTo(this.settler, this.target, this.speed);
    }

    @Override
    public void tick() {
        this.timeout--;
        if (this.target == null) {
            return;
        }
        if (!VillageWork.isNear(this.settler, this.target, 2.5)) {
            if (this.settler.getNavigation().isDone()) {
                VillageWork.walkTo(this.settler, this.target, this.speed);
            }
            return;
        }
        if (this.settler.level() instanceof ServerLevel level) {
            Container c = VillageWork.containerAt(level, this.target);
            if (c != null) {
                ItemStack taken = VillageWork.takeItem(c,
                        suppliesFor(this.settler.getProfession()), FETCH_COUNT);
                if (!taken.isEmpty()) {
                    int count = taken.getCount();
                    String name = taken.getHoverName().getString();
                    // addToInventory returns the part that did not fit in the backpack.
                    ItemStack left = this.settler.addToInventory(taken);
                    if (!left.isEmpty()) {
                        VillageWork.insert(c, left); // what does not fit goes back into the container
                    }
                    // The count shown is what stayed in the backpack: 8 taken with 3 left over
                    // reports "took 5".
                    this.settler.setActivity("took " + (count - left.getCount()) + " " + name + " from the Storage Room");
                }
            }
        }
        // Each run makes one attempt, whether or not anything was taken.
        this.target = null;
        this.timeout = 0;
    }

    @Override
    public void stop() {
        this.target = null;
        this.settler.getNavigation().stop();
        // Every run is followed by a pause of 100 canUse calls, whatever the outcome.
        this.cooldown = 100;
    }
}
