package dev.dordera.village;

import dev.dordera.Dordera;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A village's land, derived from where the buildings actually are rather than
 * an arbitrary square.
 *
 * <p>Composition, all in column (x,z) space plus a vertical band:
 *
 * <ul>
 *   <li>the hall's base square plus each building's interior box grown by the
 *       village's yard;
 *   <li>a farm/lumber yard around each workstation;
 *   <li>a padded strip around each road tile.
 * </ul>
 *
 * Immutable once built.
 */
public final class VillageArea {

    /** The starting footprint: a square centred on the hall, radius in blocks. */
    public static final int BASE_RADIUS = 16;

    /** Default yard, in blocks. */
    public static final int YARD = 8;

    public static final int PLACEMENT_TOLERANCE = 8;

    /** Blocks the claimed area extends above and below the hall block. */
    public static final int VERTICAL_RADIUS = 32;

    /** Half-width of the strip a road tile claims around itself. */
    public static final int ROAD_PADDING = 2;

    /** Road clusters shorter than this are not kept. */
    public static final int MIN_ROAD_RUN = 3;

    /** How far out from the hall road tiles are scanned. */
    public static final int ROAD_REACH = 128;

    /** Road growth stops once this many columns are collected. */
    public static final int MAX_ROAD_COLUMNS = 4096;

    /** The material that marks a street. A data tag rather than one block, so
     * different blocks can serve as roads. */
    public static final TagKey<Block> ROADS = TagKey.create(Registries.BLOCK, Dordera.id("roads"));

    /** Sentinel for "this column is not loaded" - distinct from a real height. */
    private static final int UNLOADED = Integer.MIN_VALUE;

    /** A horizontal rectangle, inclusive. */
    public record Rect(int minX, int minZ, int maxX, int maxZ) {
        /**
         * Both bounds are inclusive, so a rect from 0 to 0 holds exactly one column.
         */
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Every side moves by the same amount, so around(c, 16).grow(1) is 35 columns across.
         */
        public Rect grow(int by) {
            return new Rect(minX - by, minZ - by, maxX + by, maxZ + by);
        }

        /**
         * This is the smallest rect covering both. Gaps between them are included, so a union says
         * nothing about which columns are actually claimed.
         */
        public Rect union(Rect o) {
            return new Rect(Math.min(minX, o.minX), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxZ, o.maxZ));
        }

        /**
         * Bounds are inclusive, so minX -14 to maxX 14 gives 29.
         */
        public int width() { return maxX - minX + 1; }

        public int depth() { return maxZ - minZ + 1; }

        /**
         * The side is 2 * radius + 1, so radius 16 gives a 33 x 33 square.
         */
        public static Rect around(BlockPos c, int radius) {
            return new Rect(c.getX() - radius, c.getZ() - radius,
                c.getX() + radius, c.getZ() + radius);
        }

