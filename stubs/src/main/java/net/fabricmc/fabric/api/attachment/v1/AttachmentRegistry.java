// Stand-in of the host: where attachment types are made and registered.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

/**
 * Only a persistent codec can be set on this stub's builder; Fabric's builder also offers
 * initializers and copy-on-death options.
 */
public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    private AttachmentRegistry() {
    }

    public static <A> Builder<A> builder() {
        return new Builder<>();
    }

    /** Every registered type, in registration order. */
    public static Collection<AttachmentType<?>> types() {
        return Collections.unmodifiableCollection(TYPES.values());
    }

    public static final class Builder<A> {
        private @Nullable Codec<A> codec;

        private Builder() {
        }

        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        public AttachmentType<A> buildAndRegister(Identifier id) {
            if (TYPES.containsKey(id)) throw new IllegalArgumentException("Attachment type already registered: " + id);
            AttachmentType<A> type = new AttachmentType<>(id, codec);
            TYPES.put(id, type);
            return type;
        }
    }
}
