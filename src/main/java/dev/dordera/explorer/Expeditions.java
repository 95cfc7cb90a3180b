package dev.dordera.explorer;

import dev.dordera.Dordera;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.Profession;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.registry.ModEntities;
import dev.dordera.village.BuildingScanner;
import dev.dordera.village.EventLog;
import dev.dordera.village.MarkerType;
import dev.dordera.village.VillageArea;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The Explorer profession's trip, end to end.
 *
 * <p>The Explorer plans a way out of the village (an edge of the village area, a gate or a gap in
 * the wall), walks there, and is saved whole into the hall directory while it is away. When the
 * countdown runs out it is recreated at the edge it left by and the trip is resolved: a link to the
 * target village, a map to something unmapped, a visitor, or nothing. A hall that is gone when its
 * expeditions are checked sends its Explorers straight back.</p>
 */
public final class Expeditions {
    /**
     * Static entry points only; no instances.
     */
    private Expeditions() {
    }

    /** Trip length without a target. */
    public static final int BASE_TRIP_TICKS = 3600;
    /**
     * This caps only the distance-stretched length. It is reached at 1800 blocks: 3600 + 2 * 1800.
     */
    public static final int MAX_TRIP_TICKS = 7200;
    /** The trip stretches with the target's distance. */
    public static final int TICKS_PER_BLOCK = 2;
    /** Set on return: the Explorer rests this long before another trip. */
    public static final int COOLDOWN_TICKS = 6000;
    public static final int MIN_HUNGER = 40;
    /** Experience gained per trip. */
    public static final int XP_PER_TRIP = 5;
    /** Dust particles shown at departure, in Dordera's colour. */
    public static final int PARTICLES = 30;
    /**
     * Packed as 0xRRGGBB for the departure dust.
     */
    public static final int COPPER = 0xD9895A;
    /** Upper bound on steps when walking out to the village edge. */
    private static final int MAX_EDGE_STEPS = 256;
    /** Widest scan for a bell around the hall. */
    private static final int BELL_SCAN = 40;
    /**
     * Vertical half-height of the bell scan around the hall: 3 blocks above and below.
     */
    private static final int BELL_HEIGHT = 3;
    /**
     * Widens the bell scan past the hall radius, and is also the slack passed to claimable.
     */
    private static final int BELL_TOLERANCE = 4;
    /** Timeout for the walk to a near edge. */
    public static final int WALK_TIMEOUT_TICKS = 1200;

    /**
     * Edges farther than this from the Explorer get a longer path allowance and need not be
     * reachable outright.
     */
    private static final int NEAR_EDGE_BLOCKS = 24;

    /** Ticks per block the walk to a far edge may take before it is timed out. */
    private static final int FAR_WALK_TICKS_PER_BLOCK = 40;

    /**
     * Far walks stop growing at 120 blocks: 120 * 40 = 4800.
     */
    private static final int FAR_WALK_TIMEOUT_CAP = 4800;

    /** At most this many gates or wall gaps, nearest first, are tried. */
    private static final int GATE_CANDIDATES_CAP = 16;

    // ===== The place out there

    /** Where the returning Explorer meets the village: a bell of the trade square, else the hall. */
    public static BlockPos meetingSpot(ServerLevel level, TownHallBlockEntity hall) {
        BlockPos hallPos = hall.getBlockPos();
        for (var b : hall.getBuildings()) {
            // Extras of trade buildings that pass isOk are checked first, in order. The first
            // loaded bell found wins, not the nearest one.
            if (b.type() == MarkerType.TRADE && b.isOk()) {
                for (var extra : b.extras()) {
                    if (level.isLoaded(extra) && level.getBlockState(extra).is(Blocks.BELL)) {
                        return extra;
                    }
                }
            }
        }
        for (BlockPos marker : hall.markers(MarkerType.TRADE)) {
            // Looks within 3 blocks sideways and 2 up or down of each marker, choosing the bell
            // nearest the hall. The first marker with any bell ends the search.
            BlockPos bell = nearestBell(level, marker, 3, 2, hallPos);
            if (bell != null) {
                return bell;
            }
        }
        // Example: a radius of 30 gives min(40, 34) = 34, a scan 69 by 69 blocks and 7 blocks
        // tall.
        int reach = Math.min(BELL_SCAN, hall.getRadius() + BELL_TOLERANCE);
        // Around the hall, only bells the hall can claim count.
        BlockPos bell = nearestBell(level, hallPos, reach, BELL_HEIGHT, hallPos, p -> hall.claimable(p, BELL_TOLERANCE));
        return bell != null ? bell : hallPos;
    }

