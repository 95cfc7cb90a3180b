// Stand-in of the host: the item frame item, which hangs a frame on the clicked face.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;

public class ItemFrameItem extends Item {
    public ItemFrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Direction face = context.getClickedFace();
        BlockPos at = context.getClickedPos().relative(face);
        // The real item checks instead that the frame survives there: solid support and no
        // overlapping hanging entity.
        if (!context.getLevel().getBlockState(at).canBeReplaced()) return InteractionResult.FAIL;
        if (!context.getLevel().addFreshEntity(new ItemFrame(context.getLevel(), at, face))) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
