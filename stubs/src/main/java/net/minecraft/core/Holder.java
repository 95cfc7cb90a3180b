// Stand-in of the host: a reference to a value, maybe with its registry key.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(ResourceKey<T> key);

    boolean is(TagKey<T> tag);

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        public boolean is(ResourceKey<T> key) {
            return false;
        }

        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** A value with a key; the key of a registry value is looked up when first asked. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;
        private ResourceKey<T> key;

        private Reference(Registry<T> registry, ResourceKey<T> key, T value) {
            this.registry = registry;
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> of(ResourceKey<T> key, T value) {
            return new Reference<>(null, key, value);
        }

        public static <T> Reference<T> inRegistry(Registry<T> registry, T value) {
            return new Reference<>(registry, null, value);
        }

        /** Null while the value is not registered. */
        public ResourceKey<T> key() {
            // Vanilla throws IllegalStateException when a reference has no bound key; this stub
            // instead looks the value up in its registry and gives null until it is found.
            if (key == null && registry != null) {
                Identifier id = registry.getKey(value);
                if (id != null) {
                    key = ResourceKey.create(registry.key(), id);
                }
            }
            return key;
        }

        public T value() {
            return value;
        }

        public boolean is(ResourceKey<T> k) {
            return k.equals(key());
        }

        public boolean is(TagKey<T> tag) {
            ResourceKey<T> k = key();
            return k != null && tag.contains(k.identifier());
        }

        @Override
        public String toString() {
            return "Reference{" + key() + "=" + value + "}";
        }
    }
}
