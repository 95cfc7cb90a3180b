// Stand-in of the host: the English texts, from every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.fabricmc.loader.impl.ModLoader;

public final class Language {
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    private Language() {
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        namespaces.addAll(ModLoader.modIds());
        for (String ns : namespaces) {
            for (JsonObject file : ModLoader.readAll("assets/" + ns + "/lang/en_us.json")) {
                for (Map.Entry<String, JsonElement> e : file.entrySet()) {
                    texts.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    /** The text of the key, or the key itself when unknown. */
    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }
}
