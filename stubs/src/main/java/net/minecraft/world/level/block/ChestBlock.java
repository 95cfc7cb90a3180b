// Stand-in of the host: a chest; two side by side with the same facing join into a double chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

public class ChestBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
        builder.add(FACING, TYPE);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** Where the other half of a double chest lies: LEFT looks clockwise of its facing, RIGHT counter-clockwise. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** The chest's inventory; both halves joined for a double chest. */
    public static @Nullable Container getContainer(ChestBlock chest, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // ignoreBlocked goes unused, so a chest with something on top still yields its container,
        // unlike Minecraft.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity self)) {
            return null;
        }
        if (state.getValue(TYPE) == ChestType.SINGLE) {
            return self;
        }
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (other.is(chest) && other.getValue(TYPE) != ChestType.SINGLE && other.getValue(TYPE) != state.getValue(TYPE)
                && level.getBlockEntity(otherPos) instanceof ChestBlockEntity partner) {
            return state.getValue(TYPE) == ChestType.RIGHT ? new CompoundContainer(self, partner) : new CompoundContainer(partner, self);
        }
        return self;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Minecraft pairs chests in getStateForPlacement before the block is set; this stub pairs
        // afterwards and tries the LEFT pairing first.
        if (state.getValue(TYPE) != ChestType.SINGLE || (placer instanceof Player player && player.isSecondaryUseActive())) {
            return;
        }
        Direction facing = state.getValue(FACING);
        for (ChestType type : new ChestType[]{ChestType.LEFT, ChestType.RIGHT}) {
            BlockState joined = state.setValue(TYPE, type);
            BlockPos otherPos = pos.relative(getConnectedDirection(joined));
            BlockState other = level.getBlockState(otherPos);
            if (other.is(this) && other.getValue(TYPE) == ChestType.SINGLE && other.getValue(FACING) == facing) {
                level.setBlock(pos, joined, 3);
                level.setBlock(otherPos, other.setValue(TYPE, type == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT), 3);
                return;
            }
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        if (state.getValue(TYPE) == ChestType.SINGLE) {
            return;
        }
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (other.is(this) && other.getValue(TYPE) != ChestType.SINGLE) {
            level.setBlock(otherPos, other.setValue(TYPE, ChestType.SINGLE), 3);
        }
    }

    /** Opening the chest with a stack in hand: the stand-in moves the held stack in, as far as it fits. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        Container container = getContainer(this, state, level, pos, true);
        if (container == null) return InteractionResult.TRY_WITH_EMPTY_HAND;
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack slot = container.getItem(i);
            if (slot.isEmpty()) {
                container.setItem(i, stack.split(stack.getCount()));
            } else if (ItemStack.isSameItemSameComponents(slot, stack)) {
                int move = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(move);
                stack.shrink(move);
            }
        }
        container.setChanged();
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // No menu is opened, unlike Minecraft's chest.
        return InteractionResult.SUCCESS;
    }
}
