// Stand-in of the host: a colored dust particle.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override
    public String toString() {
        return String.format("dust #%06x %s", color & 0xFFFFFF, scale);
    }
}
