// Stand-in of the host: a sapling (it does not grow in the stand-in).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SaplingBlock extends Block {
    public SaplingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
