// Stand-in of the host: a copper chest's inventory (27 slots).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CopperChestBlockEntity extends ChestBlockEntity {
    public CopperChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.COPPER_CHEST, pos, state);
    }
}