    @Nullable
    private static BlockPos nearestBell(ServerLevel level, BlockPos around, int reach, int height, BlockPos measureFrom) {
        return nearestBell(level, around, reach, height, measureFrom, p -> true);
    }

    @Nullable
    private static BlockPos nearestBell(ServerLevel level, BlockPos around, int reach, int height, BlockPos measureFrom,
                                        Predicate<BlockPos> filter) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(around.offset(-reach, -height, -reach), around.offset(reach, height, reach))) {
            // Unloaded positions are skipped, so the scan never pulls chunks in.
            if (level.isLoaded(p) && level.getBlockState(p).is(Blocks.BELL) && filter.test(p)) {
                double d = p.distSqr(measureFrom);
                if (d < bestDist) {
                    bestDist = d;
                    // betweenClosed hands out one mutable position that it keeps changing, so the
                    // kept one must be copied.
                    best = p.immutable();
                }
            }
        }
        return best;
    }

    /**
     * A spot an Explorer can stand on: just above the surface, with two open blocks, and within 32
     * blocks of the hall's height. Null when the chunk is not loaded or the spot does not qualify.
     */
    @Nullable
    public static BlockPos standable(ServerLevel level, int x, int z, int hallY) {
        if (!level.hasChunkAt(x, z)) {
            return null;
        }
        int y = VillageArea.surfaceY(level, x, z) + 1;
        // Example: a hall at y 64 accepts spots from y 32 to y 96.
        if (Math.abs(y - hallY) > VillageArea.VERTICAL_RADIUS) {
            return null;
        }
        BlockPos p = new BlockPos(x, y, z);
        return BuildingScanner.isOpen(level, p) && BuildingScanner.isOpen(level, p.above()) ? p : null;
    }

    /** Walks from the hall in this direction to the last column inside the village area. */
    @Nullable
    public static BlockPos edgeTowards(ServerLevel level, TownHallBlockEntity hall, Compass dir) {
        return edgeTowards(level, hall, dir, hall.getBlockPos());
    }

    /**
     * Walks from {@code from} in this direction to the last column inside the village area and
     * returns the standable spot there. Null when the edge is a climb of more than one block from
     * the column before it, or when no one can stand there.
     */
    @Nullable
    public static BlockPos edgeTowards(ServerLevel level, TownHallBlockEntity hall, Compass dir, BlockPos from) {
        VillageArea area = hall.getArea();
        int x = from.getX(), z = from.getZ();
        int prevX = x, prevZ = z;
        // Bounded at 256 steps. If the area reaches farther, the column after 256 steps is used as
        // the edge.
        for (int i = 0; i < MAX_EDGE_STEPS; i++) {
            int nx = x + dir.dx(), nz = z + dir.dz();
            // Stops at the first column outside the area. The starting column itself is not
            // tested, so with no step taken the edge is that column.
            if (!area.inside(nx, nz)) {
                break;
            }
            prevX = x;
            prevZ = z;
            x = nx;
            z = nz;
        }
        // The climb test runs only when both columns are loaded. An unloaded edge column is then
        // rejected by standable.
        if (level.hasChunkAt(x, z) && level.hasChunkAt(prevX, prevZ)) {
            int edgeSurface = VillageArea.surfaceY(level, x, z);
            int prevSurface = VillageArea.surfaceY(level, prevX, prevZ);
            // Only a rise of more than one block is refused. A drop of any depth is allowed. With
            // no step taken, both columns are the same and the rise is 0.
            if (edgeSurface - prevSurface > 1) {
                return null;
            }
        }
        return standable(level, x, z, hall.getBlockPos().getY());
    }

    // ===== Planning the trip

    /**
     * What an Explorer sets out with: the heading, the edge it walks to, the path there, and the
     * walk's timeout.
     *
     * @param target null when the trip has no village to find
     */
    public record Plan(Compass direction, BlockPos edge, Path path, @Nullable BlockPos target,
                       String targetName, int timeoutTicks) {
        @Nullable
        public BlockPos target() {
            return target;
        }
    }

    private record Candidate(Compass direction, BlockPos edge) {
    }

    /**
     * Plans one Explorer's trip: toward the nearest unlinked, untargeted village in range, else a
     * random heading. Edges in and around that heading come first, then gates, then gaps in the
     * wall; the first one with a usable path wins. Null (and a log line) when there is no way out.
     */
    @Nullable
    public static Plan plan(ServerLevel level, TownHallBlockEntity hall, SettlerEntity explorer) {
        HallDirectory dir = HallDirectory.get(level);
        HallDirectory.Entry me = dir.entry(hall);
        HallDirectory.Entry target = null;
        int bestDist = Integer.MAX_VALUE;
        for (HallDirectory.Entry e : dir.entries()) {
            // Skips this hall itself, halls already linked and halls already being sought, so no
            // target is chosen twice.
            if (e.pos.equals(hall.getBlockPos()) || me.isLinkedTo(e.pos) || me.isTargeted(e.pos)) {
                continue;
            }
            if (!ExplorerRange.inRange(level, hall, e.pos)) {
                continue;
            }
            int d = Compass.distance(hall.getBlockPos(), e.pos);
            // A strict comparison keeps the first of equally distant villages in directory order.
            if (d < bestDist) {
                bestDist = d;
                target = e;
            }
        }
        Compass start = target != null
                ? Compass.towards(hall.getBlockPos(), target.pos)
                : Compass.random(level.getRandom());
        // Edges are walked from where the Explorer stands, while headings for gates and gaps are
        // taken from the hall.
        BlockPos from = explorer.blockPosition();
        // The heading first, then alternately to either side of it, the opposite last.
        int[] order = {0, 1, -1, 2, -2, 3, -3, 4};
        List<Candidate> candidates = new ArrayList<>();
        for (int step : order) {
            Compass c = start.rotate(step);
            BlockPos edge = edgeTowards(level, hall, c, from);
            if (edge != null) {
                candidates.add(new Candidate(c, edge));
            }
        }
        // Gates: their direction is the one from the hall toward them.
        for (BlockPos gate : gateCandidates(level, hall, from)) {
            candidates.add(new Candidate(Compass.towards(hall.getBlockPos(), gate), gate));
        }
        StringBuilder why = new StringBuilder();
        if (candidates.isEmpty()) {
            // Not a return: the wall-gap candidates below may still give a way out.
            why.append("no standable edge or gate in any direction; ");
        }
        // Edge candidates come before gates because they were added first. Wall gaps are built
        // only when none of them gives a path.
        Plan plan = firstWalkable(explorer, candidates, target, why);
        if (plan == null) {
            // Only when no edge or gate worked: try the gaps in the wall.
            plan = firstWalkable(explorer, wallGapCandidates(level, hall, from), target, why);
        }
        if (plan != null) {
            return plan;
        }
        EventLog.write("village " + hall.getBlockPos().toShortString(),
                "explorer " + explorer.shortId() + " at " + explorer.blockPosition().toShortString()
                        + " found no way out of the village: " + why);
        return null;
    }

    /** The first candidate the Explorer can path to; the reasons for skipped ones go into {@code why}. */
    @Nullable
    private static Plan firstWalkable(SettlerEntity explorer, List<Candidate> candidates,
                                      @Nullable HallDirectory.Entry target, StringBuilder why) {
        BlockPos from = explorer.blockPosition();
        for (Candidate cand : candidates) {
            int dist = Compass.distance(from, cand.edge());
            // Far edges need a longer path allowance.
            if (dist > NEAR_EDGE_BLOCKS) {
                // The path allowance is raised to the edge's distance only for far edges. Near
                // ones use whatever allowance the navigation already has.
                explorer.getNavigation().setRequiredPathLength(dist);
            }
            Path path = explorer.getNavigation().createPath(cand.edge(), 0);
            if (path == null) {
                why.append(cand.direction().word()).append(": edge ").append(cand.edge().toShortString())
                        .append(" (no path); ");
                continue;
            }
            // Only near edges must be reachable outright; far ones may start on a partial path.
            if (!path.canReach() && dist <= NEAR_EDGE_BLOCKS) {
                why.append(cand.direction().word()).append(": edge ").append(cand.edge().toShortString())
                        .append(" unreachable; ");
                continue;
            }
            // Near edges, up to 24 blocks inclusive, always get 1200 ticks. Far edges get 40 ticks
            // per block: 30 blocks give 1200 and 100 give 4000. At 150 blocks the 6000 is capped
            // to 4800. The long multiply cannot overflow before the cap.
            int timeoutTicks = dist > NEAR_EDGE_BLOCKS
                    ? (int) Math.min(FAR_WALK_TIMEOUT_CAP, (long) dist * FAR_WALK_TICKS_PER_BLOCK)
                    : WALK_TIMEOUT_TICKS;
            return new Plan(cand.direction(), cand.edge(), path,
                    target == null ? null : target.pos, target == null ? "" : target.name(), timeoutTicks);
        }
        return null;
    }

    /**
     * Standable boundary columns that are not road-only (gaps in the wall), nearest to {@code from}
     * first, capped; each heads from the hall toward it.
     */
    private static List<Candidate> wallGapCandidates(ServerLevel level, TownHallBlockEntity hall, BlockPos from) {
        VillageArea area = hall.getArea();
        List<BlockPos> spots = new ArrayList<>();
        for (long packed : area.boundaryColumns()) {
            int x = VillageArea.unpackX(packed), z = VillageArea.unpackZ(packed);
            if (area.isRoadOnly(x, z)) {
                continue; // a gate: handled by gateCandidates
            }
            BlockPos spot = standable(level, x, z, hall.getBlockPos().getY());
            if (spot != null) {
                spots.add(spot);
            }
        }
        // Nearest to the Explorer first, by squared distance. Only the first 16 are tried.
        spots.sort(Comparator.comparingDouble(p -> p.distSqr(from)));
        List<Candidate> out = new ArrayList<>();
        for (BlockPos spot : spots.size() > GATE_CANDIDATES_CAP ? spots.subList(0, GATE_CANDIDATES_CAP) : spots) {
            out.add(new Candidate(Compass.towards(hall.getBlockPos(), spot), spot));
        }
        return out;
    }

    /** Standable road-only boundary columns (gates), nearest to {@code from} first, capped. */
    private static List<BlockPos> gateCandidates(ServerLevel level, TownHallBlockEntity hall, BlockPos from) {
        VillageArea area = hall.getArea();
        List<BlockPos> gates = new ArrayList<>();
        for (long packed : area.boundaryColumns()) {
            int x = VillageArea.unpackX(packed);
            int z = VillageArea.unpackZ(packed);
            if (!area.isRoadOnly(x, z)) {
                continue;
            }
            BlockPos spot = standable(level, x, z, hall.getBlockPos().getY());
            if (spot != null) {
                gates.add(spot);
            }
        }
        gates.sort(Comparator.comparingDouble(p -> p.distSqr(from)));
        return gates.size() > GATE_CANDIDATES_CAP ? new ArrayList<>(gates.subList(0, GATE_CANDIDATES_CAP)) : gates;
    }

    // ===== Timing

    /**
     * The trip's length: an override if the hall has one, else the base, stretched by the target's
     * distance up to the maximum.
     */
    public static int duration(ServerLevel level, TownHallBlockEntity hall, @Nullable BlockPos target) {
        HallDirectory.Overrides o = HallDirectory.get(level).overridesIfAny(hall.getBlockPos());
        // An override is returned as is: it is neither capped nor cut for an outpost.
        if (o != null && o.expeditionTicks != null) {
            return o.expeditionTicks;
        }
        int ticks = BASE_TRIP_TICKS;
        if (target != null) {
            // Example: a target 1000 blocks away gives 3600 + 2 * 1000 = 5600 ticks. At 2000
            // blocks, 7600 is capped to 7200.
            ticks = Math.min(MAX_TRIP_TICKS, BASE_TRIP_TICKS + TICKS_PER_BLOCK * Compass.distance(hall.getBlockPos(), target));
            // A closer outpost cuts the trip by a quarter.
            if (ExplorerRange.outpostIsCloser(hall, target)) {
                // Applied after the cap and rounded down. For example, 5600 becomes 4200, and 7200
                // becomes 5400.
                ticks = ticks * 3 / 4;
            }
        }
        return ticks;
    }

    // ===== Setting off

    /** Saves the Explorer into the directory as an expedition and removes it from the world. */
    public static void depart(ServerLevel level, TownHallBlockEntity hall, SettlerEntity explorer, Plan plan) {
        HallDirectory dir = HallDirectory.get(level);
        HallDirectory.Entry me = dir.entry(hall);
        long now = level.getGameTime();
        int ticks = duration(level, hall, plan.target());

        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        // The entity type id is not written. recreate always builds a new settler and loads this
        // tag into it.
        explorer.saveWithoutId(out);
        CompoundTag snapshot = out.buildResult();
        // The recorded edge is where the Explorer stands at the moment it leaves, not plan.edge().
        // It comes back at this column, and besideExplorer measures from there.
        BlockPos edge = explorer.blockPosition();
        HallDirectory.Expedition e = new HallDirectory.Expedition(
                explorer.getUUID(), snapshot, plan.direction(),
                Optional.ofNullable(plan.target()), edge, now, now + ticks);
        // The return time is now plus the duration. For example, a departure at tick 1000 on a
        // 3600-tick trip is due back at tick 4600.
        me.expeditions().add(e);
        dir.setDirty();

        level.sendParticles(new DustParticleOptions(COPPER, 1.5f),
                edge.getX() + 0.5, edge.getY() + 1.0, edge.getZ() + 0.5, PARTICLES, 0.4, 0.6, 0.4, 0.02);
        String looking = plan.target() == null ? "" : " to find " + plan.targetName();
        Nearby.tell(level, edge, "Your explorer set off " + plan.direction().word() + looking
                + ". Back in " + Nearby.minutes(ticks) + ".", Nearby.GREY);
        EventLog.write("village " + hall.getBlockPos().toShortString(),
                "explorer " + explorer.shortId() + " set off " + plan.direction().word() + looking
                        + " from " + edge.toShortString() + ", back at tick " + (now + ticks) + " (" + ticks + " ticks)");
        // Removed only after the snapshot is stored in the directory, so while away the settler
        // exists only as that saved tag.
        explorer.discard();
    }

    // ===== Coming home

    /** Server tick: brings back every Explorer whose countdown has run out. */
    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            HallDirectory dir = HallDirectory.peek(level);
            if (dir == null || !dir.hasExpeditions()) {
                continue;
            }
            long now = level.getGameTime();
            // Iterates over copies because comeBack removes expeditions and hallGone clears them
            // while the loop runs.
            for (HallDirectory.Entry entry : new ArrayList<>(dir.entries())) {
                // A hall whose chunk is not loaded keeps its Explorers away past their return
                // time. They come back on the first tick the hall is loaded again.
                if (entry.expeditions().isEmpty() || !level.isLoaded(entry.pos)) {
                    continue;
                }
                if (level.getBlockEntity(entry.pos) instanceof TownHallBlockEntity hall) {
                    for (HallDirectory.Expedition e : new ArrayList<>(entry.expeditions())) {
                        if (e.returnAt() <= now) {
                            comeBack(level, hall, dir, entry, e);
                        }
                    }
                } else {
                    // Reached only when the hall's chunk is loaded and holds no Town Hall, so an
                    // unloaded hall never counts as gone.
                    hallGone(level, dir, entry);
                }
            }
        }
    }

    /** The hall is gone: every Explorer of it comes back at once. */
    private static void hallGone(ServerLevel level, HallDirectory dir, HallDirectory.Entry entry) {
        for (HallDirectory.Expedition e : new ArrayList<>(entry.expeditions())) {
            // Home is set to the old hall position even though no hall stands there now.
            SettlerEntity s = recreate(level, entry.pos, e);
            if (s != null) {
                s.setActivity("came straight back: the Town Hall at " + entry.pos.toShortString() + " is gone");
                Nearby.tell(level, e.edge(), "Your explorer came straight back: the Town Hall at "
                        + entry.pos.toShortString() + " is gone.", Nearby.RED);
            }
            // A UUID string is always 36 characters, so the first 8 are always there.
            EventLog.write("village " + entry.pos.toShortString(),
                    "Town Hall gone while explorer " + e.explorer().toString().substring(0, 8)
                            + " was away: " + (s == null ? "could not respawn it" : "respawned it at "
                            + s.blockPosition().toShortString()));
        }
        // Every expedition of the gone hall is dropped, including any whose settler could not be
        // recreated. Those are only logged.
        entry.expeditions().clear();
        dir.setDirty();
    }

    private static void comeBack(ServerLevel level, TownHallBlockEntity hall, HallDirectory dir,
                                 HallDirectory.Entry entry, HallDirectory.Expedition e) {
        // The expedition is removed and saved before recreating. A failed recreation is reported
        // once and not retried on later ticks.
        entry.expeditions().remove(e);
        dir.setDirty();
        SettlerEntity explorer = recreate(level, hall.getBlockPos(), e);
        if (explorer == null) {
            Nearby.tell(level, hall.getBlockPos(), "Your explorer could not come back (the server log says why).", Nearby.RED);
            EventLog.write("village " + hall.getBlockPos().toShortString(),
                    "explorer " + e.explorer() + " could not be recreated on return");
            return;
        }
        long now = level.getGameTime();
        explorer.gainExperience(XP_PER_TRIP);
        var before = ExplorerAttachments.explorer(explorer);
        ExplorerAttachments.setExplorer(explorer, new ExplorerAttachments.ExplorerData(
                now + COOLDOWN_TICKS, true, before.trips() + 1));

        String outcome = resolve(level, hall, dir, entry, e, explorer);
        dir.setLastOutcome(hall.getBlockPos(), outcome);
        explorer.setActivity("back from the " + e.direction().word() + ": " + outcome);
        EventLog.write("village " + hall.getBlockPos().toShortString(),
                "explorer " + explorer.shortId() + " returned at " + explorer.blockPosition().toShortString()
                        + ": " + outcome);
    }

    /** The saved settler, alive again at the edge it left by. Null when it cannot be placed. */
    @Nullable
    private static SettlerEntity recreate(ServerLevel level, BlockPos hallPos, HallDirectory.Expedition e) {
        // When the saved UUID is still alive in the world, that settler is used. The caller still
        // grants experience, the cooldown and an outcome to it.
        if (level.getEntity(e.explorer()) instanceof SettlerEntity alive && alive.isAlive()) {
            // The Explorer is already in the world: keep that one instead of a second copy.
            EventLog.write("village " + hallPos.toShortString(),
                    "explorer " + alive.shortId() + " was already in the world; dropping the expedition");
            return alive;
        }
        SettlerEntity s = ModEntities.SETTLER.create(level, EntitySpawnReason.LOAD);
        if (s == null) {
            return null;
        }
        try {
            // A tag that fails to load leaves the settler mostly default. The catch restores only
            // its UUID and profession.
            s.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), e.settler()));
        } catch (RuntimeException ex) {
            // Unreadable save: keep the UUID and the job, lose the rest.
            Dordera.LOGGER.warn("Explorer {} came back with unreadable data ({}); it keeps its"
                    + " job but loses the rest", e.explorer(), ex.toString());
            s.setUUID(e.explorer());
            s.setProfession(Profession.EXPLORER);
        }
        s.setHomeTownHall(hallPos);
        BlockPos at = standable(level, e.edge().getX(), e.edge().getZ(), hallPos.getY());
        if (at == null) {
            at = e.edge();
        }
        // rotate(4) turns the heading around, so the Explorer faces back the way it came, toward
        // the village.
        s.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, e.direction().rotate(4).yaw(), 0.0f);
        if (!level.addFreshEntity(s)) {
            // The UUID may still be taken: retry once with a new one.
            s.setUUID(UUID.randomUUID());
            // A second refusal gives up. The caller treats null as an Explorer that could not come
            // back.
            if (!level.addFreshEntity(s)) {
                return null;
            }
        }
        return s;
    }

    /** Decides what the trip brought back: a link, a map, a visitor, or nothing. */
    private static String resolve(ServerLevel level, TownHallBlockEntity hall, HallDirectory dir,
                                  HallDirectory.Entry entry, HallDirectory.Expedition e, SettlerEntity explorer) {
        BlockPos hallPos = hall.getBlockPos();
        if (e.target().isPresent()) {
            BlockPos target = e.target().get();
            // Loads the target's chunk so the check below can see whether a Town Hall block entity
            // is still there.
            if (!level.isLoaded(target)) {
                level.getChunk(target);
            }
            HallDirectory.Entry other = dir.find(target);
            // Counts as gone only when the chunk is loaded and holds no hall. A target with no
            // directory entry is also treated as gone below.
            boolean gone = level.isLoaded(target)
                    && !(level.getBlockEntity(target) instanceof TownHallBlockEntity);
            if (other != null && !gone) {
                dir.link(hallPos, target);
                announce(level, hall, "Your explorer found " + other.name() + " " + Compass.describe(hallPos, target)
                        + ". The villages are linked.", Nearby.GREEN);
                // Tell the other village too, if its hall is loaded.
                if (level.isLoaded(target)
                        && level.getBlockEntity(target) instanceof TownHallBlockEntity otherHall) {
                    announce(level, otherHall, "Explorers from " + hall.displayName() + " found you ("
                            + Compass.describe(target, hallPos) + "). The villages are linked.", Nearby.GREEN);
                    // The other hall heard the news now, so any pending link for this hall is
                    // dropped. Its census then does not announce the same link again.
                    other.pendingLinks().remove(hallPos);
                    dir.setDirty();
                }
                return "found " + other.name() + " " + Compass.describe(hallPos, target) + "; the villages are linked";
            }
            // The target is forgotten, so later plans will not head for it.
            dir.remove(target);
            String where = Compass.describe(hallPos, target);
            announce(level, hall, "Your explorer found nobody " + where + ": the village that was there is gone.", Nearby.RED);
            return "found nobody " + where + " (that village is gone)";
        }
        // Only trips without a target look for a map. A map ends the trip's result, so a visitor
        // is possible only when no map was found.
        ExplorerMaps.Hit hit = ExplorerMaps.findUnmapped(level, hall, entry);
        if (hit != null) {
            ItemStack map = ExplorerMaps.makeMap(level, hit.pos(), hit.kind());
            String where = ExplorerMaps.deliver(level, hall, explorer, map);
            entry.mapped().add(hit.pos());
            dir.setDirty();
            announce(level, hall, "Your explorer brought back a map to a " + hit.kind().name() + ", "
                    + Compass.describe(hallPos, hit.pos()) + ". " + where, Nearby.GREEN);
            return "brought back a map to a " + hit.kind().name() + " " + Compass.describe(hallPos, hit.pos());
        }
        BlockPos bed = Visitors.freeHomeBed(level, hall);
        String reason;
        if (bed == null) {
            reason = "no free bed in a Home, so nobody came along";
        } else {
            // Measured now, on return, not at set-out.
            int happiness = villageHappiness(hall, explorer);
            // Example: 4 present settlers averaging 60 plus an Explorer at 40 give (240 + 40) / 5
            // = 56, which passes. Integer division rounds down, so 49.9 counts as 49.
            if (happiness < Visitors.MIN_HAPPINESS) {
                reason = "the village is too gloomy for anyone to stay (happiness " + happiness + "%, needs 50%)";
            } else {
                int chance = Visitors.chance(level, hall, explorer);
                // A chance of 30 succeeds 30 times in 100. A chance of 0 or less never succeeds,
                // and 100 or more always does.
                if (level.getRandom().nextInt(100) < chance) {
                    BlockPos beside = besideExplorer(level, hall, explorer, e.direction());
                    SettlerEntity visitor = Visitors.spawn(level, hall, beside, explorer);
                    if (visitor != null) {
                        announce(level, hall, "Your explorer is back with a visitor. Give them any job token"
                                + " within a day and they'll stay.", Nearby.GREEN);
                        return "brought a visitor home (give them any job token within a day)";
                    }
                    reason = "the visitor could not be placed";
                } else {
                    reason = "nobody wanted to come along this time (" + chance + "% chance)";
                }
            }
        }
        announce(level, hall, "Your explorer is back. Nothing out there this time: " + reason + ".", Nearby.GREY);
        return "nothing out there this time: " + reason;
    }

    /** Average happiness of the present settlers and the Explorer; the Explorer's own with nobody present. */
    private static int villageHappiness(TownHallBlockEntity hall, SettlerEntity explorer) {
        int present = hall.getPresentPopulation();
        if (present <= 0) {
            return explorer.getHappiness();
        }
        // Weighs the Explorer as one more settler.
        return (hall.getAverageHappiness() * present + explorer.getHappiness()) / (present + 1);
    }

    /** The standable column one step back along the heading, else the Explorer's own spot. */
    private static BlockPos besideExplorer(ServerLevel level, TownHallBlockEntity hall,
                                           SettlerEntity explorer, Compass dir) {
        BlockPos here = explorer.blockPosition();
        // Steps one column against the heading, back into the village, from where the Explorer
        // came back.
        BlockPos inward = standable(level, here.getX() - dir.dx(), here.getZ() - dir.dz(), hall.getBlockPos().getY());
        return inward != null ? inward : here;
    }

    /** Tells everyone around the hall, in a radius of at least 64 blocks. */
    public static void announce(ServerLevel level, TownHallBlockEntity hall, String text, int colour) {
        // Example: a radius of 30 reaches 70 blocks. A radius of 10 still reaches 64.
        int radius = Math.max(Nearby.HEARING, hall.getRadius() + 40);
        Nearby.tell(level, hall.getBlockPos(), radius, Component.literal(text).withColor(colour));
    }

    // ===== Census and report

    /**
     * Records the hall in the directory, forgets halls that are gone, and announces pending links
     * and news for this hall.
     */
    public static void onCensus(ServerLevel level, TownHallBlockEntity hall) {
        HallDirectory dir = HallDirectory.get(level);
        HallDirectory.Entry me = dir.record(level, hall);
        for (HallDirectory.Entry other : new ArrayList<>(dir.entries())) {
            // Only halls whose chunk is loaded and holds no hall are forgotten. Halls in unloaded
            // chunks stay in the directory.
            if (other.pos.equals(hall.getBlockPos()) || !level.isLoaded(other.pos)
                    || level.getBlockEntity(other.pos) instanceof TownHallBlockEntity) {
                continue;
            }
            EventLog.write("village " + hall.getBlockPos().toShortString(),
                    "the hall at " + other.pos.toShortString() + " is gone; forgetting it");
            dir.remove(other.pos);
        }
        // Each pending link is announced once at this hall's census and then cleared.
        if (!me.pendingLinks().isEmpty()) {
            for (BlockPos other : new ArrayList<>(me.pendingLinks())) {
                HallDirectory.Entry o = dir.find(other);
                String name = o == null ? "another village" : o.name();
                announce(level, hall, "Explorers from " + name + " found " + hall.displayName() + " ("
                        + Compass.describe(hall.getBlockPos(), other) + "). The villages are linked.", Nearby.GREEN);
                EventLog.write("village " + hall.getBlockPos().toShortString(),
                        "linked with " + name + " at " + other.toShortString());
            }
            me.pendingLinks().clear();
            dir.setDirty();
        }
        if (!me.inbox().isEmpty()) {
            for (HallDirectory.News news : new ArrayList<>(me.inbox())) {
                announce(level, hall, news.text(), Nearby.GREY);
                EventLog.write("village " + hall.getBlockPos().toShortString(), news.text());
            }
            me.inbox().clear();
            dir.setDirty();
        }
    }

    /** The explorer lines of the hall's report: trips away, waiting visitors, range, and links. */
    public static List<Component> reportLines(ServerLevel level, TownHallBlockEntity hall) {
        List<Component> out = new ArrayList<>();
        HallDirectory dir = HallDirectory.get(level);
        // May be null. The trip lines and the link lines are then left out.
        HallDirectory.Entry me = dir.find(hall.getBlockPos());
        long now = level.getGameTime();
        if (me != null) {
            for (HallDirectory.Expedition e : me.expeditions()) {
                out.add(Component.literal("Explorer away " + e.direction().word()
                                + ", back in " + Nearby.shortMinutes(e.ticksLeft(now))
                                + ". It still counts as one of your settlers.")
                        .withColor(Nearby.GREY));
            }
        }
        List<SettlerEntity> visitors = Visitors.visitorsOf(level, hall);
        if (!visitors.isEmpty()) {
            out.add(Component.literal("Visitors: " + visitors.size() + ", waiting at the bell or the Town Hall."
                    + " Give them any job token to hire them; they leave after a day.").withColor(Nearby.GREEN));
        }
        out.add(Component.literal(ExplorerRange.reportLine(level, hall)).withColor(Nearby.GREY));
        if (me != null && !me.links().isEmpty()) {
            for (BlockPos other : me.links()) {
                HallDirectory.Entry o = dir.find(other);
                String name = o == null ? "the village at " + other.toShortString() : o.name();
                String people = o == null ? "" : ", " + o.population() + (o.population() == 1 ? " settler" : " settlers");
                out.add(Component.literal("Linked: " + name + " (" + Compass.distance(hall.getBlockPos(), other)
                                + " blocks " + Compass.towards(hall.getBlockPos(), other).letters() + people + ")")
                        .withColor(Nearby.GREY));
            }
        } else if (hasExplorer(level, hall, me) || !ExplorerRange.outposts(hall).isEmpty()) {
            // Shown only when the hall has an Explorer, at home or away, or has outposts.
            // Otherwise there are no link lines at all.
            out.add(Component.literal("Linked villages: none yet. An Explorer (Explorer Token)"
                            + " finds the villages within range.")
                    .withColor(Nearby.GREY));
        }
        return out;
    }

    /** Whether the hall has an Explorer, away on a trip or at home. */
    private static boolean hasExplorer(ServerLevel level, TownHallBlockEntity hall, @Nullable HallDirectory.Entry me) {
        // An Explorer away on a trip counts, even though it is not in the world.
        if (me != null && !me.expeditions().isEmpty()) {
            return true;
        }
        for (SettlerEntity s : hall.settlers(level)) {
            if (s.getProfession() == Profession.EXPLORER) {
                return true;
            }
        }
        return false;
    }
}
