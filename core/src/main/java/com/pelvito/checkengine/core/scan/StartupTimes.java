package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.PropertiesFile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * How long the last start took, from Java starting to the first title screen, and where the time went.
 * Written once per launch when the title screen first opens; read by the health page, the title button and
 * the memory advice.
 */
public final class StartupTimes {

    /** Lives in Check Engine's own folder; the last start replaces the one before. */
    static final String FILE = "startup-times.properties";

    /**
     * One start. {@code totalMs} runs from Java starting to the first title screen; of that, {@code loaderMs}
     * passed before the mods began loading (Java, the launcher and the loader themselves), and the rest went
     * to loading the mods and the game. {@code usedMb} is the memory in use at the title screen, 0 when it
     * was not measured.
     */
    public record Data(long totalMs, long loaderMs, long usedMb) {}

    private StartupTimes() {
    }

    /** A duration for people: "340 ms", "12.3 s", "2 min 5 s". */
    public static String time(long ms) {
        if (ms < 1000) return ms + " ms";
        // Locale.ROOT keeps the '.' on any system: 12345 gives "12.3 s".
        if (ms < 60_000) return String.format(Locale.ROOT, "%.1f s", ms / 1000.0);
        long s = Math.round(ms / 1000.0);
        return s / 60 + " min " + s % 60 + " s";
    }

    /** Whole seconds with the unit as the last character, "23s": 22,600 ms gives "23s". */
    public static String secs(long ms) {
        return Math.round(ms / 1000.0) + "s";
    }

    /** Where the time went, in one line; a part that was not measured (0) is left out. */
    public static String breakdown(Data data) {
        // Without the loader's part the whole is all there is to say.
        if (data.loaderMs() <= 0) return "Started in " + time(data.totalMs()) + ".";
        // The rest is what the loader's part leaves.
        long game = data.totalMs() - data.loaderMs();
        return "Where the time went: Java and the loader " + time(data.loaderMs())
                + (game > 0 ? ", loading the mods and the game " + time(game) : "") + ".";
    }

    /** The last start, or null when none was recorded or the file can't be read. */
    public static Data load(Path checkEngineFolder) {
        Path file = checkEngineFolder.resolve(FILE);
        if (!Files.isRegularFile(file)) return null;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
            long total = Long.parseLong(p.getProperty("total_ms", "").strip());
            // A start that took no time was not measured.
            if (total <= 0) return null;
            return new Data(total, number(p, "loader_ms"), number(p, "used_mb"));
        } catch (IOException | IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException: a bad total reads as no file.
            return null;
        }
    }

    /** Records a start, replacing the last one. Called when the first title screen opens. */
    public static void save(Path checkEngineFolder, Data data) throws IOException {
        Properties p = new Properties();
        p.setProperty("total_ms", String.valueOf(data.totalMs()));
        p.setProperty("loader_ms", String.valueOf(data.loaderMs()));
        p.setProperty("used_mb", String.valueOf(data.usedMb()));
        Files.createDirectories(checkEngineFolder);
        try (Writer out = Files.newBufferedWriter(checkEngineFolder.resolve(FILE), StandardCharsets.UTF_8)) {
            PropertiesFile.store(p, out, "Check Engine: how long the last start took, and the memory in use at the title screen.");
        }
    }

    /** A part that is missing or not a number reads as 0, not measured. */
    private static long number(Properties p, String key) {
        try {
            return Math.max(0, Long.parseLong(p.getProperty(key, "0").strip()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
