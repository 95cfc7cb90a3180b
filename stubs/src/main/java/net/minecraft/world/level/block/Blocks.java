// Stand-in of the host: the vanilla blocks, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().air());
    /**
     * This stub's stone drops its own item, while Minecraft's stone drops cobblestone.
     */
    public static final Block STONE = register("stone", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DIRT = register("dirt", Properties.of().strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of().strength(0.6F).sound(SoundType.GRASS).dropsLike(DIRT));
    public static final Block COBBLESTONE = register("cobblestone", Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block OAK_PLANKS = register("oak_planks", Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD));
    public static final Block OAK_SAPLING = register("oak_sapling", SaplingBlock::new, plant());
    public static final Block SPRUCE_SAPLING = register("spruce_sapling", SaplingBlock::new, plant());
    public static final Block BIRCH_SAPLING = register("birch_sapling", SaplingBlock::new, plant());
    public static final Block WATER = register("water", Block::new, Properties.of().strength(100.0F).liquid());
    public static final Block OAK_LOG = register("oak_log", log());
    public static final Block SPRUCE_LOG = register("spruce_log", log());
    public static final Block BIRCH_LOG = register("birch_log", log());
    public static final Block OAK_LEAVES = register("oak_leaves", leaves());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", leaves());
    public static final Block BIRCH_LEAVES = register("birch_leaves", leaves());
    public static final Block GLASS = register("glass", Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion().noLootTable());
    public static final Block RED_BED = register("red_bed", BedBlock::new, Properties.of().strength(0.2F).sound(SoundType.WOOD).notSolid());
    public static final Block DANDELION = register("dandelion", Block::new, plant());
    public static final Block POPPY = register("poppy", Block::new, plant());
    public static final Block TORCH = register("torch", Block::new, Properties.of().noCollision().sound(SoundType.WOOD));
    public static final Block WALL_TORCH = register("wall_torch", WallTorchBlock::new,
            Properties.of().noCollision().sound(SoundType.WOOD).dropsLike(TORCH));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().strength(2.5F).sound(SoundType.WOOD).noOcclusion());
    public static final Block WHEAT = register("wheat", CropBlock::new, Properties.of().noCollision().sound(SoundType.CROP));
    public static final Block FARMLAND = register("farmland", Properties.of().strength(0.6F).sound(SoundType.GRAVEL).noOcclusion().dropsLike(DIRT));
    public static final Block OAK_DOOR = register("oak_door", DoorBlock::new, Properties.of().strength(3.0F).sound(SoundType.WOOD).notSolid());
    public static final Block LADDER = register("ladder", LadderBlock::new, Properties.of().strength(0.4F).sound(SoundType.LADDER).noCollision());
    /**
     * The fence, the slab, the flowers, water and the torch are plain Block instances here,
     * without the state properties of Minecraft's dedicated classes.
     */
    public static final Block OAK_FENCE = register("oak_fence", Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).noOcclusion());
    public static final Block OAK_SLAB = register("oak_slab", Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).noOcclusion());
    public static final Block STONE_BRICKS = register("stone_bricks", Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DIRT_PATH = register("dirt_path", Properties.of().strength(0.65F).sound(SoundType.GRASS).noOcclusion().dropsLike(DIRT));
    public static final Block CUT_COPPER = register("cut_copper",
            Properties.of().strength(3.0F, 6.0F).sound(SoundType.COPPER).requiresCorrectToolForDrops());
    public static final Block BARREL = register("barrel", BarrelBlock::new, Properties.of().strength(2.5F).sound(SoundType.WOOD));
    public static final Block BELL = register("bell", BellBlock::new,
            Properties.of().strength(5.0F).sound(SoundType.METAL).requiresCorrectToolForDrops().notSolid());
    public static final Block BARRIER = register("barrier", Properties.of().strength(-1.0F, 3600000.0F).noOcclusion().noLootTable());
    public static final WeatheringCopperCollection<Block> COPPER_CHEST = new WeatheringCopperCollection<>(register("copper_chest",
            CopperChestBlock::new, Properties.of().strength(3.0F, 6.0F).sound(SoundType.COPPER).requiresCorrectToolForDrops().noOcclusion()));

    private Blocks() {
    }

    private static Properties plant() {
        return Properties.of().noCollision().sound(SoundType.GRASS);
    }

    private static Properties log() {
        return Properties.of().strength(2.0F).sound(SoundType.WOOD);
    }

    /**
     * Leaves drop nothing here, while Minecraft's leaves have loot tables that can drop saplings
     * and sticks.
     */
    private static Properties leaves() {
        return Properties.of().strength(0.2F).sound(SoundType.GRASS).noOcclusion().noLootTable();
    }

    private static Block register(String name, Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
