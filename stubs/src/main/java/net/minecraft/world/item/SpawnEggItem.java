// Stand-in of the host: an egg that spawns its entity type where it is used.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide() || spawnEggType == null) return InteractionResult.PASS;
        BlockPos pos = context.getClickedPos();
        // On a replaceable block (grass, air) the entity stands in it; otherwise on the clicked face.
        BlockPos at = level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(context.getClickedFace());
        Entity entity = spawnEggType.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (entity == null) return InteractionResult.FAIL;
        entity.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, context.getRotation() + 180.0F, 0.0F);
        if (!level.addFreshEntity(entity)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
