/*
 * Builds the /dordera command tree on each command registration event and implements every
 * subcommand as a static handler. Most handlers first resolve the village the caller stands in
 * through nearestHall, which sends the failure message itself, so a handler only has to return 0
 * on null. Rename and shrink must also pass mayManage, which admits operators or the recorded
 * founder. Several handlers, and every bug or note report, append a line to the event log tagged
 * with the caller's name. Each handler returns a count or 1 as the Brigadier result, and 0 when it
 * refuses or does nothing.
 */
package dev.dordera.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.goal.VillageWork;
import dev.dordera.feature.Features;
import dev.dordera.village.EventLog;
import dev.dordera.village.MarkerType;
import dev.dordera.village.StorageRooms;
import dev.dordera.village.VillageArea;
import dev.dordera.village.VillageRegistry;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** The /dordera command tree. */
public final class DorderaCommands {
    /**
     * Upper bound on a village name, counted after stripping. The help text and the failure
     * message spell out 24 separately, so changing this means changing them too.
     */
    private static final int NAME_LIMIT = 24;

    /**
     * The callback runs on every command registration, so the tree is rebuilt each time rather
     * than kept in a field.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The bare root runs help. Greedy string arguments take the rest of the line, spaces
            // included, so name, bug and note accept multi-word text. Plain shrink only previews,
            // and the confirm literal runs the same method with confirm set to true.
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("dordera")
                    .executes(DorderaCommands::help)
                    .then(Commands.literal("help").executes(DorderaCommands::help))
                    .then(Commands.literal("status").executes(DorderaCommands::status))
                    .then(Commands.literal("settlers").executes(DorderaCommands::settlers))
                    .then(Commands.literal("villages").executes(DorderaCommands::villages))
                    .then(Commands.literal("buildings").executes(DorderaCommands::buildings))
                    .then(Commands.literal("storage").executes(DorderaCommands::storage))
                    .then(Commands.literal("name")
                            .then(Commands.argument("text", StringArgumentType.greedyString())
                                    .executes(DorderaCommands::name)))
                    .then(Commands.literal("shrink")
                            .executes(ctx -> shrink(ctx, false))
                            .then(Commands.literal("confirm").executes(ctx -> shrink(ctx, true))))
                    .then(Commands.literal("bug")
                            .then(Commands.argument("text", StringArgumentType.greedyString())
                                    .executes(ctx -> feedback(ctx, "BUG"))))
                    .then(Commands.literal("note")
                            .then(Commands.argument("text", StringArgumentType.greedyString())
                                    .executes(ctx -> feedback(ctx, "NOTE"))));
            // Optional features attach their own subcommands to root here, so this must happen
            // before registering; registering first would leave them out.
            Features.registerCommands(root);
            dispatcher.register(root);
        });
    }

    /**
     * The source's text name, which is the player name for players; founder checks and log lines
     * both rely on it.
     */
    private static String who(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().getTextName();
    }

