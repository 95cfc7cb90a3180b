package dev.dordera.village;

import dev.dordera.block.MarkerBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Walks the space around a marker looking for a town room. The walk is a flood
 * fill bounded by three rules:
 *
 * <ol>
 *
 * <li><b>Enclosure.</b> No open block may be at or above the highest real
 * (non-barrier, colliding) block of its column; such a block means the room is
 * open to the sky.</li>
 *
 * <li><b>Size.</b> The interior bounding box must be at most
 * {@value #MAX_SPAN}x{@value #MAX_SPAN} horizontally and {@value #MAX_HEIGHT}
 * high, and the fill may hold at most {@value #MAX_OPEN} open blocks.</li>
 *
 * <li><b>Minimum.</b> At least 3x3 floor and 2 high somewhere, and a door.</li>
 *
 * </ol>
 *
 * The blocks bordering the fill are examined for beds, copper chests, other
 * containers and the door, and are kept as the room's boundary so a
 * {@link RoomRule} can read them.
 */
public final class BuildingScanner {
    /**
     * Each limit is checked as every open block is taken from the queue, so an oversized space is
     * abandoned as soon as it crosses one, without walking it all.
     */
    public static final int MAX_SPAN = 32;
    public static final int MAX_HEIGHT = 12;
    public static final int MAX_OPEN = 4096;
    /**
     * This counts distinct floor columns and not their shape, so any nine floor columns pass.
     */
    public static final int MIN_FLOOR = 3 * 3;
    public static final int MIN_HEIGHT = 2;

    public record Result(@Nullable Building building, String message) {
        /**
         * A failed scan has no building, and its message gives the reason.
         */
        public boolean ok() {
            return building != null;
        }

        @Nullable
        public Building building() {
            return building;
        }
    }

    /**
     * What the fill found, handed to a {@link RoomRule}.
     */
    public record Room(BoundingBox interior, int floorArea, List<BlockPos> beds,
                       List<BlockPos> inputs, List<BlockPos> containers, BlockPos door,
                       Set<BlockPos> boundary, Set<BlockPos> open) {
        /** Boundary blocks satisfying a predicate. */
        public List<BlockPos> boundaryBlocks(ServerLevel level, Predicate<BlockState> test) {
            List<BlockPos> out = new ArrayList<>();
            for (BlockPos pos : boundary) {
                if (test.test(level.getBlockState(pos))) {
                    out.add(pos);
                }
            }
            return out;
        }
    }

    public static Result scan(ServerLevel level, BlockPos marker, MarkerType type, int number) {
        return scan(level, marker, type, number, (l, r) -> null);
    }

    public static Result scan(ServerLevel level, BlockPos marker, MarkerType type, int number, RoomRule rule) {
        // Find open air to start from: the four sides and above.
        List<BlockPos> seeds = new ArrayList<>();
        // The block below the marker is never used as a seed.
        for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP}) {
            BlockPos p = marker.relative(d);
            if (isOpen(level, p)) {
                seeds.add(p);
            }
        }
        // All five neighbours have a collision shape or are doors, trapdoors or fence gates.
        if (seeds.isEmpty()) {
            return new Result(null, "The marker is buried; it needs open space next to it.");
        }

        Set<BlockPos> open = new HashSet<>();
        Set<BlockPos> boundary = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>(seeds);
        // Seeds are marked open before the walk so none is queued twice.
        open.addAll(seeds);

        BoundingBox box = null;
        // The box starts as the first seed alone and grows to enclose every seed.
        for (BlockPos seed : seeds) {
            box = box == null
                ? new BoundingBox(seed.getX(), seed.getY(), seed.getZ(), seed.getX(), seed.getY(), seed.getZ())
                : box.encapsulate(seed);
        }

        // The real roof height above each open column, looked up once per
        // column rather than once per open block.
        Map<Long, Integer> roofByColumn = new HashMap<>();

        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            // An open block at or above its column's highest real block is open to the sky.
            int roofY = roofByColumn.computeIfAbsent(column(p),
                k -> highestRealBlock(level, p.getX(), p.getZ()));
            // With the column's highest real block at y=70, an open block at y=71 or higher has
            // nothing solid above it, and the scan fails there.
            if (p.getY() >= roofY) {
                return new Result(null, "Not enclosed: the room leaks near " + p.toShortString()
                    + ". Close the gap (walls, roof, a door) and place the marker again.");
            }

            box = box.encapsulate(p);
            // The span includes both ends, so 33 blocks across fails and 32 passes.
            if (box.getXSpan() > MAX_SPAN || box.getZSpan() > MAX_SPAN) {
                return new Result(null, "Too big: the inside is " + Math.max(box.getXSpan(), box.getZSpan())
                    + " wide; rooms are at most " + MAX_SPAN + "x" + MAX_SPAN + " and " + MAX_HEIGHT + " high.");
            }
            if (box.getYSpan() > MAX_HEIGHT) {
                return new Result(null, "Too tall: the inside is " + box.getYSpan()
                    + " high; rooms are at most " + MAX_HEIGHT
                    + " high (close the stairwell with a trapdoor to make a floor its own room).");
            }
            // Neighbours are added after this check, so the set can pass MAX_OPEN by a few blocks
            // before the next block taken from the queue catches it.
            if (open.size() > MAX_OPEN) {
                return new Result(null, "This space is bigger than " + MAX_OPEN
                    + " blocks; is there a gap into a cave?");
            }

            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                // Each neighbour is classified once; a block is never in both open and boundary.
                if (open.contains(n) || boundary.contains(n)) {
                    continue;
                }
                if (isOpen(level, n)) {
                    open.add(n);
                    queue.add(n);
                } else {
                    boundary.add(n.immutable());
                }
            }
        }

        // Floor: open blocks on the lowest layer with a non-open block below;
        // headroom: an open block on the next layer above an open one.
        int yMin = box.minY();
        // Only the lowest open layer can be floor, so a raised platform adds no floor.
        Set<Long> floorColumns = new HashSet<>();
        Set<Long> columnsWithHeadroom = new HashSet<>();
        for (BlockPos p : open) {
            if (p.getY() == yMin && !isOpen(level, p.below())) {
                floorColumns.add(column(p));
            }
            // Headroom needs two stacked open blocks starting on the lowest layer.
            if (p.getY() == yMin + 1 && open.contains(p.below())) {
                columnsWithHeadroom.add(column(p));
            }
        }

        List<BlockPos> beds = new ArrayList<>();
        List<BlockPos> inputs = new ArrayList<>();
        List<BlockPos> containers = new ArrayList<>();
        BlockPos door = null;
        for (BlockPos b : boundary) {
            BlockState state = level.getBlockState(b);
            // Markers, beds and containers on the floor layer have collision shapes, so the fill
            // treats them as boundary; counting their columns keeps a furnished room from falling
            // below the floor minimum.
            boolean furniture = state.getBlock() instanceof MarkerBlock
                || state.is(BlockTags.BEDS)
                || level.getBlockEntity(b) instanceof Container;
            if (furniture && b.getY() == yMin
                && box.isInside(b.getX(), yMin, b.getZ())) {
                // Markers, beds and containers standing on the floor layer still count as floor.
                floorColumns.add(column(b));
            }
            // The boundary set has no fixed order, so with several doors any lower half may win;
            // an upper half is only kept when no door has been seen yet.
            if (state.is(BlockTags.DOORS) && (door == null
                || (state.hasProperty(DoorBlock.HALF)
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER))) {
                door = b; // Prefer a door's lower half as the reference point.
            }
            // Only the head half is counted, so each bed counts once.
            if (state.getBlock() instanceof BedBlock
                && state.getValue(BedBlock.PART) == BedPart.HEAD
                && inRoomBox(box, b)) {
                beds.add(b);
            }
            // Copper chests are inputs; other chests, barrels and shulker boxes are
            // containers. The right half of a double chest is skipped so each
            // double chest is counted once.
            boolean secondHalf = state.getBlock() instanceof ChestBlock
                && state.hasProperty(ChestBlock.TYPE)
                && state.getValue(ChestBlock.TYPE) == ChestType.RIGHT;
            // inRoomBox also bounds Y, so containers below the floor layer, above the ceiling
            // or set into the walls outside the box are ignored.
            if (!secondHalf && inRoomBox(box, b)) {
                // This is tested first, so a copper chest is never also listed among the
                // containers.
                if (state.is(BlockTags.COPPER_CHESTS)) {
                    inputs.add(b);
                } else if (state.getBlock() instanceof ChestBlock
                    || state.getBlock() instanceof BarrelBlock
                    || state.getBlock() instanceof ShulkerBoxBlock) {
                    containers.add(b);
                }
            }
        }

        // Size, headroom and door are checked in that order, and only the first failure is
        // reported.
        if (floorColumns.size() < MIN_FLOOR) {
            return new Result(null, "Too small: the inside must be at least 3x3 and " + MIN_HEIGHT
                + " high (found " + floorColumns.size() + " floor blocks).");
        }
        if (columnsWithHeadroom.isEmpty()) {
            return new Result(null, "Too low: the inside must be at least " + MIN_HEIGHT + " high somewhere.");
        }
        if (door == null) {
            return new Result(null, "No door: put a door in a wall so settlers can get in.");
        }

        Room room = new Room(box, floorColumns.size(), beds, inputs, containers, door,
            boundary, open);

        // The type's own requirement, checked before a Building is created.
        String problem = rule.problem(level, room);
        if (problem != null) {
            return new Result(null, problem);
        }

        Building building = new Building(type, number, marker.immutable(), box, floorColumns.size(),
            beds, inputs, containers, rule.extras(level, room), door,
            Building.State.OK, "", 0L);
        String what = building.contentsText();
        return new Result(building, building.displayName() + " recognised: " + building.sizeText()
            + (what.isEmpty() ? "" : ", " + what) + ", door at " + door.toShortString() + ".");
    }

    /**
     * The highest block in a column, at or below the {@code MOTION_BLOCKING}
     * height, that is not a barrier and has a collision shape; the world's
     * minimum Y when there is none.
     */
    private static int highestRealBlock(ServerLevel level, int x, int z) {
        // The heightmap gives the first free Y, so one less is its top block. That block may be a
        // fluid or a barrier; the walk down skips anything without a collision shape, and skips
        // barriers, so neither can roof a room.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        int floor = level.getMinY();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        while (y >= floor) {
            cursor.setY(y);
            BlockState state = level.getBlockState(cursor);
            if (!state.is(Blocks.BARRIER)
                && !state.getCollisionShape(level, cursor).isEmpty()) {
                return y;
            }
            --y;
        }
        // With no real block in the column, every open block there counts as open to the sky.
        return floor;
    }

    /** Walk-through space that belongs to the room's interior. */
    public static boolean isOpen(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Doors, trapdoors and fence gates close a room even when open.
        if (state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.FENCE_GATES)) {
            return false;
        }
        return state.getCollisionShape(level, pos).isEmpty();
    }

    private static boolean inRoomBox(BoundingBox box, BlockPos p) {
        return p.getX() >= box.minX() && p.getX() <= box.maxX()
            && p.getZ() >= box.minZ() && p.getZ() <= box.maxZ()
            && p.getY() >= box.minY() && p.getY() <= box.maxY();
    }

    private static long column(BlockPos p) {
        // X goes in the high 32 bits and z in the low; the mask keeps a negative z from
        // overwriting x, so x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) p.getX() << 32) ^ (p.getZ() & 0xffffffffL);
    }

    private BuildingScanner() {
    }
}
