// Stand-in of the host: a 16 x 16 column of the level.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
    protected final int chunkX;
    protected final int chunkZ;

    protected ChunkAccess(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

}
