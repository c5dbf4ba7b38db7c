package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.PropertiesFile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Keeps the jars of the last launch that worked. Each jar is kept as a hard link in
 *  mods/, so no second copy takes space on the drive; an index records size, time and
 *  SHA-1 of each. Where links can't be made, a note says why and nothing is kept. */
public final class KeptJars {

    public static final String FOLDER = "lastgood";

    /** The index next to the jars. */
    static final String INDEX = "kept.properties";

    private KeptJars() {
    }

    /** size|mtime|sha1 of a kept jar. */
    record Kept(long size, long modified, String sha1) {
    }

    /** Replaces the set under {@code into} with links to the jars now in the mods folder.
     *  Returns a note why old versions can't be kept here, or null. */
    public static String keep(Path modsFolder, Path checkEngineFolder, Path into)
            throws IOException {
        // The new set is built under into, not in place; promote later moves it over the live one.
        Path store = into.resolve(FOLDER);
        Path mods = store.resolve("mods");
        // Cleared first so jars from an earlier keep under into never mix into this set.
        GoodLaunch.clear(store);
        Files.createDirectories(mods);

        // Anything already known to be the same file is not hashed again.
        Map<String, Kept> before = index(checkEngineFolder.resolve(FOLDER));
        Map<String, Kept> now = new TreeMap<>();
        String note = null;

        List<Path> jars;
        try (Stream<Path> s = Files.list(modsFolder)) {
            // ".jar" in any case, regular files only, sorted so the set is built in a fixed order.
            jars = s.filter(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .filter(Files::isRegularFile)
                    .sorted().toList();
        }
        for (Path jar : jars) {
            String name = jar.getFileName().toString();
            Path link = mods.resolve(name);
            try {
                // The link at mods/<name> and the jar become one file on disk, so keeping costs no
                // space.
                Files.createLink(link, jar);
            } catch (UnsupportedOperationException e) {
                note = "Can't keep old versions here: this drive doesn't support it.";
                break;
            } catch (FileSystemException e) {
                // why decides whether the failure covers the whole folder (stop) or just this jar
                // (skip it).
                note = why(e, jar, checkEngineFolder);
                if (note != null) break;
                continue;    // only this one file couldn't be linked: skip it
            }
            long size = Files.size(jar);
            long modified = Files.getLastModifiedTime(jar).toMillis();
            Kept old = before.get(name);
            Path oldLink = checkEngineFolder.resolve(FOLDER).resolve("mods").resolve(name);
            // isSameFile means the old link and this jar are still one file; with equal size and
            // time the old SHA-1 is reused instead of reading the jar again.
            String sha = old != null && old.size() == size && old.modified() == modified
                    && java.nio.file.Files.exists(oldLink)
                    && java.nio.file.Files.isSameFile(oldLink, jar)
                    ? old.sha1() : sha1(jar);
            now.put(name, new Kept(size, modified, sha));
        }

        if (note != null) GoodLaunch.clear(mods);    // no partial set is kept

        Properties p = new Properties();
        now.forEach((n, k) -> p.setProperty(n, k.size() + "|" + k.modified() + "|" + k.sha1()));
        // Stored under a key starting with '#', which index skips, so it is never read as a jar.
        if (note != null) p.setProperty("#note", note);
        // The index is written even with a note, so note() can find it and promote has an index to
        // move.
        try (Writer out = Files.newBufferedWriter(store.resolve(INDEX), StandardCharsets.UTF_8)) {
            PropertiesFile.store(p, out,
                    "Check Engine: jars of the last launch that worked, kept as hard links in mods/");
        }
        return note;
    }

    /** Why no link could be made: a note if it holds for the whole folder, or null if only
     *  this one file is affected. */
    private static String why(FileSystemException e, Path jar, Path checkEngineFolder) {
        try {    // links can't cross drives
            if (!Files.getFileStore(jar).equals(Files.getFileStore(checkEngineFolder)))
                return "Can't keep old versions here: Check Engine's folder is on another drive.";
        } catch (IOException ignored) {
        }
        if (e instanceof AccessDeniedException) return null;    // only this one file
        // getReason may be null; valueOf turns that into "null", which matches nothing below.
        String msg = String.valueOf(e.getReason()).toLowerCase(Locale.ROOT);
        // The exception type alone doesn't say whether the whole drive is affected, so the reason
        // text is matched.
        if (msg.contains("not supported") || msg.contains("incorrect function"))
            return "Can't keep old versions here: this drive doesn't support it.";
        if (msg.contains("privilege") || msg.contains("permission"))
            return "Can't keep old versions here: no rights to make links in this folder.";
        // Any other reason is taken to affect this one file only.
        return null;
    }

    /** The note, if there is one. */
    public static String note(Path checkEngineFolder) {
        Path file = checkEngineFolder.resolve(FOLDER).resolve(INDEX);
        if (!Files.isRegularFile(file)) return null;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return p.getProperty("#note");
    }

    /** The kept link for {@code jarName} if it still has the size and SHA-1 recorded at
     *  keep time, or null. */
    public static Path usable(Path checkEngineFolder, String jarName) {
        Path store = checkEngineFolder.resolve(FOLDER);
        Kept k = index(store).get(jarName);
        Path link = store.resolve("mods").resolve(jarName);
        if (k == null || !Files.isRegularFile(link)) return null;
        try {
            // The whole link is read and hashed on each call; the modified time is not checked
            // here. Any read error gives null.
            return Files.size(link) == k.size() && sha1(link).equals(k.sha1()) ? link : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Moves the set kept under {@code pending} into place, replacing the previous one. */
    static void promote(Path pending, Path checkEngineFolder) throws IOException {
        Path from = pending.resolve(FOLDER);
        if (!Files.isRegularFile(from.resolve(INDEX))) return;    // nothing was kept
        Path to = checkEngineFolder.resolve(FOLDER);
        // The previous set goes aside first, then the new one is moved in; if that second move
        // throws, the previous set stays under lastgood-old until the next promote clears it.
        Path aside = checkEngineFolder.resolve(FOLDER + "-old");
        GoodLaunch.clear(aside);
        // ATOMIC_MOVE throws rather than copy when the move can't be done in one step.
        if (Files.exists(to)) Files.move(to, aside, StandardCopyOption.ATOMIC_MOVE);
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        GoodLaunch.clear(aside);
    }

    /**
     * A missing or unreadable index gives an empty map, so every jar is hashed again.
     */
    private static Map<String, Kept> index(Path store) {
        Map<String, Kept> out = new TreeMap<>();
        Path file = store.resolve(INDEX);
        if (!Files.isRegularFile(file)) return out;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return out;
        }
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("#")) continue;
            // Values are size|mtime|sha1; an entry with fewer parts or a bad number is skipped.
            String[] parts = p.getProperty(k).split("\\|");
            if (parts.length < 3) continue;
            try {
                out.put(k, new Kept(Long.parseLong(parts[0]), Long.parseLong(parts[1]), parts[2]));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    static String sha1(Path file) throws IOException {
        java.security.MessageDigest md;
        try {
            md = java.security.MessageDigest.getInstance("SHA-1");
        } catch (java.security.NoSuchAlgorithmException e) {    // belongs to every JDK
            throw new IOException(e);
        }
        byte[] buf = new byte[65536];
        try (java.io.InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        // 40 lower-case hex digits, the form stored in the index and compared by usable.
        return java.util.HexFormat.of().formatHex(md.digest());
    }
}
