// Stand-in of the host: a two-block bed; the foot faces its head, the head is a HOME point.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(PART, BedPart.FOOT)
                .setValue(OCCUPIED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
        builder.add(FACING, PART, OCCUPIED);
    }

    /** The other half of a bed at pos. */
    public static BlockPos otherHalf(BlockState state, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        return state.getValue(PART) == BedPart.FOOT ? pos.relative(facing) : pos.relative(facing.getOpposite());
    }

    private boolean isPartner(BlockState state, BlockState other) {
        return other.is(this) && other.getValue(PART) != state.getValue(PART) && other.getValue(FACING) == state.getValue(FACING);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (state.getValue(PART) == BedPart.FOOT) {
            level.setBlock(pos.relative(state.getValue(FACING)), state.setValue(PART, BedPart.HEAD), 3);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        // Both halves show the same OCCUPIED value.
        BlockPos other = otherHalf(state, pos);
        BlockState partner = level.getBlockState(other);
        // Vanilla keeps both halves' OCCUPIED in step, and removes a lone half, in updateShape on
        // neighbour updates. This stub does it here and in affectNeighborsAfterRemoval, because
        // its setBlock sends no neighbour updates.
        if (isPartner(state, partner) && partner.getValue(OCCUPIED) != state.getValue(OCCUPIED)) {
            level.setBlock(other, partner.setValue(OCCUPIED, state.getValue(OCCUPIED)), 3);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        BlockPos other = otherHalf(state, pos);
        if (isPartner(state, level.getBlockState(other))) {
            level.setBlock(other, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (state.getValue(PART) != BedPart.HEAD) {
            pos = pos.relative(state.getValue(FACING));
            state = level.getBlockState(pos);
            if (!state.is(this)) {
                return InteractionResult.CONSUME;
            }
        }
        // Only daylight and occupancy stop sleep here. Vanilla also checks the distance to the bed
        // and nearby monsters, and whether beds work in the dimension; where they do not, the bed
        // explodes.
        if (!level.isDarkOutside()) {
            player.sendOverlayMessage(Component.translatable("block.minecraft.bed.no_sleep"));
        } else if (state.getValue(OCCUPIED)) {
            player.sendOverlayMessage(Component.translatable("block.minecraft.bed.occupied"));
        } else {
            player.startSleeping(pos);
        }
        return InteractionResult.SUCCESS;
    }
}
