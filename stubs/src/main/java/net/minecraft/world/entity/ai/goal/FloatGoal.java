// Stand-in of the host: a mob in water rises to its surface.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
        mob.getNavigation().setCanFloat(true);
    }

    @Override
    public boolean canUse() {
        return mob.isInWater();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Moves the mob up directly; Minecraft's goal makes it jump on 80% of ticks.
        if (mob.isInWater()) mob.setPos(mob.getX(), mob.getY() + 0.2, mob.getZ());
    }
}
