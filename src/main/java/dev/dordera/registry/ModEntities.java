/*
 * Registers four entity types in static fields: the settler, the necromancer and two risen dead.
 * The types exist as soon as the class loads, but only init adds their default attribute sets, so
 * init must still run.
 */
package dev.dordera.registry;

import dev.dordera.Dordera;
import dev.dordera.entity.NecromancerEntity;
import dev.dordera.entity.RisenSkeletonEntity;
import dev.dordera.entity.RisenZombieEntity;
import dev.dordera.entity.SettlerEntity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * The settler entity type, the risen dead, and the necromancer raider,
 * with their default attributes.
 */
public final class ModEntities {
    /**
     * Settlers are in the MISC category, while the necromancer and the risen dead are MONSTER. All
     * are 0.6 wide and 1.95 tall except the risen skeleton, which is 1.99 tall.
     */
    public static final EntityType<SettlerEntity> SETTLER = register(
            "settler",
            EntityType.Builder.of(SettlerEntity::new, MobCategory.MISC).sized(0.6F, 1.95F));

    public static final EntityType<NecromancerEntity> NECROMANCER = register(
            "necromancer",
            EntityType.Builder.of(NecromancerEntity::new, MobCategory.MONSTER).sized(0.6F, 1.95F));

    /** A risen dead with a zombie's attributes. */
    public static final EntityType<RisenZombieEntity> RISEN_ZOMBIE = register(
            "risen_zombie",
            EntityType.Builder.of(RisenZombieEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F));

    /** A risen dead with a skeleton's attributes. */
    public static final EntityType<RisenSkeletonEntity> RISEN_SKELETON = register(
            "risen_skeleton",
            EntityType.Builder.of(RisenSkeletonEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.99F));

    /** builder.build needs the key, so the key is created first. */
    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Dordera.id(name));
        // Registering under the same key that built the type keeps the two in agreement.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    public static void init() {
        // Settlers and the necromancer use their own attribute sets, while the risen dead borrow
        // the vanilla zombie and skeleton sets.
        FabricDefaultAttributeRegistry.register(SETTLER, SettlerEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(NECROMANCER, NecromancerEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(RISEN_ZOMBIE, Zombie.createAttributes());
        FabricDefaultAttributeRegistry.register(RISEN_SKELETON, AbstractSkeleton.createAttributes());
    }

    private ModEntities() {
    }
}
