// Stand-in of the host: the point of interest kinds (a bed head is HOME).
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class PoiTypes {
    private static final ResourceKey<? extends Registry<PoiType>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("point_of_interest_type"));
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("home"));
    static final Holder<PoiType> HOME_TYPE = Holder.Reference.of(HOME, new PoiType(1));

    private PoiTypes() {
    }
}
