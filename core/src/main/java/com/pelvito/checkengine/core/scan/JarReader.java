/*
 * Reads a mod jar's metadata and turns it into a ModJar: its kind, its declared mods with their
 * dependencies, and the mods bundled inside it. Every lookup goes through an Entries function. For
 * a file on disk it reads from an open ZipFile; for a bundled jar it reads from a map of entries
 * kept from the inner zip's bytes, so both paths share the same logic in read(Entries, boolean).
 * The kind is chosen by which metadata file exists: NeoForge first, then Forge, then Fabric,
 * otherwise whether there is any code at all. Bundled jars named by Fabric's "jars" list or by
 * jarjar metadata are read the same way. Their mods and their own bundled mods are flattened into
 * one nested list.
 */
package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.json.Json;
import com.pelvito.checkengine.core.model.Dependency;
import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.model.Side;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads what a mod jar declares: its kind, its own mods and the mods bundled inside it. A
 * .jar.disabled file reads like the jar it was.
 */
public final class JarReader {

    /**
     * Paths of entries inside the zip. When a jar has both TOML files, only the NeoForge one is
     * read.
     */
    static final String NEOFORGE_TOML = "META-INF/neoforge.mods.toml";
    static final String FORGE_TOML = "META-INF/mods.toml";
    static final String FABRIC_JSON = "fabric.mod.json";
    static final String JARJAR = "META-INF/jarjar/metadata.json";
    static final String MANIFEST = "META-INF/MANIFEST.MF";

    /** The entries a bundled jar is read for, besides the jars bundled in it. */
    private static final Set<String> WANTED = Set.of(NEOFORGE_TOML, FORGE_TOML, FABRIC_JSON, JARJAR, MANIFEST);

    private JarReader() {
    }

    /** An entry's bytes by name, null when the jar has no such entry. */
    private interface Entries {
        byte[] get(String name) throws IOException;
    }

    /**
     * error stays null unless a TOML file had parse errors and still gave no mods.
     */
    private record Read(ModJar.Kind kind, List<ModInfo> mods, List<ModInfo> nested, String error) {
    }

    /** Never throws: a file that can't be read as a zip comes back BROKEN with the reason. */
    public static ModJar read(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // A manifest or any .class entry counts as code, which separates LIBRARY from UNKNOWN
            // when there is no mod metadata.
            boolean code = zip.getEntry(MANIFEST) != null
                    || zip.stream().anyMatch(e -> e.getName().endsWith(".class"));
            // The lookup reads entries lazily from the open ZipFile, so all reading has to finish
            // inside this try before the zip closes.
            Read r = read(name -> {
                ZipEntry e = zip.getEntry(name);
                if (e == null) return null;
                try (InputStream in = zip.getInputStream(e)) {
                    return in.readAllBytes();
                }
            }, code);
            return new ModJar(jar, r.kind(), r.mods(), r.nested(), r.error());
        } catch (IOException | RuntimeException e) {
            // This also catches the IllegalArgumentException from tomlMods for a [[mods]] entry
            // with no modId. A message-less exception falls back to toString, so a BROKEN jar
            // always carries some reason text.
            return new ModJar(jar, ModJar.Kind.BROKEN, List.of(), List.of(),
                    e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** A jar bundled inside another, from its bytes. */
    private static Read bundled(byte[] bytes) throws IOException {
        // Only metadata entries and inner .jar entries are held in memory, which is enough for
        // read to find both the metadata and any deeper bundled jars.
        Map<String, byte[]> kept = new HashMap<>();
        boolean code = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // The same code test as for a jar on disk.
                if (name.endsWith(".class") || name.equals(MANIFEST)) code = true;
                if (WANTED.contains(name) || name.endsWith(".jar")) kept.put(name, in.readAllBytes());
            }
        }
        return read(kept::get, code);
    }

