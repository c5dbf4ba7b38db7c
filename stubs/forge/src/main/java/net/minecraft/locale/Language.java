// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import host.ClassPath;

/** English only: every assets/NAMESPACE/lang/en_us.json on the class path, read once. */
public final class Language {
    private static final Pattern FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Language instance;

    private final Map<String, String> strings = new HashMap<>();

    private Language() {
        for (Path entry : ClassPath.entries()) {
            for (String name : ClassPath.files(entry)) {
                if (!FILE.matcher(name).matches()) continue;
                String json = new String(ClassPath.read(entry, name), StandardCharsets.UTF_8);
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                    strings.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
    }

    /** getInstance */
    public static synchronized Language m_128107_() {
        if (instance == null) instance = new Language();
        return instance;
    }

    /** getOrDefault: a key with no text reads as the key itself, as in the game. */
    public String m_6834_(String key) {
        return strings.getOrDefault(key, key);
    }
}
