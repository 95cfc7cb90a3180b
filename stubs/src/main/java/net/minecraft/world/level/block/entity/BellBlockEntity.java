// Stand-in of the host: a bell's block entity (shakes for a while after a ring).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BellBlockEntity extends BlockEntity {
    private static final int DURATION = 50;
    public int ticks;
    public boolean shaking;
    @Nullable
    public Direction clickDirection;

    public BellBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BELL, pos, state);
    }

    public void onHit(@Nullable Direction direction) {
        this.clickDirection = direction;
        this.ticks = 0;
        this.shaking = true;
    }

    public void tick() {
        if (shaking && ++ticks >= DURATION) {
            shaking = false;
            ticks = 0;
        }
    }
}
