// Stand-in of the host: the server's level: ticking, players, points of interest, structures, saving.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Console;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private static final double PARTICLE_RANGE = 32.0;
    private static final int PLAYER_CHUNK_RADIUS = 8;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private PoiManager poiManager = new PoiManager();
    private DimensionDataStorage dataStorage = new DimensionDataStorage(new CompoundTag());
    private final List<PlacedStructure> structures = new ArrayList<>();

    private record PlacedStructure(Identifier id, BlockPos pos) {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
        entities.put(player.getUUID(), player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        entities.remove(player.getUUID(), player);
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public void setOverworldClockTime(long time) {
        this.clockTime = time;
    }

    @Override
    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        poiManager.updateFor(pos, newState);
    }

    /** One tick: the clocks, every entity (players too), every block entity ticker, then the removed entities go. */
    public void tick() {
        gameTime++;
        clockTime++;
        for (ServerPlayer player : new ArrayList<>(players)) {
            int cx = player.blockPosition().getX() >> 4;
            int cz = player.blockPosition().getZ() >> 4;
            for (int x = cx - PLAYER_CHUNK_RADIUS; x <= cx + PLAYER_CHUNK_RADIUS; x++) {
                for (int z = cz - PLAYER_CHUNK_RADIUS; z <= cz + PLAYER_CHUNK_RADIUS; z++) {
                    loadChunk(x, z);
                }
            }
        }
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            BlockPos pos = blockEntity.getBlockPos();
            if (blockEntity.isRemoved() || !isLoaded(pos)) {
                continue;
            }
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker<BlockEntity> ticker = entityBlock.getTicker(this, state, type(blockEntity));
                if (ticker != null) {
                    ticker.tick(this, pos, state, blockEntity);
                }
            }
        }
        entities.values().removeIf(e -> e.isRemoved() && !(e instanceof Player));
    }

    @SuppressWarnings("unchecked")
    private static BlockEntityType<BlockEntity> type(BlockEntity blockEntity) {
        return (BlockEntityType<BlockEntity>) blockEntity.getType();
    }

    // ---- particles

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : new ArrayList<>(players)) {
            if (sendParticles(player, particle, false, false, x, y, z, count, dx, dy, dz, speed)) {
                sent++;
            }
        }
        return sent;
    }

    /** One line to that player when within range (32 blocks, 512 with overrideLimiter). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Uses the host's range of 32 blocks, or 512 with overrideLimiter, but a player in range
        // only gets a console line instead of a particle packet, so alwaysShow, the spread and the
        // speed have no effect.
        if (!near(player, x, y, z, overrideLimiter ? 512.0 : PARTICLE_RANGE)) {
            return false;
        }
        Console.line("[particles] " + particle + " x" + count);
        return true;
    }

    // ---- structures

    public void placeStructure(Identifier structureId, BlockPos pos) {
        structures.add(new PlacedStructure(structureId, pos.immutable()));
    }

    /** The nearest placed structure of the tag within radius chunks of pos. */
    public @Nullable BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos pos, int radius, boolean skipKnownStructures) {
        // Only structures added with placeStructure are found, and skipKnownStructures is ignored,
        // whereas the host searches the structures placed by its chunk generator.
        BlockPos best = null;
        for (PlacedStructure s : structures) {
            int chunkDistance = Math.max(Math.abs((s.pos.getX() >> 4) - (pos.getX() >> 4)), Math.abs((s.pos.getZ() >> 4) - (pos.getZ() >> 4)));
            if (chunkDistance <= radius && tag.contains(s.id) && (best == null || s.pos.distSqr(pos) < best.distSqr(pos))) {
                best = s.pos;
            }
        }
        return best;
    }

    // ---- the world save

    private static CompoundTag posTag(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    private static BlockPos pos(CompoundTag tag) {
        return new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
    }

    /** Changed blocks, block entities, non-player entities, saved data, structures, taken beds and the clocks. */
    public void saveTo(CompoundTag out) {
        out.putLong("game_time", gameTime);
        out.putLong("clock_time", clockTime);
        ListTag blocks = new ListTag();
        changedBlocks.forEach((pos, state) -> {
            CompoundTag tag = posTag(pos);
            tag.putString("state", state.toString());
            blocks.add(tag);
        });
        out.put("blocks", blocks);
        ListTag blockEntityList = new ListTag();
        for (BlockEntity blockEntity : blockEntities.values()) {
            blockEntityList.add(blockEntity.saveWithId());
        }
        out.put("block_entities", blockEntityList);
        ListTag entityList = new ListTag();
        for (Entity entity : entities.values()) {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (entity.isRemoved() || entity instanceof Player || id == null) {
                continue;
            }
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
            entity.saveWithoutId(output);
            CompoundTag tag = output.buildResult();
            tag.putString("id", id.toString());
            entityList.add(tag);
        }
        out.put("entities", entityList);
        out.put("data", dataStorage.saveAll());
        ListTag structureList = new ListTag();
        for (PlacedStructure s : structures) {
            CompoundTag tag = posTag(s.pos);
            tag.putString("id", s.id.toString());
            structureList.add(tag);
        }
        out.put("structures", structureList);
        out.put("poi", poiManager.save());
    }

    /** Restores what saveTo wrote; call it on a fresh level, before the mod reads the data storage. */
    public void loadFrom(CompoundTag in) {
        gameTime = in.getLongOr("game_time", 0L);
        clockTime = in.getLongOr("clock_time", 0L);
        dataStorage = new DimensionDataStorage(in.getCompoundOrEmpty("data"));
        poiManager = new PoiManager();
        for (Tag t : in.getListOrEmpty("blocks")) {
            CompoundTag tag = (CompoundTag) t;
            try {
                BlockState state = BlockStateParser.parse(tag.getStringOr("state", ""));
                BlockPos pos = pos(tag);
                putState(pos, state);
                poiManager.updateFor(pos, state);
            } catch (IllegalArgumentException e) {
                Console.line("[world] skipped a block: " + e.getMessage());
            }
        }
        for (Tag t : in.getListOrEmpty("block_entities")) {
            CompoundTag tag = (CompoundTag) t;
            BlockPos pos = pos(tag);
            BlockEntity blockEntity = BlockEntity.loadStatic(pos, getBlockState(pos), tag);
            if (blockEntity != null) {
                blockEntity.setLevel(this);
                blockEntities.put(pos, blockEntity);
            }
        }
        for (Tag t : in.getListOrEmpty("structures")) {
            CompoundTag tag = (CompoundTag) t;
            structures.add(new PlacedStructure(Identifier.parse(tag.getStringOr("id", "")), pos(tag)));
        }
        poiManager.loadTickets(in.getListOrEmpty("poi"));
        for (Tag t : in.getListOrEmpty("entities")) {
            CompoundTag tag = (CompoundTag) t;
            Identifier id = Identifier.parse(tag.getStringOr("id", ""));
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.getValue(id) : null;
            Entity entity = type == null ? null : type.create(this, EntitySpawnReason.LOAD);
            if (entity != null) {
                entity.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag));
                addFreshEntity(entity);
            }
        }
    }
}
