package com.pelvito.checkengine.core.world;

import com.pelvito.checkengine.core.crash.WorldRescue;
import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.GoodLaunch;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Switching mods off without wrecking a world.
 *
 * <p>A world may still hold blocks, block entities and mobs of a removed mod; opening it without the mod loses them.
 * This finds which worlds use the removed mods and how much, describes it, and can back a world up first or switch the
 * mods back on.
 */
public final class SafeRemove {

    static final int MAX_WORLDS = 8; // most recently played saves that are checked

    private SafeRemove() {}

    /**
     * What a removal would lose in one world, per mod name.
     */
    public record WorldHit(String name, Path folder, Map<String, WorldUsage.Usage> byMod) {}

    /** The removed mods in {@code changes}, id to name; Minecraft, the loader and Check Engine itself are left out. */
    public static Map<String, String> removed(Changes changes) {
        Map<String, String> out = new LinkedHashMap<>();
        if (changes == null) return out;
        for (Changes.Change c : changes.changes()) {
            if (c.type() == Changes.Type.REMOVED && !c.id().equals("minecraft") && !c.id().equals("loader")
                    && !c.id().equals("checkengine")) {
                out.put(c.id(), c.name());
            }
        }
        return out;
    }

    /** Renames each {@code jar}.disabled back to {@code jar}; returns the ones that could not be moved. */
    public static List<String> switchBackOn(Path modsFolder, Path checkEngineFolder, List<String> jars) {
        // This is called before any move and whether or not the moves succeed.
        GoodLaunch.changedOnDisk(checkEngineFolder);
        List<String> failed = new ArrayList<>();
        for (String f : jars) {
            try {
                // With no copy options the move fails if the plain jar already exists, and that
                // jar is then reported as failed.
                Files.move(modsFolder.resolve(f + ".disabled"), modsFolder.resolve(f));
            } catch (IOException e) {
                failed.add(f);
            }
        }
        return failed;
    }

    /** Every world that uses any of {@code mods} (id to name), with the usage keyed by mod name. */
    public static List<WorldHit> check(Path gameDir, Map<String, String> mods) {
        List<WorldHit> out = new ArrayList<>();
        if (mods.isEmpty()) return out;
        for (Path world : worlds(gameDir)) {
            try {
                Map<String, WorldUsage.Usage> found = WorldUsage.count(world, Set.copyOf(mods.keySet()));
                if (found.isEmpty()) continue;
                Map<String, WorldUsage.Usage> byName = new LinkedHashMap<>();
                // An id with no name in mods is shown as the id itself.
                found.forEach((id, u) -> byName.put(mods.getOrDefault(id, id), u));
                out.add(new WorldHit(world.getFileName().toString(), world, byName));
            } catch (IOException | RuntimeException e) {
                // A world that cannot be read is skipped.
            }
        }
        return out;
    }

    /** The server world, if there is one, then the most recently played saves. */
    static List<Path> worlds(Path gameDir) {
        List<Path> out = new ArrayList<>();
        // The server world does not count toward MAX_WORLDS, so up to MAX_WORLDS + 1 worlds can
        // come back.
        Path server = gameDir.resolve(serverWorldName(gameDir));
        if (Files.isRegularFile(server.resolve("level.dat"))) out.add(server);
        Path saves = gameDir.resolve("saves");
        if (!Files.isDirectory(saves)) return out;
        try (Stream<Path> s = Files.list(saves)) {
            s.filter(w -> Files.isRegularFile(w.resolve("level.dat")))
                    .sorted(Comparator.comparingLong(SafeRemove::played).reversed())
                    .limit(MAX_WORLDS).forEach(out::add);
        } catch (IOException e) {
            // The saves that could not be listed are left out.
        }
        return out;
    }

    /** The level-name from server.properties, or "world" when it is missing, unreadable, empty or contains "..". */
    private static String serverWorldName(Path gameDir) {
        Path props = gameDir.resolve("server.properties");
        if (!Files.isRegularFile(props)) return "world";
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return "world";
        }
        String name = p.getProperty("level-name", "world").strip();
        // Names containing ".." are refused so resolving the name cannot lead outside the game
        // directory.
        return !name.isEmpty() && !name.contains("..") ? name : "world";
    }

    /** When the world was last saved, from its level.dat; 0 when unknown. */
    private static long played(Path world) {
        try {
            return Files.getLastModifiedTime(world.resolve("level.dat")).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /** How much of a mod sits in a world, compact enough for the row next to its name. */
    public static String describe(WorldUsage.Usage u) {
        List<String> parts = new ArrayList<>();
        if (u.blocks() > 0) {
            // Under Locale.ROOT, %,d groups thousands with commas, so 1234 becomes "1,234". A
            // count of exactly 1 takes no "s".
            parts.add(String.format(Locale.ROOT, "%,d block%s", u.blocks(), u.blocks() == 1 ? "" : "s")
                    + (u.blockEntities() > 0 ? String.format(Locale.ROOT, " (%,d chests or machines)", u.blockEntities()) : ""));
        } else if (u.blockEntities() > 0) {
            parts.add(String.format(Locale.ROOT, "%,d chests or machines", u.blockEntities()));
        }
        if (!u.topBlocks().isEmpty()) {
            // Name the most common blocks, with underscores as spaces.
            parts.set(0, parts.get(0) + ", mostly "
                    + String.join(", ", u.topBlocks().stream().map(b -> b.replace('_', ' ')).toList()));
        }
        if (u.entities() > 0) parts.add(String.format(Locale.ROOT, "%,d mob%s", u.entities(), u.entities() == 1 ? "" : "s"));
        return String.join(", ", parts);
    }

    /** What the removal screen tells a person about the worlds: each world, then one line per mod it still holds. */
    public static String toText(List<WorldHit> hits) {
        if (hits.isEmpty()) return "No world uses those mods.\n";
        StringBuilder sb = new StringBuilder();
        for (WorldHit h : hits) {
            sb.append("World \"").append(h.name()).append("\" still has:\n");
            h.byMod().forEach((mod, u) -> sb.append("  ").append(mod).append(": ").append(describe(u)).append('\n'));
        }
        sb.append("Opening a world without the mod removes these for good (with what's inside them). "
                + "Back the world up first, or put the mod back.\n");
        return sb.toString();
    }

    /** A copy of a world next to it, named for when and why. */
    public static Path backup(Path world) throws IOException {
        return backup(world, "removing mods");
    }

    public static Path backup(Path world, String before) throws IOException {
        // Dots are used instead of colons in the time, because colons are not allowed in folder
        // names on Windows.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm"));
        // The copy goes next to the world as "<world> - backup before <before> <stamp>".
        // recentWorlds filters on this wording.
        Path to = world.resolveSibling(world.getFileName() + " - backup before " + before + " " + stamp);
        WorldRescue.copyFolder(world, to);
        return to;
    }

    /** The newest worlds on disk, newest first, at most {@code max}; empty when there are none. */
    public static List<Path> recentWorlds(Path gameDir, int max) {
        Path saves = gameDir.resolve("saves");
        if (!Files.isDirectory(saves)) return List.of();
        try (Stream<Path> s = Files.list(saves)) {
            return s.filter(p -> Files.isRegularFile(p.resolve("level.dat")))
                    // Backups made by this class are not offered as worlds.
                    .filter(p -> !p.getFileName().toString().contains(" - backup before "))
                    .sorted(Comparator.comparingLong((Path p) -> p.resolve("level.dat").toFile().lastModified()).reversed())
                    .limit(max).toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
