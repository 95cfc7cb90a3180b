// Stand-in of the host: keeps the renderer provider of each entity type; the host makes each renderer once.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?, ?>> RENDERERS = new LinkedHashMap<>();

    private EntityRendererRegistry() {
    }

    public static <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Makes the renderer of every registered type not made yet, and returns all of them by type. */
    public static Map<EntityType<?>, EntityRenderer<?, ?>> createAll(EntityRendererProvider.Context context) {
        PROVIDERS.forEach((type, provider) -> RENDERERS.computeIfAbsent(type, t -> provider.create(context)));
        return Collections.unmodifiableMap(RENDERERS);
    }
}
