/*
 * Draws the Necromancer with the stock humanoid model, leaving all drawing to the base renderer.
 * This class only hands out a fresh humanoid render state and names the one robe texture.
 */
package dev.dordera.client;

import dev.dordera.Dordera;
import dev.dordera.entity.NecromancerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;

/** Draws the Necromancer as a humanoid in his own robes. */
public class NecromancerRenderer extends HumanoidMobRenderer<NecromancerEntity, HumanoidRenderState> {
    /** A blank placeholder image for now. */
    private static final Identifier TEXTURE = Dordera.id("textures/entity/necromancer.png");

    public NecromancerRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius the base renderer draws under him.
        super(context, 0.5F);
    }

    @Override
    public HumanoidRenderState createRenderState() {
        return new HumanoidRenderState();
    }

    @Override
    public Identifier getTextureLocation(HumanoidRenderState state) {
        // The state is never read, so every Necromancer wears the same texture.
        return TEXTURE;
    }
}