        /**
         * The box's height is dropped and only its columns are kept.
         */
        public static Rect of(BoundingBox box) {
            return new Rect(box.minX(), box.minZ(), box.maxX(), box.maxZ());
        }
    }

    private final BlockPos hall;
    private final List<Rect> footprints;
    private final List<Rect> yards;
    /** Road tile columns, packed with {@link #pack}. */
    private final LongSet roads;
    /** Those tiles with their padding around them. */
    private final LongSet roadArea;
    /** True when road growth stopped at {@link #MAX_ROAD_COLUMNS}. */
    private final boolean roadCutOff;
    private final Rect hull;

    /**
     * There must be at least one footprint, because the hull starts from the first. Every caller
     * passes the hall's square first, and buildingFootprints relies on that.
     */
    private VillageArea(BlockPos hall, List<Rect> footprints, List<Rect> yards,
                        LongSet roads, boolean roadCutOff) {
        this.hall = hall.immutable();
        this.footprints = List.copyOf(footprints);
        this.yards = List.copyOf(yards);
        this.roads = roads;
        this.roadCutOff = roadCutOff;
        // Each tile adds at most a 5 x 5 patch, hence 25 per tile. Neighbouring tiles overlap, so
        // the real size is usually smaller.
        this.roadArea = new LongOpenHashSet(Math.max(16, roads.size() * 25));
        Rect h = footprints.get(0);
        for (final Rect r : footprints) h = h.union(r);
        for (final Rect r : yards) h = h.union(r);
        // The hull grows over every padded tile too, so it covers every column inside() can answer
        // true for. boundaryColumns() depends on that.
        for (final var it = roads.iterator(); it.hasNext(); ) {
            final long packed = it.nextLong();
            final int cx = unpackX(packed);
            final int cz = unpackZ(packed);
            for (int dx = -ROAD_PADDING; dx <= ROAD_PADDING; dx++) {
                for (int dz = -ROAD_PADDING; dz <= ROAD_PADDING; dz++) {
                    roadArea.add(pack(cx + dx, cz + dz));
                }
            }
            h = h.union(new Rect(cx - ROAD_PADDING, cz - ROAD_PADDING, cx + ROAD_PADDING, cz + ROAD_PADDING));
        }
        this.hull = h;
    }

    /** The without-a-level answer: the starting square, nothing to scan. */
    public static VillageArea square(BlockPos hall, int radius) {
        // A negative radius clamps to 0, leaving only the hall's column.
        return new VillageArea(hall, List.of(Rect.around(hall, Math.max(0, radius))),
            List.of(), new LongOpenHashSet(), false);
    }

    /**
     * Builds the area from the hall, its verified buildings and its workstations,
     * growing roads out from the footprints' edges.
     *
     * @param previous the last area computed for this hall; its roads stand in
     *                 for columns that are not loaded right now.
     */
    public static VillageArea compute(
        final ServerLevel level,
        final BlockPos hall,
        final int baseRadius,
        final int yard,
        final List<Building> buildings,
        final List<BlockPos> farms,
        final List<BlockPos> lumber,
        final @Nullable VillageArea previous) {

        final List<Rect> footprints = new ArrayList<>();
        // The hall's square is always first; buildingFootprints subtracts it.
        footprints.add(Rect.around(hall, Math.max(0, baseRadius)));
        for (final Building b : buildings) {
            // Only buildings that pass isOk get land.
            if (!b.isOk()) continue;
            // The interior grows by yard plus one. A 5 x 5 interior with yard 8 becomes 23 x 23. A
            // negative yard counts as 0.
            footprints.add(Rect.of(b.interior()).grow(1 + Math.max(0, yard)));
        }

        final List<Rect> yards = new ArrayList<>();
        // Workstation yards use the YARD constant, not the yard argument. That gives 17 x 17 for a
        // farm and 21 x 21 for lumber.
        for (final BlockPos f : farms) yards.add(Rect.around(f, YARD));
        for (final BlockPos l : lumber) yards.add(Rect.around(l, YARD + 2));

        // -- Roads -----------------------------------------------------------
        // Road columns touching a footprint seed a flood fill over neighbouring
        // road columns, bounded by ROAD_REACH around the hall and capped at
        // MAX_ROAD_COLUMNS. Column reads go through one cache, because the fill
        // touches each cell repeatedly.
        final RoadScan scan = new RoadScan(level, hall, previous);

        // Seeds: road columns in the ring just outside a footprint, within a
        // step of the footprint's edge.
        final LongArrayList seedList = new LongArrayList();
        for (final Rect r : footprints) {
            // Only the one-column ring around the rect is tested, so a road must start right at
            // the edge to seed.
            final Rect ring = r.grow(1);
            for (int x = ring.minX; x <= ring.maxX; x++) {
                for (int z = ring.minZ; z <= ring.maxZ; z++) {
                    if (r.contains(x, z)) continue;
                    if (!scan.isRoad(x, z)) continue;
                    // Clamping gives the footprint column nearest to (x, z). For a corner of the
                    // ring that is the rect's corner, a diagonal step.
                    final int nx = Math.max(r.minX, Math.min(r.maxX, x));
                    final int nz = Math.max(r.minZ, Math.min(r.maxZ, z));
                    // A column bordering several footprints is seeded once per footprint. The
                    // visitedAny check below drops the repeats.
                    if (scan.stepOk(x, z, nx, nz)) seedList.add(pack(x, z));
                }
            }
        }

        final LongSet roadSet = new LongOpenHashSet();

        // A cluster is kept only if one of its tiles rests beside ordinary
        // ground at its own level, and it is at least MIN_ROAD_RUN long (or the
        // cap was hit while filling it).
        final LongSet visitedAny = new LongOpenHashSet();
        boolean roadCutOff = false;
        final Deque<Long> queue = new ArrayDeque<>();
        final LongArrayList cluster = new LongArrayList();
        // Filling stops at the first cut-off, and later seeds are never tried.
        for (final var seedIt = seedList.iterator(); seedIt.hasNext() && !roadCutOff; ) {
            final long seed = seedIt.nextLong();
            // visitedAny is shared across clusters. A tile joins at most one cluster, and a
            // rejected cluster is not retried from another seed.
            if (!visitedAny.add(seed)) continue;
            cluster.clear();
            queue.clear();
            queue.add(seed);
            boolean proved = false;
            while (!queue.isEmpty()) {
                final long c = queue.poll();
                cluster.add(c);
                // This is checked before expanding, so the kept total never passes
                // MAX_ROAD_COLUMNS. The cluster is still judged below. If it was never proved it
                // is dropped, but roadCutOff stays true.
                if (roadSet.size() + cluster.size() >= MAX_ROAD_COLUMNS) {
                    roadCutOff = true;
                    break;
                }
                final int cx = unpackX(c);
                final int cz = unpackZ(c);
                // Grounding uses the four side neighbours only and is settled once per cluster.
                // After one tile proves it, the rest skip the check.
                if (!proved) {
                    final int chY = scan.surface(cx, cz);
                    if (scan.groundedNeighbour(cx + 1, cz, chY)
                        || scan.groundedNeighbour(cx - 1, cz, chY)
                        || scan.groundedNeighbour(cx, cz + 1, chY)
                        || scan.groundedNeighbour(cx, cz - 1, chY)) proved = true;
                }
                // Spreading uses all eight neighbours, so diagonal roads connect.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        final long n = pack(cx + dx, cz + dz);
                        if (!visitedAny.contains(n)
                            && scan.isRoad(cx + dx, cz + dz)
                            && scan.stepOk(cx, cz, cx + dx, cz + dz)) {
                            // A tile is marked when queued, not when polled, so it enters the
                            // queue at most once.
                            visitedAny.add(n);
                            queue.add(n);
                        }
                    }
                }
            }
            // A capped cluster is kept even if it is shorter than MIN_ROAD_RUN, but never without
            // grounding.
            if (proved && (cluster.size() >= MIN_ROAD_RUN || roadCutOff)) {
                roadSet.addAll(cluster);
            }
        }

        return new VillageArea(hall, footprints, yards, roadSet, roadCutOff);
    }

    /** Reads through one cache: each column's surface is measured once however
     * often the fill asks. */
    private static final class RoadScan {
        private final ServerLevel level;
        private final BlockPos hall;
        /** Last computed area for this hall; its roads answer for columns that
         * are not loaded. */
        private final @Nullable VillageArea previous;
        private final Long2IntOpenHashMap heights = new Long2IntOpenHashMap();
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        RoadScan(final ServerLevel level, final BlockPos hall,
                 final @Nullable VillageArea previous) {
            this.level = level;
            this.hall = hall;
            this.previous = previous;
            // MAX_VALUE means "not yet measured". surfaceY returns a y inside the level and
            // UNLOADED is MIN_VALUE, so neither is mistaken for it.
            this.heights.defaultReturnValue(Integer.MAX_VALUE);
        }

        /** {@link #UNLOADED} for a column whose chunk is not loaded. */
        int surface(final int x, final int z) {
            final long key = pack(x, z);
            int y = heights.get(key);
            if (y == Integer.MAX_VALUE) {
                // An unloaded reading is cached too. A chunk that loads mid-scan still reads as
                // unloaded for the rest of this scan.
                y = level.hasChunkAt(x, z) ? surfaceY(level, x, z) : UNLOADED;
                heights.put(key, y);
            }
            return y;
        }

        /** Is the column's surface block road material, within reach of the hall
         * and within the vertical band? Nothing about what is above it. */
        boolean isRoadMaterial(final int x, final int z) {
            // Reach is checked per axis, giving a 257 x 257 square of columns. It comes before
            // surface(), so nothing outside is ever read.
            if (Math.abs(x - hall.getX()) > ROAD_REACH
                || Math.abs(z - hall.getZ()) > ROAD_REACH) return false;
            final int y = surface(x, z);
            if (y == UNLOADED) {
                // Cannot be read now: keep the previous area's answer, so a
                // column never recorded as road still answers false.
                return previous != null && previous.roads.contains(pack(x, z));
            }
            // A loaded column outside the vertical band is never road, whatever its block.
            if (Math.abs(y - hall.getY()) > VERTICAL_RADIUS) return false;
            cursor.set(x, y, z);
            return level.getBlockState(cursor).is(ROADS);
        }

        boolean isRoad(final int x, final int z) {
            if (!isRoadMaterial(x, z)) return false;
            final int y = surface(x, z);
            // An unloaded column gets here only when the previous area listed it as road.
            if (y == UNLOADED) return true; // held over from the previous area
            cursor.set(x, y, z);
            // The block above the surface must pass BuildingScanner.isOpen, so covered road
            // material is not a street.
            return BuildingScanner.isOpen(level, cursor.above());
        }

        /** A loaded column that is not road, within one block of height {@code h}. */
        boolean groundedNeighbour(final int x, final int z, final int h) {
            // Road material never counts as grounding, even where isRoad would reject it.
            if (isRoadMaterial(x, z)) return false;
            final int y = surface(x, z);
            return y != UNLOADED && Math.abs(y - h) <= 1;
        }

        /** Can a run pass between two columns: at most one block of height
         * difference, or either column not loaded. */
        boolean stepOk(final int ax, final int az, final int bx, final int bz) {
            final int a = surface(ax, az);
            final int b = surface(bx, bz);
            // Unloaded columns never break a run.
            if (a == UNLOADED || b == UNLOADED) return true;
            return Math.abs(a - b) <= 1;
        }
    }

    /**
     * The topmost block with a collision shape in a column, ignoring barriers.
     * Looks at most 48 blocks below the heightmap top and falls back to that top.
     */
    public static int surfaceY(final ServerLevel level, final int x, final int z) {
        // The heightmap gives the y just above the top motion-blocking, non-leaf block, so -1
        // lands on that block.
        final int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, top, z);
        // At most 49 blocks are checked, top down to top - 48 inclusive, and never below the
        // level's minimum y.
        final int floor = Math.max(level.getMinY(), top - 48);
        for (int y = top; y >= floor; y--) {
            cursor.setY(y);
            final BlockState state = level.getBlockState(cursor);
            // Barriers and blocks without a collision shape, such as air, are passed over.
            if (!state.is(Blocks.BARRIER) && !state.getCollisionShape(level, cursor).isEmpty()) {
                return y;
            }
        }
        // When nothing solid is in range, the heightmap top stands in.
        return top;
    }

    public static long pack(final int x, final int z) {
        // x fills the high 32 bits. z is masked to the low 32 so its sign does not spill. pack(1,
        // -1) is 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift keeps x's sign. unpackZ's cast keeps the low 32 bits, recovering -1
     * from that example.
     */
    public static int unpackX(final long p) { return (int) (p >> 32); }

    public static int unpackZ(final long p) { return (int) p; }

    private boolean inHeight(final BlockPos pos) {
        return Math.abs(pos.getY() - hall.getY()) <= VERTICAL_RADIUS;
    }

    /** Is this (x,z) column part of the village? Columns only, no height. */
    public boolean inside(final int x, final int z) {
        // Land is the footprints, yards and padded road strips; the hull is only their outer
        // bound.
        for (final Rect r : footprints) if (r.contains(x, z)) return true;
        for (final Rect r : yards) if (r.contains(x, z)) return true;
        // Roads count by their padded strips, not by the hull.
        return roadArea.contains(pack(x, z));
    }

    public boolean contains(final BlockPos pos) {
        // Height is measured from the hall's y, not from the local surface.
        return inHeight(pos) && inside(pos.getX(), pos.getZ());
    }

    /**
     * Is the position within the vertical band and within {@code tolerance}
     * columns of a footprint or a road strip?
     */
    public boolean claimable(final BlockPos pos, final int tolerance) {
        if (!inHeight(pos)) return false;
        final int x = pos.getX();
        final int z = pos.getZ();
        // Only footprints and road strips make a position claimable; yards do not.
        for (final Rect r : footprints) {
            if (r.grow(tolerance).contains(x, z)) return true;
        }
        // Roads only while there are any, and only near the hull.
        if (roadArea.isEmpty() || !hull.grow(tolerance).contains(x, z)) return false;
        // Near means near the path itself, not just within the village's span.
        for (int dx = -tolerance; dx <= tolerance; dx++) {
            // This is (2t + 1)^2 lookups, 289 for tolerance 8, which is why the hull test screens
            // distant positions out first.
            for (int dz = -tolerance; dz <= tolerance; dz++) {
                if (roadArea.contains(pack(x + dx, z + dz))) return true;
            }
        }
        return false;
    }

    /** Inside, but touching at least one column that isn't. */
    public boolean isBoundary(final int x, final int z) {
        if (!inside(x, z)) return false;
        // Only the four side neighbours count. A column that touches outside land only diagonally
        // is not a boundary.
        return !inside(x + 1, z) || !inside(x - 1, z) || !inside(x, z + 1) || !inside(x, z - 1);
    }

    /** Is this column inside the road strips, and not in a footprint or yard too? */
    public boolean isRoadOnly(final int x, final int z) {
        for (final Rect r : footprints) if (r.contains(x, z)) return false;
        for (final Rect r : yards) if (r.contains(x, z)) return false;
        return roadArea.contains(pack(x, z));
    }

    /** Every boundary column within the hull, packed with {@link #pack}. */
    public LongList boundaryColumns() {
        // The cost is the hull's width times depth, with up to five inside() calls per column,
        // each walking every rect.
        final LongArrayList columns = new LongArrayList();
        for (int x = hull.minX; x <= hull.maxX; x++) {
            for (int z = hull.minZ; z <= hull.maxZ; z++) {
                if (isBoundary(x, z)) columns.add(pack(x, z));
            }
        }
        return columns;
    }

    public Rect hull() {
        return hull;
    }

    /** Chebyshev distance from the hall to the furthest edge of the hull. */
    public int hullHalfExtent() {
        // With the hall at x 0, a hull x range of -16 to 40 and z within 20, this gives 40.
        return Math.max(Math.max(hall.getX() - hull.minX, hull.maxX - hall.getX()),
            Math.max(hall.getZ() - hull.minZ, hull.maxZ - hall.getZ()));
    }

    /**
     * A bounding box around the village for "who is near it" queries - spanning
     * its whole hull plus the vertical band around the hall.
     */
    public AABB aabb() {
        // The +1 on the maxima makes the box cover the last column and the band's top block
        // completely.
        return new AABB(hull.minX, hall.getY() - VERTICAL_RADIUS, hull.minZ,
            hull.maxX + 1, hall.getY() + VERTICAL_RADIUS + 1, hull.maxZ + 1);
    }

    public int roadCount() {
        return roads.size();
    }

    /** Did road growth stop at {@link #MAX_ROAD_COLUMNS}? */
    public boolean isRoadCutOff() {
        return roadCutOff;
    }

    public int buildingFootprints() {
        // Footprint 0 is always the hall's square.
        return footprints.size() - 1; // excludes the hall's own square
    }

    /** "29 x 40 blocks" - the whole claimed land, for a status line. */
    public String sizeText() {
        return hull.width() + " x " + hull.depth() + " blocks";
    }

    /** Flattened for storage: minX,minZ,maxX,maxZ per rectangle, x,z per road. */
    public void save(final ValueOutput out) {
        // Only roads are stored, and load rebuilds the padded strips and hull from them. The hall
        // is not stored; load takes it as an argument.
        out.putIntArray("footprints", rects(footprints));
        out.putIntArray("yards", rects(yards));
        final int[] col = new int[roads.size() * 2];
        int i = 0;
        for (final var it = roads.iterator(); it.hasNext(); ) {
            final long p = it.nextLong();
            col[i++] = unpackX(p);
            col[i++] = unpackZ(p);
        }
        out.putIntArray("roads", col);
        out.putBoolean("road_cut_off", roadCutOff);
    }

    public static @Nullable VillageArea load(
        final ValueInput in, final BlockPos hall) {
        final Optional<int[]> fp = in.getIntArray("footprints");
        // At least one full rect is needed, because the constructor builds the hull from the first
        // footprint.
        if (fp.isEmpty() || fp.get().length < 4) return null;
        final List<Rect> fps = rects(fp.get());
        final List<Rect> yd = rects(in.getIntArray("yards").orElse(new int[0]));
        final int[] col = in.getIntArray("roads").orElse(new int[0]);
        final LongSet rd = new LongOpenHashSet();
        // A trailing odd int is ignored.
        for (int i = 0; i + 1 < col.length; i += 2) rd.add(pack(col[i], col[i + 1]));
        // A missing flag reads as not cut off.
        return new VillageArea(hall, fps, yd, rd, in.getBooleanOr("road_cut_off", false));
    }

    private static int[] rects(final List<Rect> list) {
        final int[] out = new int[list.size() * 4];
        int i = 0;
        for (final Rect r : list) {
            out[i++] = r.minX;
            out[i++] = r.minZ;
            out[i++] = r.maxX;
            out[i++] = r.maxZ;
        }
        return out;
    }

    private static List<Rect> rects(final int[] data) {
        final List<Rect> out = new ArrayList<>();
        // Ints past the last full group of four are ignored.
        for (int i = 0; i + 3 < data.length; i += 4) {
            out.add(new Rect(data[i], data[i + 1], data[i + 2], data[i + 3]));
        }
        return out;
    }
}
