package dev.dordera.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dordera.Dordera;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

/**
 * The build sites of the world, keyed by their marker position, together with the wall jobs
 * keyed by their hall.
 */
public final class BuildSites extends SavedData {

    /**
     * One build marker and what is to become of it. {@code active} says whether the builder
     * has been approved to work the site.
     */
    public record Site(BlockPos marker, BlockPos hall, int number, String blueprint, boolean active, int placed, boolean done) {

        /** A site is being worked only while it is both unfinished and approved. */
        public boolean active() {
            // Overrides the record accessor, and the codec reads through it, so a finished site is
            // saved with active false. Its done flag is saved separately, so it still loads as
            // finished.
            return active && !done;
        }

        /** The player-facing name of this site, by number rather than location. */
        public String displayName() {
            return MarkerType.BUILD.buildingName() + " #" + number;
        }

        /** The chosen blueprint, or null while none has been chosen. */
        @Nullable
        public Blueprint plan() {
            return blueprint.isEmpty() ? null : Blueprint.byId(blueprint);
        }

        /** A copy of this site re-planned to another building, or unplanned; progress is reset. */
        public Site withBlueprint(@Nullable Blueprint plan) {
            // Any re-plan, even to the same blueprint, clears approval and progress.
            return new Site(marker, hall, number, plan == null ? "" : plan.id(), false, 0, false);
        }

        /** A copy of this site with the builder approved to work it, starting from zero. */
        public Site started() {
            // Approval restarts the count at zero and clears done.
            return new Site(marker, hall, number, blueprint, true, 0, false);
        }

        /** A copy of this site with the builder pulled off it; progress is kept. */
        public Site stopped() {
            return new Site(marker, hall, number, blueprint, false, placed, done);
        }

        /** A copy of this site one block further along. */
        public Site onePlaced() {
            return new Site(marker, hall, number, blueprint, active, placed + 1, done);
        }

        /** A copy of this site marked finished. */
        public Site markDone() {
            return new Site(marker, hall, number, blueprint, active, placed, true);
        }

        /** A copy of this site now homed to another hall; progress is kept. */
        public Site rehomed(BlockPos newHall) {
            return new Site(marker, newHall, number, blueprint, active, placed, done);
        }
    }

    /**
     * One wall job: the hall it belongs to, the positions still to wall, and its progress.
     */
    public static final class WallJob {
        public final BlockPos hall;
        /** The positions still to wall. */
        public final List<BlockPos> remaining;
        /** Packed positions already known to this wall. */
        public final LongSet known;
        public int total;
        public int placed;
        /** Blocks that were skipped because they were blocked. */
        public int skipped;
        /** True once the wall is finished. */
        public boolean done;

        public WallJob(BlockPos hall, List<BlockPos> remaining, int total, int placed, int skipped) {
            this(hall, remaining, total, placed, skipped, new LongOpenHashSet(), false);
        }

        public WallJob(BlockPos hall, List<BlockPos> remaining, int total, int placed, int skipped,
                       LongSet known, boolean done) {
            this.hall = hall;
            // Copied into an ArrayList so the job can shrink its list even when handed an
            // unmodifiable one such as List.of().
            this.remaining = new ArrayList<>(remaining);
            // The copy keeps later edits to the caller's set out of this job.
            this.known = new LongOpenHashSet(known);
            this.total = total;
            this.placed = placed;
            this.skipped = skipped;
            this.done = done;
        }

        /** A short, player-facing description of the wall's progress. */
        public String progressText() {
            if (done) return "finished, " + total + " blocks; it grows with the village";
            // For example, placed 5, total 12 and skipped 2 give "5 of 12 blocks placed, 2 skipped
            // (blocked)".
            return placed + " of " + total + " blocks placed"
                    + (skipped > 0 ? ", " + skipped + " skipped (blocked)" : "");
        }

        public boolean isDone() {
            return done;
        }
    }

