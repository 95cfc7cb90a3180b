// Stand-in of the host: the attributes each living entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static boolean vanillaDone;

    private DefaultAttributes() {
    }

    /** Registers the attributes of a type (the Fabric registry calls this). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static @Nullable AttributeSupplier getSupplier(EntityType<?> type) {
        // Only four vanilla types, filled in on first lookup without replacing earlier puts;
        // Minecraft's table lists every vanilla living type.
        if (!vanillaDone) {
            vanillaDone = true;
            SUPPLIERS.putIfAbsent(EntityType.PLAYER, Player.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.ZOMBIE, Zombie.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.SKELETON, AbstractSkeleton.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.COPPER_GOLEM, CopperGolem.createAttributes().build());
        }
        return SUPPLIERS.get(type);
    }
}
