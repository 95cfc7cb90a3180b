// Stand-in of the host: what a renderer knows of an entity for one frame (nothing here).
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
