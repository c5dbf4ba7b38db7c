package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.PropertiesFile;
import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.version.ModVersion;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The pack as one launch saw it: each mod's name, version and jar, and the Minecraft and loader
 * versions. Kept as a .properties file; {@link #FILE} is the last launch that worked.
 */
public final class PackSnapshot {

    public static final String FILE = "last-good-launch.properties";

    /** One mod: display name, version and the jar's file name. */
    public record Entry(String name, String version, String file) {
    }

    private final String time;
    private final String minecraft;
    private final String loader;
    private final Map<String, Entry> mods;

    private PackSnapshot(String time, String minecraft, String loader, Map<String, Entry> mods) {
        this.time = time;
        this.minecraft = minecraft;
        this.loader = loader;
        this.mods = mods;
    }

    /**
     * The jars' own mods (not the ones bundled inside), taken now. Jars are read in file-name
     * order, and the first jar with an id keeps it.
     */
    public static PackSnapshot of(List<ModJar> jars, ScanOptions options) {
        Map<String, Entry> mods = new TreeMap<>();
        List<ModJar> sorted = new ArrayList<>(jars);
        sorted.sort(Comparator.comparing(ModJar::fileName));
        for (ModJar j : sorted) {
            for (ModInfo m : j.mods()) {
                mods.putIfAbsent(m.modId(), new Entry(m.name(), m.version(), j.fileName()));
            }
        }
        return new PackSnapshot(LocalDateTime.now().withNano(0).toString(),
                options == null ? null : options.minecraftVersion(),
                options == null ? null : options.loaderVersion(), mods);
    }

    /** The last good launch in the checkengine folder, or null when there is none. */
    public static PackSnapshot load(Path checkEngineFolder) {
        return load(checkEngineFolder, FILE);
    }

    /** Null when the file is absent or can't be read. */
    public static PackSnapshot load(Path folder, String fileName) {
        Path file = folder.resolve(fileName);
        if (!Files.isRegularFile(file)) return null;
        Properties p;
        try {
            p = read(file);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        Map<String, Entry> mods = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            // mod.<id>.file marks one mod; its name and version sit beside it.
            if (key.startsWith("mod.") && key.endsWith(".file")) {
                String id = key.substring(4, key.length() - 5);
                mods.put(id, new Entry(p.getProperty("mod." + id + ".name", id),
                        p.getProperty("mod." + id + ".version"), p.getProperty(key)));
            }
        }
        return new PackSnapshot(p.getProperty("time"), p.getProperty("minecraft"), p.getProperty("loader"), mods);
    }

    /**
     * The launch's stamp in epoch milliseconds as {@link #save(Path, String, long)} wrote it;
     * a snapshot without one gives its file's modified time.
     */
    public static long startedAt(Path snapshotFile) throws IOException {
        String started = read(snapshotFile).getProperty("started");
        try {
            if (started != null) return Long.parseLong(started.strip());
        } catch (NumberFormatException unreadable) {
            // falls back to the modified time
        }
        return Files.getLastModifiedTime(snapshotFile).toMillis();
    }

    public void save(Path folder, String fileName) throws IOException {
        write(folder, fileName, null);
    }

    /** Saves with the launch's stamp, which {@link #startedAt} gives back. */
    public void save(Path folder, String fileName, long startedAt) throws IOException {
        write(folder, fileName, startedAt);
    }

    private void write(Path folder, String fileName, Long startedAt) throws IOException {
        Properties p = new Properties();
        if (time != null) p.setProperty("time", time);
        if (startedAt != null) p.setProperty("started", Long.toString(startedAt));
        if (minecraft != null) p.setProperty("minecraft", minecraft);
        if (loader != null) p.setProperty("loader", loader);
        mods.forEach((id, e) -> {
            if (e.name() != null) p.setProperty("mod." + id + ".name", e.name());
            if (e.version() != null) p.setProperty("mod." + id + ".version", e.version());
            p.setProperty("mod." + id + ".file", String.valueOf(e.file()));
        });
        Files.createDirectories(folder);
        try (Writer out = Files.newBufferedWriter(folder.resolve(fileName), StandardCharsets.UTF_8)) {
            PropertiesFile.store(p, out, "Check Engine: the mods of one launch");
        }
    }

    private static Properties read(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    /** Mods by id. */
    public Map<String, Entry> mods() {
        return mods;
    }

    /** ISO local date-time of the launch. */
    public String time() {
        return time;
    }

    public String minecraft() {
        return minecraft;
    }

    public String loader() {
        return loader;
    }

    /**
     * What changed from this snapshot to a newer one: Minecraft and the loader first (only when
     * both snapshots know the version), then updated, added and removed mods, each by name.
     * A version with an unresolved ${...} placeholder counts as unchanged while the jar keeps its
     * file name (as GoBack judges it: a new name is always a real change), and is never a downgrade.
     */
    public Changes changesTo(PackSnapshot newer) {
        List<Changes.Change> out = new ArrayList<>();
        version(out, "minecraft", "Minecraft", minecraft, newer.minecraft, true);
        // Forge's and NeoForge's versions don't compare: a move from one to the other goes back nothing.
        String loaderName = ScanOptions.loaderFor(newer.minecraft);
        version(out, "loader", loaderName, loader, newer.loader, loaderName.equals(ScanOptions.loaderFor(minecraft)));
        List<Changes.Change> updated = new ArrayList<>();
        List<Changes.Change> added = new ArrayList<>();
        List<Changes.Change> removed = new ArrayList<>();
        for (Map.Entry<String, Entry> e : newer.mods.entrySet()) {
            Entry now = e.getValue();
            Entry then = mods.get(e.getKey());
            if (then == null) {
                added.add(new Changes.Change(Changes.Type.ADDED, e.getKey(), now.name(), now.file(),
                        null, now.version(), false));
            } else if (!Objects.equals(then.version(), now.version())) {
                boolean unresolved = placeholder(then.version()) || placeholder(now.version());
                if (unresolved && Objects.equals(then.file(), now.file())) continue;
                updated.add(new Changes.Change(Changes.Type.UPDATED, e.getKey(), now.name(), now.file(),
                        then.version(), now.version(), !unresolved && older(now.version(), then.version())));
            }
        }
        for (Map.Entry<String, Entry> e : mods.entrySet()) {
            if (!newer.mods.containsKey(e.getKey())) {
                Entry then = e.getValue();
                removed.add(new Changes.Change(Changes.Type.REMOVED, e.getKey(), then.name(), then.file(),
                        then.version(), null, false));
            }
        }
        Comparator<Changes.Change> byName = Comparator.comparing(c -> String.valueOf(c.name()),
                String.CASE_INSENSITIVE_ORDER);
        updated.sort(byName);
        added.sort(byName);
        removed.sort(byName);
        out.addAll(updated);
        out.addAll(added);
        out.addAll(removed);
        return new Changes(time, out);
    }

    private static void version(List<Changes.Change> out, String id, String name, String then, String now,
                                boolean comparable) {
        if (then != null && now != null && !then.equals(now)) {
            out.add(new Changes.Change(Changes.Type.UPDATED, id, name, null, then, now, comparable && older(now, then)));
        }
    }

    private static boolean placeholder(String version) {
        return version != null && version.contains("${");
    }

    private static boolean older(String a, String b) {
        return ModVersion.parse(a).compareTo(ModVersion.parse(b)) < 0;
    }
}
