// Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath, creates the classes
// listed under an entrypoint key, and loads each mod's English lang file for the game's texts.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;

final class ClasspathLoader implements FabricLoader {
    static final ClasspathLoader INSTANCE = new ClasspathLoader();

    private final ClassLoader classLoader = ClasspathLoader.class.getClassLoader();
    private final List<JsonObject> mods = new ArrayList<>();

    private ClasspathLoader() {
        try {
            for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    mods.add(read(in).getAsJsonObject());
                }
            }
            for (JsonObject mod : mods) {
                InputStream lang = classLoader.getResourceAsStream("assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
                if (lang == null) continue;
                try (lang) {
                    // A key from a later mod replaces the same key from an earlier one.
                    for (Map.Entry<String, JsonElement> entry : read(lang).getAsJsonObject().entrySet()) {
                        class_2561.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonElement read(InputStream in) {
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    @Override
    public Path getGameDir() {
        return Paths.get("").toAbsolutePath();
    }

    @Override
    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) continue;
            // Only class-name strings work here; Fabric Loader also accepts objects with adapter
            // and value.
            for (JsonElement name : all.getAsJsonArray(key)) {
                try {
                    Class<?> cls = Class.forName(name.getAsString(), true, classLoader);
                    // A new instance on every call, whereas Fabric Loader creates each entrypoint
                    // once and returns that same object again.
                    entrypoints.add(type.cast(cls.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create entrypoint " + name.getAsString(), e);
                }
            }
        }
        return entrypoints;
    }
}
