package dev.dordera.feature;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.dordera.block.MarkerBlock;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.goal.BuildGoal;
import dev.dordera.village.Blueprint;
import dev.dordera.village.BuildSites;
import dev.dordera.village.BuildWork;
import dev.dordera.village.EventLog;
import dev.dordera.village.MarkerType;
import dev.dordera.village.VillageArea;
import dev.dordera.village.VillageRegistry;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * The Builders: the Build Sites of a village and the 3-high cobblestone wall around it, with
 * gaps left as gates at the roads and new columns joining as the village grows. Also draws
 * copper outlines of bounding boxes on request.
 */
public final class BuilderFeature implements Feature {
    // Outline pulses: dust along every edge of the box, re-sent while the outline lasts.
    private static final int COPPER = 0xB87333;
    /**
     * The check in onServerTick reads the server tick count, not a level's game time, so pulses
     * stay on the same beat in every dimension.
     */
    private static final int OUTLINE_PULSE = 10; // game ticks between pulses (2 per second)
    /**
     * until is an absolute game time of that dimension's level; the outline is dropped at the
     * first pulse after the level's clock passes it.
     */
    private record Outline(ResourceKey<Level> dimension, BoundingBox box, long until) {}
    /**
     * Static, so it outlives a server in the same process; init clears it when the server stops so
     * outlines never carry into the next one.
     */
    private static final List<Outline> OUTLINES = new ArrayList<>();

    @Override
    public String name() {
        return "builders";
    }

