// Stand-in of the host: a block with values for its properties.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final StateDefinition definition;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, StateDefinition definition, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.definition = definition;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        if (old.equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.intern(changed);
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(block.id());
    }

    public boolean isAir() {
        return block.properties().isAir;
    }

    public boolean isSolid() {
        return block.properties().solid;
    }

    public boolean isSolidRender() {
        return block.properties().canOcclude && block.properties().hasCollision;
    }

    public boolean canBeReplaced() {
        return block.properties().replaceable;
    }

    public boolean blocksMotion() {
        // Here every colliding block blocks motion; the game's check rests on solidity and leaves
        // out cobweb and bamboo sapling.
        return block.properties().hasCollision;
    }

    public boolean isLiquid() {
        return block.properties().liquid;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return ((BlockBehaviour) block).getCollisionShape(this, level, pos);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return ((BlockBehaviour) block).useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return ((BlockBehaviour) block).useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) {
        ((BlockBehaviour) block).onPlace(this, level, pos, oldState, moved);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moved) {
        ((BlockBehaviour) block).affectNeighborsAfterRemoval(this, level, pos, moved);
    }

    @Override
    public String toString() {
        // Prints the bare id, where the game prints the block as Block{id} ahead of the bracketed
        // values.
        String id = String.valueOf(block.id());
        if (values.isEmpty()) {
            return id;
        }
        StringJoiner joiner = new StringJoiner(",", id + "[", "]");
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            joiner.add(e.getKey().getName() + "=" + name(e.getKey(), e.getValue()));
        }
        return joiner.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
