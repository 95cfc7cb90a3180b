// Stand-in of the host: the server - its levels, players, commands, ticks and world folder.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private static final String LEVEL_FILE = "level.dat";

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final WorldData worldData;
    private final Commands commands;
    private int tickCount;
    private boolean stopped;

    /** Starts the server on a world folder: loads it when it exists, then fires SERVER_STARTED. */
    public MinecraftServer(Path worldDir) {
        Bootstrap.bootStrap();
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.worldData = new WorldData(this.worldDir.getFileName().toString());
        // Only the overworld exists here, while vanilla also creates the Nether and the End.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        Path file = this.worldDir.resolve(LEVEL_FILE);
        if (Files.isRegularFile(file)) {
            load(readFile(file));
        }
        commands = new Commands(this);
        // Only SERVER_STARTED fires here, while Fabric on a vanilla server also fires
        // SERVER_STARTING earlier.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        // The game's tick loop runs from the start, before anyone can join: one tick stands for that.
        tickServer();
    }

    public int getTickCount() {
        return tickCount;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The folder the world folder lies in. */
    public Path getServerDirectory() {
        Path parent = worldDir.getParent();
        return parent != null ? parent : worldDir;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Commands getCommands() {
        return commands;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** One tick: every level ticks, then the tick count grows and END_SERVER_TICK fires. */
    public void tickServer() {
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        tickCount++;
        // Only END_SERVER_TICK fires here, while Fabric on a vanilla server also fires
        // START_SERVER_TICK before the levels tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Writes the world folder: every level, the players' data and the tick count. */
    public void saveAll() {
        CompoundTag root = new CompoundTag();
        root.putInt("tickCount", tickCount);
        CompoundTag levelsTag = new CompoundTag();
        levels.forEach((key, level) -> {
            CompoundTag levelTag = new CompoundTag();
            level.saveTo(levelTag);
            levelsTag.put(key.identifier().toString(), levelTag);
        });
        root.put("levels", levelsTag);
        root.put("players", playerList.saveAll());
        try {
            Files.createDirectories(worldDir);
            // Everything goes into one file in the stub's format, while vanilla saves levels and
            // players in separate files.
            NbtIo.write(root, worldDir.resolve(LEVEL_FILE));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot save the world to " + worldDir, e);
        }
    }

    /** The players leave, SERVER_STOPPING fires, then the world is saved. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // Players leave before SERVER_STOPPING here, while Fabric fires it before vanilla removes
        // players; SERVER_STOPPED never fires here.
        for (ServerPlayer player : playerList.getPlayers().toArray(new ServerPlayer[0])) {
            playerList.remove(player);
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        saveAll();
    }

    private void load(CompoundTag root) {
        tickCount = root.getIntOr("tickCount", 0);
        CompoundTag levelsTag = root.getCompoundOrEmpty("levels");
        levels.forEach((key, level) -> {
            String id = key.identifier().toString();
            if (levelsTag.contains(id)) {
                level.loadFrom(levelsTag.getCompoundOrEmpty(id));
            }
        });
        playerList.loadAll(root.getCompoundOrEmpty("players"));
    }

    private static CompoundTag readFile(Path file) {
        try {
            return NbtIo.read(file);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }
}
