package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.village.Building;
import dev.dordera.village.StorageRooms;
import dev.dordera.village.Trading;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Daily job. A settler carries items from the Storage Room's input chest and files
 * each stack into the container labelled for it, else one already holding the same
 * item, else any container with room. When nothing sorts, the settler backs off
 * instead of walking back and forth.
 */
public class SortStorageGoal extends Goal {

	/** Reported when every storage container is full and there is nowhere left to file items. */
	public static final String STORAGE_FULL =
			"waiting: storage full, add a chest or barrel to the Storage Room";

	/**
	 * Ticks of back-off after storage is found full. It is counted down once per canUse call, and
	 * scanning is skipped until it reaches zero.
	 */
	private static final int RETRY_DELAY = 200;
	/**
	 * The full scan of input chests runs at most once every 10 canUse calls.
	 */
	private static final int CHECK_INTERVAL = 10;

	/**
	 * How long handling one item at a container takes, in ticks at work speed (1.0).
	 * This paces the work, since the settler files items one stack per visit.
	 */
	private static final int HANDLING_TICKS = 30;

	/** Safety valve, in ticks, in case the settler wanders off. */
	private static final int WALK_TIMEOUT = 800;
	/**
	 * A container is usable within this horizontal distance and VERTICAL_REACH vertically, as
	 * judged by Trading.canReach.
	 */
	private static final double REACH = 2.5;
	private static final double VERTICAL_REACH = 3.0;

	private final SettlerEntity settler;
	private final double speed;

	private Building room;
	/** The input chest the settler is taking items from. */
	private BlockPos input;
	/** The container the carried batch is being filed into. */
	private BlockPos target;
	/**
	 * carried > 0 means the delivery stage and carried <= 0 the drawing stage. carriedItem is
	 * matched by item only when pulling back out of the inventory.
	 */
	private Item carriedItem;
	private int carried;
	/**
	 * -1 means no handling timer is running. A positive value counts down one per tick before the
	 * container is touched.
	 */
	private int handling = -1;
	/** Back-off after finding nothing to sort or nowhere to put it. */
	private int cooldown;
	/**
	 * Starts at 0, so the first canUse call decrements it below 1 and scans at once.
	 */
	private int throttle;
	private int timeout;
	private int sorted;

	public SortStorageGoal(SettlerEntity settler, double speed) {
		this.settler = settler;
		this.speed = speed;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		if (settler.isBusy()) return false;
		if (this.cooldown > 0) {
			this.cooldown--;
			return false;
		}
		if (--this.throttle > 0) return false;
		this.throttle = CHECK_INTERVAL;
		if (!(settler.level() instanceof ServerLevel level)) return false;

		TownHallBlockEntity hall = settler.getVillage();
		if (hall == null) return false;

		// Nearest storage room that has loose items in its input chest.
		Building bestRoom = null;
		BlockPos bestInput = null;
		double best = Double.MAX_VALUE;
		BlockPos here = settler.blockPosition();
		for (Building r : StorageRooms.ok(hall)) {
			for (BlockPos c : StorageRooms.inputChests(level, r)) {
				Container chest = VillageWork.containerAt(level, c);
				// A chest counts only if it holds at least one non-empty stack.
				if (chest == null || !VillageWork.holdsAny(chest, s -> true)) continue;
				double dist = c.distSqr(here);
				if (dist < best) {
					best = dist;
					bestRoom = r;
					bestInput = c;
				}
			}
		}
		if (bestRoom == null) return false;

		// Items present, but is there anywhere to put any of them? If not, say so and back off
		if (nextStack(level, bestRoom, bestInput) == null) {
			settler.setActivity(STORAGE_FULL);
			this.cooldown = RETRY_DELAY;
			return false;
		}
		this.room = bestRoom;
		this.input = bestInput;
		return true;
	}

	@Nullable
	private ItemStack nextStack(ServerLevel level, Building room, BlockPos input) {
		Container chest = VillageWork.containerAt(level, input);
		if (chest == null) return null;
		Map<BlockPos, Item> labels = Trading.labels(level, room);
		for (int i = 0; i < chest.getContainerSize(); i++) {
			ItemStack s = chest.getItem(i);
			if (s.isEmpty()) continue;
			if (destination(level, room, labels, s) != null) return s;
		}
		return null;
	}

