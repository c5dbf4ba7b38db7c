// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reads the tags of one registry from the data packs, as the server does when it starts. */
public class TagLoader<T> {
    private final Function<ResourceLocation, Optional<T>> idToValue;
    private final String directory;

    public TagLoader(Function<ResourceLocation, Optional<T>> idToValue, String directory) {
        this.idToValue = idToValue;
        this.directory = directory;
    }

    /**
     * Each tag's values. A pack's file adds its "values" to what the packs before it listed, or
     * with "replace" takes their place; "#id" stands for another tag's values. A tag that names
     * something that isn't there (unless "required": false) is left out, as the game leaves it out.
     */
    public Map<ResourceLocation, List<T>> loadAndBuild(ResourceManager resources) {
        Map<ResourceLocation, List<JsonElement>> entries = new HashMap<>();
        resources.listResourceStacks(directory, id -> id.m_135815_().endsWith(".json")).forEach((file, stack) -> {
            List<JsonElement> values = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader in = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    values.addAll(json.getAsJsonArray("values").asList());
                } catch (IOException | RuntimeException e) {
                    System.out.println("[server] couldn't read tag file " + file + ": " + e);
                }
            }
            String path = file.m_135815_();
            entries.put(new ResourceLocation(file.m_135827_(), path.substring(directory.length() + 1, path.length() - ".json".length())), values);
        });
        Map<ResourceLocation, List<T>> built = new HashMap<>();
        for (ResourceLocation tag : entries.keySet()) {
            try {
                build(tag, entries, built);
            } catch (RuntimeException e) {
                System.out.println("[server] couldn't load tag #" + tag + ": " + e);
            }
        }
        built.values().removeIf(Objects::isNull);
        return built;
    }

    /** The tag's values, or null when it is left out. */
    private List<T> build(ResourceLocation tag, Map<ResourceLocation, List<JsonElement>> entries, Map<ResourceLocation, List<T>> built) {
        if (built.containsKey(tag) || !entries.containsKey(tag)) return built.get(tag);
        // Null while it is built, so a tag that takes itself in is left out.
        built.put(tag, null);
        Set<T> values = new LinkedHashSet<>();
        for (JsonElement entry : entries.get(tag)) {
            JsonObject o = entry.isJsonObject() ? entry.getAsJsonObject() : null;
            String id = o != null ? o.get("id").getAsString() : entry.getAsString();
            Collection<T> found = id.startsWith("#") ? build(new ResourceLocation(id.substring(1)), entries, built)
                    : idToValue.apply(new ResourceLocation(id)).map(List::of).orElse(null);
            if (found != null) {
                values.addAll(found);
            } else if (o == null || !o.has("required") || o.get("required").getAsBoolean()) {
                System.out.println("[server] couldn't load tag #" + tag + ": it names " + id + ", which isn't there");
                return null;
            }
        }
        built.put(tag, List.copyOf(values));
        return built.get(tag);
    }
}
