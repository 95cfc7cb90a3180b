package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.village.StorageRooms;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

/**
 * Eats when hungry. Food already in the backpack is eaten on the spot (no walk);
 * otherwise the settler walks to the nearest village container holding food, eats
 * one meal there and takes a spare into the backpack. When no food can be found the
 * reason is shown as the settler's activity.
 */
public class EatWhenHungryGoal extends Goal {

    /**
     * This counts down once per canUse call that gets past the busy check.
     */
    private static final int RETRY_DELAY = 200; // 10 s when there is nothing to eat
    /**
     * Any item with a food component counts, whatever kind of food it is.
     */
    private static final Predicate<ItemStack> FOOD = s -> s.has(DataComponents.FOOD);

    private final SettlerEntity settler;
    private final double speed;

    private BlockPos target;
    /** Whether {@link #target} is in the village Storage Room rather than a chest by a Storage Marker. */
    private boolean fromStorageRoom;
    private int cooldown;
    private int timeout;

    public EatWhenHungryGoal(SettlerEntity settler, double speed) {
        this.settler = settler;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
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
        if (!this.settler.isHungry()) {
            return false;
        }

        // Cheapest relief first — already carrying a meal.
        if (this.settler.hasFood()) {
            return true;
        }

        if (!(this.settler.level() instanceof ServerLevel level)) {
            return false;
        }
        TownHallBlockEntity hall = this.settler.getVillage();
        if (hall == null) {
            this.settler.setActivity("hungry: not inside any village, nowhere to get food");
            this.cooldown = RETRY_DELAY;
            return false;
        }
        BlockPos me = this.settler.blockPosition();
        // Input chests first, then the sorted Storage Room containers, then any chest by a Storage Marker.
        this.fromStorageRoom = true;
        this.target = VillageWork.nearestHolding(level, StorageRooms.inputChests(level, hall), me, FOOD);
        if (this.target == null) {
            this.target = VillageWork.nearestHolding(level, StorageRooms.sortedContainers(level, hall), me, FOOD);
        }
        if (this.target == null) {
            this.fromStorageRoom = false;
            this.target = VillageWork.nearestHolding(level, VillageWork.storageContainers(level, hall), me, FOOD);
        }
        if (this.target == null) {
            this.settler.setActivity("hungry: no food in the Storage Room or in any chest beside a Storage Marker");
            this.cooldown = RETRY_DELAY;
        }
        return this.target != null;
    }

    @Override
    public boolean canContinueToUse() {
        // The walk stops as soon as the settler is no longer hungry, even before it reaches the
        // chest.
        return this.target != null && this.timeout > 0 && this.settler.isHungry();
    }

    @Override
    public void start() {
        // 600 ticks is 30 s at 20 ticks per second.
        this.timeout = 600;
        if (this.settler.hasFood()) {
            this.settler.eatFromInventory();
            this.settler.setActivity("ate from backpack");
            this.target = null; // everything happened in start(); nothing to walk to
            return;
        }
        this.settler.setActivity(this.fromStorageRoom ? "fetching food from the Storage Room"
                : "fetching food from the chest at " + this.target.toShortString());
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
        if (!(this.settler.level() instanceof ServerLevel level)) {
            return;
        }
        Container c = VillageWork.containerAt(level, this.target);
        if (c != null) {
            // takeFood may come back empty if the food was taken in the meantime. Then food is
            // null and nothing is eaten.
            ItemStack meal = VillageWork.takeFood(c);
            FoodProperties food = meal.get(DataComponents.FOOD);
            if (food != null) {
                this.settler.eat(food);
                this.settler.setActivity("ate from storage");
                // Take a spare ration along so the next hunger does not mean another walk.
                ItemStack extra = VillageWork.takeFood(c);
                if (!extra.isEmpty()) {
                    this.settler.addToInventory(extra);
                }
            }
        }
        // Each run makes a single attempt, whether or not the container still existed.
        this.target = null;
        this.timeout = 0;
    }

    @Override
    public void stop() {
        this.target = null;
        this.settler.getNavigation().stop();
        if (this.settler.isHungry()) {
            // Still hungry after a failed attempt: leave the work goals room to run for a
            // moment instead of re-scanning every few ticks.
            this.cooldown = 100;
        }
    }
}
