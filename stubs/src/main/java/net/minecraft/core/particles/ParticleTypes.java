// Stand-in of the host: the particle types used.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType SOUL = create("soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = create("soul_fire_flame");

    private ParticleTypes() {
    }

    /**
     * Only keeps the id; vanilla registers each type.
     */
    private static SimpleParticleType create(String path) {
        return new SimpleParticleType(Identifier.withDefaultNamespace(path));
    }
}
