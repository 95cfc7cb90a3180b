// Stand-in of the host: a loaded chunk, a view on the level's data for its columns.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        super(chunkX, chunkZ);
        this.level = level;
    }

    /** The block entities standing in this chunk. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity entity : level.blockEntities()) {
            BlockPos pos = entity.getBlockPos();
            if (pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ) {
                out.put(pos, entity);
            }
        }
        return out;
    }
}
