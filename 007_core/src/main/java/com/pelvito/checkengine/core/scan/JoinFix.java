package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.json.Json;
import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turn a join check into a one-button fix, using Modrinth to find the mod the server wants.
 *
 * <p>The rules:
 * <ul>
 *   <li>a mod the server doesn't have → switch it off (never delete);</li>
 *   <li>a version of the server's mod that isn't the server's version → Modrinth must have exactly
 *       the server's version or we don't fetch it, checked by sha1 and then by the file's own mod
 *       id and version;</li>
 *   <li>a mod Modrinth doesn't know → the page, with our guess, as a link;</li>
 *   <li>whatever the player had that we touched is written to an undo file so <em>undo</em> puts it
 *       back the way it was.</li>
 * </ul>
 *
 * <p>Lookups are scoped to one mod loader and one game version.
 */
public final class JoinFix {
    private JoinFix() {}

    /** A planned step: what to do for one mod id. */
    public enum Action { SWITCH_OFF, DOWNLOAD, OPEN_PAGE }

    public record Step(Action action, String modId, String name, String version,
                       Path jar, String url, String fileName, String sha1) {
        /** A sentence for the UI; gives the reason in plain words. */
        public String describe() {
            return switch (action) {
                case SWITCH_OFF -> "Switch off " + name + " (the server doesn't have it)";
                case DOWNLOAD -> "Download " + name + " " + version + " from Modrinth"
                        + (jar != null ? ", switching off your copy" : "");
                case OPEN_PAGE -> "Get " + name + (version != null ? " " + version : "") + " yourself: " + url;
            };
        }
    }

    /** Networks, abstracted: {@link #internet} makes the real one. */
    public interface Web {
        /** A small JSON body ({@code null} if the page says no). */
        String get(String url) throws IOException;

        /** A file. */
        void download(String url, Path to) throws IOException;
    }

    /** The plan for a check's failures. */
    public static List<Step> plan(List<JoinMismatch.Failure> failures, Map<String, Path> jars,
                                  Map<String, String> names, String minecraftVersion, String loader,
                                  Web web) {
        Map<String, JoinMismatch.Failure> byMod = new LinkedHashMap<>();
        // Only the first failure per namespace counts, and the LinkedHashMap keeps the steps in
        // the order the failures came.
        for (var f : failures) byMod.putIfAbsent(f.namespace(), f);
        List<Step> steps = new java.util.ArrayList<>();
        byMod.forEach((id, first) -> {
            // Empty namespaces and the game or loader namespaces never get a step; those can't be
            // fixed by swapping a mod jar.
            if (id.isEmpty() || List.of("minecraft", "neoforge", "forge", "fml", "c").contains(id)) return;
            Path jar = jars.get(id);
            String name = names.getOrDefault(id, first.modName() != null && !first.modName().isBlank()
                    ? first.modName() : id);
            String serverVersion = first.serverVersion() == null || first.serverVersion().isBlank()
                    ? null : first.serverVersion();
            // The player has a jar for this id even though the check called it missing, so it is
            // handled as a wrong version and the download switches that jar off.
            JoinMismatch.Kind kind = first.kind() == JoinMismatch.Kind.MISSING_ON_PLAYER && jar != null
                    ? JoinMismatch.Kind.DIFFERENT : first.kind();
            if (kind == JoinMismatch.Kind.MISSING_ON_SERVER) {
                // With no local jar there is nothing to switch off, so no step is added.
                if (jar != null) steps.add(new Step(Action.SWITCH_OFF, id, name, null, jar, null, null, null));
                return;
            }
            if (kind != JoinMismatch.Kind.MISSING_ON_PLAYER && kind != JoinMismatch.Kind.DIFFERENT) return;
            // Ask Modrinth about the file's bytes first, then about the mod id as a slug.
            String project = null;
            // A failed lookup of either kind is swallowed and ends in an OPEN_PAGE step, so plan
            // never throws on network or JSON errors.
            try {
                project = jar != null ? projectByHash(jar, web) : null;
                if (project == null) project = projectBySlug(id, web);
            } catch (IOException | RuntimeException ignored) {
            }
            // Without the server's version there is nothing to match, so only a page is offered,
            // never a download.
            if (project != null && serverVersion != null) {
                Step download = findVersion(project, id, name, serverVersion, jar,
                        minecraftVersion, loader, web);
                if (download != null) { steps.add(download); return; }
            }
            String page = project != null ? "https://modrinth.com/mod/" + project
                    : "https://modrinth.com/mods?q=" + URLEncoder.encode(id, StandardCharsets.UTF_8);
            steps.add(new Step(Action.OPEN_PAGE, id, name, serverVersion, null, page, null, null));
        });
        return steps;
    }

    /** The Modrinth project that a file's bytes are, by sha1 (null if Modrinth doesn't know them). */
    static String projectByHash(Path jar, Web web) throws IOException {
        String body = web.get(API + "version_file/" + sha1(jar) + "?algorithm=sha1");
        if (body == null) return null;
        return Json.parseObject(body).get("project_id") instanceof String s ? s : null;
    }

