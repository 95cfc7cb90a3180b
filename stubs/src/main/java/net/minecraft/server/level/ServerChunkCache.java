// Stand-in of the host: the chunks of a server level.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded; never loads one. */
    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.isChunkLoaded(chunkX, chunkZ) ? new LevelChunk(level, chunkX, chunkZ) : null;
    }

}
