package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.json.Json;
import com.pelvito.checkengine.core.scan.Finding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A library of crash signatures the engine can recognise, each with a
 * human diagnosis and the fix. The library ships with the engine
 * ({@code known-crashes.json} on the jar) and can be updated without waiting
 * for a new release: a copy of {@code known-crashes.json} in the Check Engine
 * folder is used when its version is newer. {@link #updateIfDue} fetches a
 * fresh copy at most once a day, but only when the user has enabled
 * {@code crash_fix_updates} in {@code settings.properties}.
 */
public final class KnownCrashes {

    /**
     * The raw file on the repository's main branch; updateIfDue fetches only this address.
     */
    public static final String UPDATE_URL =
            "https://raw.githubusercontent.com/example-user/CheckEngine/main/known-crashes.json";

    /** The user-space file every loader reads the library from. */
    public static final String FILE = "known-crashes.json";

    /** The opt-in switch for downloading updates, in {@code settings.properties}. */
    public static final String SETTING = "crash_fix_updates";

    /** The rule code every match reports under. */
    public static final String CODE = "known-crash";

    private static final String BUNDLED =
            "/com/pelvito/checkengine/core/crash/known-crashes.json";

    /**
     * Compared with the library file's modification time, so placing or touching that file also
     * postpones the next download by a day.
     */
    private static final Duration UPDATE_EVERY = Duration.ofDays(1);

    private static volatile KnownCrashes current;

    private final int version;
    private final List<Entry> entries;

    public record Entry(String id, String title, String detail, String fix,
                        List<String> all, List<String> any, List<String> none, String link) {

        /** A crash matches when every {@code all} snippet, at least one {@code any} snippet (where listed) and no {@code none} snippet appear in the crash text. */
        boolean matches(String text) {
            // An entry that lists only none snippets would match nearly every crash, so an entry
            // needs at least one all or any snippet to match anything.
            if (all.isEmpty() && any.isEmpty()) return false;
            for (String s : all) if (!text.contains(s)) return false;
            // An empty any list places no demand; a non-empty one needs one hit.
            if (!any.isEmpty() && any.stream().noneMatch(text::contains)) return false;
            for (String s : none) if (text.contains(s)) return false;
            return true;
        }

        /** The library knows this crash: report it, carrying the known diagnosis. */
        public Finding finding() {
            // The link line is left out when the entry has no link.
            String more = (link == null || link.isEmpty()) ? "" : "\nMore: " + link;
            return new Finding(Finding.Severity.ERROR, CODE, "Known crash: " + title,
                    detail + "\nThis crash is in the Check Engine crash library (" + id + ")." + more,
                    fix, List.of());
        }
    }

    private KnownCrashes(int version, List<Entry> entries) {
        this.version = version;
        this.entries = entries;
    }

    public int version() {
        return version;
    }

    public List<Entry> entries() {
        return entries;
    }

    /** The first library entry matching the crash text, or {@code null}. */
    public Entry match(String crashText) {
        if (crashText == null) return null;
        for (Entry e : entries) {
            // Entry order decides between overlapping signatures: the earlier entry wins.
            if (e.matches(crashText)) return e;
        }
        return null;
    }

    /** The library last installed by {@link #use} (the bundled one until then). */
    public static KnownCrashes current() {
        KnownCrashes c = current;
        // Loads the bundled library on first use; use() replaces it later.
        return c == null ? (current = bundled()) : c;
    }

    /**
     * Install the library every loader shares: the downloaded copy, when one is
     * on disk and newer than the bundled copy, otherwise the bundled one.
     */
    public static KnownCrashes use(Path checkEngineFolder) {
        KnownCrashes best = bundled();
        if (checkEngineFolder != null) {
            Path file = checkEngineFolder.resolve(FILE);
            if (Files.isRegularFile(file)) {
                try {
                    KnownCrashes downloaded = parse(Files.readString(file, StandardCharsets.UTF_8));
                    // Strictly newer only: a download with the same version as the bundled copy,
                    // or with no version (read as 0), leaves the bundled copy in force.
                    if (downloaded.version > best.version) {
                        best = downloaded;
                    }
                } catch (IOException | RuntimeException ignored) {
                    // A corrupt download must never take the loader down: keep the bundled copy.
                }
            }
        }
        current = best;
        return best;
    }

    /** The library bundled with the engine. */
    public static KnownCrashes bundled() {
        try (InputStream in = KnownCrashes.class.getResourceAsStream(BUNDLED)) {
            // A missing resource gives an empty library at version 0, so any download with version
            // 1 or more replaces it.
            if (in == null) return new KnownCrashes(0, List.of());
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return new KnownCrashes(0, List.of());
        }
    }

    /** Parse a library file. Malformed entries are skipped rather than failing the whole file. */
    public static KnownCrashes parse(String json) {
        Map<String, Object> root = Json.parseObject(json);
        // A missing or non-numeric version reads as 0; a fractional one is truncated, so 3.7
        // becomes 3.
        int version = root.get("version") instanceof Number n ? n.intValue() : 0;
        List<Entry> out = new ArrayList<>();
        if (root.get("crashes") instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> m)) continue;
                String id = str(m.get("id"));
                String title = str(m.get("title"));
                String fix = str(m.get("fix"));
                // id, title and fix are required, and an entry lacking any of them is dropped;
                // detail and link may be empty.
                if (id.isEmpty() || title.isEmpty() || fix.isEmpty()) continue;
                out.add(new Entry(id, title, str(m.get("detail")), fix,
                        strings(m.get("all")), strings(m.get("any")), strings(m.get("none")),
                        str(m.get("link"))));
            }
        }
        // The entry list is immutable, and entries() hands out this same list.
        return new KnownCrashes(version, List.copyOf(out));
    }

    /** True when the user enabled {@code crash_fix_updates} in settings.properties. */
    public static boolean updatesOn(Path checkEngineFolder) {
        // A null folder throws here; updateIfDue catches that as a RuntimeException.
        Path file = checkEngineFolder.resolve("settings.properties");
        if (!Files.isRegularFile(file)) return false;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        // Only the word true in any case, with surrounding blanks ignored, enables updates; yes or
        // 1 do not.
        return "true".equalsIgnoreCase(p.getProperty(SETTING, "false").strip());
    }

    /**
     * Download a newer library into the user-space folder, at most once a day and
     * only when {@link #updatesOn opted in}. Network failure is silent: the
     * current library stays in force.
     */
    public static void updateIfDue(Path checkEngineFolder) {
        try {
            if (!updatesOn(checkEngineFolder)) return;

            Path file = checkEngineFolder.resolve(FILE);
            // A library file changed less than a day ago stops the check before any network call.
            // For example, one written at 10:00 blocks downloads until 10:00 the next day.
            if (Files.isRegularFile(file)
                    && Files.getLastModifiedTime(file).toInstant()
                            .plus(UPDATE_EVERY).isAfter(Instant.now())) {
                return;
            }

            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create(UPDATE_URL))
                            .timeout(Duration.ofSeconds(10))
                            .header("User-Agent", "CheckEngine")
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any other status, redirects already followed, keeps the current library.
            if (response.statusCode() != 200) return;

            // Validate before keeping it: a broken file must never shadow a good one.
            parse(response.body());

            Files.createDirectories(checkEngineFolder);
            // The body is written to a sibling file first and moved over the library file only
            // once fully written, so loaders never read a half-written download from this method.
            Path tmp = file.resolveSibling(FILE + ".tmp");
            Files.writeString(tmp, response.body(), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);

            // use() still compares versions, so a download older than the bundled copy is kept on
            // disk but not installed.
            use(checkEngineFolder);
        } catch (IOException | RuntimeException ignored) {
            // Offline, blocked, or a bad file: keep whatever library is in force.
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The identity of a crash: the {@code Description:} line, the first
     * exception line after it, and up to five stack frames outside
     * {@code java.} and {@code net.minecraft.} code. Reading stops at the
     * detailed walkthrough line.
     */
    public static String signature(String crashText) {
        if (crashText == null) return "";
        // Windows line endings are reduced to plain newlines before splitting.
        String[] lines = crashText.replace("\r", "").split("\n");
        StringBuilder sb = new StringBuilder();
        int frames = 0;
        boolean afterDescription = false;
        for (String l : lines) {
            if (l.startsWith("Description: ")) {
                sb.append(l.strip()).append('\n');
                afterDescription = true;
                continue;
            }
            // Lines before the first Description line never enter the signature, so text without
            // one yields an empty string.
            if (!afterDescription) continue;
            String s = l.strip();
            if (s.isEmpty()) continue;
            // The first exception line after Description is the headline cause.
            if (sb.indexOf("\n") == sb.length() - 1 && !s.startsWith("at ")) {
                sb.append(s).append('\n');
                continue;
            }
            // Then a few frames of the crash site, but only outside Java and Minecraft code.
            if (s.startsWith("at ") && !s.contains("at java.") && !s.contains("at net.minecraft.")
                    && ++frames <= 5) {
                sb.append(s).append('\n');
            }
            // Everything past the detailed-report walkthrough is left out.
            if (s.startsWith("A detailed walkthrough")) break;
        }
        // Strips the final newline; the result is empty when no Description line was found.
        return sb.toString().strip();
    }

    private static String str(Object o) {
        return o instanceof String s ? s.strip() : "";
    }

    private static List<String> strings(Object o) {
        // A single string is kept as is, even when empty, and every text contains the empty
        // string.
        if (o instanceof String s) return List.of(s);
        if (o instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            // Inside a list, non-strings and empty strings are dropped; snippets are not stripped,
            // unlike str values.
            for (Object x : list) if (x instanceof String s && !s.isEmpty()) out.add(s);
            return List.copyOf(out);
        }
        return List.of();
    }
}
