// Stand-in of the host: an item that places its block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos at = context.getClickedPos();
        if (!level.getBlockState(at).canBeReplaced()) at = at.relative(context.getClickedFace());
        // Beds and doors face the way the player looks; other blocks face the player.
        Direction look = context.getHorizontalDirection();
        Direction facing = block instanceof BedBlock || block instanceof DoorBlock ? look : look.getOpposite();
        return place(level, context.getPlayer(), at, facing, context.getItemInHand());
    }

    /** Places the block at that spot with that facing; refused when the spot (or a second half's) is taken. */
    public InteractionResult place(Level level, @Nullable Player player, BlockPos at, Direction facing, ItemStack stack) {
        // Only replaceability is checked; the real item also needs the block to survive there and
        // no entity in the way.
        if (!level.getBlockState(at).canBeReplaced()) return InteractionResult.FAIL;
        if (block instanceof BedBlock && !level.getBlockState(at.relative(facing)).canBeReplaced()) return InteractionResult.FAIL;
        if (block instanceof DoorBlock && !level.getBlockState(at.above()).canBeReplaced()) return InteractionResult.FAIL;
        // Default state plus a facing; the real item asks the block for its placement state, which
        // sets more, such as a door's hinge.
        BlockState state = block.defaultBlockState();
        if (facing.getAxis() != Direction.Axis.Y) {
            if (state.hasProperty(HorizontalDirectionalBlock.FACING)) state = state.setValue(HorizontalDirectionalBlock.FACING, facing);
            if (state.hasProperty(BedBlock.FACING)) state = state.setValue(BedBlock.FACING, facing);
            if (state.hasProperty(DoorBlock.FACING)) state = state.setValue(DoorBlock.FACING, facing);
        }
        level.setBlock(at, state, 11);
        block.setPlacedBy(level, at, level.getBlockState(at), player, stack);
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
