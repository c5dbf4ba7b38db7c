package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.PropertiesFile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * A copy of the game folder's config files (config/, defaultconfigs/, kubejs/), taken at the
 * last launch that worked. The current files can be compared with it and put back to the saved
 * copy. Saved files are text files up to 2 MB and only copied when they change.
 */
public final class ConfigCheckpoint {

    static final String FOLDER = "config-checkpoint";
    private static final String INDEX = "index.properties";
    private static final List<String> ROOTS = List.of("config", "defaultconfigs", "kubejs");
    /**
     * 2,097,152 bytes. Larger files fail isText, so they are never saved, compared or restored.
     */
    private static final long MAX_FILE = 2L * 1024 * 1024;

    public enum Kind { CHANGED, ADDED, REMOVED }

    /** One file that differs from the saved copy. */
    public record Change(Kind kind, String path, long modified) {
        public String describe() {
            return switch (kind) {
                case CHANGED -> "changed " + path;
                case ADDED -> "added " + path;
                case REMOVED -> "removed " + path;
            };
        }
    }

    private ConfigCheckpoint() {}

    /** Saves the current config files, copying only files that are new or have changed. */
    public static void save(Path gameDir, Path checkEngineFolder) throws IOException {
        save(gameDir, checkEngineFolder, checkEngineFolder);
    }

