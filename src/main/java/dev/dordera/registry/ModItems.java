/*
 * Registers six profession tokens, two spawn eggs and the mod's creative tab. Items are registered
 * in static field initialisers as the class loads, but the tab is built and registered only in
 * init. The tab's contents are produced from ModBlocks.MARKERS and TOKENS each time its items are
 * assembled. Referencing ModBlocks and ModEntities fields here loads, and so registers, those
 * classes first if needed.
 */
package dev.dordera.registry;

import dev.dordera.Dordera;
import dev.dordera.entity.Profession;
import dev.dordera.item.ProfessionTokenItem;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;

/**
 * Items and the creative tab. The creative tab is built from the marker list
 * of the block registry and the token list here, so adding a marker or a token
 * there is all it takes to see it in the inventory.
 */
public final class ModItems {
    /** One token per profession. */
    public static final Item FARMER_TOKEN = token("farmer_token", Profession.FARMER);
    /**
     * Each token holds its profession; all tokens share the stack limit of 16 and the uncommon
     * rarity set in token.
     */
    public static final Item LUMBERJACK_TOKEN = token("lumberjack_token", Profession.LUMBERJACK);
    public static final Item GUARD_TOKEN = token("guard_token", Profession.GUARD);
    public static final Item TRADER_TOKEN = token("trader_token", Profession.TRADER);
    public static final Item EXPLORER_TOKEN = token("explorer_token", Profession.EXPLORER);
    public static final Item BUILDER_TOKEN = token("builder_token", Profession.BUILDER);

    /**
     * The egg's properties name ModEntities.SETTLER, so reading that field loads and registers
     * ModEntities first if needed.
     */
    public static final Item SETTLER_SPAWN_EGG = register(
            "settler_spawn_egg",
            SpawnEggItem::new,
            new Item.Properties().spawnEgg(ModEntities.SETTLER));

    public static final Item NECROMANCER_SPAWN_EGG = register(
            "necromancer_spawn_egg",
            SpawnEggItem::new,
            new Item.Properties().spawnEgg(ModEntities.NECROMANCER));

    /**
     * Must follow the six token fields, for the same top-to-bottom initialisation reason as
     * ModBlocks.MARKERS; its order is the order in the tab.
     */
    public static final List<Item> TOKENS = List.of(
            FARMER_TOKEN,
            LUMBERJACK_TOKEN,
            GUARD_TOKEN,
            TRADER_TOKEN,
            EXPLORER_TOKEN,
            BUILDER_TOKEN);

    /**
     * Kept as a field so the tab can be referred to by key, while the tab instance itself exists
     * only once init has run.
     */
    public static final ResourceKey<CreativeModeTab> TAB_KEY = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            Dordera.id("dordera"));

    private static Item token(String name, Profession profession) {
        return register(
                name,
                properties -> new ProfessionTokenItem(profession, properties),
                new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    }

    private ModItems() {
    }

    private static Item register(String name, Function<Item.Properties, Item> builder,
            Item.Properties base) {
        // The key is set on the properties before the item is constructed, the same order
        // ModBlocks uses for blocks.
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Dordera.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, builder.apply(base.setId(key)));
    }

    public static void init() {
        // The icon is supplied lazily, and the displayItems lambda runs when the tab is filled
        // rather than now, so it sees the lists as they are at that time.
        CreativeModeTab tab = FabricCreativeModeTab.builder()
                .icon(() -> new ItemStack(ModBlocks.TOWN_HALL))
                .title(Component.translatable("itemGroup.dordera"))
                .displayItems((parameters, output) -> {
                    // The tab order is the Town Hall, the markers in MARKERS order, the tokens in
                    // TOKENS order, and then the two spawn eggs.
                    output.accept(ModBlocks.TOWN_HALL);
                    for (Block marker : ModBlocks.MARKERS) {
                        output.accept(marker);
                    }
                    for (Item token : TOKENS) {
                        output.accept(token);
                    }
                    output.accept(SETTLER_SPAWN_EGG);
                    output.accept(NECROMANCER_SPAWN_EGG);
                })
                .build();
        // Only this call registers the tab, so the tab does not exist until init has run.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, TAB_KEY, tab);
    }
}