    private static final Codec<Site> SITE_CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("marker").forGetter(Site::marker),
            BlockPos.CODEC.fieldOf("hall").forGetter(Site::hall),
            Codec.INT.fieldOf("number").forGetter(Site::number),
            Codec.STRING.fieldOf("blueprint").forGetter(Site::blueprint),
            Codec.BOOL.fieldOf("active").forGetter(Site::active),
            Codec.INT.fieldOf("placed").forGetter(Site::placed),
            Codec.BOOL.optionalFieldOf("done", false).forGetter(Site::done)).apply(i, Site::new));

    private static LongSet toLongSet(List<Long> list) {
        return new LongOpenHashSet(list);
    }

    private static List<Long> fromLongSet(LongSet set) {
        return new ArrayList<>(set);
    }

    /**
     * The known and done fields may be absent, and then load as an empty set and false.
     */
    private static final Codec<WallJob> WALL_CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("hall").forGetter(w -> w.hall),
            BlockPos.CODEC.listOf().fieldOf("remaining").forGetter(w -> w.remaining),
            Codec.INT.fieldOf("total").forGetter(w -> w.total),
            Codec.INT.fieldOf("placed").forGetter(w -> w.placed),
            Codec.INT.fieldOf("skipped").forGetter(w -> w.skipped),
            Codec.LONG.listOf().optionalFieldOf("known", List.of()).xmap(BuildSites::toLongSet, BuildSites::fromLongSet).forGetter(w -> w.known),
            Codec.BOOL.optionalFieldOf("done", false).forGetter(w -> w.done)).apply(i, WallJob::new));

    public static final Codec<BuildSites> CODEC = RecordCodecBuilder.create(i -> i.group(
            SITE_CODEC.listOf().fieldOf("sites").forGetter(d -> List.copyOf(d.sites.values())),
            WALL_CODEC.listOf().fieldOf("walls").forGetter(d -> List.copyOf(d.walls.values())),
            Codec.INT.fieldOf("next_number").forGetter(d -> d.nextNumber))
            .apply(i, BuildSites::new));

    public static final SavedDataType<BuildSites> TYPE = new SavedDataType<>(
            Dordera.id("build_sites"), BuildSites::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * Insertion order is kept, so listing, saving and sitesOf return sites in creation order.
     */
    private final Map<BlockPos, Site> sites = new LinkedHashMap<>();
    private final Map<BlockPos, WallJob> walls = new LinkedHashMap<>();

    private int nextNumber;

    public BuildSites() {
        this(List.of(), List.of(), 1);
    }

    private BuildSites(List<Site> sites, List<WallJob> walls, int nextNumber) {
        // A later entry with the same marker replaces an earlier one.
        for (Site s : sites) this.sites.put(s.marker(), s);
        for (WallJob w : walls) this.walls.put(w.hall, w);
        // Site numbers start at 1, so a stored 0 or a negative value is raised to 1 and the next
        // new site becomes #1.
        this.nextNumber = Math.max(1, nextNumber);
    }

    public static BuildSites get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    @Nullable
    public Site site(BlockPos marker) {
        return sites.get(marker);
    }

    public Collection<Site> sites() {
        return sites.values();
    }

    /**
     * Scans every site, and returns an empty list when the hall has none.
     */
    public List<Site> sitesOf(BlockPos hall) {
        List<Site> out = new ArrayList<>();
        for (Site s : sites.values()) {
            if (s.hall().equals(hall)) out.add(s);
        }
        return out;
    }

    /**
     * Creates or re-plans the marker's site.
     *
     * @param plan the chosen blueprint, or null to leave the site unplanned
     */
    public Site choose(BlockPos marker, BlockPos hall, @Nullable Blueprint plan) {
        Site existing = sites.get(marker);
        Site site = existing != null
                ? existing.withBlueprint(plan)
                : new Site(marker.immutable(), hall.immutable(), nextNumber++, plan == null ? "" : plan.id(), false, 0, false);
        sites.put(site.marker(), site);
        setDirty();
        return site;
    }

    public void put(Site site) {
        sites.put(site.marker(), site);
        setDirty();
    }

    public void remove(BlockPos marker) {
        // Marks dirty only when a site was actually removed.
        if (sites.remove(marker) != null) setDirty();
    }

    @Nullable
    public WallJob wall(BlockPos hall) {
        return walls.get(hall);
    }

    public Collection<WallJob> walls() {
        return walls.values();
    }

    /**
     * Only this call and the removals mark the data dirty. Editing a job's public fields in place
     * does not.
     */
    public void putWall(WallJob job) {
        walls.put(job.hall, job);
        setDirty();
    }

    public void removeWall(BlockPos hall) {
        if (walls.remove(hall) != null) setDirty();
    }
}