	/**
	 * The home for this stack: the nearest container labelled for it, else the nearest
	 * unlabelled one already holding it, else the nearest unlabelled one with room.
	 */
	@Nullable
	private BlockPos destination(ServerLevel level, Building room, Map<BlockPos, Item> labels, ItemStack stack) {
		// A container labelled for this item wins even when farther away. A container labelled for
		// any other item is never chosen, even if it has room.
		var containers = StorageRooms.sortedContainers(level, room);
		BlockPos here = settler.blockPosition();
		BlockPos labelled = null, sameItem = null, anyRoom = null;
		double dLabelled = Double.MAX_VALUE, dSame = Double.MAX_VALUE, dAny = Double.MAX_VALUE;
		for (BlockPos c : containers) {
			Container chest = VillageWork.containerAt(level, c);
			// Containers that cannot take any of this stack are skipped in all three tiers.
			if (chest == null || !VillageWork.acceptsAny(chest, List.of(stack))) continue;
			Item label = labels.get(c);
			double dist = c.distSqr(here);
			if (label == stack.getItem()) {
				if (dist < dLabelled) {
					dLabelled = dist;
					labelled = c;
				}
			} else if (label == null) {
				if (VillageWork.holdsAny(chest, s -> ItemStack.isSameItemSameComponents(s, stack))) {
					if (dist < dSame) {
						dSame = dist;
						sameItem = c;
					}
				} else if (dist < dAny) {
					dAny = dist;
					anyRoom = c;
				}
			}
		}
		return labelled != null ? labelled : sameItem != null ? sameItem : anyRoom;
	}

	@Override
	public boolean canContinueToUse() {
		// finish() clears input and zeroes timeout, so either ends the goal on the next check.
		return !settler.isBusy() && this.input != null && this.timeout > 0;
	}

	@Override
	public void start() {
		this.timeout = WALK_TIMEOUT;
		this.sorted = 0;
		this.handling = -1;
		this.carried = 0;
		this.carriedItem = null;
		this.target = null;
		settler.setActivity("sorting the copper chest of " + room.displayName() + " at " + input.toShortString());
		VillageWork.walkTo(settler, this.input, this.speed);
	}

	@Override
	public void tick() {
		// Counted down every tick. It is reset to WALK_TIMEOUT at start and at each new leg, so
		// each leg gets up to 800 ticks.
		this.timeout--;
		if (this.input == null || !(settler.level() instanceof ServerLevel level)) return;

		if (this.carried <= 0) {
			// Drawing stage: take the next sortable stack out of the input chest
			if (!Trading.canReach(settler, this.input, REACH, VERTICAL_REACH)) {
				if (settler.getNavigation().isDone()) VillageWork.walkTo(settler, this.input, this.speed);
				return;
			}
			if (this.handling < 0) {
				settler.getNavigation().stop();
				// Handling time scales with work speed. At factor 1.0 it is 30 ticks, at 0.5 it is
				// 15, and it never drops below 1.
				this.handling = Math.max(1, Math.round(HANDLING_TICKS * settler.workSpeedFactor()));
				settler.getLookControl().setLookAt(this.input.getX() + 0.5, this.input.getY() + 0.5, this.input.getZ() + 0.5);
				return;
			}
			if (--this.handling > 0) return;
			this.handling = -1;

			Container chest = VillageWork.containerAt(level, this.input);
			// Re-scan on arrival because the chest may have changed during the walk.
			ItemStack next = chest != null ? nextStack(level, this.room, this.input) : null;
			if (next == null) {
				// Nothing sortable right now. If the chest still holds loose items there
				// is simply nowhere proper for them; report rather than idling silently.
				if (chest != null && VillageWork.holdsAny(chest, s -> true)) {
					settler.setActivity(STORAGE_FULL);
					this.cooldown = RETRY_DELAY;
				} else if (this.sorted > 0) {
					settler.setActivity("sorted " + this.sorted + (this.sorted == 1 ? " stack" : " stacks")
							+ "; the copper chest of " + this.room.displayName() + " is empty");
				}
				finish();
				return;
			}
			// Resolve where this batch goes
			this.target = destination(level, this.room, Trading.labels(level, this.room), next);
			// Recomputed because containers may have filled since canUse checked.
			if (this.target == null) { // raced to full
				finish();
				return;
			}
			// Copied because next is the live stack in the chest. Taking from it can empty it,
			// which would break the predicate.
			final ItemStack want = next.copy();
			// Takes at most one max-size stack of the same item and components, possibly from
			// several slots.
			ItemStack taken = VillageWork.takeItem(chest, s -> ItemStack.isSameItemSameComponents(s, want),
					want.getMaxStackSize());
			if (taken.isEmpty()) {
				finish();
				return;
			}
			// Carry it in the inventory
			ItemStack overflow = settler.addToInventory(taken);
			// Whatever the inventory could not hold goes back into the input chest, and only the
			// rest is carried.
			if (!overflow.isEmpty()) VillageWork.insert(chest, overflow); // bags full: leave the rest behind
			this.carriedItem = taken.getItem();
			// Counts only what actually entered the inventory. For example, taking 64 with 10
			// overflowing leaves carried at 54.
			this.carried = taken.getCount() - overflow.getCount();
			if (this.carried <= 0) {
				this.carriedItem = null;
				finish();
				return;
			}
			settler.setActivity("sorting " + this.carried + " " + taken.getHoverName().getString()
					+ " into the container at " + this.target.toShortString());
			this.timeout = WALK_TIMEOUT;
			VillageWork.walkTo(settler, this.target, this.speed);
			return;
		}

		// Delivery stage: put the carried batch into its container
		if (this.target == null) { // no destination left
			putBack(level);
			finish();
			return;
		}
		if (!Trading.canReach(settler, this.target, REACH, VERTICAL_REACH)) {
			if (settler.getNavigation().isDone()) VillageWork.walkTo(settler, this.target, this.speed);
			return;
		}
		if (this.handling < 0) {
			settler.getNavigation().stop();
			this.handling = Math.max(1, Math.round(HANDLING_TICKS * settler.workSpeedFactor()));
			settler.getLookControl().setLookAt(this.target.getX() + 0.5, this.target.getY() + 0.5, this.target.getZ() + 0.5);
			return;
		}
		if (--this.handling > 0) return;
		this.handling = -1;

		Container container = VillageWork.containerAt(level, this.target);
		if (container == null) {
			putBack(level);
			finish();
			return;
		}
		// Pulls by item only, up to the carried count.
		ItemStack carrying = pullFromInventory(this.carriedItem, this.carried);
		if (carrying.isEmpty()) {
			this.carried = 0;
			this.carriedItem = null;
			finish();
			return;
		}
		int filed = carrying.getCount();
		String what = carrying.getHoverName().getString();
		ItemStack left = VillageWork.insert(container, carrying);
		if (!left.isEmpty()) {
			// The leftover goes back into the inventory, and carried shrinks to match it.
			settler.addToInventory(left);
			this.carried = left.getCount();
			// The container filled mid-batch: try another
			BlockPos nextTarget = destination(level, this.room, Trading.labels(level, this.room), left);
			// Only a different container is tried. Re-choosing the same full one would loop at it.
			if (nextTarget != null && !nextTarget.equals(this.target)) {
				this.target = nextTarget;
				VillageWork.walkTo(settler, this.target, this.speed);
				return;
			}
			putBack(level);
			settler.setActivity(STORAGE_FULL);
			this.cooldown = RETRY_DELAY;
			finish();
			return;
		}
		this.carried = 0;
		this.carriedItem = null;
		this.sorted++;
		settler.gainExperience(1);
		settler.setActivity("sorted " + filed + " " + what + " into the container at " + this.target.toShortString());
		this.target = null;
		// A fresh timeout for the walk back to the input chest.
		this.timeout = WALK_TIMEOUT;
		// Back for the next stack
		VillageWork.walkTo(settler, this.input, this.speed);
	}

