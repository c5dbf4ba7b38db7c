package com.pelvito.checkengine.core.crash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Finds Minecraft's log for a given crash report by searching logs/ (latest.log and the
 * gzipped rotations, newest first) for whichever file contains the crash's filename.
 */
public final class GameLog {

    private GameLog() {}

    private static final int MAX_FILES = 8;
    private static final int MAX_BYTES = 40 * 1024 * 1024;

    /** The log that contains a mention of crashFile, or null if none does. */
    public static String forCrash(Path gameDir, Path crashFile) {
        String name = crashFile.getFileName().toString();
        // Only files named crash-... are searched for; anything else has no matching log.
        if (!name.startsWith("crash-")) return null;
        Path logs = gameDir.resolve("logs");
        if (!Files.isDirectory(logs)) return null;

        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.list(logs)) {
            s.filter(p -> {
                String n = p.getFileName().toString();
                return n.equals("latest.log")
                        || (n.endsWith(".log.gz") && !n.startsWith("debug"));
            }).sorted(Comparator.comparingLong(GameLog::modified).reversed())
             .limit(MAX_FILES)
             .forEach(files::add);
        } catch (IOException e) {
            return null;
        }

        // Newest first, so the newest log mentioning the crash file wins. Logs that can't be read
        // or unzipped come back null and are skipped.
        for (Path f : files) {
            String text = read(f);
            if (text != null && text.contains(name)) return text;
        }
        return null;
    }

    /** Up to max recent log files, newest first (latest.log and the gzipped rotations). */
    public static List<Path> recent(Path gameDir, int max) {
        Path logs = gameDir.resolve("logs");
        if (!Files.isDirectory(logs)) return List.of();
        try (Stream<Path> s = Files.list(logs)) {
            return s.filter(p -> {
                        String f = p.getFileName().toString();
                        return f.equals("latest.log") || (f.endsWith(".log.gz") && !f.startsWith("debug"));
                    })
                    .sorted(Comparator.comparingLong(GameLog::modified).reversed())
                    .limit(max).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** One log file as text: the plain latest.log, or the inside of the gzipped rotations. */
    public static String read(Path f) {
        try (InputStream raw = Files.newInputStream(f);
             InputStream in = f.getFileName().toString().endsWith(".gz") ? new GZIPInputStream(raw) : raw) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0 && out.size() < MAX_BYTES) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException corrupt) {
            return null;
        }
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            // A file whose time can't be read counts as 0, so it sorts as the oldest.
            return 0;
        }
    }
}
