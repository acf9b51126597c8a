// Stand-in for Minecraft's Text: a literal text, or a translation key shown through the lang files
// that the loader stand-in loaded.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public interface class_2561 {
    /** Translations by key, filled by the loader stand-in from each mod's en_us.json. */
    Map<String, String> LANGUAGE = new HashMap<>();

    static class_5250 method_43470(String text) {
        return new class_5250(text, false);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(key, true);
    }

    /** The literal text, or the translation key. */
    String content();

    boolean translatable();

    default String getString() {
        return translatable() ? LANGUAGE.getOrDefault(content(), content()) : content();
    }
}