    /** The Modrinth project whose slug is the mod id. */
    static String projectBySlug(String modId, Web web) throws IOException {
        String body = web.get(API + "project/" + URLEncoder.encode(modId, StandardCharsets.UTF_8));
        if (body == null) return null;
        return Json.parseObject(body).get("id") instanceof String s ? s : null;
    }
    static final String API = "https://api.modrinth.com/v2/";

    /** A version download matching the server, from one project, for one game version. */
    private static Step findVersion(String project, String id, String name, String serverVersion,
                                    Path jar, String minecraftVersion, String loader, Web web) {
        try {
            // Modrinth wants JSON arrays here; for the loader "neoforge" the parameter becomes
            // ["neoforge"], URL-encoded as %5B%22neoforge%22%5D.
            String url = API + "project/" + project + "/version?loaders="
                    + URLEncoder.encode("[\"" + loader + "\"]", StandardCharsets.UTF_8) + "&game_versions="
                    + URLEncoder.encode("[\"" + minecraftVersion + "\"]", StandardCharsets.UTF_8);
            String body = web.get(url);
            if (body == null) return null;
            // A body that isn't a JSON array throws ClassCastException, which the catch turns into
            // no download.
            for (Object vo : (List<?>) Json.parse(body)) {
                if (!(vo instanceof Map<?, ?> v)) continue;
                if (!(v.get("version_number") instanceof String number)) continue;
                if (!sameVersion(number, serverVersion)) continue;
                if (!(v.get("files") instanceof List<?> files)) continue;
                Map<?, ?> file = null;
                for (Object fo : files) {
                    if (!(fo instanceof Map<?, ?> m)) continue;
                    // The first file is kept unless a later one is marked primary; with several
                    // primaries the last one wins.
                    if (file == null || Boolean.TRUE.equals(m.get("primary"))) file = m;
                }
                if (file == null) continue;
                // If the chosen file has no url or filename, this version is skipped rather than
                // trying its other files.
                if (!(file.get("url") instanceof String fileUrl) || !(file.get("filename") instanceof String fileName)) continue;
                // A missing sha1 leaves the hash check out of check(); the mod id and version
                // checks still run.
                String sha1 = file.get("hashes") instanceof Map<?, ?> h && h.get("sha1") instanceof String s
                        ? s : null;
                // The first matching version in Modrinth's list is used.
                return new Step(Action.DOWNLOAD, id, name, serverVersion, jar, fileUrl, fileName, sha1);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    /** Equal, or named so it plainly means the same version (1.4.3 vs mod-1.4.3). */
    static boolean sameVersion(String modrinth, String server) {
        // Splitting on -, +, _ and space lets "mod-1.4.3" or "1.4.3+1.20.1" match a server version
        // of "1.4.3".
        if (modrinth.equals(server)) return true;
        for (String part : modrinth.split("[-+_ ]")) if (part.equals(server)) return true;
        return false;
    }

    /**
     * Do the steps. Every file it downloads is verified before it joins the mods folder, and every
     * change of the player's files is written down for undo. Returns a line per step.
     */
    public static List<String> apply(List<Step> steps, Path modsDir, Path checkEngineFolder, Web web)
            throws IOException {
        List<String> done = new java.util.ArrayList<>();
        List<String> undo = new java.util.ArrayList<>();
        for (var s : steps) {
            try {
                switch (s.action()) {
                    case SWITCH_OFF -> {
                        Path off = switchOff(s.jar());
                        undo.add("enable\t%s".formatted(off.getFileName()));
                        done.add("Switched off " + s.name());
                    }
                    case DOWNLOAD -> {
                        // Throws for a name with a folder part, so a Modrinth filename can't place
                        // a file outside the mods folder; the catch reports it as "Couldn't fix".
                        String fileName = plainFileName(modsDir, s.fileName());
                        Path target = modsDir.resolve(fileName);
                        // The download lives under a different name until it passes check(), so an
                        // unverified file never has the final jar name.
                        Path tmp = modsDir.resolve(fileName + ".download");
                        web.download(s.url(), tmp);
                        // check it before it goes in
                        String problem = check(tmp, s);
                        // The player's own jar hasn't been touched yet, so a rejected download
                        // leaves the folder as it was.
                        if (problem != null) {
                            Files.deleteIfExists(tmp);
                            done.add("Didn't install " + s.name() + ": " + problem);
                            continue;
                        }
                        // move the old one aside, put the new one in
                        if (s.jar() != null && !s.jar().getFileName().equals(target.getFileName())) {
                            Path off = switchOff(s.jar());
                            undo.add("enable\t%s".formatted(off.getFileName()));
                        }
                        // A file already holding the target name is switched off too; undo moves it
                        // back over the download, so no remove line is written for it.
                        boolean replaced = Files.exists(target);
                        if (replaced) undo.add("enable\t%s".formatted(switchOff(target).getFileName()));
                        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                        if (!replaced) undo.add("remove\t%s".formatted(target.getFileName()));
                        done.add("Installed " + s.name() + " " + s.version());
                    }
                    case OPEN_PAGE -> done.add("Get " + s.name() + (s.version() != null ? " " + s.version() : "")
                            + " yourself: " + s.url());
                }
            } catch (IOException | RuntimeException e) {
                // One failing step doesn't stop the rest; the message may read "null" if the
                // exception had none.
                done.add("Couldn't fix " + s.name() + ": " + e.getMessage());
            }
        }
        // The undo file is overwritten each time something changed, so undo only reaches back to
        // the last fix that changed files.
        if (!undo.isEmpty()) {
            Files.createDirectories(checkEngineFolder);
            Files.write(checkEngineFolder.resolve(UNDO_FILE), undo, StandardCharsets.UTF_8);
        }
        return done;
    }

    public static final String UNDO_FILE = "join-fix-undo.txt";

    /** Put the mods folder back the way it was before the last fix. @return lines done */
    public static int undo(Path modsDir, Path checkEngineFolder) throws IOException {
        Path file = checkEngineFolder.resolve(UNDO_FILE);
        if (!Files.isRegularFile(file)) return 0;
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // A limit of 2 keeps any tab inside the file name.
            String[] p = line.split("\t", 2);
            // Lines without a tab are skipped.
            if (p.length < 2) continue;
            Path jar = modsDir.resolve(p[1]);
            if (p[0].equals("enable") && Files.isRegularFile(jar)) {
                // Strips the ".disabled" that switchOff added, so "x.jar.disabled" goes back to
                // "x.jar".
                String name = p[1].endsWith(".disabled") ? p[1].substring(0, p[1].length() - ".disabled".length()) : p[1];
                Files.move(jar, modsDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                n++;
            } else if (p[0].equals("remove") && Files.isRegularFile(jar)) {
                // A downloaded jar is switched off, not deleted, in keeping with the never-delete
                // rule.
                switchOff(jar);
                n++;
            }
        }
        // The undo file is removed even when some lines found no file, so a second undo does
        // nothing.
        Files.delete(file);
        return n;
    }

    /** The name itself, if it names a file directly in the folder rather than a path elsewhere. */
    private static String plainFileName(Path dir, String name) throws IOException {
        Path p = name == null || name.isEmpty() ? null : dir.getFileSystem().getPath(name);
        // The last test catches names the file system reads differently, such as "a.jar/", which
        // parses to "a.jar".
        if (p == null || p.isAbsolute() || p.getRoot() != null || p.getNameCount() != 1
                || name.equals(".") || name.equals("..") || !p.getFileName().toString().equals(name))
            throw new IOException("the file name \"" + name + "\" isn't a plain file name");
        return name;
    }

    private static Path switchOff(Path jar) throws IOException {
        // Appends rather than replaces the extension, so undo can strip it; an older ".disabled"
        // of the same name is replaced.
        Path off = jar.resolveSibling(jar.getFileName() + ".disabled");
        return Files.move(jar, off, StandardCopyOption.REPLACE_EXISTING);
    }

    /** A reason the download isn't what we meant ({@code null} if it is). */
    static String check(Path file, Step s) throws IOException {
        // The hash comes first; then the jar's own metadata must name this mod id and exactly the
        // server's version, a stricter test than sameVersion.
        if (s.sha1() != null && !s.sha1().equalsIgnoreCase(sha1(file))) return "the download was damaged";
        ModJar jar = JarReader.read(file);
        ModInfo mod = jar.mods().stream().filter(m -> m.modId().equals(s.modId())).findFirst().orElse(null);
        if (mod == null) return "the file on Modrinth isn't the mod \"" + s.modId() + "\"";
        if (s.version() != null && !s.version().equals(mod.version()))
            return "the file on Modrinth is version " + mod.version() + ", not " + s.version();
        return null;
    }

    static String sha1(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            // HexFormat writes lowercase, hence the case-insensitive comparison in check().
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The real internet: Modrinth's API, with a proper user-agent and timeouts. */
    public static Web internet(String checkEngineVersion) {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        String agent = "ExampleDev/CheckEngine/" + checkEngineVersion + " (checkengine.example)";
        return new Web() {
            @Override public String get(String url) throws IOException {
                try {
                    HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(url))
                                    .timeout(Duration.ofSeconds(15)).header("User-Agent", agent)
                                    .GET().build(),
                            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                    // Any status but 200, a 404 included, comes back as null, which the callers
                    // read as "Modrinth doesn't know it".
                    return r.statusCode() == 200 ? r.body() : null;
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers further up can still see it.
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", e);
                }
            }

            @Override public void download(String url, Path to) throws IOException {
                try {
                    HttpResponse<Path> r = client.send(HttpRequest.newBuilder(URI.create(url))
                                    .timeout(Duration.ofMinutes(2)).header("User-Agent", agent)
                                    .GET().build(),
                            HttpResponse.BodyHandlers.ofFile(to));
                    // The body was already written to the file, so a failed status removes it
                    // before reporting.
                    if (r.statusCode() != 200) {
                        Files.deleteIfExists(to);
                        throw new IOException("Modrinth answered " + r.statusCode());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", e);
                }
            }
        };
    }
}
