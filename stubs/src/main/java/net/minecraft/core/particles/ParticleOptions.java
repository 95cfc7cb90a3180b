// Stand-in of the host: a particle to show; toString() names it for the printed lines.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
