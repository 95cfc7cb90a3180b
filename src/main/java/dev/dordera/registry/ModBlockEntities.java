/*
 * Registers the Town Hall block entity type under the id town_hall and binds it to the Town Hall
 * block, so that block can carry a TownHallBlockEntity.
 */
package dev.dordera.registry;

import dev.dordera.Dordera;
import dev.dordera.block.TownHallBlockEntity;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The Town Hall block entity type. */
public final class ModBlockEntities {
    /**
     * Reading ModBlocks.TOWN_HALL here runs ModBlocks' static registration first if it has not
     * happened yet.
     */
    public static final BlockEntityType<TownHallBlockEntity> TOWN_HALL = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Dordera.id("town_hall"),
            FabricBlockEntityTypeBuilder.create(TownHallBlockEntity::new, ModBlocks.TOWN_HALL).build());

    /**
     * Calling this loads the class, and its static field then performs the registration once.
     */
    public static void init() {
        // Touching this class registers the type.
    }

    private ModBlockEntities() {
    }
}
