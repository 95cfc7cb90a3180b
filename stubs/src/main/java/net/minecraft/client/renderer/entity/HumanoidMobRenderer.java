// Stand-in of the host: the base of renderers of mobs shaped like people.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState> extends MobRenderer<T, S> {
    protected HumanoidMobRenderer(EntityRendererProvider.Context context, float shadowRadius) {
        super(context, shadowRadius);
    }
}
