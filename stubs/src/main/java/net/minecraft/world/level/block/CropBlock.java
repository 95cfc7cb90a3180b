// Stand-in of the host: a crop with an age 0-7; ripe it gives its produce and seeds.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final int MAX_AGE = 7;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
        builder.add(AGE);
    }

    public final boolean isMaxAge(BlockState state) {
        return state.getValue(AGE) >= MAX_AGE;
    }

    @Override
    public net.minecraft.world.item.Item asItem() {
        return Items.WHEAT_SEEDS;
    }

    @Override
    protected List<ItemStack> getDropsFor(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        if (isMaxAge(state)) {
            drops.add(new ItemStack(Items.WHEAT));
            // Minecraft rolls the wheat loot table, where fortune raises the seed count; this stub
            // gives a flat one to three seeds.
            drops.add(new ItemStack(Items.WHEAT_SEEDS, 1 + level.getRandom().nextInt(3)));
        } else {
            drops.add(new ItemStack(Items.WHEAT_SEEDS));
        }
        return drops;
    }
}
