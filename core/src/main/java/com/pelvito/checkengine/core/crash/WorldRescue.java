package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.PropertiesFile;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.GoodLaunch;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Properties;

/**
 * Gets a world past a ticking crash for one session.
 *
 * <p>For a ticking crash the saved world holds a block-entity or entity that crashes every time it updates.
 * {@link #start} backs up the world and turns the {@code removeErroring*Entities} config settings on;
 * {@link #finish} turns them off again. A state file in the Check Engine folder records a running rescue.</p>
 */
public final class WorldRescue {

    static final String STATE = "world-rescue.properties";
    /**
     * Group 1 keeps the key name, the spaces and the '=', so replaceAll("$1true") or "$1false"
     * rewrites only the value. The (?m) flag anchors ^ at every line, so both
     * removeErroringBlockEntities and removeErroringEntities match. A value other than the literal
     * true or false is not matched.
     */
    private static final java.util.regex.Pattern KEY = java.util.regex.Pattern.compile(
            "(?m)^(\\s*removeErroring(?:Block)?Entities\\s*=\\s*)(true|false)");

    private WorldRescue() {}

    // ---------- judgement ----------

    /** True for a finding this move answers. */
    public static boolean fits(Finding main) {
        return main != null && "ticking-crash".equals(main.code());
    }

    /** The fix wording without the rescue steps that follow it. */
    public static String fixWithoutRescue(String fix) {
        // The search string starts with a space, so the cut also drops the space before the rescue
        // steps. A null fix is returned as null.
        int cut = fix == null ? -1 : fix.indexOf(" To get the world back:");
        return cut < 0 ? fix : fix.substring(0, cut);
    }

    /** The save whose level.dat was changed last, or null. */
    public static Path newestWorld(Path gameDir) {
        Path saves = gameDir.resolve("saves");
        if (!Files.isDirectory(saves)) return null;
        try (var s = Files.list(saves)) {
            // Folders without a level.dat are skipped. When the time cannot be read, lastModified
            // gives 0, which ranks that save last.
            return s.filter(p -> Files.isRegularFile(p.resolve("level.dat")))
                    .max(Comparator.comparingLong(p -> p.resolve("level.dat").toFile().lastModified()))
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    // ---------- arm ----------

    static Path configFile(Path gameDir, Path world) {
        Path neo = gameDir.resolve("config").resolve("neoforge-server.toml");
        if (Files.isRegularFile(neo)) return neo;
        // Otherwise the world's own Forge server config.
        return world.resolve("serverconfig").resolve("forge-server.toml");
    }

    /** Backs up the world, turns the two {@code removeErroring} settings on and returns the backup folder. */
    public static Path start(Path gameDir, Path checkEngineFolder, Path world) throws IOException {
        GoodLaunch.changedOnDisk(checkEngineFolder);

        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm"));
        // The stamp has minute resolution, with '.' in place of ':', which Windows does not allow
        // in file names. Two starts in the same minute aim at the same folder, and Files.copy
        // without REPLACE_EXISTING then throws on the first existing file.
        Path backup = world.resolveSibling(world.getFileName() + " - backup before rescue " + stamp);
        // The backup is taken before the config is touched, so a failed copy leaves the settings
        // and the state file unchanged.
        copyFolder(world, backup);

        Path config = configFile(gameDir, world);
        String before = Files.isRegularFile(config) ? Files.readString(config, StandardCharsets.UTF_8) : null;
        // If either key is already present, every matching line is set to true. A key missing from
        // the file is not added on this path.
        if (before != null && KEY.matcher(before).find()) {
            Files.writeString(config, KEY.matcher(before).replaceAll("$1true"), StandardCharsets.UTF_8);
        } else {
            Files.createDirectories(config.getParent());
            // Otherwise a new [server] table is appended after the existing text, or it becomes
            // the whole file when no config existed.
            Files.writeString(config, (before == null ? ""
                    : before + "\n") + "[server]\n" +
                    "\tremoveErroringBlockEntities = true\n" +
                    "\tremoveErroringEntities = true\n", StandardCharsets.UTF_8);
        }

        // The state file is written last, so active() turns true only after the backup and the
        // config change have both succeeded.
        var p = new Properties();
        p.setProperty("config", config.toString());
        p.setProperty("world", world.toString());
        p.setProperty("backup", backup.toString());
        p.setProperty("started", LocalDateTime.now().withNano(0).toString());
        Files.createDirectories(checkEngineFolder);
        try (Writer out = Files.newBufferedWriter(checkEngineFolder.resolve(STATE), StandardCharsets.UTF_8)) {
            PropertiesFile.store(p, out, "Check Engine world rescue: removeErroring settings are on for one session");
        }
        return backup;
    }

    /**
     * Turns the settings off again and marks the rescue done. Returns a message for the user, or null when
     * no rescue is running or it could not be finished.
     */
    public static String finish(Path checkEngineFolder) {
        Path state = checkEngineFolder.resolve(STATE);
        if (!Files.isRegularFile(state)) return null;
        var p = new Properties();
        try (Reader in = Files.newBufferedReader(state, StandardCharsets.UTF_8)) {
            p.load(in);
            // A missing "config" entry throws in Path.of. That is caught below, and the state file
            // stays where it is.
            Path config = Path.of(p.getProperty("config"));
            // If the config file is gone, the rescue is still marked done.
            if (Files.isRegularFile(config)) {
                String text = Files.readString(config, StandardCharsets.UTF_8);
                // Both keys end up false whatever they were before start.
                Files.writeString(config, KEY.matcher(text).replaceAll("$1false"), StandardCharsets.UTF_8);
            }
            // Moving the state file is what makes active() false. A previous done file is
            // overwritten, so only the last finished rescue is kept.
            Files.move(state, checkEngineFolder.resolve("world-rescue-done.properties"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return "World rescue finished: the remove-erroring setting is off again. "
                    + "The backup is in " + p.getProperty("backup") + ".";
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static boolean active(Path checkEngineFolder) {
        return Files.isRegularFile(checkEngineFolder.resolve(STATE));
    }

    public static void copyFolder(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Resolved through the string form, so from and to may belong to different file
                // systems.
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (file.getFileName().toString().equals("session.lock")) {
                    return FileVisitResult.CONTINUE; // the lock file is not copied
                }
                Files.copy(file, to.resolve(from.relativize(file).toString()),
                        StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // ---------- wording ----------

    /** What crashes, taken from the finding's detail, or a generic description. */
    public static String what(Finding main) {
        // Captures lazily up to the first '.' followed by a space or the end. In "updates: a
        // Furnace at 1, 2, 3. Remove it" the capture is "a Furnace at 1, 2, 3".
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("Something in the world crashes every time it updates: (.+?)\\.(?: |$)")
                .matcher(main.detail() == null ? "" : main.detail());
        return m.find() ? m.group(1) : "the broken mob or machine from this crash";
    }
}
