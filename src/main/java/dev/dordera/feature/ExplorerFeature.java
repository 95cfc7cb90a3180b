package dev.dordera.feature;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.NecromancerEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.explorer.Compass;
import dev.dordera.explorer.Expeditions;
import dev.dordera.explorer.ExplorerAttachments;
import dev.dordera.explorer.ExplorerRange;
import dev.dordera.explorer.HallDirectory;
import dev.dordera.explorer.Visitors;
import dev.dordera.village.EventLog;
import dev.dordera.village.VillageRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The Explorers: expeditions, the directory of known villages, visitors, range and links
 * between villages. This feature wires them into the server tick, the census, raids and the
 * /dordera explorer command, and offers hooks an admin or a test may use.
 */
public final class ExplorerFeature implements Feature {

    @Override
    public String name() {
        return "explorer";
    }

    @Override
    public void init() {
        // Attachments are set up once here, before any expedition or visitor uses them.
        ExplorerAttachments.init();
    }

    // ---- /dordera explorer ----

    @Override
    public void registerCommands(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("explorer").executes(ExplorerFeature::explorerCommand));
    }

    @Override
    public List<String> helpLines() {
        return List.of(
                "/dordera explorer - your explorers away and back, visitors, Outposts and range, "
                        + "linked villages and every village your explorers know");
    }

    @Override
    public void onServerTick(MinecraftServer server) {
        // Runs every server tick; any throttling is up to Expeditions.
        Expeditions.tick(server);
    }

    @Override
    public void onCensus(ServerLevel level, TownHallBlockEntity hall) {
        Expeditions.onCensus(level, hall);
    }

    @Override
    public List<Component> reportLines(ServerLevel level, TownHallBlockEntity hall) {
        // These lines are also sent at the top of /dordera explorer.
        return Expeditions.reportLines(level, hall);
    }

    @Override
    public void onRaidStarted(ServerLevel level, TownHallBlockEntity hall, NecromancerEntity necromancer) {
        // Announced from this hall's position through the directory; the necromancer itself is not
        // used.
        HallDirectory.get(level).broadcast(level, hall.getBlockPos(), "a Necromancer attacks!");
    }

    private static int explorerCommand(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        BlockPos here = BlockPos.containing(ctx.getSource().getPosition());
        TownHallBlockEntity hall = VillageRegistry.villageAt(level, here);
        if (hall == null) {
            ctx.getSource().sendFailure(Component.literal(
                    "You are not inside a Dordera village. Stand inside one and try again."));
            return 0;
        }
        // Logged before any reply, so the request is recorded even when the report is empty.
        EventLog.write("player " + ctx.getSource().getTextName(),
                "asked for the explorer report of " + hall.displayName());
        ctx.getSource().sendSuccess(() -> Component.literal(hall.displayName() + ": explorers")
                .withColor(0xFFAA00), false);
        for (Component line : Expeditions.reportLines(level, hall)) {
            ctx.getSource().sendSuccess(() -> line, false);
        }
        HallDirectory dir = HallDirectory.get(level);
        List<String> known = new ArrayList<>();
        for (HallDirectory.Entry e : dir.entries()) {
            // The asking village is left out of its own list of known villages.
            if (e.pos.equals(hall.getBlockPos())) {
                continue;
            }
            // A link takes precedence, so the range check runs only for villages not linked.
            String standing = e.isLinkedTo(hall.getBlockPos()) ? "linked"
                    : (ExplorerRange.inRange(level, hall, e.pos) ? "in range" : "out of range");
            known.add(e.name() + " (" + Compass.describe(hall.getBlockPos(), e.pos) + ", "
                    + e.population() + " settlers, " + standing + ")");
        }
        String list = known.isEmpty()
                ? "Known villages: none besides yours yet. Every Town Hall that has run a census is known, "
                        + "even far away."
                : "Known villages: " + String.join("; ", known);
        ctx.getSource().sendSuccess(() -> Component.literal(list).withColor(0xAAAAAA), false);
        // Empty means no trip has ended yet, and the line is left out.
        String last = dir.lastOutcome(hall.getBlockPos());
        if (!last.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("Last trip: " + last).withColor(0xAAAAAA),
                    false);
        }
        return 1;
    }

    // ---- test / ops hooks ----

    /** Overrides how many ticks an expedition of this hall takes. */
    public static void setExpeditionTicks(ServerLevel level, TownHallBlockEntity hall, int ticks) {
        // The override is written into the directory entry for this hall's position, through
        // whatever object overrides returns.
        HallDirectory.get(level).overrides(hall.getBlockPos()).expeditionTicks = ticks;
    }

    /** Overrides this hall's visitor chance, in percent. */
    public static void setVisitorChance(ServerLevel level, TownHallBlockEntity hall, int percent) {
        HallDirectory.get(level).overrides(hall.getBlockPos()).visitorChance = percent;
    }

    /** Overrides how many ticks a visitor stays at this hall. */
    public static void setVisitorStayTicks(ServerLevel level, TownHallBlockEntity hall, int ticks) {
        HallDirectory.get(level).overrides(hall.getBlockPos()).visitorStayTicks = ticks;
    }

    /** Overrides this hall's explorer range, in blocks. */
    public static void setExplorerRange(ServerLevel level, TownHallBlockEntity hall, int blocks) {
        HallDirectory.get(level).overrides(hall.getBlockPos()).range = blocks;
    }

    /** Spawns a visitor for this hall near {@code at}, or null when none could be spawned. */
    @Nullable
    public static SettlerEntity spawnVisitor(ServerLevel level, TownHallBlockEntity hall, BlockPos at) {
        return Visitors.spawn(level, hall, at, null);
    }

    /** Records (or refreshes) a hall in the directory. */
    public static void recordHall(ServerLevel level, TownHallBlockEntity hall) {
        HallDirectory.get(level).record(level, hall);
    }

    /** The expeditions of this hall, for an admin; empty when the hall is not in the directory. */
    public static List<HallDirectory.Expedition> expeditions(ServerLevel level, TownHallBlockEntity hall) {
        HallDirectory.Entry e = HallDirectory.get(level).find(hall.getBlockPos());
        // A copy, so the caller cannot change the directory through it and later changes do not
        // show through. List.copyOf throws on a null element.
        return e == null ? List.of() : List.copyOf(e.expeditions());
    }

    /** The villages linked to this one, for an admin or a test. */
    public static List<BlockPos> links(ServerLevel level, TownHallBlockEntity hall) {
        HallDirectory.Entry e = HallDirectory.get(level).find(hall.getBlockPos());
        // Same copying rule as expeditions: an unknown hall yields an empty list.
        return e == null ? List.of() : List.copyOf(e.links());
    }

    /** The last finished trip's story (empty until one ended). */
    public static String lastOutcome(ServerLevel level, TownHallBlockEntity hall) {
        return HallDirectory.get(level).lastOutcome(hall.getBlockPos());
    }
}
