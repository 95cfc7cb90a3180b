// Stand-in of the host: makes the renderer of an entity type.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are made with (nothing here: the stand-in draws nothing). */
    class Context {
        public Context() {
        }
    }
}