    /**
     * Saves the game folder's config files into {@code into}'s checkpoint, comparing against the
     * checkpoint in {@code checkEngineFolder}: a file whose checksum matches and whose copy is
     * already there is not copied again. The index written lists every file.
     */
    public static void save(Path gameDir, Path checkEngineFolder, Path into) throws IOException {
        Path base = checkEngineFolder.resolve(FOLDER);
        Path store = into.resolve(FOLDER);
        Map<String, String> old = index(base);
        Map<String, String> now = new TreeMap<>();
        for (var e : files(gameDir).entrySet()) {
            String sum = checksum(e.getValue());
            now.put(e.getKey(), sum);
            Path copy = store.resolve("files").resolve(e.getKey());
            // The copy must also exist in base. A matching index entry whose copy was deleted is
            // copied again.
            if (sum.equals(old.get(e.getKey())) && Files.isRegularFile(base.resolve("files").resolve(e.getKey()))) {
                continue;
            }
            Files.createDirectories(copy.getParent());
            // COPY_ATTRIBUTES keeps the modified time on the saved copy.
            Files.copy(e.getValue(), copy,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        Properties p = new Properties();
        p.putAll(now);
        // index() drops keys starting with "#", so this timestamp is never read as a file path.
        p.setProperty("#saved", java.time.LocalDateTime.now().withNano(0).toString());
        // Needed even when nothing was copied, for example when every file was unchanged or none
        // were found.
        Files.createDirectories(store);
        try (Writer w = Files.newBufferedWriter(store.resolve(INDEX), StandardCharsets.UTF_8)) {
            PropertiesFile.store(p, w, "Check Engine: config files of the last launch that worked (copies in files/)");
        }
    }

    /**
     * Turns a checkpoint saved into a staging folder into the live checkpoint, files first and the
     * index last. Files are moved rather than copied.
     */
    static void promote(Path pending, Path checkEngineFolder) throws IOException {
        Path from = pending.resolve(FOLDER);
        // No index in staging means no complete save there, so nothing is moved.
        if (!Files.isRegularFile(from.resolve(INDEX))) return;
        Path store = checkEngineFolder.resolve(FOLDER);
        Path files = from.resolve("files");
        if (Files.isDirectory(files)) {
            try (var s = Files.walk(files)) {
                for (Path p : s.filter(Files::isRegularFile).toList()) {
                    Path to = store.resolve("files").resolve(files.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    Files.move(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The index goes last, so the live index only changes once every copy it lists is in
        // place.
        Files.createDirectories(store);
        Files.move(from.resolve(INDEX), store.resolve(INDEX), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Adopts into the saved copy the files last modified between {@code from} and {@code until}
     * whose content differs from it. Does nothing when there is no checkpoint yet; the index is
     * only rewritten when a file was adopted.
     */
    static void refresh(Path gameDir, Path checkEngineFolder, long from, long until) throws IOException {
        // from and until are epoch milliseconds, and both ends count. A file missing from the
        // index falls in the window and gets adopted as new. Files that have been deleted stay in
        // the index.
        Path store = checkEngineFolder.resolve(FOLDER);
        Map<String, String> index = index(store);
        // An empty map here means there is no checkpoint or the index could not be read.
        if (index.isEmpty()) return;
        boolean changed = false;
        for (var e : files(gameDir).entrySet()) {
            long m = modified(e.getValue());
            if (m < from || m > until) continue;
            String sum = checksum(e.getValue());
            if (sum.equals(index.get(e.getKey()))) continue;
            Path copy = store.resolve("files").resolve(e.getKey());
            Files.createDirectories(copy.getParent());
            Files.copy(e.getValue(), copy,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            index.put(e.getKey(), sum);
            changed = true;
        }
        if (!changed) return;
        Properties p = new Properties();
        p.putAll(index);
        p.setProperty("#saved", java.time.LocalDateTime.now().withNano(0).toString());
        // The folder exists already, since index() found a file in it.
        try (Writer w = Files.newBufferedWriter(store.resolve(INDEX), StandardCharsets.UTF_8)) {
            PropertiesFile.store(p, w, "Check Engine: config files of the last launch that worked (copies in files/)");
        }
    }

    /** The files in the game folder whose content no longer matches the saved copy. */
    public static List<Change> changes(Path gameDir, Path checkEngineFolder) {
        Map<String, String> old = index(checkEngineFolder.resolve(FOLDER));
        // Nothing is reported before the first save.
        if (old.isEmpty()) return List.of();
        List<Change> out = new ArrayList<>();
        Map<String, Path> now = files(gameDir);
        for (var e : now.entrySet()) {
            String before = old.get(e.getKey());
            if (before == null) {
                out.add(new Change(Kind.ADDED, e.getKey(), modified(e.getValue())));
                continue;
            }
            try {
                // A file is CHANGED only when the checksum differs and no comment-only or
                // reordering match is found. A missing saved copy makes sameButComments false, so
                // the file counts as changed.
                if (!before.equals(checksum(e.getValue()))
                        && !sameButComments(e.getValue(), savedCopy(checkEngineFolder, e.getKey()))) {
                    out.add(new Change(Kind.CHANGED, e.getKey(), modified(e.getValue())));
                }
            } catch (IOException ignored) {
                // unreadable right now; skip it.
            }
        }
        for (String path : old.keySet()) {
            // Check Engine's own files are never reported.
            if (!now.containsKey(path) && notOurs(Path.of(path))) {
                // Modified 0 sorts removed files after all others.
                out.add(new Change(Kind.REMOVED, path, 0));
            }
        }
        // Newest first.
        out.sort((a, b) -> Long.compare(b.modified(), a.modified()));
        return out;
    }

    /**
     * Puts back every file of the saved copy, setting aside the current ones first so the
     * restore can itself be undone. Returns the folder holding the set-aside files, or {@code null}
     * if there was nothing to restore.
     */
    public static Path restore(Path gameDir, Path checkEngineFolder) throws IOException {
        // When there is nothing to restore, the returned folder is null and no folder is created.
        return restore(gameDir, checkEngineFolder, undoFolder(checkEngineFolder));
    }

    /**
     * The folder a restore sets the current files aside into: one per restore, named by the second.
     * Pass it to {@link #restore(Path, Path, Path)} when the set-aside folder has to be known before
     * the restore runs.
     */
    public static Path undoFolder(Path checkEngineFolder) {
        // Names differ only by the second, so two restores within one second share a folder. Later
        // set-aside files then replace earlier ones.
        return checkEngineFolder.resolve("config-undo-"
                + java.time.LocalDateTime.now().format(
                java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")));
    }

    /** {@link #restore(Path, Path)} setting the current files aside into {@code undo} rather than a new folder. */
    public static Path restore(Path gameDir, Path checkEngineFolder, Path undo) throws IOException {
        // ADDED files are only moved aside. CHANGED files are moved aside and replaced. REMOVED
        // files have no live file, so they are only copied back.
        List<Change> changes = changes(gameDir, checkEngineFolder);
        if (changes.isEmpty()) return null;
        Path store = checkEngineFolder.resolve(FOLDER).resolve("files");
        for (Change c : changes) {
            Path live = gameDir.resolve(c.path());
            if (Files.isRegularFile(live)) {
                Path keep = undo.resolve(c.path());
                Files.createDirectories(keep.getParent());
                Files.move(live, keep, StandardCopyOption.REPLACE_EXISTING);
            }
            Path saved = store.resolve(c.path());
            // An added file gets no copy back, even when one exists in the store.
            if (c.kind() != Kind.ADDED && Files.isRegularFile(saved)) {
                Files.createDirectories(live.getParent());
                Files.copy(saved, live, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return undo;
    }

    /** The saved copy of one game-folder file, or where it should be. */
    public static Path savedCopy(Path checkEngineFolder, String path) {
        return checkEngineFolder.resolve(FOLDER).resolve("files").resolve(path);
    }

    /**
     * Puts back one file from the saved copy, setting the current one aside first. Returns the
     * set-aside file, or {@code null} when there was no current file. With no saved copy the file
     * is only set aside, which for a file that is new is the whole fix.
     */
    public static Path restoreOne(Path gameDir, Path checkEngineFolder, String path) throws IOException {
        // Works for any relative path, not just ones changes() lists.
        Path live = gameDir.resolve(path);
        Path kept = null;
        if (Files.isRegularFile(live)) {
            kept = checkEngineFolder.resolve("config-undo-"
                    + java.time.LocalDateTime.now().format(
                    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"))).resolve(path);
            Files.createDirectories(kept.getParent());
            Files.move(live, kept, StandardCopyOption.REPLACE_EXISTING);
        }
        Path saved = savedCopy(checkEngineFolder, path);
        if (Files.isRegularFile(saved)) {
            Files.createDirectories(live.getParent());
            Files.copy(saved, live, StandardCopyOption.REPLACE_EXISTING);
        }
        return kept;
    }

    /** Every text file under the config roots, keyed by game-folder relative path. */
    static Map<String, Path> files(Path gameDir) {
        // Keys use '/' on every platform so they match the index keys. A TreeMap keeps them
        // sorted.
        Map<String, Path> out = new TreeMap<>();
        for (String root : ROOTS) {
            Path dir = gameDir.resolve(root);
            if (!Files.isDirectory(dir)) continue;
            try (var s = Files.walk(dir)) {
                s.filter(Files::isRegularFile)
                        .filter(ConfigCheckpoint::isText)
                        .filter(ConfigCheckpoint::notOurs)
                        .forEach(p -> out.put(gameDir.relativize(p).toString().replace('\\', '/'), p));
            } catch (IOException | RuntimeException ignored) {
                // a failed walk leaves out what it didn't reach.
            }
        }
        return out;
    }

    /** Check Engine's own pack files stay out of every compare. */
    private static boolean notOurs(Path p) {
        // Matched by file name alone, at any depth under the roots.
        String name = p.getFileName().toString();
        return !name.equals("checkengine-pack.properties")
                && !name.equals("checkengine-pack.example.properties");
    }

    /**
     * True when the two files hold the same settings and differ only in comments, in line order
     * (not for script, function, JSON or sectioned config files), or, for JSON, in the order of
     * object keys.
     * False when the saved copy is missing or either file can't be read or parsed.
     */
    static boolean sameButComments(Path a, Path b) {
        // Steps run from cheapest to dearest: exact lines without comments, then the same lines in
        // any order, then parsed JSON.
        if (!Files.isRegularFile(b)) return false;
        try {
            List<String> la = withoutComments(a), lb = withoutComments(b);
            if (la.equals(lb)) return true;
            // Line order matters in scripts, functions and sectioned config files, where a line
            // belongs to the section above it. JSON is left to the parser. With no
            // comment mark known, json is compared line by line here as a whole.
            if (!a.getFileName().toString().toLowerCase(Locale.ROOT)
                    .matches(".*\\.(js|ts|zs|mcfunction|json|json5|toml|cfg|ini|yml|yaml)$")
                    && la.size() == lb.size()) {
                // For example, "a=1","b=2" and "b=2","a=1" match.
                List<String> sa = new ArrayList<>(la), sb = new ArrayList<>(lb);
                Collections.sort(sa);
                Collections.sort(sb);
                if (sa.equals(sb)) return true;
            }
            // Only .json goes to the parser. A .json5 file with comments or trailing commas would
            // fail to parse anyway.
            return a.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")
                    && Canonical.same(Files.readString(a, StandardCharsets.UTF_8),
                                      Files.readString(b, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * A JSON file reduced to what it means: object keys in alphabetical order, whatever order the
     * file wrote them in, with numbers, strings and nesting compared exactly. Reading rather than
     * pattern-matching is what lets it tell a reordered file from a changed one.
     */
    private static final class Canonical {
        private final String t; private int i;

        private Canonical(String t) { this.t = t; }

        static boolean same(String a, String b) {
            return new Canonical(a).whole().equals(new Canonical(b).whole());
        }

        private String whole() {
            String v = value(); space();
            // Text left after the top value makes the input not JSON.
            if (i != t.length()) throw new IllegalArgumentException("not JSON");
            return v;
        }

        private void space() {
            while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++;
        }

        private String value() {
            space();
            char ch = t.charAt(i);
            if (ch == '{') {
                i++;
                // Sorting by key makes {"b":1,"a":2} and {"a":2,"b":1} produce the same string.
                // With a repeated key, the last one wins.
                var keys = new TreeMap<String, String>();
                space();
                if (t.charAt(i) == '}') { i++; return "{}"; }
                while (true) {
                    space();
                    String key = string();
                    space();
                    if (t.charAt(i++) != ':') throw new IllegalArgumentException("not JSON");
                    keys.put(key, value());
                    space();
                    char next = t.charAt(i++);
                    // Keys keep their quotes, so the key "a" prints as "a"=2 and cannot collide
                    // with a bare token.
                    if (next == '}') return keys.toString();
                    if (next != ',') throw new IllegalArgumentException("not JSON");
                }
            }
            if (ch == '[') {
                i++;
                var items = new ArrayList<String>();
                space();
                if (t.charAt(i) == ']') { i++; return "[]"; }
                while (true) {
                    items.add(value());
                    space();
                    char next = t.charAt(i++);
                    // Arrays keep their order. [1,2] and [2,1] differ.
                    if (next == ']') return items.toString();
                    if (next != ',') throw new IllegalArgumentException("not JSON");
                }
            }
            if (ch == '"') return string();
            int start = i;
            while (i < t.length() && ",}] \t\r\n".indexOf(t.charAt(i)) < 0) i++;
            if (start == i) throw new IllegalArgumentException("not JSON");
            return t.substring(start, i);
        }

        private String string() {
            if (t.charAt(i) != '"') throw new IllegalArgumentException("not JSON");
            int start = i++;
            while (t.charAt(i) != '"') i += t.charAt(i) == '\\' ? 2 : 1;
            i++;
            return t.substring(start, i);
        }
    }

    /** The file's lines, trailing spaces cut, without whole-line comments for the formats whose
     *  comment mark is known; other formats keep every line. */
    private static List<String> withoutComments(Path p) throws IOException {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        // Only whole-line comments are dropped. A comment after a value on the same line still
        // counts. Leading spaces count too, while trailing ones are cut.
        String mark = n.matches(".*\\.(properties|toml|cfg|conf|ini|yml|yaml)$")
                ? "#" : n.matches(".*\\.(json5|js|ts|zs)$") ? "//" : null;
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            if (mark != null && line.strip().startsWith(mark)) continue;
            out.add(line.stripTrailing());
        }
        return out;
    }

    /** Text files only, within a size limit; extension based, no sniffing of binaries. */
    private static boolean isText(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        // Chosen by extension only. The binary .nbt files pass this check as well.
        if (!n.matches(".*\\.(toml|json|json5|cfg|conf|properties|txt|snbt|nbt"
                + "|yml|yaml|ini|js|ts|zs|csv|mcmeta)$")) return false;
        try {
            // Files whose size cannot be read are left out.
            return Files.size(p) <= MAX_FILE;
        } catch (IOException e) {
            return false;
        }
    }

    private static String checksum(Path p) throws IOException {
        var crc = new CRC32();
        // Reads the whole file at once, which the 2 MB limit keeps small.
        crc.update(Files.readAllBytes(p));
        // Hex without leading zeros. Both sides of every compare use this form.
        return Long.toHexString(crc.getValue());
    }

    private static Map<String, String> index(Path store) {
        Map<String, String> out = new TreeMap<>();
        Path file = store.resolve(INDEX);
        // A missing, unreadable or malformed index gives an empty map, which callers treat as
        // having no checkpoint.
        if (!Files.isRegularFile(file)) return out;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException | IllegalArgumentException e) {
            return out;
        }
        for (String k : p.stringPropertyNames()) {
            if (!k.startsWith("#")) out.put(k, p.getProperty(k));
        }
        return out;
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            // 0 when the time cannot be read.
            return 0;
        }
    }
}
