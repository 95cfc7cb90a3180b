// Stand-in of the host: a melon or pumpkin stem (no vanilla instance is needed here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StemBlock extends Block {
    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
