package dev.dordera.village;

import dev.dordera.block.MarkerBlock;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.VillageWork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * The building jobs a village has waiting: active building sites, the village wall, and repairs
 * of broken homes and storage huts. Each is a {@link Job} that hands out one block at a time and
 * handles its own logging, announcing and finishing.
 */
public final class BuildWork {
    /** Placement reach. */
    public static final int REACH = 4;
    /** Radius, in blocks, for player announcements. */
    public static final int ANNOUNCE_RANGE = 64;

    /**
     * Progress is written to the event log once per this many placed blocks.
     */
    private static final int LOG_EVERY = 10;
    /** What the village wall is built from. */
    private static final BlockState WALL_BLOCK = Blocks.COBBLESTONE.defaultBlockState();

    private BuildWork() {}

    /** One block a {@link Job} wants placed, with an optional partner block (the other half of a door). */
    public record Target(BlockPos pos, BlockState state, @Nullable BlockPos partnerPos,
                         @Nullable BlockState partnerState, Item item, BlockPos stand) {
        /**
         * These override the record accessors only to mark the results nullable.
         */
        public @Nullable BlockPos partnerPos() { return partnerPos; }
        public @Nullable BlockState partnerState() { return partnerState; }
    }

    /** One building job, worked one block at a time. */
    public interface Job {
        /** A readable name for the job. */
        String name(ServerLevel level);

        /** Whether any blocks are still wanted. */
        boolean hasWork(ServerLevel level);

        /**
         * The next block to place, chosen relative to {@code near}. Positions in {@code skip} are
         * passed over. {@code null}: nothing to do.
         */
        @Nullable Target next(ServerLevel level, BlockPos near, Set<BlockPos> skip);

        /** The materials still needed. */
        Map<Item, Integer> remaining(ServerLevel level);

        /** Called after a block was placed; logs, updates progress and finishes the job when done. */
        void placed(ServerLevel level, Target target, SettlerEntity by);
    }

    /**
     * Every building job of this village: active sites, the wall, and repairs. Only jobs that
     * still have work are returned.
     */
    public static List<Job> jobs(ServerLevel level, TownHallBlockEntity hall) {
        BuildSites data = BuildSites.get(level);
        List<Job> out = new ArrayList<>();
        for (BuildSites.Site s : data.sitesOf(hall.getBlockPos())) {
            if (s.active() && s.plan() != null) out.add(new SiteJob(s.marker()));
        }
        if (data.wall(hall.getBlockPos()) != null) out.add(new WallWork(hall.getBlockPos()));
        // Broken homes and storage huts with a gap to mend.
        for (Building b : hall.getBuildings()) {
            if (!b.isOk() && (b.type() == MarkerType.HOME || b.type() == MarkerType.STORAGE)
                    && RepairWork.gapOf(b) != null) out.add(new RepairWork(hall, b.marker()));
        }
        // hasWork also checks chunk loading, so jobs in unloaded areas are left out.
        out.removeIf(j -> !j.hasWork(level));
        return out;
    }

    /** Whether the position lacks the wanted block; state variants are ignored. */
    public static boolean isMissing(ServerLevel level, BlockPos pos, BlockState wanted) {
        // Only the block is compared, so a placed block with another facing or property still
        // counts as present.
        return level.getBlockState(pos).getBlock() != wanted.getBlock();
    }

    /** Air, replaceable blocks and flowers. */
    public static boolean isClearable(BlockState state) {
        return state.isAir() || state.canBeReplaced() || state.is(BlockTags.FLOWERS);
    }

    /** Clearable, or a build marker. */
    public static boolean isPlaceable(BlockState state) {
        // A build marker counts as placeable because place clears it before setting the planned
        // block.
        return isClearable(state) || (state.getBlock() instanceof MarkerBlock mb && mb.getType() == MarkerType.BUILD);
    }

