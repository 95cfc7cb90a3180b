// Stand-in of the host: the base of mob renderers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, S extends LivingEntityRenderState> extends LivingEntityRenderer<T, S> {
    protected MobRenderer(EntityRendererProvider.Context context, float shadowRadius) {
        super(context, shadowRadius);
    }
}