    @Override
    public void init() {
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> OUTLINES.clear());
    }

    /** Test/ops hook: the Builders' build cadence, game ticks between block placements. */
    public static void setBuildTicks(int ticks) {
        BuildGoal.setBuildTicks(ticks);
    }

    /**
     * Test/ops hook: draw the copper outline of a bounding box in a level for the given ticks
     * (every edge each pulse), restarting it if the same box is already showing there. The
     * server ticks the pulses; nothing is persisted.
     */
    public static void showOutline(ServerLevel level, BoundingBox box, int ticks) {
        // Matching on dimension and box replaces a running outline instead of adding a second
        // copy, so repeated calls only move the end time.
        OUTLINES.removeIf(o -> o.dimension().equals(level.dimension()) && o.box().equals(box));
        // Example: game time 1000 with ticks 200 gives until 1200, about twenty pulses. A zero or
        // negative count expires at the first pulse after the current game time.
        OUTLINES.add(new Outline(level.dimension(), box, level.getGameTime() + ticks));
    }

    // ---- the walls ----

    /** The wall a Town Hall is building, or null when none. */
    @Nullable
    public static BuildSites.WallJob wallJob(ServerLevel level, TownHallBlockEntity hall) {
        return BuildSites.get(level).wall(hall.getBlockPos());
    }

    /** The cobblestone the wall job still needs (0 when nothing). */
    public static int wallBill(ServerLevel level, TownHallBlockEntity hall) {
        // An absent cobblestone entry reads as 0.
        return BuildWork.wallRemaining(level, hall.getBlockPos()).getOrDefault(Items.COBBLESTONE, 0);
    }

    /** What a wall column needs next. */
    private enum ColumnStatus { GATE, UNLOADED, BLOCKED, DONE, NEEDS_WORK }

    /** One perimeter column's standing, with the column's lowest wall block and block count when it needs work. */
    private record ColumnEval(ColumnStatus status, @Nullable BlockPos column, int need) {
        @Nullable
        public BlockPos column() {
            return column;
        }

        /**
         * Only NEEDS_WORK carries a position and count, so the other statuses share these constant
         * instances.
         */
        private static final ColumnEval GATE = new ColumnEval(ColumnStatus.GATE, null, 0);
        private static final ColumnEval UNLOADED = new ColumnEval(ColumnStatus.UNLOADED, null, 0);
        private static final ColumnEval BLOCKED = new ColumnEval(ColumnStatus.BLOCKED, null, 0);
        private static final ColumnEval DONE = new ColumnEval(ColumnStatus.DONE, null, 0);
    }

    /**
     * One perimeter column's standing: a gate in the road, unloaded, blocked (barrier ground,
     * more than 32 blocks above or below the Town Hall, or something not clearable in the
     * volume), done (all three blocks are already cobblestone), or work with its block count.
     */
    private static ColumnEval evaluateColumn(ServerLevel level, TownHallBlockEntity hall, VillageArea area, int x, int z) {
        // Roads are tested before loading, so a road column counts as a gate even while its chunk
        // is unloaded.
        if (area.isRoadOnly(x, z)) {
            return ColumnEval.GATE;
        }
        // Every block read below happens only in a loaded chunk. The caller leaves an unloaded
        // column out of known so a later pass can evaluate it.
        if (!level.hasChunkAt(x, z)) {
            return ColumnEval.UNLOADED;
        }
        int y = VillageArea.surfaceY(level, x, z);
        // The ground lies below the wall's own cobblestone, at most its three blocks.
        for (int dy = 0; dy < 3 && level.getBlockState(new BlockPos(x, y, z)).is(Blocks.COBBLESTONE); dy++) {
            y--;
        }
        BlockState ground = level.getBlockState(new BlockPos(x, y, z));
        // Example: a hall at y 64 accepts a surface from y 32 to y 96. A surface at y 97 differs
        // by 33 and the column is skipped.
        if (ground.is(Blocks.BARRIER) || Math.abs(y - hall.getBlockPos().getY()) > 32) {
            return ColumnEval.BLOCKED;
        }
        int need = 0;
        // The wall occupies the three blocks above the surface block. A block that is neither
        // cobblestone nor clearable blocks the whole column, even if the other two need work.
        for (int dy = 1; dy <= 3; dy++) {
            BlockState state = level.getBlockState(new BlockPos(x, y + dy, z));
            if (state.is(Blocks.COBBLESTONE)) {
                continue;
            }
            if (!BuildWork.isClearable(state)) {
                return ColumnEval.BLOCKED;
            }
            need++;
        }
        // The stored position is the lowest wall block, y + 1. need is 1 to 3 here.
        return need == 0 ? ColumnEval.DONE : new ColumnEval(ColumnStatus.NEEDS_WORK, new BlockPos(x, y + 1, z), need);
    }

    /**
     * Starts the wall around the village: evaluates every perimeter column and stores a WallJob.
     * A village already building a wall says so and shows the progress. Nothing is placed here;
     * builders work it on their ticks.
     */
    public static Component startWall(ServerLevel level, TownHallBlockEntity hall) {
        BuildSites data = BuildSites.get(level);
        BuildSites.WallJob existing = data.wall(hall.getBlockPos());
        // One wall job per hall, keyed by the hall's position. A second start reports progress and
        // changes nothing.
        if (existing != null) {
            return Component.literal("The wall is already being built: " + existing.progressText()
                    + ". /dordera wall stop cancels it.").withColor(0xAAAAAA);
        }
        VillageArea area = hall.getArea();
        List<BlockPos> columns = new ArrayList<>();
        // Every column evaluated here except unloaded ones goes into known, so growWall evaluates
        // only new or newly loaded columns.
        LongSet known = new LongOpenHashSet();
        int missing = 0;
        int gates = 0;
        int unbuildable = 0;
        int unloaded = 0;
        for (LongIterator it = area.boundaryColumns().iterator(); it.hasNext();) {
            long packed = it.nextLong();
            int x = VillageArea.unpackX(packed);
            int z = VillageArea.unpackZ(packed);
            ColumnEval eval = evaluateColumn(level, hall, area, x, z);
            switch (eval.status()) {
                case GATE -> { gates++; known.add(packed); }
                case UNLOADED -> unloaded++; // not added to known: re-checked once its chunk loads
                case BLOCKED -> { unbuildable++; known.add(packed); }
                case DONE -> known.add(packed);
                case NEEDS_WORK -> {
                    columns.add(eval.column());
                    missing += eval.need();
                    known.add(packed);
                }
            }
        }
        // No job is stored in this case, so growWall has nothing to extend until a later
        // /dordera wall evaluates the perimeter again.
        if (columns.isEmpty()) {
            return Component.literal("Nothing to build: every boundary column is a road, already walled, or blocked ("
                    + unbuildable + " blocked, " + gates + " road gaps).").withColor(0xFF5555);
        }
        data.putWall(new BuildSites.WallJob(hall.getBlockPos(), columns, missing, 0, 0, known, false));
        String text = "Wall started around " + hall.displayName() + ": " + columns.size() + " columns, " + missing
                + " cobblestone, " + gates + " road gaps left as gates"
                + (unbuildable > 0 ? ", " + unbuildable + " columns skipped (something is in the way)" : "")
                + (unloaded > 0 ? ", " + unloaded
                    + " columns skipped because their chunks were not loaded; they are added as the village is visited" : "")
                + ". Builders fetch cobblestone from the Storage Room.";
        EventLog.write("village " + hall.getBlockPos().toShortString(), text);
        return Component.literal(text).withColor(0x55FF55);
    }

    /** Cancels the wall job of a village. */
    public static Component stopWall(ServerLevel level, TownHallBlockEntity hall) {
        BuildSites data = BuildSites.get(level);
        BuildSites.WallJob job = data.wall(hall.getBlockPos());
        if (job == null) {
            return Component.literal("No wall is being built around " + hall.displayName() + ".").withColor(0xAAAAAA);
        }
        // Only the job is removed; blocks already placed are not touched.
        data.removeWall(hall.getBlockPos());
        EventLog.write("village " + hall.getBlockPos().toShortString(), "wall job cancelled at " + job.progressText());
        return Component.literal("Wall cancelled: " + job.progressText() + ". What stands stays.").withColor(0x55FF55);
    }

    /**
     * The wall grows with the village: boundary columns not yet known to the job (new ones, or
     * chunks loaded since) are evaluated, and those needing work join it. A finished job is
     * marked unfinished again when columns are added.
     */
    public static void growWall(ServerLevel level, TownHallBlockEntity hall) {
        BuildSites data = BuildSites.get(level);
        BuildSites.WallJob job = data.wall(hall.getBlockPos());
        if (job == null) {
            return;
        }
        VillageArea area = hall.getArea();
        int added = 0;
        for (LongIterator it = area.boundaryColumns().iterator(); it.hasNext();) {
            long packed = it.nextLong();
            // A known column is never evaluated again by this pass, whatever its status was, so a
            // wall block removed after evaluation is not re-added here.
            if (job.known.contains(packed)) {
                continue;
            }
            int x = VillageArea.unpackX(packed);
            int z = VillageArea.unpackZ(packed);
            ColumnEval eval = evaluateColumn(level, hall, area, x, z);
            switch (eval.status()) {
                // Unloaded columns stay out of known, so the next census tries them again.
                case GATE, BLOCKED, DONE -> job.known.add(packed);
                case NEEDS_WORK -> {
                    job.remaining.add(eval.column());
                    job.total += eval.need();
                    job.known.add(packed);
                    added++;
                }
                default -> { } // UNLOADED: re-checked once its chunk loads
            }
        }
        if (added > 0) {
            // A finished job gets work again once new columns join.
            job.done = false;
            // The job's fields were changed in place, so the saved data must be marked dirty to be
            // written.
            data.setDirty();
            EventLog.write("village " + hall.getBlockPos().toShortString(), "wall: " + added + " new columns");
        }
    }

    // ---- /dordera build, wall ----

    @Override
    public void registerCommands(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("build").executes(BuilderFeature::build));
        root.then(Commands.literal("wall")
                .executes(ctx -> wall(ctx, false))
                .then(Commands.literal("stop").executes(ctx -> wall(ctx, true))));
    }

    @Override
    public List<String> helpLines() {
        return List.of(
                "/dordera build - every Build Site in this village and how far along it is",
                "/dordera wall - builders raise a 3-high cobblestone wall around the village, gaps at the roads (founder or op); it grows with the village; 'wall stop' cancels");
    }

    @Nullable
    private static TownHallBlockEntity hallHere(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        TownHallBlockEntity hall = VillageRegistry.villageAt(level, BlockPos.containing(ctx.getSource().getPosition()));
        if (hall == null) {
            ctx.getSource().sendFailure(Component.literal("You are not inside a Dordera village. Stand inside one "
                    + "(its town square, a building's yard, a field or a road) and try again."));
        }
        return hall;
    }

    private static boolean mayManage(CommandContext<CommandSourceStack> ctx, TownHallBlockEntity hall) {
        // Operators may always order the wall, founder or not.
        if (Commands.LEVEL_GAMEMASTERS.check(ctx.getSource().permissions())) {
            return true;
        }
        // An empty founder matches no one, so a hall without a recorded founder can only be
        // managed by operators.
        return !hall.getFounder().isEmpty() && hall.getFounder().equals(ctx.getSource().getTextName());
    }

    private static int build(CommandContext<CommandSourceStack> ctx) {
        TownHallBlockEntity hall = hallHere(ctx);
        if (hall == null) {
            return 0;
        }
        ServerLevel level = ctx.getSource().getLevel();
        List<Component> lines = siteLines(level, hall, true);
        if (lines.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No Build Sites in " + hall.displayName()
                    + ". Place a Build Marker where something should stand, right-click it to choose a blueprint, "
                    + "sneak-right-click to start.").withColor(0xAAAAAA), false);
            // The command result is 0 when there is nothing to list, even though a message was
            // sent.
            return 0;
        }
        for (Component line : lines) {
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return 1;
    }

    private static int wall(CommandContext<CommandSourceStack> ctx, boolean stop) {
        TownHallBlockEntity hall = hallHere(ctx);
        if (hall == null) {
            return 0;
        }
        if (!mayManage(ctx, hall)) {
            ctx.getSource().sendFailure(Component.literal("Only the founder (" + hall.getFounder()
                    + ") or an operator can order the wall of " + hall.displayName() + "."));
            return 0;
        }
        ServerLevel level = ctx.getSource().getLevel();
        Component result = stop ? stopWall(level, hall) : startWall(level, hall);
        EventLog.write("player " + ctx.getSource().getTextName(),
                (stop ? "/dordera wall stop: " : "/dordera wall: ") + result.getString());
        // true also broadcasts the outcome to operators, unlike the read-only build report.
        ctx.getSource().sendSuccess(() -> result, true);
        return 1;
    }

    /** The sites and wall of a village as report lines (with marker positions for /dordera build). */
    private static List<Component> siteLines(ServerLevel level, TownHallBlockEntity hall, boolean withPositions) {
        List<Component> lines = new ArrayList<>();
        BuildSites data = BuildSites.get(level);
        for (BuildSites.Site site : data.sitesOf(hall.getBlockPos())) {
            Blueprint plan = site.plan();
            String where = withPositions ? " (marker at " + site.marker().toShortString() + ")" : "";
            if (plan == null) {
                lines.add(Component.literal(site.displayName() + ": nothing chosen" + where
                        + ". Right-click the marker to choose.").withColor(0xAAAAAA));
            } else if (site.done()) {
                lines.add(Component.literal(site.displayName() + ": " + plan.name() + ", finished"
                        + where + "; it stays as village ground.").withColor(0xAAAAAA));
            } else if (!site.active()) {
                lines.add(Component.literal(site.displayName() + ": " + plan.name() + " chosen, not started"
                        + where + ". Sneak-right-click the marker to start.").withColor(0xAAAAAA));
            } else {
                lines.add(Component.literal(site.displayName() + ": " + plan.name() + ", " + site.placed()
                        + " of " + plan.blockCount() + " blocks placed" + where + ".").withColor(0xAAAAAA));
            }
        }
        BuildSites.WallJob wall = data.wall(hall.getBlockPos());
        if (wall != null) {
            lines.add(Component.literal("Wall: " + wall.progressText()).withColor(0xAAAAAA));
        }
        return lines;
    }

    @Override
    public List<Component> reportLines(ServerLevel level, TownHallBlockEntity hall) {
        return siteLines(level, hall, false);
    }

    /**
     * Drops build records whose loaded Marker block is gone and wall jobs whose loaded Town Hall
     * is gone. Folds in new wall columns.
     */
    @Override
    public void onCensus(ServerLevel level, TownHallBlockEntity hall) {
        BuildSites data = BuildSites.get(level);
        // A copy is iterated because data.remove changes the collection during the loop.
        for (BuildSites.Site site : new ArrayList<>(data.sites())) {
            // Only a loaded marker position is checked; a site in an unloaded chunk is kept until
            // it can be seen.
            if (level.isLoaded(site.marker())
                    && !(level.getBlockState(site.marker()).getBlock() instanceof MarkerBlock mb
                        && mb.getType() == MarkerType.BUILD)) {
                data.remove(site.marker());
                EventLog.write("village " + site.hall().toShortString(),
                        site.displayName() + " forgotten: its Build Marker at " + site.marker().toShortString()
                        + " is gone");
            }
        }
        // This checks every wall job in the level, not just this hall's, on any hall's census. A
        // job is dropped only when its hall's position is loaded and holds no Town Hall.
        for (BuildSites.WallJob job : new ArrayList<>(data.walls())) {
            if (level.isLoaded(job.hall) && !(level.getBlockEntity(job.hall) instanceof TownHallBlockEntity)) {
                data.removeWall(job.hall);
                EventLog.write("village " + job.hall.toShortString(),
                        "wall job forgotten: its Town Hall at " + job.hall.toShortString() + " is gone");
            }
        }
        if (data.wall(hall.getBlockPos()) != null) {
            growWall(level, hall);
        }
    }

    // ---- the outlines ----

    @Override
    public void onServerTick(MinecraftServer server) {
        if (OUTLINES.isEmpty() || server.getTickCount() % OUTLINE_PULSE != 0) {
            return;
        }
        Iterator<Outline> it = OUTLINES.iterator();
        while (it.hasNext()) {
            Outline o = it.next();
            ServerLevel level = server.getLevel(o.dimension());
            // An outline whose dimension no longer resolves to a level is dropped rather than
            // kept.
            if (level == null || level.getGameTime() > o.until()) {
                it.remove();
                continue;
            }
            drawEdges(level, o.box());
        }
    }

    /** A dot of dust at every block corner along each of the box's twelve edges. */
    private static void drawEdges(ServerLevel level, BoundingBox b) {
        DustParticleOptions dust = new DustParticleOptions(COPPER, 1.0F);
        // The +1 puts the far edges on the outer faces of the max blocks. Example: minX 0 and maxX
        // 2 give x from 0 to 3, so each x-edge gets 4 dots.
        int x0 = b.minX(), x1 = b.maxX() + 1, y0 = b.minY(), y1 = b.maxY() + 1, z0 = b.minZ(), z1 = b.maxZ() + 1;
        for (int x = x0; x <= x1; x++) { // the edges along x
            dot(level, dust, x, y0, z0);
            dot(level, dust, x, y0, z1);
            dot(level, dust, x, y1, z0);
            dot(level, dust, x, y1, z1);
        }
        // Starting at y0 + 1 and stopping before y1 skips the corners, which the x loop has
        // already sent.
        for (int y = y0 + 1; y < y1; y++) { // the remaining y-edges (the corners were sent above)
            dot(level, dust, x0, y, z0);
            dot(level, dust, x0, y, z1);
            dot(level, dust, x1, y, z0);
            dot(level, dust, x1, y, z1);
        }
        for (int z = z0 + 1; z < z1; z++) { // the remaining z-edges
            dot(level, dust, x0, y0, z);
            dot(level, dust, x0, y1, z);
            dot(level, dust, x1, y0, z);
            dot(level, dust, x1, y1, z);
        }
    }

    private static void dot(ServerLevel level, DustParticleOptions dust, int x, int y, int z) {
        // One particle with zero spread and speed marks exactly the block corner.
        level.sendParticles(dust, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
    }
}