    /**
     * Why a plan at {@code marker} can't be built, or {@code null} if it can: a block in the
     * footprint that is neither clearable nor already the planned one, or open ground beneath it.
     */
    public static @Nullable String obstacle(ServerLevel level, Blueprint plan, BlockPos marker) {
        for (Blueprint.Placement p : plan.blocks()) {
            BlockPos pos = p.at(marker);
            // The marker's cell holds the marker itself, which would otherwise be reported as an
            // obstacle.
            if (pos.equals(marker)) continue;
            BlockState state = level.getBlockState(pos);
            if (!isClearable(state) && state.getBlock() != p.state().getBlock()) {
                return "there is " + state.getBlock().getName().getString() + " at " + pos.toShortString();
            }
        }
        BoundingBox bounds = plan.bounds();
        // Bounds are offsets from the marker. Every column of the box needs solid ground one block
        // below the marker's height.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                BlockPos floor = new BlockPos(marker.getX() + x, marker.getY() - 1, marker.getZ() + z);
                if (BuildingScanner.isOpen(level, floor)) return "the ground is not solid at " + floor.toShortString();
            }
        }
        return null;
    }

    /** A message for the first broken home or storage hut whose gap is its door, or {@code null}. */
    public static @Nullable String doorMissingMessage(ServerLevel level, TownHallBlockEntity hall) {
        for (Building b : hall.getBuildings()) {
            if (!b.isOk() && (b.type() == MarkerType.HOME || b.type() == MarkerType.STORAGE)) {
                BlockPos gap = RepairWork.gapOf(b);
                if (gap != null && RepairWork.isDoorGap(b, gap)) {
                    return b.displayName() + ": the door is missing, that is yours to fix";
                }
            }
        }
        return null;
    }

    /** Containers builders may take material from: storage rooms first, then village storage, without duplicates. */
    public static List<BlockPos> materialContainers(ServerLevel level, TownHallBlockEntity hall) {
        List<BlockPos> out = StorageRooms.allContainers(level, hall);
        for (BlockPos p : VillageWork.storageContainers(level, hall)) {
            if (!out.contains(p)) out.add(p);
        }
        return out;
    }

    /** What the wall still needs. */
    public static Map<Item, Integer> wallRemaining(ServerLevel level, BlockPos hall) {
        return new WallWork(hall).remaining(level);
    }

    /** Where to stand to reach {@code pos}: just outside the box, on its nearest side. */
    static BlockPos standSpot(BoundingBox box, BlockPos pos, int floorY) {
        // Distances run from pos to the cell just outside each face. Example: box x and z 0..4,
        // pos x=1, z=3: west=2, east=4, north=4, south=2. On a tie the order west, east, north,
        // south decides, so this gives (-1, floorY, 3).
        int west = pos.getX() - (box.minX() - 1), east = box.maxX() + 1 - pos.getX();
        int north = pos.getZ() - (box.minZ() - 1), south = box.maxZ() + 1 - pos.getZ();
        int min = Math.min(Math.min(west, east), Math.min(north, south));
        if (min == west) return new BlockPos(box.minX() - 1, floorY, pos.getZ());
        if (min == east) return new BlockPos(box.maxX() + 1, floorY, pos.getZ());
        if (min == north) return new BlockPos(pos.getX(), floorY, box.minZ() - 1);
        return new BlockPos(pos.getX(), floorY, box.maxZ() + 1);
    }

    public static void place(ServerLevel level, Target t) {
        // A marker in the cell is set to air first, and only then is the planned state set.
        if (level.getBlockState(t.pos()).getBlock() instanceof MarkerBlock) {
            level.setBlockAndUpdate(t.pos(), Blocks.AIR.defaultBlockState());
        }
        level.setBlockAndUpdate(t.pos(), t.state());
        // The partner is placed only when both halves are known; partnerState stays null if no
        // placement has the partner offset.
        if (t.partnerPos() != null && t.partnerState() != null) {
            level.setBlockAndUpdate(t.partnerPos(), t.partnerState());
        }
    }

    /** Sends a chat message to every player within range. */
    public static void announce(ServerLevel level, BlockPos at, Component message) {
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared: 64 * 64 = 4096 squared blocks.
            if (player.blockPosition().distSqr(at) <= (double) ANNOUNCE_RANGE * ANNOUNCE_RANGE) {
                player.sendSystemMessage(message);
            }
        }
    }

    private static void add(Map<Item, Integer> bill, Item item) {
        bill.merge(item, 1, Integer::sum);
    }

    /** A registered building site, built block by block. */
    static final class SiteJob implements Job {
        private final BlockPos marker;

        SiteJob(BlockPos marker) {
            this.marker = marker;
        }

        /** The marker and the four footprint corners are in loaded chunks. */
        private boolean chunksLoaded(ServerLevel level, Blueprint plan) {
            // Only the marker and the four corners are checked. When any of them is unloaded, the
            // job reports no work and no target.
            if (!level.isLoaded(marker)) return false;
            BoundingBox box = plan.boundsAt(marker);
            return level.hasChunkAt(box.minX(), box.minZ()) && level.hasChunkAt(box.minX(), box.maxZ())
                    && level.hasChunkAt(box.maxX(), box.minZ()) && level.hasChunkAt(box.maxX(), box.maxZ());
        }

        private @Nullable BuildSites.Site site(ServerLevel level) {
            BuildSites.Site s = BuildSites.get(level).site(marker);
            if (s == null || !s.active() || s.plan() == null) return null;
            // The site counts only while a BUILD marker still stands at its position.
            return level.getBlockState(marker).getBlock() instanceof MarkerBlock mb
                    && mb.getType() == MarkerType.BUILD ? s : null;
        }

        @Override
        public String name(ServerLevel level) {
            BuildSites.Site s = BuildSites.get(level).site(marker);
            return s == null ? MarkerType.BUILD.buildingName() + " at " + marker.toShortString()
                    : s.displayName();
        }

        @Override
        public boolean hasWork(ServerLevel level) {
            BuildSites.Site s = site(level);
            if (s == null || !chunksLoaded(level, s.plan())) return false;
            for (Blueprint.Placement p : s.plan().blocks()) {
                // Second halves are skipped because they go in together with their partner.
                if (!p.secondHalf() && isMissing(level, p.at(marker), p.state())) return true;
            }
            return false;
        }

        @Override
        public @Nullable Target next(ServerLevel level, BlockPos near, Set<BlockPos> skip) {
            BuildSites.Site s = site(level);
            if (s == null || !chunksLoaded(level, s.plan())) return null;
            Blueprint plan = s.plan();
            BoundingBox box = plan.boundsAt(marker);
            for (Blueprint.Placement p : plan.blocks()) {
                if (p.secondHalf()) continue;
                BlockPos pos = p.at(marker);
                if (skip.contains(pos) || !isMissing(level, pos, p.state())) continue;
                // The marker's own cell is placed last, once every other block is in.
                if (pos.equals(marker) && missingCount(level, plan) > 1) continue;
                BlockPos partnerPos = null;
                BlockState partnerState = null;
                if (p.partner() != null) {
                    partnerPos = marker.offset(p.partner());
                    // If several placements share the partner offset, the last one wins.
                    for (Blueprint.Placement q : plan.blocks()) {
                        if (q.offset().equals(p.partner())) partnerState = q.state();
                    }
                }
                return new Target(pos, p.state(), partnerPos, partnerState, p.cost(),
                        standSpot(box, pos, marker.getY()));
            }
            return null;
        }

        /** Blocks of the plan still missing. */
        private int missingCount(ServerLevel level, Blueprint plan) {
            // Gives 0 when unloaded. In next it is only reached after the chunks passed the load
            // check.
            if (!chunksLoaded(level, plan)) return 0;
            int n = 0;
            for (Blueprint.Placement p : plan.blocks()) {
                if (!p.secondHalf() && isMissing(level, p.at(marker), p.state())) n++;
            }
            return n;
        }

        @Override
        public Map<Item, Integer> remaining(ServerLevel level) {
            Map<Item, Integer> bill = new LinkedHashMap<>();
            BuildSites.Site s = site(level);
            if (s == null || !chunksLoaded(level, s.plan())) return bill;
            for (Blueprint.Placement p : s.plan().blocks()) {
                if (!p.secondHalf() && isMissing(level, p.at(marker), p.state())) add(bill, p.cost());
            }
            return bill;
        }

        /** Whether the plan places a block at offset zero, replacing the marker. */
        private static boolean placesOwnMarker(Blueprint plan) {
            for (Blueprint.Placement p : plan.blocks()) {
                if (p.offset().equals(BlockPos.ZERO)) return true;
            }
            return false;
        }

        @Override
        public void placed(ServerLevel level, Target target, SettlerEntity by) {
            BuildSites data = BuildSites.get(level);
            BuildSites.Site s = data.site(marker);
            if (s == null || s.plan() == null) return;
            // onePlaced returns a new site, which must be put back or the count is lost.
            s = s.onePlaced();
            data.put(s);
            Blueprint plan = s.plan();
            String who = "settler " + by.shortId() + " " + by.getProfession().displayName();
            // Logs at every tenth block placed (LOG_EVERY).
            if (s.placed() % LOG_EVERY == 0) {
                EventLog.write(who, s.displayName() + " (" + plan.name() + "): "
                        + s.placed() + " of " + plan.blockCount() + " blocks placed");
            }
            // This re-reads the world, and the block has already been set by now. An unloaded corner
            // or a marker gone mid-build is not a finish.
            if (!chunksLoaded(level, plan) || missingCount(level, plan) > 0) {
                by.setActivity(
                        "building " + s.displayName() + " (" + plan.name() + "): " + s.placed()
                                + " of " + plan.blockCount() + " blocks placed");
                return;
            }
            // Finished. What happens next depends on whether the plan replaces the marker.
            TownHallBlockEntity hall = level.getBlockEntity(s.hall()) instanceof TownHallBlockEntity th ? th : null;
            boolean firstHome = false;
            // When the plan covers offset zero, the marker cell becomes part of the building and
            // the site record is dropped.
            if (placesOwnMarker(plan)) {
                data.remove(marker);
                // The marker is cleared only if it is still there, not if the plan's block has
                // already replaced it.
                if (level.getBlockState(marker).getBlock() instanceof MarkerBlock mb && mb.getType() == MarkerType.BUILD) {
                    level.setBlockAndUpdate(marker, Blocks.AIR.defaultBlockState());
                }
                // The plan is matched by identity. The notice is sent only when the hall reports
                // exactly one home at this moment.
                if (hall != null && plan == Blueprint.SMALL_HOME && hall.homes().size() == 1) firstHome = true;
            } else {
                // The marker stays; the site is kept as done and registered as a building.
                data.put(s.markDone());
                if (hall != null) hall.registerBuilding(level, marker, MarkerType.BUILD);
            }
            String done = s.displayName() + " finished: " + plan.name() + ".";
            announce(level, marker, Component.literal(done).withColor(0x55FF55));
            EventLog.write("village " + s.hall().toShortString(), done + " at " + marker.toShortString() + " by " + by.shortId());
            by.setActivity("finished " + s.displayName() + " (" + plan.name() + ") at " + marker.toShortString());
            if (firstHome) {
                announce(level, marker, Component.literal(
                        "From now on only beds inside Homes count toward how many settlers can live here.")
                        .withColor(0xAAAAAA));
            }
        }
    }

    /** The village wall, raised column by column. */
    static final class WallWork implements Job {
        private final BlockPos hall;

        WallWork(BlockPos hall) {
            this.hall = hall;
        }

        @Override
        public String name(ServerLevel level) {
            return "the village wall";
        }

        private BuildSites.@Nullable WallJob job(ServerLevel level) {
            return BuildSites.get(level).wall(hall);
        }

        @Override
        public boolean hasWork(ServerLevel level) {
            BuildSites.WallJob job = job(level);
            // The job stays listed until it is marked done, even once no columns remain; done is
            // set in placed, or in next when the last columns turn out complete or blocked.
            return job != null && (!job.done || !job.remaining.isEmpty());
        }

        /**
         * The lowest missing block of a three-high column, or {@code null}. A complete column is
         * removed; a column blocked by something else is removed too, and its missing blocks are
         * counted as skipped.
         */
        private @Nullable BlockPos nextInColumn(ServerLevel level, BuildSites.WallJob job, BlockPos column) {
            // Wall columns are three blocks high. Cobblestone counts as built, and the first
            // clearable cell is returned.
            for (int dy = 0; dy < 3; dy++) {
                BlockPos pos = column.above(dy);
                BlockState state = level.getBlockState(pos);
                if (state.is(Blocks.COBBLESTONE)) continue;
                if (isClearable(state)) return pos;
                int left = 0;
                // Counts every non-cobblestone cell from the blocker upward. Example: blocked at
                // dy=1 with air at dy=2 gives left=2, the blocker's cell included.
                for (int k = dy; k < 3; k++) {
                    if (!level.getBlockState(column.above(k)).is(Blocks.COBBLESTONE)) left++;
                }
                job.skipped += left;
                job.remaining.remove(column);
                BuildSites.get(level).setDirty();
                EventLog.write("village " + hall.toShortString(),
                        "wall column " + column.toShortString() + " skipped: " + state.getBlock().getName().getString()
                        + " at " + pos.toShortString());
                return null;
            }
            job.remaining.remove(column); // column complete
            BuildSites.get(level).setDirty();
            return null;
        }

        @Override
        public @Nullable Target next(ServerLevel level, BlockPos near, Set<BlockPos> skip) {
            BuildSites.WallJob job = job(level);
            if (job == null) return null;
            BlockPos best = null, bestColumn = null;
            double bestDist = Double.MAX_VALUE;
            // Iterates a copy because nextInColumn removes finished or blocked columns from
            // job.remaining during the loop.
            for (BlockPos column : new ArrayList<>(job.remaining)) {
                // Unloaded columns are neither judged nor removed; they wait until their chunk
                // loads.
                if (!level.isLoaded(column)) continue;
                BlockPos pos = nextInColumn(level, job, column);
                if (pos == null || skip.contains(pos)) continue;
                // Distance is measured to the column's base, not to the block being offered.
                double d = column.distSqr(near);
                if (d < bestDist) {
                    bestDist = d;
                    best = pos;
                    bestColumn = column;
                }
            }
            if (job.remaining.isEmpty() && !job.done) {
                // Every column left was complete or blocked: the wall is finished with nothing placed.
                job.done = true;
                BuildSites.get(level).setDirty();
            }
            if (best == null) return null;
            // Stand one block from the column, toward the hall.
            BlockPos stand = bestColumn.offset(
                    Integer.signum(hall.getX() - bestColumn.getX()), 0, Integer.signum(hall.getZ() - bestColumn.getZ()));
            return new Target(best, WALL_BLOCK, null, null, Items.COBBLESTONE, stand);
        }

        @Override
        public Map<Item, Integer> remaining(ServerLevel level) {
            Map<Item, Integer> bill = new LinkedHashMap<>();
            BuildSites.WallJob job = job(level);
            if (job == null) return bill;
            int n = 0;
            for (BlockPos column : job.remaining) {
                if (!level.isLoaded(column)) {
                    // An unloaded column is billed at the full three blocks, so the bill can run
                    // high.
                    n += 3;
                    continue;
                }
                for (int dy = 0; dy < 3; dy++) {
                    if (!level.getBlockState(column.above(dy)).is(Blocks.COBBLESTONE)) n++;
                }
            }
            if (n > 0) bill.put(Items.COBBLESTONE, n);
            return bill;
        }

        @Override
        public void placed(ServerLevel level, Target target, SettlerEntity by) {
            BuildSites data = BuildSites.get(level);
            BuildSites.WallJob job = data.wall(hall);
            if (job == null) return;
            job.placed++;
            // Columns are matched by x and z.
            BlockPos column = target.pos();
            // A copy again, since nextInColumn may drop the column being visited.
            for (BlockPos c : new ArrayList<>(job.remaining)) {
                if (c.getX() == column.getX() && c.getZ() == column.getZ()) {
                    nextInColumn(level, job, c); // drops the column once complete or blocked
                }
            }
            data.setDirty();
            String who = "settler " + by.shortId() + " " + by.getProfession().displayName();
            if (job.placed % LOG_EVERY == 0) {
                EventLog.write(who, "village wall: " + job.progressText());
            }
            if (job.remaining.isEmpty() && !job.done) {
                // The progress text is read before done is set.
                String progressBeforeDone = job.progressText();
                job.done = true;
                data.setDirty();
                String done = "The village wall is finished: " + progressBeforeDone + ".";
                announce(level, hall, Component.literal(done).withColor(0x55FF55));
                EventLog.write("village " + hall.toShortString(), done);
                by.setActivity("finished the village wall");
            } else {
                by.setActivity("building the village wall: " + job.progressText());
            }
        }
    }

    /**
     * Mending a broken home or storage hut: the gap named in the building's reason text is filled
     * with the material of the surrounding shell, or cobblestone when that material isn't in
     * storage. Door gaps are left to the player.
     */
    public static final class RepairWork implements Job {
        /**
         * Reads the coordinates out of the reason text, allowing a minus sign. A number too large
         * for an int makes parseInt throw.
         */
        private static final Pattern LEAK = Pattern.compile("leaks near (-?\\d+), (-?\\d+), (-?\\d+)");

        private final TownHallBlockEntity hall;
        private final BlockPos marker;

        RepairWork(TownHallBlockEntity hall, BlockPos marker) {
            this.hall = hall;
            this.marker = marker;
        }

        /**
         * The gap named in the building's reason, clamped to one block around the interior; a gap
         * inside the footprint is moved up to the roof plane, and one in line with the door is the door.
         */
        public static @Nullable BlockPos gapOf(Building b) {
            Matcher m = LEAK.matcher(b.reason());
            if (!m.find()) return null;
            BlockPos leak = new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)));
            BoundingBox in = b.interior();
            // Each axis is clamped to at most one block beyond the interior. Example: interior x
            // 0..4 and leak x 9 give x=5; leak x -3 gives x=-1.
            int x = Math.max(in.minX() - 1, Math.min(in.maxX() + 1, leak.getX()));
            int z = Math.max(in.minZ() - 1, Math.min(in.maxZ() + 1, leak.getZ()));
            int y = Math.max(in.minY() - 1, Math.min(in.maxY() + 1, leak.getY()));
            boolean insideColumns = x >= in.minX() && x <= in.maxX() && z >= in.minZ() && z <= in.maxZ();
            // A gap over the interior columns at or below its top is lifted to the roof plane.
            // Example: interior y 64..66 and leak y 65 give y=67.
            if (insideColumns && y <= in.maxY()) y = in.maxY() + 1;
            BlockPos gap = new BlockPos(x, y, z);
            BlockPos door = b.door();
            // Only a gap beside the walls with the door's x and z counts as the door, whatever its
            // height; the door's own position is returned.
            if (door != null && !insideColumns && x == door.getX() && z == door.getZ()) return door;
            return gap;
        }

        public static boolean isDoorGap(Building b, BlockPos gap) {
            BlockPos door = b.door();
            // The door cell and the cells above and below it all count, which covers either half
            // of a two-high door.
            return door != null && (gap.equals(door) || gap.equals(door.above()) || gap.equals(door.below()));
        }

        /**
         * Static, so it is shared by every hall and lasts as long as the class stays loaded. Each
         * marker is logged once at most.
         */
        private static final Set<BlockPos> DOOR_MISSING_LOGGED = new HashSet<>();

        private static void logDoorMissing(Building b) {
            if (DOOR_MISSING_LOGGED.add(b.marker())) {
                EventLog.write("village", b.displayName() + ": the door is missing, that is yours to fix");
            }
        }

        /** A gap directly above the interior, in the roof plane. */
        private static boolean isRoofGap(Building b, BlockPos gap) {
            BoundingBox in = b.interior();
            return gap.getY() == in.maxY() + 1
                    && gap.getX() >= in.minX() && gap.getX() <= in.maxX()
                    && gap.getZ() >= in.minZ() && gap.getZ() <= in.maxZ();
        }

        /** Where to stand to mend {@code gap}: inside below a roof gap, otherwise just outside the walls. */
        public static BlockPos repairStandSpot(Building b, BlockPos gap) {
            // A roof gap is reached from the interior floor below it. Any other gap is reached
            // from outside the wall box, the interior grown by one.
            return isRoofGap(b, gap)
                    ? new BlockPos(gap.getX(), b.interior().minY(), gap.getZ())
                    : standSpot(b.interior().inflatedBy(1), gap, b.interior().minY());
        }

        /** The first solid neighbour of the gap, or the wall block if there is none. */
        private static BlockState shellState(ServerLevel level, BlockPos gap) {
            // Direction.values() runs down, up, north, south, west, east, so the block below the
            // gap wins when it is solid.
            for (Direction d : Direction.values()) {
                BlockPos n = gap.relative(d);
                BlockState state = level.getBlockState(n);
                if (!BuildingScanner.isOpen(level, n)) return state;
            }
            return WALL_BLOCK;
        }

        /** The shell's block if some container holds it, cobblestone otherwise. */
        private BlockState repairMaterial(ServerLevel level, BlockPos gap) {
            BlockState shell = shellState(level, gap);
            Item item = shell.getBlock().asItem();
            // A block with no item form cannot be taken from storage, so cobblestone is used.
            if (item == Items.AIR) return WALL_BLOCK;
            if (VillageWork.nearestHolding(level, BuildWork.materialContainers(level, hall),
                    gap, s -> s.is(item)) != null) {
                return shell;
            }
            return WALL_BLOCK;
        }

        private @Nullable Building building() {
            Building b = hall.buildingAt(marker);
            // Gives null once the building is whole again, which ends the repair.
            return b == null || b.isOk() ? null : b;
        }

        @Override
        public String name(ServerLevel level) {
            Building b = hall.buildingAt(marker);
            return "the repair of " + (b == null ? "a building" : b.displayName());
        }

        @Override
        public boolean hasWork(ServerLevel level) {
            Building b = building();
            if (b == null) return false;
            BlockPos gap = gapOf(b);
            if (gap == null) return false;
            if (isDoorGap(b, gap)) { logDoorMissing(b); return false; } // doors are left to the player
            // An occupied gap gives no work, even if it holds the wrong block.
            if (!level.isLoaded(gap) || !isClearable(level.getBlockState(gap))) return false;
            // The material is picked again on each call, so it can switch between the shell block
            // and cobblestone as storage changes.
            return isMissing(level, gap, repairMaterial(level, gap));
        }

        @Override
        public @Nullable Target next(ServerLevel level, BlockPos near, Set<BlockPos> skip) {
            Building b = building();
            if (b == null) return null;
            BlockPos gap = gapOf(b);
            if (gap == null || isDoorGap(b, gap) || skip.contains(gap)) return null;
            BlockState material = repairMaterial(level, gap);
            // Already filled: nothing to place.
            if (!isMissing(level, gap, material)) return null;
            return new Target(gap, material, null, null, material.getBlock().asItem(),
                    repairStandSpot(b, gap));
        }

        @Override
        public Map<Item, Integer> remaining(ServerLevel level) {
            Map<Item, Integer> bill = new LinkedHashMap<>();
            Building b = building();
            BlockPos gap = b == null ? null : gapOf(b);
            // A door gap needs no material from this job.
            if (gap != null && isDoorGap(b, gap)) return bill;
            // A gap is always a single block.
            if (hasWork(level)) bill.put(repairMaterial(level, gap).getBlock().asItem(), 1);
            return bill;
        }

        @Override
        public void placed(ServerLevel level, Target target, SettlerEntity by) {
            Building b = hall.buildingAt(marker);
            if (b == null) return;
            // Rescans the building. The result reports whether it is whole or names the next
            // problem.
            BuildingScanner.Result result =
                    hall.registerBuilding(level, marker, b.type());
            String who = "settler " + by.shortId() + " " + by.getProfession().displayName();
            String material = Blueprint
                    .itemName(target.item());
            if (result.ok()) {
                String done = b.displayName() + " repaired: " + material + " at " + target.pos().toShortString()
                        + ", whole again.";
                announce(level, marker, Component.literal(done).withColor(0x55FF55));
                EventLog.write(who, done);
                by.setActivity("repaired " + b.displayName() + " at " + target.pos().toShortString());
            } else {
                // The building stays broken with its next problem; a later pass mends that.
                EventLog.write(who, "put " + material + " at " + target.pos().toShortString()
                        + " for " + b.displayName() + ", still broken: " + result.message());
                by.setActivity("patched " + b.displayName() + " at " + target.pos().toShortString()
                        + "; still broken: " + result.message());
            }
        }
    }
}
