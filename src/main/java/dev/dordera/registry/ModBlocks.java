/*
 * Registers the Town Hall block and eight marker blocks, each paired with a block item under the
 * same id. All registration happens in static field initialisers through register, so it runs
 * once, when the class is first loaded; init exists only to force that load. MARKERS collects the
 * marker blocks in a fixed order for the creative tab in ModItems.
 */
package dev.dordera.registry;

import dev.dordera.Dordera;
import dev.dordera.block.MarkerBlock;
import dev.dordera.block.TownHallBlock;
import dev.dordera.village.MarkerType;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The Town Hall and the eight building markers, each with its block item.
 * The creative tab reads the marker list from here.
 */
public final class ModBlocks {
    /**
     * The Town Hall needs the right tool to drop itself and is tougher than the markers, at
     * strength 3.0 against their 1.5.
     */
    public static final Block TOWN_HALL = register(
            "town_hall",
            TownHallBlock::new,
            BlockBehaviour.Properties.of()
                    .strength(3.0F)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops());

    public static final Block STORAGE_MARKER = marker("storage_marker", MarkerType.STORAGE);
    public static final Block FARM_MARKER = marker("farm_marker", MarkerType.FARM);
    public static final Block LUMBER_MARKER = marker("lumber_marker", MarkerType.LUMBER);
    public static final Block HOME_MARKER = marker("home_marker", MarkerType.HOME);
    public static final Block TRADE_MARKER = marker("trade_marker", MarkerType.TRADE);
    public static final Block GUARD_MARKER = marker("guard_marker", MarkerType.GUARD);
    public static final Block OUTPOST_MARKER = marker("outpost_marker", MarkerType.OUTPOST);
    public static final Block BUILD_MARKER = marker("build_marker", MarkerType.BUILD);

    /**
     * Declared after the marker fields because static initialisers run top to bottom; placed above
     * them, it would hand List.of nulls, which List.of rejects. Its order is the order the markers
     * appear in the creative tab.
     */
    public static final List<Block> MARKERS = List.of(
            STORAGE_MARKER,
            FARM_MARKER,
            LUMBER_MARKER,
            HOME_MARKER,
            TRADE_MARKER,
            GUARD_MARKER,
            OUTPOST_MARKER,
            BUILD_MARKER);

    /**
     * Every marker uses one block class, told apart only by the MarkerType it is built with, and
     * all share the same wood sound and strength.
     */
    private static Block marker(String name, MarkerType type) {
        return register(
                name,
                properties -> new MarkerBlock(type, properties),
                BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.WOOD));
    }

    /**
     * The block and its item are keyed by the same name. The properties receive their key through
     * setId before the builder constructs the block, and the item reuses the block's description
     * for its name.
     */
    private static Block register(String name, Function<BlockBehaviour.Properties, Block> builder,
            BlockBehaviour.Properties base) {
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, Dordera.id(name));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, Dordera.id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, builder.apply(base.setId(blockKey)));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().useBlockDescriptionPrefix().setId(itemKey)));
        return block;
    }

    public static void init() {
        // Touching this class registers the blocks and their items.
    }

    private ModBlocks() {
    }
}
