/*
 * Binds each of the mod's four entity types to a client-side renderer at client start. Settlers
 * and necromancers get their own renderers, while the risen zombie and risen skeleton reuse the
 * standard zombie and skeleton renderers.
 */
package dev.dordera.client;

import dev.dordera.registry.ModEntities;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;

public class DorderaClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        EntityRendererRegistry.register(ModEntities.SETTLER, SettlerRenderer::new);
        EntityRendererRegistry.register(ModEntities.NECROMANCER, NecromancerRenderer::new);
        EntityRendererRegistry.register(ModEntities.RISEN_ZOMBIE, ZombieRenderer::new);
        EntityRendererRegistry.register(ModEntities.RISEN_SKELETON, SkeletonRenderer::new);
    }
}
