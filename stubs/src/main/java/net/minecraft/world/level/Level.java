// Stand-in of the host: a level: a flat world plus the changed blocks, block entities and entities.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Console;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    /** The flat world: stone up to y 59, dirt 60-62, grass block at 63, air above. */
    public static final int SURFACE_Y = 63;
    public static final int SPAWN_CHUNK_RADIUS = 8;
    public static final long DAY_TICKS = 24000L;

    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> changedBlocks = new HashMap<>();
    private final Long2IntOpenHashMap columnTop = new Long2IntOpenHashMap();
    private final LongOpenHashSet loadedChunks = new LongOpenHashSet();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    protected long clockTime;
    /** Seeded when the system property host.seed is set (tests), else random. */
    private final RandomSource random = Long.getLong("host.seed") != null ? RandomSource.create(Long.getLong("host.seed")) : RandomSource.create();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        columnTop.defaultReturnValue(SURFACE_Y);
        for (int cx = -SPAWN_CHUNK_RADIUS; cx <= SPAWN_CHUNK_RADIUS; cx++) {
            for (int cz = -SPAWN_CHUNK_RADIUS; cz <= SPAWN_CHUNK_RADIUS; cz++) {
                loadChunk(cx, cz);
            }
        }
    }

    /**
     * Always false here; vanilla returns whether the level is a client copy.
     */
    public boolean isClientSide() {
        return false;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Vanilla returns the server's registries; this stub returns an empty set.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public @Nullable MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- time

    public long getGameTime() {
        return gameTime;
    }

    public long getOverworldClockTime() {
        return clockTime;
    }

    /** Night: time of day 13000 to 23000. */
    public boolean isDarkOutside() {
        // This stub uses a fixed window and ignores weather. Vanilla reads the sky darkening,
        // which rain and thunder also raise.
        long time = Math.floorMod(clockTime, DAY_TICKS);
        return time >= 13000L && time < 23000L;
    }

    // ---- chunks

    private static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    public void loadChunk(int chunkX, int chunkZ) {
        loadedChunks.add(chunkKey(chunkX, chunkZ));
    }

    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y && hasChunkAt(pos.getX(), pos.getZ());
    }

    public boolean hasChunkAt(int blockX, int blockZ) {
        return isChunkLoaded(blockX >> 4, blockZ >> 4);
    }

    /** The chunk at pos, loaded if it was not. */
    public ChunkAccess getChunk(BlockPos pos) {
        // Each call builds a new LevelChunk, so two calls for one chunk give distinct objects.
        // Vanilla returns the chunk held by its chunk source.
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return new LevelChunk(this, pos.getX() >> 4, pos.getZ() >> 4);
    }

    public int getMinY() {
        return MIN_Y;
    }

    // ---- blocks

    private static BlockState baseState(int y) {
        if (y > SURFACE_Y || y < MIN_Y) {
            return Blocks.AIR.defaultBlockState();
        }
        return y == SURFACE_Y ? Blocks.GRASS_BLOCK.defaultBlockState()
                : y >= SURFACE_Y - 3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /** Reading a block loads its chunk, as in the game. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Vanilla gives void air outside the build height; this stub gives plain air.
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) {
            return Blocks.AIR.defaultBlockState();
        }
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState state = changedBlocks.get(pos);
        return state != null ? state : baseState(pos.getY());
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return blockEntities.get(pos);
    }

    public Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    /** Writes the state only, no hooks (loading a save). */
    protected void putState(BlockPos pos, BlockState state) {
        pos = pos.immutable();
        if (state == baseState(pos.getY())) {
            changedBlocks.remove(pos);
        } else {
            changedBlocks.put(pos, state);
        }
        long column = chunkKey(pos.getX(), pos.getZ());
        if (pos.getY() > columnTop.get(column)) {
            columnTop.put(column, pos.getY());
        }
    }

    /**
     * Writes the state, then the old state's affectNeighborsAfterRemoval (when the block changed), the new
     * state's onPlace, then makes the block entity of an EntityBlock. The old block entity goes with its block.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here. Vanilla uses them to choose neighbour updates, shape updates
        // and client sync, and this stub sends none of these.
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) {
            return false;
        }
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        putState(pos, state);
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity oldEntity = blockEntities.get(pos);
        if (oldEntity != null && blockChanged) {
            blockEntities.remove(pos);
            oldEntity.setRemoved();
        }
        onBlockStateChange(pos, old, state);
        if (blockChanged && this instanceof ServerLevel serverLevel) {
            old.affectNeighborsAfterRemoval(serverLevel, pos, false);
        }
        state.onPlace(this, pos, old, false);
        if (blockChanged && state.getBlock() instanceof EntityBlock entityBlock && getBlockState(pos) == state
                && !blockEntities.containsKey(pos)) {
            BlockEntity made = entityBlock.newBlockEntity(pos, state);
            if (made != null) {
                made.setLevel(this);
                blockEntities.put(pos, made);
            }
        }
        return true;
    }

    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Breaks the block; with drop, its drops and a container's items pop out. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir() || state.isLiquid()) {
            return false;
        }
        if (drop && this instanceof ServerLevel serverLevel) {
            BlockEntity entity = getBlockEntity(pos);
            ItemStack tool = breaker instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
            for (ItemStack stack : Block.getDrops(state, serverLevel, pos, entity, breaker, tool)) {
                Block.popResource(this, pos, stack);
            }
            if (entity instanceof Container container) {
                for (int i = 0; i < container.getContainerSize(); i++) {
                    Block.popResource(this, pos, container.removeItemNoUpdate(i));
                }
            }
        }
        // This stub always writes air and sends no break effect. Vanilla leaves a waterlogged
        // block's water in place and plays the break particles and sound.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** The y just above the highest block of the column that counts for the type. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, 0, z);
        for (int y = Math.max(SURFACE_Y, columnTop.get(chunkKey(x, z))); y >= MIN_Y; y--) {
            cursor.setY(y);
            if (type.isOpaque().test(getBlockState(cursor))) {
                return y + 1;
            }
        }
        return MIN_Y;
    }

    // ---- entities

    public abstract List<? extends Player> players();

    /** Adds the entity unless one with its UUID is already here. */
    public boolean addFreshEntity(Entity entity) {
        Entity present = entities.get(entity.getUUID());
        if (present != null && !present.isRemoved()) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public @Nullable Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (!entity.isRemoved()) {
                live.add(entity);
            }
        }
        return live;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    // ---- what players hear

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** One line for each player within hearing range (16 blocks, more when loud). */
    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (Player player : new ArrayList<>(players())) {
            if (player != except && near(player, x, y, z, range)) {
                Console.line("[sound] " + sound.location() + " at " + at(x, y, z));
            }
        }
    }

    protected static boolean near(Entity entity, double x, double y, double z, double range) {
        double dx = entity.getX() - x;
        double dy = entity.getY() - y;
        double dz = entity.getZ() - z;
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    protected static String at(double x, double y, double z) {
        return (int) Math.floor(x) + " " + (int) Math.floor(y) + " " + (int) Math.floor(z);
    }
}