    private static Read read(Entries jar, boolean code) throws IOException {
        ModJar.Kind kind;
        List<ModInfo> mods = new ArrayList<>();
        String error = null;
        // The Forge file is not even fetched when a NeoForge file is present.
        byte[] neo = jar.get(NEOFORGE_TOML);
        byte[] forge = neo == null ? jar.get(FORGE_TOML) : null;
        byte[] fabric = jar.get(FABRIC_JSON);
        List<String> inside = new ArrayList<>();
        if (neo != null || forge != null) {
            kind = neo != null ? ModJar.Kind.NEOFORGE : ModJar.Kind.FORGE;
            // tomlj collects syntax errors in the result instead of throwing, so a partly broken
            // file can still give mods.
            TomlParseResult toml = Toml.parse(text(neo != null ? neo : forge));
            mods.addAll(tomlMods(toml, jarVersion(jar)));
            // Errors are reported only when no mod came out. A file with errors that still parsed
            // some mods counts as fine.
            if (mods.isEmpty() && toml.hasErrors()) {
                error = (neo != null ? NEOFORGE_TOML : FORGE_TOML) + ": " + toml.errors().get(0).getMessage();
            }
        } else if (fabric != null) {
            kind = ModJar.Kind.FABRIC;
            Map<String, Object> json = Json.parseObject(text(fabric));
            mods.add(fabricMod(json));
            // Fabric names its bundled jars in the same file.
            if (json.get("jars") instanceof List<?> list) {
                for (Object o : list) {
                    if (o instanceof Map<?, ?> m && m.get("file") instanceof String f) inside.add(f);
                }
            }
        } else {
            // With no metadata file, any .class or manifest makes it a LIBRARY; otherwise it is
            // UNKNOWN.
            kind = code ? ModJar.Kind.LIBRARY : ModJar.Kind.UNKNOWN;
        }

        // jarjar metadata is checked for every kind, and its paths are added after any Fabric
        // ones.
        byte[] jarjar = jar.get(JARJAR);
        if (jarjar != null && Json.parseObject(text(jarjar)).get("jars") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m && m.get("path") instanceof String p) inside.add(p);
            }
        }
        List<ModInfo> nested = new ArrayList<>();
        for (String path : inside) {
            byte[] bytes = jar.get(path);
            // A listed path the jar doesn't actually contain is skipped.
            if (bytes == null) continue;
            try {
                // bundled recurses through read, so mods bundled at any depth end up in this one
                // flat list.
                Read r = bundled(bytes);
                nested.addAll(r.mods());
                nested.addAll(r.nested());
            } catch (IOException | RuntimeException unreadable) {
                // A bundled jar that can't be read adds no mods.
            }
        }
        return new Read(kind, List.copyOf(mods), List.copyOf(nested), error);
    }

    /** The [[mods]] of a Forge or NeoForge file, each with its [[dependencies.<id>]]. */
    private static List<ModInfo> tomlMods(TomlTable toml, String jarVersion) {
        List<ModInfo> out = new ArrayList<>();
        // If "mods" is missing or is not an array of tables, the jar gets no mods and no error
        // here.
        TomlArray mods = toml.get(List.of("mods")) instanceof TomlArray a ? a : null;
        if (mods == null) return out;
        TomlTable deps = toml.get(List.of("dependencies")) instanceof TomlTable t ? t : null;
        for (int i = 0; i < mods.size(); i++) {
            if (!(mods.get(i) instanceof TomlTable mod)) continue;
            String id = string(mod, "modId");
            // The loader refuses the whole file; read() makes the jar broken.
            if (id == null) throw new IllegalArgumentException("a [[mods]] entry has no modId");
            String version = string(mod, "version");
            // The metadata may leave the version to the jar's manifest.
            if ("${file.jarVersion}".equals(version) && jarVersion != null) version = jarVersion;
            List<Dependency> list = new ArrayList<>();
            // The id is looked up as a single key, so an id containing dots is not split into
            // nested tables.
            if (deps != null && deps.get(List.of(id)) instanceof TomlArray a) {
                for (int j = 0; j < a.size(); j++) {
                    // Dependency entries with no modId are dropped.
                    if (a.get(j) instanceof TomlTable d && string(d, "modId") != null) list.add(dependency(d));
                }
            }
            out.add(new ModInfo(id, version, string(mod, "displayName"), List.copyOf(list)));
        }
        return out;
    }

    /** NeoForge says type = "required" and the like; Forge says mandatory = true or false. */
    private static Dependency dependency(TomlTable d) {
        String type = string(d, "type");
        Dependency.Type t;
        if (type != null) {
            t = switch (type.toLowerCase(Locale.ROOT)) {
                case "optional" -> Dependency.Type.OPTIONAL;
                case "incompatible" -> Dependency.Type.INCOMPATIBLE;
                case "discouraged" -> Dependency.Type.DISCOURAGED;
                // Any other value, "required" included, counts as required.
                default -> Dependency.Type.REQUIRED;
            };
        } else {
            // Only a literal false gives OPTIONAL. A missing mandatory key, or true, counts as
            // required.
            t = Boolean.FALSE.equals(d.get(List.of("mandatory"))) ? Dependency.Type.OPTIONAL : Dependency.Type.REQUIRED;
        }
        return new Dependency(string(d, "modId"), t, string(d, "versionRange"), side(string(d, "side")));
    }

    /** "BOTH" and anything else read as UNKNOWN: no side value stands for both. */
    private static Side side(String side) {
        if (side == null) return Side.UNKNOWN;
        return switch (side.toUpperCase(Locale.ROOT)) {
            case "CLIENT" -> Side.CLIENT;
            case "SERVER" -> Side.SERVER;
            default -> Side.UNKNOWN;
        };
    }

    private static ModInfo fabricMod(Map<String, Object> json) {
        List<Dependency> deps = new ArrayList<>();
        fabricDeps(deps, json.get("depends"), Dependency.Type.REQUIRED);
        fabricDeps(deps, json.get("recommends"), Dependency.Type.OPTIONAL);
        fabricDeps(deps, json.get("suggests"), Dependency.Type.OPTIONAL);
        fabricDeps(deps, json.get("breaks"), Dependency.Type.INCOMPATIBLE);
        fabricDeps(deps, json.get("conflicts"), Dependency.Type.DISCOURAGED);
        // A missing id becomes the text "null" through String.valueOf. A non-string version or
        // name becomes null.
        return new ModInfo(String.valueOf(json.get("id")), json.get("version") instanceof String v ? v : null,
                json.get("name") instanceof String n ? n : null, List.copyOf(deps));
    }

    /** Fabric's ranges are kept as written; several are joined with " || ". */
    private static void fabricDeps(List<Dependency> out, Object map, Dependency.Type type) {
        if (!(map instanceof Map<?, ?> m)) return;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            // Example: "minecraft": [">=1.20", "<1.19"] gives ">=1.20 || <1.19". A plain value is
            // turned into text, and a JSON null gives no range.
            String range = e.getValue() instanceof List<?> l
                    ? String.join(" || ", l.stream().map(String::valueOf).toList())
                    : e.getValue() == null ? null : String.valueOf(e.getValue());
            out.add(new Dependency(String.valueOf(e.getKey()), type, range, Side.UNKNOWN));
        }
    }

    /** The manifest's Implementation-Version, or null. */
    private static String jarVersion(Entries jar) throws IOException {
        byte[] mf = jar.get(MANIFEST);
        if (mf == null) return null;
        // A manifest without that attribute gives null, which leaves any "${file.jarVersion}"
        // placeholder in place.
        return new Manifest(new ByteArrayInputStream(mf)).getMainAttributes().getValue("Implementation-Version");
    }

    private static String string(TomlTable t, String key) {
        // A key holding a number, boolean or table reads as null, as if it were absent.
        return t.get(List.of(key)) instanceof String s ? s : null;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
