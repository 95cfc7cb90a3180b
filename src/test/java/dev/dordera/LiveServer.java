package dev.dordera;

import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Console;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Test helper for rule tests: a stand-in server with the mod loaded (as the example host loads it,
 * once per JVM), players of any name and op status, and what it printed.
 */
public final class LiveServer implements AutoCloseable {
    private static boolean modLoaded;

    public final MinecraftServer server;
    public final ServerLevel level;
    private final PrintStream old = System.out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private LiveServer(Path world) {
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        server = new MinecraftServer(world);
        level = server.overworld();
    }

    public static LiveServer start(Path world) throws IOException {
        synchronized (LiveServer.class) {
            if (!modLoaded) {
                HostRun.play(Files.createTempDirectory("dordera-load").resolve("world"));
                modLoaded = true;
            }
        }
        return new LiveServer(world);
    }

    public ServerPlayer join(String name, boolean op) {
        return server.getPlayerList().placeNewPlayer(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name), op, 0.5, 64, 0.5);
    }

    /** Runs command lines (the mod's and the stand-in's vanilla ones) as that player. */
    public LiveServer run(ServerPlayer player, String... lines) {
        for (String line : lines) {
            server.getCommands().performPrefixedCommand(new CommandSourceStack(player), line);
        }
        return this;
    }

    /** Places the block item from that player's hand at pos, as the player would. */
    public void place(ServerPlayer player, String item, BlockPos pos, Direction facing) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item)));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        ((BlockItem) stack.getItem()).place(level, player, pos, facing, stack);
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
        }
    }

    /** Everything printed since the last call. */
    public String output() {
        Console.flush();
        String text = buffer.toString(StandardCharsets.UTF_8);
        buffer.reset();
        return text;
    }

    @Override
    public void close() {
        server.stop();
        Console.flush();
        System.setOut(old);
    }
}
