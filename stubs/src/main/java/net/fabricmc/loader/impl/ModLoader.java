// Stand-in of the host: the mod loader; reads every fabric.mod.json on the classpath and runs entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class ModLoader {
    private static List<JsonObject> mods;

    private ModLoader() {
    }

    private static synchronized List<JsonObject> mods() {
        if (mods == null) {
            mods = readAll("fabric.mod.json");
        }
        return mods;
    }

    /** The JSON object of every copy of this resource on the classpath, in classpath order. */
    public static List<JsonObject> readAll(String resource) {
        List<JsonObject> found = new ArrayList<>();
        try {
            Enumeration<URL> urls = ModLoader.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    found.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    public static List<String> modIds() {
        return mods().stream().map(m -> m.get("id").getAsString()).toList();
    }

    /** Creates each entrypoint of the key ("main" or "client") of every mod and calls it. */
    public static void runEntrypoints(String key) {
        for (JsonObject mod : mods()) {
            JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points == null || !points.has(key)) {
                continue;
            }
            for (JsonElement e : points.getAsJsonArray(key)) {
                // The adapter field of an object entry is ignored here, while Fabric uses it to
                // pick the language adapter.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                Object entry;
                try {
                    // Only a class name with a no-arg constructor works here; Fabric's default
                    // adapter also accepts Class::field and Class::method references.
                    entry = Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, ex);
                }
                if (key.equals("client")) {
                    ((ClientModInitializer) entry).onInitializeClient();
                } else {
                    ((ModInitializer) entry).onInitialize();
                }
            }
        }
    }
}
