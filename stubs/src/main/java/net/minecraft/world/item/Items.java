// Stand-in of the host: the vanilla items, registered when this class loads.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * Vanilla registers air with its own AirItem class; here it is a plain Item.
     */
    public static final Item AIR = item("air", Item::new, new Item.Properties());
    // Block items (named after their blocks); the first reference loads Blocks.
    public static final Item STONE = block(Blocks.STONE);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item DIRT_PATH = block(Blocks.DIRT_PATH);
    public static final Item FARMLAND = block(Blocks.FARMLAND);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item OAK_SLAB = block(Blocks.OAK_SLAB);
    public static final Item OAK_FENCE = block(Blocks.OAK_FENCE);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
    public static final Item SPRUCE_LEAVES = block(Blocks.SPRUCE_LEAVES);
    public static final Item BIRCH_LEAVES = block(Blocks.BIRCH_LEAVES);
    public static final Item DANDELION = block(Blocks.DANDELION);
    public static final Item POPPY = block(Blocks.POPPY);
    public static final Item OAK_SAPLING = block(Blocks.OAK_SAPLING);
    public static final Item BIRCH_SAPLING = block(Blocks.BIRCH_SAPLING);
    public static final Item SPRUCE_SAPLING = block(Blocks.SPRUCE_SAPLING);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item CUT_COPPER = block(Blocks.CUT_COPPER);
    public static final Item RED_BED = block(Blocks.RED_BED, new Item.Properties().stacksTo(1));
    /**
     * Vanilla makes the door a DoubleHighBlockItem, which places both halves; this stub gives a
     * plain BlockItem.
     */
    public static final Item OAK_DOOR = block(Blocks.OAK_DOOR);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item COPPER_CHEST = block(Blocks.COPPER_CHEST.weathering().unaffected());
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item BELL = block(Blocks.BELL);
    /**
     * Vanilla's torch item is a StandingAndWallBlockItem that places the wall torch against a side
     * face; here the item only places the standing torch, and the wall torch merely maps back to
     * it in BY_BLOCK.
     */
    public static final Item TORCH = wallToo(block(Blocks.TORCH), Blocks.WALL_TORCH);
    public static final Item LADDER = block(Blocks.LADDER);
    public static final Item BARRIER = block(Blocks.BARRIER);
    // Plain items.
    public static final Item WHEAT_SEEDS = item("wheat_seeds", p -> new BlockItem(Blocks.WHEAT, p), new Item.Properties());
    public static final Item WHEAT = item("wheat");
    public static final Item BREAD = item("bread", Item::new, new Item.Properties().food(food(5, 0.6F)));
    public static final Item APPLE = item("apple", Item::new, new Item.Properties().food(food(4, 0.3F)));
    public static final Item CARROT = item("carrot", Item::new, new Item.Properties().food(food(3, 0.6F)));
    public static final Item POTATO = item("potato", Item::new, new Item.Properties().food(food(1, 0.3F)));
    public static final Item EMERALD = item("emerald");
    /**
     * Vanilla's iron sword also has durability and attack damage and speed; here it only stacks to
     * one.
     */
    public static final Item IRON_SWORD = item("iron_sword", Item::new, new Item.Properties().stacksTo(1));
    public static final Item BRICK = item("brick");
    /**
     * Vanilla uses a CompassItem; here it is a plain Item.
     */
    public static final Item COMPASS = item("compass");
    public static final Item FILLED_MAP = item("filled_map", MapItem::new, new Item.Properties());
    public static final Item ITEM_FRAME = item("item_frame", ItemFrameItem::new, new Item.Properties());
    /**
     * Vanilla uses a BucketItem that places water; here it is a plain Item that only stacks to
     * one.
     */
    public static final Item WATER_BUCKET = item("water_bucket", Item::new, new Item.Properties().stacksTo(1));

    private Items() {
    }

    private static FoodProperties food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier).build();
    }

    private static Item item(String name) {
        return item(name, Item::new, new Item.Properties());
    }

    private static Item item(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    private static Item block(Block block) {
        return block(block, new Item.Properties());
    }

    private static Item block(Block block, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(block));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new BlockItem(block, properties.useBlockDescriptionPrefix().setId(key)));
    }

    /** The wall form of a block gives the same item. */
    private static Item wallToo(Item item, Block wallBlock) {
        Item.BY_BLOCK.put(wallBlock, item);
        return item;
    }
}
