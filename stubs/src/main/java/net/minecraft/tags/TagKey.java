// Stand-in of the host: a named tag of a registry; members read from data/<ns>/tags/<registry>/<path>.json.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<String, Set<Identifier>> RESOLVED = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the value with this id is in the tag (directly or through a #tag reference). */
    public boolean contains(Identifier valueId) {
        // The game's TagKey has no such lookup; here membership is read from the tag's JSON files
        // and cached.
        return members(registry.identifier().getPath(), location, new HashSet<>()).contains(valueId);
    }

    private static Set<Identifier> members(String dir, Identifier tag, Set<Identifier> visiting) {
        String cacheKey = dir + " " + tag;
        Set<Identifier> cached = RESOLVED.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Set<Identifier> out = new HashSet<>();
        if (!visiting.add(tag)) {
            return out; // a reference cycle: stop here
        }
        String file = "data/" + tag.getNamespace() + "/tags/" + dir + "/" + tag.getPath() + ".json";
        for (JsonObject json : ModLoader.readAll(file)) {
            if (json.has("replace") && json.get("replace").getAsBoolean()) {
                out.clear();
            }
            for (JsonElement e : json.getAsJsonArray("values")) {
                // Entries count whatever their required flag; the game skips optional ids that are
                // not registered.
                String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (id.startsWith("#")) {
                    out.addAll(members(dir, Identifier.parse(id.substring(1)), visiting));
                } else {
                    out.add(Identifier.parse(id));
                }
            }
        }
        visiting.remove(tag);
        RESOLVED.put(cacheKey, out);
        return out;
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