    /**
     * Always returns 1. The core lines are fixed text, and feature lines follow in whatever order
     * Features.helpLines yields them.
     */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.literal("Dordera 0.9.3").withColor(0xFFAA00), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/dordera status - report for the village you stand in"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/dordera settlers - what every settler here is doing, or why it is stuck"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/dordera villages - every loaded village"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/dordera buildings - every recognised building here and whether it is whole"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/dordera storage - what the Storage Room holds: the ten biggest stacks"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/dordera name <text> - rename the village you stand in (founder or op, up to 24 characters)"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/dordera shrink - preview switching an old 60-block village to the normal 16-block town square; 'shrink confirm' does it"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/dordera bug <text> - report a problem into the beta log (your position is recorded)"), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/dordera note <text> - leave any other feedback"), false);
        for (String line : Features.helpLines()) {
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * Returns null only after it has already sent a failure message, so callers just return 0.
     * BlockPos.containing rounds each axis down, e.g. (10.7, 64.0, -3.2) becomes (10, 64, -4).
     */
    private static TownHallBlockEntity nearestHall(CommandContext<CommandSourceStack> ctx) {
        var level = ctx.getSource().getLevel();
        BlockPos here = BlockPos.containing(ctx.getSource().getPosition());
        var hall = VillageRegistry.villageAt(level, here);
        if (hall == null) {
            ctx.getSource().sendFailure(Component.literal(
                    "You are not inside a Dordera village. Stand inside one (its town square, a building's yard, a field or a road) and try again."));
        }
        return hall;
    }

    /**
     * Operators pass outright. Otherwise the caller's text name must equal the stored founder, so
     * a hall with no founder recorded admits only operators.
     */
    private static boolean mayManage(CommandContext<CommandSourceStack> ctx,
                                     TownHallBlockEntity hall) {
        if (Commands.LEVEL_GAMEMASTERS.check(ctx.getSource().permissions())) return true;
        return !hall.getFounder().isEmpty() && hall.getFounder().equals(who(ctx));
    }

    /**
     * Permission is checked before the text is validated, so an unauthorised caller is refused
     * whatever name it sends.
     */
    private static int name(CommandContext<CommandSourceStack> ctx) {
        var hall = nearestHall(ctx);
        if (hall == null) return 0;
        if (!mayManage(ctx, hall)) {
            ctx.getSource().sendFailure(Component.literal("Only the founder (" + hall.getFounder()
                    + ") or an operator can rename " + hall.displayName() + "."));
            return 0;
        }
        // Length is measured after strip, so "  Oakford  " counts as 7 characters, and a name made
        // only of spaces becomes empty and is refused.
        String text = StringArgumentType.getString(ctx, "text").strip();
        if (text.isEmpty() || text.length() > NAME_LIMIT) {
            ctx.getSource().sendFailure(Component.literal("A village name is 1 to 24 characters."));
            return 0;
        }
        // Captured before setName so the log line and the reply can still show the old name.
        String before = hall.displayName();
        hall.setName(text);
        EventLog.write("player " + who(ctx), "renamed " + before + " to " + text);
        // The true flag also broadcasts the rename to operators.
        ctx.getSource().sendSuccess(() -> Component.literal(before + " is now called " + text + ".").withColor(0x55FF55), true);
        return 1;
    }

    /**
     * The messages here write out the 16-block size of {@link VillageArea#BASE_RADIUS}. A change
     * to it has to touch them too.
     */
    private static int shrink(CommandContext<CommandSourceStack> ctx, boolean confirm) {
        var hall = nearestHall(ctx);
        if (hall == null) return 0;
        if (!mayManage(ctx, hall)) {
            ctx.getSource().sendFailure(Component.literal("Only the founder (" + hall.getFounder()
                    + ") or an operator can shrink " + hall.displayName() + "."));
            return 0;
        }
        var level = ctx.getSource().getLevel();
        // A hall at or under the base radius that is not flagged legacy has nothing to shrink, so
        // this returns 0 as "no action". A legacy-flagged hall goes on even when its radius is
        // already small.
        if (hall.getBaseRadius() <= VillageArea.BASE_RADIUS && !hall.isLegacyBounds()) {
            ctx.getSource().sendSuccess(() -> Component.literal(hall.displayName()
                    + " already uses the normal 16-block town square (" + hall.getArea().sizeText()
                    + " with buildings and roads).").withColor(0xAAAAAA), false);
            return 0;
        }
        // Computed before any change, so the preview and the confirmed run both report the markers
        // that lie outside the base radius.
        var outside = hall.markersOutsideAt(level, VillageArea.BASE_RADIUS);
        if (!confirm) {
            StringBuilder sb = new StringBuilder();
            // The separator is added only once the builder holds text, giving "type x, y, z; type
            // x, y, z" with no leading separator.
            for (var m : outside) sb.append(sb.isEmpty() ? "" : "; ").append(m.type().getSerializedName())
                    .append(' ').append(m.pos().toShortString());
            String list = sb.toString();
            ctx.getSource().sendSuccess(() -> Component.literal(hall.displayName() + " uses a "
                    + hall.getBaseRadius() + "-block town square. Shrinking it to 16 keeps whole buildings"
                    + " (plus their yard) and roads as village ground.").withColor(0xFFAA00), false);
            if (outside.isEmpty()) {
                ctx.getSource().sendSuccess(() -> Component.literal("No marker would be outside."
                        + " Run /dordera shrink confirm to do it.").withColor(0x55FF55), false);
            } else {
                ctx.getSource().sendSuccess(() -> Component.literal(outside.size()
                        + (outside.size() == 1 ? " marker" : " markers") + " would be outside: " + list
                        + ". Lay a road to them or move them, then run /dordera shrink confirm.")
                        .withColor(0xFF5555), false);
            }
            // The preview ends here without changing the hall.
            return 1;
        }
        // Markers outside do not block a confirmed shrink; they are only counted in the log and
        // reported afterwards.
        hall.shrinkToDefault(level);
        EventLog.write("player " + who(ctx), "shrank " + hall.displayName()
                + " to a 16-block town square (" + outside.size() + " markers outside)");
        // True broadcasts this result to operators, while the outside-marker warning below goes
        // only to the caller.
        ctx.getSource().sendSuccess(() -> Component.literal(hall.displayName()
                + " now uses the normal 16-block town square: " + hall.getArea().sizeText()
                + " with buildings and roads.").withColor(0x55FF55), true);
        if (!outside.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(outside.size()
                    + " marker(s) are now outside the village; they stay registered but"
                    + " new markers there would be refused.").withColor(0xFF5555), false);
        }
        return 1;
    }

    /**
     * Logs the request, then relays each Component line of the hall's report unchanged.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        var hall = nearestHall(ctx);
        if (hall == null) return 0;
        EventLog.write("player " + who(ctx),
                "asked for the village report at " + hall.getBlockPos().toShortString());
        for (var line : hall.report(ctx.getSource().getLevel())) {
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return 1;
    }

    /**
     * Returns the settler count, so an empty village yields 0 even though the "0 settler(s):"
     * header is still sent.
     */
    private static int settlers(CommandContext<CommandSourceStack> ctx) {
        var hall = nearestHall(ctx);
        if (hall == null) return 0;
        var list = hall.settlers(ctx.getSource().getLevel());
        EventLog.write("player " + who(ctx),
                "listed " + list.size() + " settler(s) of the village at " + hall.getBlockPos().toShortString());
        ctx.getSource().sendSuccess(() -> Component.literal(list.size() + " settler(s):").withColor(0xFFAA00), false);
        for (var s : list) {
            ctx.getSource().sendSuccess(() -> Component.literal(" - ").append(s.statusLine()), false);
        }
        return list.size();
    }

    /**
     * Unlike status and settlers, this does not log. Bed counts are added only for types that
     * house settlers, and chest counts only for storage, e.g. " - name: OK  size, 2 bed(s), marker
     * at x, y, z".
     */
    private static int buildings(CommandContext<CommandSourceStack> ctx) {
        var hall = nearestHall(ctx);
        if (hall == null) return 0;
        var list = hall.getBuildings();
        ctx.getSource().sendSuccess(() -> Component.literal(list.size() + " building(s):").withColor(0xFFAA00), false);
        for (var b : list) {
            String line = " - " + b.displayName() + ": " + (b.isOk() ? "OK" : "BROKEN, " + b.reason())
                    + "  " + b.sizeText()
                    + (b.type().housesSettlers() ? ", " + b.beds().size() + " bed(s)" : "")
                    + (b.type() == MarkerType.STORAGE
                            ? ", " + b.inputs().size() + " copper chest(s), " + b.containers().size() + " other container(s)"
                            : "")
                    + ", marker at " + b.marker().toShortString();
            // Green marks whole buildings and red marks broken ones, matching the OK or BROKEN
            // text.
            ctx.getSource().sendSuccess(() -> Component.literal(line).withColor(b.isOk() ? 0x55FF55 : 0xFF5555), false);
        }
        // The "0 building(s):" count line has already been sent before this hint.
        if (list.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "No buildings yet. A Home Marker inside a closed room with a bed and a door makes a Home."), false);
        }
        return list.size();
    }

    /**
     * Lists rooms that StorageRooms.ok accepts. With none, it falls back to containers beside
     * Storage Markers, and with no Storage Markers at all it refuses and returns 0.
     */
    private static int storage(CommandContext<CommandSourceStack> ctx) {
        var hall = nearestHall(ctx);
        if (hall == null) return 0;
        var level = ctx.getSource().getLevel();
        EventLog.write("player " + who(ctx),
                "listed the storage of the village at " + hall.getBlockPos().toShortString());

        var rooms = StorageRooms.ok(hall);
        if (rooms.isEmpty()) {
            if (hall.markers(MarkerType.STORAGE).isEmpty()) {
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "No storage yet: place a Storage Marker in a closed room with a copper chest to make a Storage Room.")
                        .withColor(0xFF5555), false);
                return 0;
            }
            // Without a complete room, the top 10 stacks are still shown across the containers
            // VillageWork.storageContainers finds, and the result is 1.
            var open = VillageWork.storageContainers(level, hall);
            ctx.getSource().sendSuccess(() -> Component.literal("No Storage Room yet; "
                    + open.size() + " chest(s) beside Storage Markers hold: "
                    + StorageRooms.topStacks(level, open, 10) + ".").withColor(0xFFAA00), false);
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Put walls and a roof around a Storage Marker and a copper chest inside to make a Storage Room.")
                    .withColor(0xAAAAAA), false);
            return 1;
        }
        for (var room : rooms) {
            // Input chests come first and the room's other containers are appended, so the top 10
            // stacks are ranked across both together.
            var all = StorageRooms.inputChests(level, room);
            all.addAll(StorageRooms.sortedContainers(level, room));
            ctx.getSource().sendSuccess(() -> Component.literal(
                    StorageRooms.summary(level, room)).withColor(0xFFAA00), false);
            ctx.getSource().sendSuccess(() -> Component.literal(" - biggest stacks: "
                    + StorageRooms.topStacks(level, all, 10)), false);
            // Checked per room; the warning is printed in red under that room's lines.
            if (StorageRooms.golemInside(level, room)) {
                ctx.getSource().sendSuccess(() -> Component.literal(
                        " - " + StorageRooms.GOLEM_WARNING)
                        .withColor(0xFF5555), false);
            }
        }
        // Returns the number of rooms listed, one summary block each.
        return rooms.size();
    }

    /**
     * Needs no position check, so it works outside any village. It lists every village the
     * registry holds for the caller's current level.
     */
    private static int villages(CommandContext<CommandSourceStack> ctx) {
        var list = VillageRegistry.all(ctx.getSource().getLevel());
        ctx.getSource().sendSuccess(() -> Component.literal(list.size() + " loaded village(s):").withColor(0xFFAA00), false);
        for (var hall : list) {
            ctx.getSource().sendSuccess(() -> Component.literal(" - " + hall.displayName()
                    + " (Town Hall at " + hall.getBlockPos().toShortString() + ")  "
                    + hall.getArea().sizeText() + "  pop " + hall.getPopulation() + "/" + hall.maxPopulation()
                    + "  happiness " + hall.getAverageHappiness() + "%"), false);
        }
        return list.size();
    }

    /**
     * Works anywhere: the report is logged with its kind and the caller's rounded block position
     * even outside a village, and the text is kept as typed, without stripping.
     */
    private static int feedback(CommandContext<CommandSourceStack> ctx, String kind) {
        String text = StringArgumentType.getString(ctx, "text");
        BlockPos here = BlockPos.containing(ctx.getSource().getPosition());
        var hall = VillageRegistry.villageAt(ctx.getSource().getLevel(), here);
        EventLog.write("player " + who(ctx),
                kind + " at " + here.toShortString()
                        + (hall == null ? " (no village)" : " (village at " + hall.getBlockPos().toShortString() + ")")
                        + ": " + text);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Thanks, logged with your position. Rowan will see it.").withColor(0x55FF55), false);
        return 1;
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private DorderaCommands() {}
}
