// Stand-in of the host: an item kind with its properties.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The item that places each block (filled by BlockItem). */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final boolean blockDescriptionPrefix;
    /** The entity a spawn egg makes, null for other items. */
    protected final EntityType<?> spawnEggType;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private Holder.Reference<Item> holder;

    public Item(Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.blockDescriptionPrefix = properties.blockDescriptionPrefix;
        this.spawnEggType = properties.spawnEgg;
        // Only food becomes a component; the real properties also turn stack size, rarity and
        // others into default components.
        if (properties.food != null) components.put(DataComponents.FOOD, properties.food);
    }

    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item == null ? Items.AIR : item;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    public String getDescriptionId() {
        if (blockDescriptionPrefix && this instanceof BlockItem blockItem) {
            return blockItem.getBlock().getDescriptionId();
        }
        // Without an id the key comes from the registry and then a fixed fallback; the real item
        // requires the id in its properties and fails to construct without it.
        Identifier key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }

    public Component getName(ItemStack stack) {
        return getName();
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        if (holder == null) holder = Holder.Reference.inRegistry(BuiltInRegistries.ITEM, this);
        return holder;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key != null ? key.toString() : id != null ? id.identifier().toString() : "unregistered";
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private FoodProperties food;
        private boolean blockDescriptionPrefix;
        private EntityType<?> spawnEgg;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        /**
         * Rarity is ignored; the real properties store it as the item's rarity component.
         */
        public Properties rarity(Rarity rarity) {
            return this;
        }

        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEgg = type;
            return this;
        }
    }
}
