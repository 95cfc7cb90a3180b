// Stand-in of the host: the vanilla commands the example host needs (setblock, fill, summon, ...).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class VanillaCommands {
    private VanillaCommands() {
    }

    /** One command: reads its words, does its work and gives the result line (IllegalArgumentException = error line). */
    private interface Action {
        String run(CommandSourceStack source, String[] args);
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        add(dispatcher, "setblock", VanillaCommands::setblock);
        add(dispatcher, "fill", VanillaCommands::fill);
        add(dispatcher, "summon", VanillaCommands::summon);
        add(dispatcher, "give", VanillaCommands::give);
        add(dispatcher, "tp", VanillaCommands::tp);
        add(dispatcher, "time", VanillaCommands::time);
        add(dispatcher, "tick", VanillaCommands::tick);
        add(dispatcher, "kill", VanillaCommands::kill);
        add(dispatcher, "place", VanillaCommands::place);
        add(dispatcher, "gamemode", VanillaCommands::gamemode);
        // Vanilla names this command save-all.
        dispatcher.register(Commands.literal("save").executes(ctx -> run(ctx.getSource(), "", (source, args) -> {
            source.getServer().saveAll();
            return "Saved the game";
        })));
        dispatcher.register(Commands.literal("stop").executes(ctx -> run(ctx.getSource(), "", (source, args) -> {
            source.sendSuccess(() -> Component.literal("Stopping the server"), false);
            source.getServer().stop();
            return null;
        })));
    }

    private static void add(CommandDispatcher<CommandSourceStack> dispatcher, String name, Action action) {
        // All words come as one greedy string that is split on whitespace, while vanilla uses
        // typed arguments with selectors and suggestions.
        dispatcher.register(Commands.literal(name).then(Commands.argument("args", StringArgumentType.greedyString())
                .executes(ctx -> run(ctx.getSource(), StringArgumentType.getString(ctx, "args"), action))));
    }

    private static int run(CommandSourceStack source, String line, Action action) {
        String trimmed = line.trim();
        try {
            String result = action.run(source, trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+"));
            if (result != null) {
                source.sendSuccess(() -> Component.literal(result), false);
            }
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    private static String setblock(CommandSourceStack source, String[] args) {
        need(args.length == 4, "Usage: setblock <x> <y> <z> <block>[<property>=<value>,...]");
        BlockPos pos = pos(args, 0);
        BlockState state = BlockStateParser.parse(args[3]);
        source.getLevel().setBlock(pos, state, 3);
        return "Changed the block at " + pos.toShortString();
    }

    private static String fill(CommandSourceStack source, String[] args) {
        need((args.length == 7 || args.length == 8 && args[7].equals("hollow")),
                "Usage: fill <x1> <y1> <z1> <x2> <y2> <z2> <block> [hollow]");
        BlockPos a = pos(args, 0);
        BlockPos b = pos(args, 3);
        BlockState state = BlockStateParser.parse(args[6]);
        boolean hollow = args.length == 8;
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        ServerLevel level = source.getLevel();
        int count = 0;
        // There is no size cap here, while vanilla refuses areas over its block modification
        // limit.
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    boolean shell = x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1;
                    level.setBlock(new BlockPos(x, y, z), hollow && !shell ? Blocks.AIR.defaultBlockState() : state, 3);
                    // Every block is counted, changed or not, while vanilla counts only changed
                    // blocks and fails when none changed.
                    count++;
                }
            }
        }
        return "Successfully filled " + count + " block(s)";
    }

    private static String summon(CommandSourceStack source, String[] args) {
        need(args.length == 4, "Usage: summon <entity> <x> <y> <z>");
        EntityType<?> type = entityType(args[0]);
        ServerLevel level = source.getLevel();
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        need(entity != null, "Unable to summon " + args[0]);
        // Mobs are not given finalizeSpawn here, which vanilla summon runs for them.
        entity.snapTo(coord(args[1], true), coord(args[2], false), coord(args[3], true), 0f, 0f);
        need(level.addFreshEntity(entity), "Unable to summon entity: duplicate UUID");
        return "Summoned new " + entity.getName().getString();
    }

    private static String give(CommandSourceStack source, String[] args) {
        // Items go to the running player, while vanilla needs a target and caps the count at 100
        // stacks.
        need(args.length == 1 || args.length == 2, "Usage: give <item> [count]");
        ServerPlayer player = player(source);
        Identifier id = Identifier.parse(args[0]);
        need(BuiltInRegistries.ITEM.containsKey(id), "Unknown item: " + args[0]);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        int count = args.length == 2 ? integer(args[1]) : 1;
        need(count > 0, "The count must be at least 1");
        ItemStack stack = new ItemStack(item, count);
        String name = stack.getHoverName().getString();
        player.getInventory().placeItemBackInInventory(stack);
        return "Gave " + count + " [" + name + "] to " + player.getGameProfile().name();
    }

    private static String tp(CommandSourceStack source, String[] args) {
        need(args.length == 3, "Usage: tp <x> <y> <z>");
        ServerPlayer player = player(source);
        double x = coord(args[0], true), y = coord(args[1], false), z = coord(args[2], true);
        // Facing is reset to 0, while vanilla /tp to coordinates keeps the entity's rotation.
        player.snapTo(x, y, z, 0f, 0f);
        return "Teleported " + player.getGameProfile().name() + " to " + x + ", " + y + ", " + z;
    }

    private static String time(CommandSourceStack source, String[] args) {
        need(args.length == 2 && args[0].equals("set"), "Usage: time set day|night|<ticks>");
        long time = switch (args[1]) {
            case "day" -> 1000L;
            case "noon" -> 6000L;
            case "night" -> 13000L;
            case "midnight" -> 18000L;
            // Only plain ticks are read, while vanilla also accepts d, s and t suffixes.
            default -> integer(args[1]);
        };
        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.setOverworldClockTime(time);
        }
        return "Set the time to " + time;
    }

    private static String tick(CommandSourceStack source, String[] args) {
        need(args.length == 2 && args[0].equals("step"), "Usage: tick step <n>");
        int n = integer(args[1]);
        need(n > 0, "The number of ticks must be at least 1");
        source.sendSuccess(() -> Component.literal("Stepping " + n + " tick(s)"), false);
        MinecraftServer server = source.getServer();
        // The ticks run at once inside the command, while vanilla steps only a frozen game, over
        // the following server ticks.
        for (int i = 0; i < n && !server.isStopped(); i++) {
            server.tickServer();
        }
        return null;
    }

    private static String kill(CommandSourceStack source, String[] args) {
        need(args.length == 1, "Usage: kill <entity type>");
        EntityType<?> type = entityType(args[0]);
        need(type != EntityType.PLAYER, "Players cannot be killed here");
        List<Entity> victims = new ArrayList<>();
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.getType() == type) {
                    victims.add(entity);
                }
            }
        }
        need(!victims.isEmpty(), "No entity was found");
        for (Entity entity : victims) {
            if (entity instanceof LivingEntity living && living.level() instanceof ServerLevel level) {
                // Generic damage stands in for vanilla kill, whose damage type bypasses
                // invulnerability.
                living.hurtServer(level, living.damageSources().generic(), Float.MAX_VALUE);
            }
            if (entity.isAlive()) {
                entity.discard();
            }
        }
        return victims.size() == 1 ? "Killed " + victims.get(0).getName().getString()
                : "Killed " + victims.size() + " entities";
    }

    private static String place(CommandSourceStack source, String[] args) {
        need(args.length == 5 && args[0].equals("structure"), "Usage: place structure <id> <x> <y> <z>");
        Identifier id = Identifier.parse(args[1]);
        BlockPos pos = pos(args, 2);
        source.getLevel().placeStructure(id, pos);
        return "Placed structure " + id + " at " + pos.toShortString();
    }

    private static String gamemode(CommandSourceStack source, String[] args) {
        // Vanilla also has adventure and spectator modes and an optional target.
        need(args.length == 1 && (args[0].equals("creative") || args[0].equals("survival")),
                "Usage: gamemode creative|survival");
        boolean creative = args[0].equals("creative");
        player(source).setGameMode(creative);
        return "Set own game mode to " + (creative ? "Creative" : "Survival") + " Mode";
    }

    private static void need(boolean ok, String error) {
        if (!ok) {
            throw new IllegalArgumentException(error);
        }
    }

    private static ServerPlayer player(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        need(player != null, "A player is required to run this command here");
        return player;
    }

    private static EntityType<?> entityType(String text) {
        Identifier id = Identifier.parse(text);
        need(BuiltInRegistries.ENTITY_TYPE.containsKey(id), "Unknown entity type: " + text);
        return BuiltInRegistries.ENTITY_TYPE.getValue(id);
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Expected a whole number: " + text);
        }
    }

    private static BlockPos pos(String[] args, int from) {
        // Only absolute whole numbers are read, while vanilla also accepts ~ and ^ coordinates.
        return new BlockPos(integer(args[from]), integer(args[from + 1]), integer(args[from + 2]));
    }

    /** A coordinate; a whole number on x or z means the block's centre, as in the game. */
    private static double coord(String text, boolean centre) {
        try {
            double value = Double.parseDouble(text);
            // No ~ or ^ forms are read here, unlike vanilla.
            return centre && !text.contains(".") ? value + 0.5 : value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Expected a number: " + text);
        }
    }
}
