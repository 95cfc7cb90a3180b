/*
 * Draws a settler with the stock humanoid model, leaving all drawing to the base renderer. This
 * class only hands out a fresh humanoid render state and names the one settler skin.
 */
package dev.dordera.client;

import dev.dordera.Dordera;
import dev.dordera.entity.SettlerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;

/** Draws a settler as a plain humanoid with the settler skin. */
public class SettlerRenderer extends HumanoidMobRenderer<SettlerEntity, HumanoidRenderState> {
    /** A blank placeholder image for now. */
    private static final Identifier TEXTURE = Dordera.id("textures/entity/settler.png");

    public SettlerRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius the base renderer draws under each settler.
        super(context, 0.5F);
    }

    @Override
    public HumanoidRenderState createRenderState() {
        return new HumanoidRenderState();
    }

    @Override
    public Identifier getTextureLocation(HumanoidRenderState state) {
        // The state is never read, so all settlers share one skin.
        return TEXTURE;
    }
}
