// Stand-in of the host: the render state of a humanoid mob.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {
}
