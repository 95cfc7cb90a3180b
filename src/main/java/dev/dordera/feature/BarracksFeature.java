package dev.dordera.feature;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.NecromancerEntity;
import dev.dordera.entity.Profession;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.MusterAtTownHallGoal;
import dev.dordera.entity.goal.VillageWork;
import dev.dordera.village.Building;
import dev.dordera.village.EventLog;
import dev.dordera.village.MarkerType;
import dev.dordera.village.Musters;
import dev.dordera.village.VillageRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Defence: when a Necromancer starts a raid, the village MUSTERS. Every guard is called to the Town Hall
 * for {@link #MUSTER_TICKS} ticks (a {@link Musters.Muster} is stored for the village), the village's
 * bells ring ({@link BellBlock#attemptToRing}), and players in the village are told. Once the raid is
 * over or the time is up, the census ends the muster.
 *
 * <p>A bell belongs to the village when it is the first extra of an intact TRADE building, or when it
 * hangs inside the village within {@value #BELL_RANGE} blocks of the Town Hall. With no bell the guards
 * still muster; the village tells players about the missing bell only once per village per server run
 * ({@link #shouldHintAboutTheBell}).
 *
 * <p>GUARD-marked buildings are the Barracks; they are listed in the Town Hall report and by
 * {@code /dordera guards}.
 */
public final class BarracksFeature implements Feature {

    /** How long guards stand at the Town Hall once the muster is called: one minute. */
    public static final int MUSTER_TICKS = 1200;
    /** A bell further than this from the Town Hall does not belong to the village. */
    public static final int BELL_RANGE = 32;
    /** Shown (once per village per server run, see {@link #shouldHintAboutTheBell}) when a raid starts with no bell in the village to ring. */
    public static final String NO_BELL_HINT = "The dead are coming! (No bell to ring: hang one inside the village within "
        + BELL_RANGE + " blocks of the Town Hall (a road or a building's yard makes ground part of the village) and it will sound the alarm.)";

    /**
     * Server-session memory of which villages already got {@link #NO_BELL_HINT}, keyed by world and Town
     * Hall position. Cleared when the server stops ({@link ServerLifecycleEvents#SERVER_STOPPING}), so a
     * fresh start may hint once more.
     */
    private static final Set<GlobalPos> BELL_HINTED =
        new HashSet<>();

    @Override
    public String name() {
        return "barracks";
    }

    @Override
    public void init() {
        // Forget the per-session "no bell here" hints when the server stops.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> BELL_HINTED.clear());
    }

    /**
     * Musters every guard of the village at its Town Hall for {@link #MUSTER_TICKS} ticks, without a
     * raid: unlike {@link #onRaidStarted}, the muster does not end early when a raid ends.
     */
    public static void startMuster(ServerLevel level, TownHallBlockEntity hall) {
        // A plain muster runs its full time and is not tied to a raid.
        startMuster(level, hall, false);
    }

    private static void startMuster(ServerLevel level, TownHallBlockEntity hall, boolean raidCalled) {
        // The end time is absolute game time. For example, at game time 5000 the muster lasts
        // until 6200. A new muster replaces any earlier one for the same Town Hall.
        Musters.get(level).put(hall.getBlockPos(), new Musters.Muster(level.getGameTime() + MUSTER_TICKS, raidCalled));
        EventLog.write("village " + hall.getBlockPos().toShortString(),
            "MUSTER: guards called to the Town Hall for " + MUSTER_TICKS / 20 + " s");
    }

    /**
     * True while the village's guards are being mustered: the time is not up, and -- for a raid-called
     * muster ({@link #onRaidStarted}, unlike a plain {@link #startMuster}) -- the raid is still on.
     * False when the Town Hall has no level.
     */
    public static boolean isMustering(TownHallBlockEntity hall) {
        Musters.Muster muster = muster(hall);
        if (muster == null) return false;
        Level level = hall.getLevel();
        // The muster counts as over on the tick its end time is reached. It stays stored until the
        // census removes it, so callers must not rely on its presence alone.
        if (level == null || muster.until() <= level.getGameTime()) return false;
        // A raid-called muster stops counting as soon as the raid ends, before the census gets to
        // remove it.
        return !muster.raidCalled() || hall.isRaidActive();
    }

    /** Game ticks left in the muster (0 when none). Display only. */
    public static int musterTicksLeft(TownHallBlockEntity hall) {
        Musters.Muster muster = muster(hall);
        Level level = hall.getLevel();
        if (muster == null || level == null) return 0;
        // The result is clamped at 0 for a muster that has expired but not yet been removed. The
        // int cast is in range because a muster lasts only 1200 ticks.
        return (int) Math.max(0L, muster.until() - level.getGameTime());
    }

    @Nullable
    private static Musters.Muster muster(TownHallBlockEntity hall) {
        // A Town Hall with no level, or on the client, has no stored muster.
        return hall.getLevel() instanceof ServerLevel serverLevel ? Musters.get(serverLevel).get(hall.getBlockPos()) : null;
    }

    @Override
    public void onRaidStarted(ServerLevel level, TownHallBlockEntity hall, NecromancerEntity necromancer) {
        // The muster is stored before any bell is looked for, so the guards gather whether or not
        // a bell rings.
        startMuster(level, hall, true);
        List<BlockPos> bells = bells(level, hall);
        int rung = 0;
        for (BlockPos bell : bells) {
            // Only bells whose ring reports success are counted.
            if (ring(level, bell)) rung++;
        }
        String who = "village " + hall.getBlockPos().toShortString();
        if (rung > 0) {
            // If rung is greater than 0 the list is not empty. The position logged is the first
            // bell found, which may not be one that rang.
            EventLog.write(who, "the bell rings: " + rung + (rung == 1 ? " bell" : " bells") + ", the first at "
                + bells.get(0).toShortString());
            tellVillage(level, hall, Component.literal("The bell rings: the dead are coming!").withColor(0xFF5555));
        } else {
            EventLog.write(who, "no bell inside the village within " + BELL_RANGE
                + " blocks of the Town Hall to ring; the guards muster anyway");
            // Only the first bell-less raid per server run gets the hint; the guards muster every time.
            if (shouldHintAboutTheBell(level, hall)) {
                tellVillage(level, hall, Component.literal(NO_BELL_HINT).withColor(0xAAAAAA));
            }
        }
    }

    /**
     * True exactly once per village per server run: {@link #onRaidStarted} tells players to hang a bell
     * only when this reports true.
     */
    public static boolean shouldHintAboutTheBell(ServerLevel level, TownHallBlockEntity hall) {
        // Set.add returns true only when the key is new, so the first call per world and position
        // reports true. Every call records the hint, so calling this also uses it up.
        return BELL_HINTED.add(GlobalPos.of(level.dimension(), hall.getBlockPos()));
    }

    @Override
    public void onCensus(ServerLevel level, TownHallBlockEntity hall) {
        BlockPos pos = hall.getBlockPos();
        Musters musters = Musters.get(level);
        Musters.Muster muster = musters.get(pos);
        if (muster == null) return;
        // The raid-over reason is worked out first so that its message wins when both reasons
        // hold.
        boolean raidOver = muster.raidCalled() && !hall.isRaidActive(); // a raid-called muster ends with the raid
        boolean expired = muster.until() <= level.getGameTime();        // otherwise the plain timer
        // The muster is left stored while it is still running.
        if (!raidOver && !expired) return;
        musters.remove(pos);
        String who = "village " + pos.toShortString();
        if (raidOver) {
            EventLog.write(who, "muster over: the Necromancer is dead, guards go back to bed");
        } else {
            EventLog.write(who, "muster over after " + MUSTER_TICKS / 20 + " s: guards go back to their rounds");
        }
    }

    /**
     * Bells attributed to the village: the first extra of each intact trade building, plus any bell
     * block within {@link #BELL_RANGE} of the Town Hall and inside the village. Checked against the
     * actual block: a stale marker is not a ring. Unloaded chunks are skipped, never force-loaded.
     */
    public static List<BlockPos> bells(ServerLevel level, TownHallBlockEntity hall) {
        List<BlockPos> out = new ArrayList<>();
        for (Building b : hall.getBuildings()) {
            // Only the first extra of a trade building is taken as its bell. Broken buildings and
            // buildings with no extras add nothing.
            if (b.type() != MarkerType.TRADE || !b.isOk() || b.extras().isEmpty()) continue;
            BlockPos pos = b.extras().get(0);
            // isLoaded is checked first so that reading the block state never loads the chunk
            // behind a stale marker.
            if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof BellBlock
                && !out.contains(pos))
                out.add(pos.immutable());
        }
        BlockPos hallPos = hall.getBlockPos();
        // The shift floors toward negative infinity, so it gives the right chunk for negative
        // coordinates too. For example, hall x = -5 gives (-37 >> 4) = -3 and (27 >> 4) = 1, so
        // chunk columns -3 to 1 are scanned.
        int minCx = (hallPos.getX() - BELL_RANGE) >> 4, maxCx = (hallPos.getX() + BELL_RANGE) >> 4;
        int minCz = (hallPos.getZ() - BELL_RANGE) >> 4, maxCz = (hallPos.getZ() + BELL_RANGE) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++)
            for (int cz = minCz; cz <= maxCz; cz++) {
                // getChunkNow returns null for a chunk that is not loaded and does not load it, so
                // a raid never pulls chunks in.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue; // not loaded: skip
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                    if (!(entry.getValue() instanceof BellBlockEntity)) continue;
                    BlockPos pos = entry.getKey();
                    // Comparing squared distances avoids a square root. The limit is 32 * 32 =
                    // 1024, so a bell at exactly 32 blocks still counts.
                    if (pos.distSqr(hallPos) > (double) BELL_RANGE * BELL_RANGE) continue; // squares, no sqrt
                    // A bell already found as a trade building's first extra is not added twice.
                    if (!hall.contains(pos) || out.contains(pos)) continue;
                    out.add(pos.immutable());
                }
            }
        return out;
    }

    /** Rings the bell at {@code pos} exactly as a right-click would; false if that block is no longer a bell. */
    public static boolean ring(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BellBlock bell)
            return bell.attemptToRing(level, pos, state.getValue(BellBlock.FACING));
        return false;
    }

    /** System chat to every player who is inside the village or within {@link #BELL_RANGE} blocks of the Town Hall. */
    private static void tellVillage(ServerLevel level, TownHallBlockEntity hall, Component message) {
        BlockPos hallPos = hall.getBlockPos();
        for (ServerPlayer player : level.players()) {
            BlockPos at = player.blockPosition();
            // Players within range are told even if they stand outside the village's ground.
            if (hall.contains(at) || at.distSqr(hallPos) <= (double) BELL_RANGE * BELL_RANGE)
                player.sendSystemMessage(message);
        }
    }

    /** The village's GUARD-marked buildings, intact or not. */
    public static List<Building> barracks(TownHallBlockEntity hall) {
        List<Building> out = new ArrayList<>();
        for (Building b : hall.getBuildings())
            if (b.type() == MarkerType.GUARD) out.add(b);
        return out;
    }

    /** The village's settlers whose profession is Guard. */
    public static List<SettlerEntity> guards(ServerLevel level, TownHallBlockEntity hall) {
        List<SettlerEntity> out = new ArrayList<>();
        for (SettlerEntity villager : hall.settlers(level))
            if (villager.getProfession() == Profession.GUARD) out.add(villager);
        return out;
    }

    @Override
    public List<Component> reportLines(ServerLevel level, TownHallBlockEntity hall) {
        List<Component> lines = new ArrayList<>();
        int ok = 0, broken = 0, beds = 0;
        for (Building b : barracks(hall)) {
            // Broken barracks are counted but add no beds.
            if (!b.isOk()) { broken++; continue; }
            ok++;
            // Player beds are not counted as guard beds.
            for (BlockPos bed : b.beds())
                if (!hall.isPlayerBed(bed)) beds++;
        }
        if (ok + broken > 0) {
            lines.add(Component.literal("Barracks: " + ok + " (" + beds + (beds == 1 ? " bed" : " beds") + " for guards)"
                + (broken > 0 ? "   +" + broken + " broken, not counting" : ""))
                .withColor(broken > 0 ? 0xFF5555 : 0xAAAAAA));
        } else if (!guards(level, hall).isEmpty()) {
            lines.add(Component.literal("No Barracks yet: guards sleep in Homes. A Guard Marker in a closed room with beds makes one.")
                .withColor(0xAAAAAA));
        }
        if (isMustering(hall)) {
            lines.add(Component.literal("Muster: the guards are gathering at the Town Hall ("
                + musterTicksLeft(hall) / 20 + " s left).").withColor(0xFF5555));
        }
        return lines;
    }

    @Override
    public void registerCommands(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("guards").executes(BarracksFeature::guardsCommand));
    }

    @Override
    public List<String> helpLines() {
        return List.of("/dordera guards - every guard here: where it is, its health, and whether it is sleeping, mustering or fighting");
    }

    /** {@code /dordera guards}: lists every guard of the village the sender stands in. */
    private static int guardsCommand(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        // The sender's position is floored to the block containing it.
        BlockPos here = BlockPos.containing(ctx.getSource().getPosition());
        TownHallBlockEntity hall = VillageRegistry.villageAt(level, here);
        if (hall == null) {
            ctx.getSource().sendFailure(Component.literal("You are not inside a Dordera village. Stand inside one (its town square, a building's yard, a field or a road) and try again."));
            return 0;
        }
        List<SettlerEntity> guards = guards(level, hall);
        EventLog.write("player " + ctx.getSource().getTextName(), "listed " + guards.size()
            + " guard(s) of the village at " + hall.getBlockPos().toShortString());
        String muster = isMustering(hall)
            ? "   MUSTER: guards are gathering at the Town Hall (" + musterTicksLeft(hall) / 20 + " s left)" : "";
        ctx.getSource().sendSuccess(() -> Component.literal(guards.size() + (guards.size() == 1 ? " guard" : " guards")
            + " in " + hall.displayName() + ":" + muster).withColor(0xFFAA00), false);
        if (guards.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No guards here. Use a Guard Token on a settler to make one: guards fight the dead and sleep in the Barracks.")
                .withColor(0xFF5555), false);
            // The command result is the number of guards listed, and 0 when there are none.
            return 0;
        }
        for (SettlerEntity guard : guards) {
            // The line is built outside the lambda so that the supplier captures a finished value.
            Component line = guardLine(hall, guard);
            ctx.getSource().sendSuccess(() -> line, false);
        }
        boolean anyBarracks = false;
        // Only intact barracks count here, as in the report.
        for (Building b : barracks(hall)) if (b.isOk()) anyBarracks = true;
        if (!anyBarracks) {
            ctx.getSource().sendSuccess(() -> Component.literal("No Barracks: guards sleep in Homes. A Guard Marker in a closed room with beds makes one.")
                .withColor(0xAAAAAA), false);
        }
        return guards.size();
    }

    /** One guard's report line: what it is doing, where it is, its health, its bed and its activity. */
    public static Component guardLine(TownHallBlockEntity hall, SettlerEntity guard) {
        LivingEntity target = guard.getTarget();
        String state;
        int colour;
        // The states are checked in priority order: fighting, then sleeping, then mustering, then
        // on watch.
        if (target != null) {
            state = "fighting " + target.getName().getString();
            colour = 0xFF5555;
        } else if (guard.isSleeping()) {
            state = "sleeping";
            colour = 0xAAAAAA;
        } else if (isMustering(hall)) {
            // A guard near the Town Hall during a muster is reported as arrived. Otherwise it is
            // still on its way.
            state = VillageWork.isNear(guard, hall.getBlockPos(), MusterAtTownHallGoal.MUSTER_RADIUS)
                ? "mustered at the Town Hall" : "mustering";
            colour = 0xFFAA00;
        } else {
            state = "on watch";
            colour = 0x55FF55;
        }
        BlockPos at = guard.blockPosition();
        String where = at.toShortString();
        Building inside = buildingAround(hall, at);
        if (inside != null) where += " in " + inside.displayName();
        BlockPos bedPos = guard.getBedPos();
        // A bed that belongs to no known building is shown by its coordinates.
        Building house = bedPos == null ? null : hall.buildingWithBed(bedPos);
        String bed = bedPos == null ? "no bed"
            : (house != null
                ? "bed in " + house.displayName()
                : "bed at " + bedPos.toShortString());
        // Health is truncated to whole numbers for display, so 19.5 shows as 19.
        return Component.literal(" - Guard " + guard.shortId() + " (lvl " + guard.getJobLevel() + "): ")
            .withColor(0xFFAA00)
            .append(Component.literal(state).withColor(colour))
            .append(Component.literal("  |  at " + where
                + "  |  health " + (int) guard.getHealth() + "/" + (int) guard.getMaxHealth()
                + "  |  " + bed + "  |  " + guard.getActivity())
                .withColor(0xAAAAAA));
    }

    /** The intact building whose interior contains {@code pos}, or null. */
    @Nullable
    private static Building buildingAround(TownHallBlockEntity hall, BlockPos pos) {
        for (Building b : hall.getBuildings())
            if (b.isOk() && b.interior().isInside(pos)) return b;
        return null;
    }

}
