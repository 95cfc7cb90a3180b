// Stand-in of the host: the damage sources entities are hurt with.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/**
 * Sources hold only a message id, where the game's hold damage types.
 */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic", null);
    private final DamageSource genericKill = new DamageSource("genericKill", null);
    private final DamageSource starve = new DamageSource("starve", null);

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource starve() {
        return starve;
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob);
    }
}