	/** Pull up to {@code count} of {@code item} out of the settler's inventory. */
	private ItemStack pullFromInventory(Item item, int count) {
		if (item == null || count <= 0) return ItemStack.EMPTY;
		ItemStack out = ItemStack.EMPTY;
		NonNullList<ItemStack> inv = settler.getInventory();
		// Stops as soon as out holds count items or the inventory is exhausted.
		for (int i = 0; i < inv.size() && (out.isEmpty() ? count > 0 : out.getCount() < count); i++) {
			ItemStack s = inv.get(i);
			if (s.isEmpty() || s.getItem() != item) continue;
			int want = count - (out.isEmpty() ? 0 : out.getCount());
			// split removes the items from the inventory slot itself.
			ItemStack part = s.split(Math.min(want, s.getCount()));
			if (out.isEmpty()) out = part;
			else out.grow(part.getCount());
		}
		return out;
	}

	/** Return the carried batch to the input chest or any room container rather than lose it. */
	private void putBack(ServerLevel level) {
		// Nothing to return unless a batch is being carried.
		if (this.carried <= 0 || this.carriedItem == null) return;
		ItemStack stack = pullFromInventory(this.carriedItem, this.carried);
		this.carried = 0;
		this.carriedItem = null;
		if (stack.isEmpty()) return;
		Container src = this.input != null ? VillageWork.containerAt(level, this.input) : null;
		// The input chest is tried first, then every room container in sortedContainers order,
		// until the stack is gone.
		if (src != null) stack = VillageWork.insert(src, stack);
		if (!stack.isEmpty() && this.room != null) {
			for (BlockPos c : StorageRooms.sortedContainers(level, this.room)) {
				Container ch = VillageWork.containerAt(level, c);
				if (ch != null) stack = VillageWork.insert(ch, stack);
				if (stack.isEmpty()) break;
			}
		}
		// Anything no container accepted stays with the settler.
		if (!stack.isEmpty()) settler.addToInventory(stack); // last resort: keep it on them
	}

	private void finish() {
		// Clearing input and zeroing timeout make canContinueToUse false, so the goal stops and
		// stop() runs putBack.
		this.input = null;
		this.target = null;
		this.timeout = 0;
	}

	@Override
	public void stop() {
		if (settler.level() instanceof ServerLevel level) putBack(level);
		this.input = null;
		this.target = null;
		this.room = null;
		this.handling = -1;
		settler.getNavigation().stop();
		// A short 20-tick pause between runs, unless a longer back-off such as RETRY_DELAY was
		// already set.
		if (this.cooldown == 0) this.cooldown = 20;
	}
}
