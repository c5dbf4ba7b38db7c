package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.crash.NotReady;
import com.pelvito.checkengine.core.model.Dependency;
import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.model.Side;
import com.pelvito.checkengine.core.version.ModVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The scan of the mods folder: what the jars declare turned into findings (CE-01 to CE-06), the
 * checks that read the mods and the logs, and what changed since the last launch that worked.
 * Also writes the report text that {@link ReportSections} reads back.
 */
public final class PackScan {

    static final String MISSING = "CE-01";
    static final String WRONG_BUILD = "CE-02";
    static final String BROKEN = "CE-03";
    static final String SWITCHED_OFF = "CE-04";
    static final String WRONG_VERSION = "CE-05";
    static final String INCOMPATIBLE = "CE-06";
    public static final String DOWNGRADED = "downgraded-mod";
    public static final String PACK_CHANGED = "pack-changed";
    static final String DUPLICATE = "duplicate-mod";

    /** Files in mods/ that the loader leaves alone; they only count when a mod needs them. */
    static final String DISABLED = ".jar.disabled";

    /** "[1.2,)", "(,2.0)", "[1.20.1]" and the like: one range with its bounds. */
    private static final Pattern RANGE =
            Pattern.compile("([\\[(])\\s*([^,\\[\\]()]*?)\\s*(?:,\\s*([^,\\[\\]()]*?)\\s*)?([\\])])");

    private PackScan() {}

    /** Reads {@code <game>/mods} and runs every check on it; never throws for a bad jar. */
    public static Report scan(Path gameDir, ScanOptions options) {
        Path ce = gameDir.resolve("checkengine");
        List<ModJar> jars = new ArrayList<>();
        List<Path> off = new ArrayList<>();
        // Sorted, so the report and the findings come out the same on every scan.
        try (Stream<Path> files = Files.list(gameDir.resolve("mods"))) {
            for (Path p : files.filter(Files::isRegularFile).sorted().toList()) {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (n.endsWith(".jar")) jars.add(JarReader.read(p));
                else if (n.endsWith(DISABLED)) off.add(p);
            }
        } catch (IOException e) {
            // No mods folder: nothing installed.
        }
        Changes changes = changes(gameDir, ce, jars, options);
        // The checks below that read a report get the jars before the findings are in.
        Report draft = new Report(List.copyOf(jars), options, changes, List.of());

        List<Finding> found = new ArrayList<>(jarProblems(draft, off));
        found.addAll(duplicates(jars));
        Map<String, SameJob.Installed> installed = installed(jars);
        found.addAll(BadPairs.check(installed));
        found.addAll(SameJob.check(installed));
        found.addAll(SettingsReset.check(changes, gameDir, ce));
        found.addAll(changeFindings(changes));
        // The log and material checks are for the report only (INFO).
        LogSpam.Result spam = LogSpam.check(gameDir);
        if (!spam.isEmpty()) found.add(section("log-spam", spam.toText()));
        LogProblems.Result logs = LogProblems.check(gameDir);
        if (!logs.isEmpty()) {
            found.add(new Finding(Finding.Severity.INFO, "log-problems", "Small problems in the last launches",
                    logs.toText(), null, List.of()));
        }
        List<Materials.Duplicate> dupes = Materials.find(jars);
        if (!dupes.isEmpty()) {
            found.add(section("same-material", Materials.toText(dupes, Materials.unifiers(jars))));
        }
        // Problems first, then warnings, then the rest; the order within each stays.
        found.sort(Comparator.comparing(Finding::severity));
        return new Report(draft.jars(), options, changes, List.copyOf(found));
    }

    /**
     * What changed since the last launch that worked, with the config files that differ from its
     * checkpoint; null when no launch has worked yet.
     */
    static Changes changes(Path gameDir, Path ce, List<ModJar> jars, ScanOptions options) {
        PackSnapshot last = PackSnapshot.load(ce);
        if (last == null) return null;
        List<Changes.Change> out = new ArrayList<>(last.changesTo(PackSnapshot.of(jars, options)).changes());
        out.addAll(configChanges(gameDir, ce));
        return new Changes(last.time(), out);
    }

    /** The config files that differ from the last good checkpoint, as CONFIG changes named by their path. */
    static List<Changes.Change> configChanges(Path gameDir, Path ce) {
        List<Changes.Change> out = new ArrayList<>();
        for (ConfigCheckpoint.Change c : ConfigCheckpoint.changes(gameDir, ce)) {
            out.add(new Changes.Change(Changes.Type.CONFIG, c.path(), c.path(), null, null,
                    c.kind().name().toLowerCase(Locale.ROOT), false));
        }
        return out;
    }

    /** Mod id to name and jar, for the pair checks: a jar's own mods first, then the ones bundled in it. */
    static Map<String, SameJob.Installed> installed(List<ModJar> jars) {
        Map<String, SameJob.Installed> out = new LinkedHashMap<>();
        for (ModJar j : jars) {
            for (ModInfo m : j.mods()) out.putIfAbsent(m.modId(), new SameJob.Installed(m.name(), j.fileName()));
        }
        for (ModJar j : jars) {
            for (ModInfo m : j.nestedMods()) out.putIfAbsent(m.modId(), new SameJob.Installed(m.name(), j.fileName()));
        }
        return out;
    }

    /** CE-01 to CE-06: what the jars say about each other, the game and the loader. */
    static List<Finding> jarProblems(Report draft, List<Path> off) {
        ScanOptions o = draft.options();
        String loader = o.loaderName();
        // Every mod the game will see, own mods before bundled ones, with the jar it comes in.
        Map<String, ModInfo> present = new HashMap<>();
        Map<String, String> jarOf = new HashMap<>();
        for (ModJar j : draft.jars()) {
            for (ModInfo m : j.mods()) {
                if (present.putIfAbsent(m.modId(), m) == null) jarOf.put(m.modId(), j.fileName());
            }
        }
        for (ModJar j : draft.jars()) {
            for (ModInfo m : j.nestedMods()) {
                if (present.putIfAbsent(m.modId(), m) == null) jarOf.put(m.modId(), j.fileName());
            }
        }
        // Sinytra Connector runs Fabric mods on the Forge side.
        boolean connector = present.containsKey("connector");
        List<Finding> out = new ArrayList<>();
        // Missing id -> the jars whose mods need it.
        Map<String, List<String>> missing = new TreeMap<>();
        for (ModJar j : draft.jars()) {
            // A mods.toml that doesn't parse names no mod; the loader can't read that file either.
            if (j.kind() == ModJar.Kind.BROKEN || j.error() != null) {
                out.add(new Finding(Finding.Severity.ERROR, BROKEN, "Broken file: " + j.fileName(),
                        j.fileName() + " can't be read (" + j.error() + "). Usually its download didn't finish or went wrong.",
                        "Download " + j.fileName() + " again, or remove it.", List.of(j.fileName()))
                        .about(j.fileName()));
                continue;
            }
            String other = otherLoader(j, loader, connector);
            if (other != null) {
                String id = j.mods().isEmpty() ? j.fileName() : j.mods().get(0).modId();
                out.add(new Finding(Finding.Severity.ERROR, WRONG_BUILD, id + " is made for " + other,
                        j.fileName() + " is a " + other + " mod, and this game runs " + loader + ", so it won't load.",
                        "Get the " + loader + " version of " + id + ", or remove " + j.fileName() + ".",
                        List.of(j.fileName())).about(id).naming(id));
                continue;
            }
            // Fabric mods running through Connector name Fabric's own ids, which only Connector knows.
            if (j.kind() != ModJar.Kind.FORGE && j.kind() != ModJar.Kind.NEOFORGE) continue;
            for (ModInfo m : j.mods()) {
                if (ignored(o, m.modId())) continue;
                for (Dependency d : m.dependencies()) {
                    if (ignored(o, d.modId()) || !onThisSide(d, o.side())) continue;
                    Finding f = dependency(m, d, j.fileName(), o, present.get(d.modId()), jarOf.get(d.modId()));
                    if (f != null) out.add(f);
                    else if (d.type() == Dependency.Type.REQUIRED && !present.containsKey(d.modId())
                            && !isGame(d.modId())) {
                        List<String> needing = missing.computeIfAbsent(d.modId(), k -> new ArrayList<>());
                        if (!needing.contains(j.fileName())) needing.add(j.fileName());
                    }
                }
            }
        }
        // A missing mod that sits switched off in mods/ is CE-04; otherwise it is CE-01. The
        // switched-off files are only read when a mod is missing.
        Map<String, ModJar> switchedOff = new HashMap<>();
        if (!missing.isEmpty()) {
            for (Path p : off) {
                ModJar j = JarReader.read(p);
                for (ModInfo m : j.mods()) switchedOff.putIfAbsent(m.modId(), j);
            }
        }
        missing.forEach((id, needingJars) -> {
            List<String> names = NotReady.needing(draft, id);
            String by = names.isEmpty() ? "" : " (needed by " + String.join(", ", names) + ")";
            String who = names.isEmpty() ? "A mod" : String.join(", ", names);
            String need = names.size() > 1 ? " need " : " needs ";
            ModJar disabled = switchedOff.get(id);
            if (disabled != null) {
                String file = disabled.fileName();
                out.add(new Finding(Finding.Severity.ERROR, SWITCHED_OFF, id + " is switched off" + by,
                        file + " is in the mods folder but switched off, so the game doesn't load it. "
                                + who + need + "it.",
                        "Switch it back on: rename " + file + " in the mods folder to "
                                + file.substring(0, file.length() - ".disabled".length()) + ".",
                        List.of(file)).about(id).naming(id));
            } else {
                out.add(new Finding(Finding.Severity.ERROR, MISSING, "Missing mod: " + id + by,
                        who + need + id + ", and nothing in the mods folder provides it.",
                        "Install " + id + ", or remove " + String.join(", ", needingJars) + ".",
                        needingJars).about(id).naming(id));
            }
        });
        return out;
    }

    /** duplicate-mod: two jars in mods/ that carry the same mod id, with both files named. */
    static List<Finding> duplicates(List<ModJar> jars) {
        Map<String, String> first = new HashMap<>();
        List<Finding> out = new ArrayList<>();
        for (ModJar j : jars) {
            for (ModInfo m : j.mods()) {
                String other = first.putIfAbsent(m.modId(), j.fileName());
                if (other == null || other.equals(j.fileName())) continue;
                out.add(new Finding(Finding.Severity.WARNING, DUPLICATE, m.modId() + " is in the mods folder twice",
                        other + " and " + j.fileName() + " both hold " + m.modId() + ".",
                        "Keep one of them, usually the newer one, and remove the other.",
                        List.of(other, j.fileName())).about(m.modId()).naming(m.modId()));
            }
        }
        return out;
    }

    /**
     * The finding for one declared dependency whose target is there (or is the game or loader),
     * or null when it holds. A required mod that is not there is left to the caller.
     */
    private static Finding dependency(ModInfo m, Dependency d, String jar, ScanOptions o,
                                      ModInfo target, String targetJar) {
        String id = m.modId();
        String range = d.versionRange();
        if (d.modId().equals("minecraft")) {
            String mc = o.minecraftVersion();
            if (d.type() != Dependency.Type.REQUIRED || mc == null || ModVersion.inRange(mc, range)) return null;
            return new Finding(Finding.Severity.ERROR, WRONG_BUILD, id + " is made for another Minecraft version",
                    id + " needs Minecraft " + wanted(range) + ", and this is Minecraft " + mc + ".",
                    "Get the version of " + id + " made for Minecraft " + mc + ", or remove " + jar + ".",
                    List.of(jar)).about(id).naming(id);
        }
        if (d.modId().equals("forge") || d.modId().equals("neoforge")) {
            // Only the running loader's version can be checked; a jar for the other one is CE-02.
            String v = o.loaderVersion();
            if (!d.modId().equalsIgnoreCase(o.loaderName()) || d.type() != Dependency.Type.REQUIRED
                    || v == null || ModVersion.inRange(v, range)) return null;
            return new Finding(Finding.Severity.ERROR, WRONG_VERSION,
                    id + " needs " + o.loaderName() + " " + wanted(range),
                    id + " needs " + o.loaderName() + " " + wanted(range) + ", and this is " + o.loaderName()
                            + " " + v + ".",
                    "Install " + o.loaderName() + " " + wanted(range) + " in your launcher, or get a version of "
                            + id + " made for " + o.loaderName() + " " + v + ".",
                    List.of(jar)).about(id + "+" + d.modId()).naming(id);
        }
        if (target == null) return null;
        String other = d.modId();
        List<String> files = jar.equals(targetJar) ? List.of(jar) : List.of(jar, targetJar);
        switch (d.type()) {
            case REQUIRED, OPTIONAL -> {
                // An optional mod that is there must match too, or the loader stops.
                if (ModVersion.inRange(target.version(), range)) return null;
                return new Finding(Finding.Severity.ERROR, WRONG_VERSION, id + " needs " + other + " " + wanted(range),
                        id + " needs " + other + " " + wanted(range) + ", and " + other + " " + target.version()
                                + " is installed.",
                        "Get the version of " + other + " that " + id + " asks for (in place of " + targetJar
                                + "), or a version of " + id + " made for " + other + " " + target.version() + ".",
                        files).about(id + "+" + other).naming(id, other);
            }
            case INCOMPATIBLE, DISCOURAGED -> {
                if (!ModVersion.inRange(target.version(), range)) return null;
                boolean hard = d.type() == Dependency.Type.INCOMPATIBLE;
                return new Finding(hard ? Finding.Severity.ERROR : Finding.Severity.WARNING, INCOMPATIBLE,
                        id + (hard ? " doesn't work with " : " may not work well with ") + other,
                        id + (hard ? " says it can't run together with " : " says it may not work well together with ")
                                + other + ".",
                        "Remove " + id + " (" + jar + ") or " + other + " (" + targetJar + ").",
                        files).about(id + "+" + other).naming(id, other);
            }
            default -> {
                return null;
            }
        }
    }

    /** The loader a jar is made for when that isn't the running one, or null. */
    private static String otherLoader(ModJar j, String loader, boolean connector) {
        boolean neo = "NeoForge".equalsIgnoreCase(loader);
        return switch (j.kind()) {
            case FABRIC -> connector ? null : "Fabric";
            case NEOFORGE -> neo ? null : "NeoForge";
            // NeoForge before Minecraft 1.20.5 read mods.toml too; those mods depend on neoforge.
            case FORGE -> neo && j.mods().stream().flatMap(m -> m.dependencies().stream())
                    .noneMatch(d -> d.modId().equals("neoforge")) ? "Forge" : null;
            default -> null;
        };
    }

    /** Ids the game or the loader provide, never a jar in mods/. */
    private static boolean isGame(String id) {
        return id.equals("minecraft") || id.equals("forge") || id.equals("neoforge");
    }

    private static boolean ignored(ScanOptions o, String id) {
        return o.ignored() != null && o.ignored().contains(id);
    }

    /** A dependency for the other side only doesn't count here. */
    private static boolean onThisSide(Dependency d, Side side) {
        return d.side() == null || d.side() == Side.UNKNOWN || side == null || side == Side.UNKNOWN
                || d.side() == side;
    }

    /** A Maven range in words: "[1.2,)" is "1.2 or newer". Anything else stays as written. */
    static String wanted(String range) {
        Matcher m = RANGE.matcher(range == null ? "" : range.strip());
        if (!m.matches()) return range;
        String low = m.group(2);
        String high = m.group(3);
        boolean lowIn = m.group(1).equals("[");
        boolean highIn = m.group(4).equals("]");
        if (high == null) return low;
        if (high.isEmpty()) return lowIn ? low + " or newer" : "newer than " + low;
        if (low.isEmpty()) return highIn ? high + " or older" : "older than " + high;
        return (lowIn ? low : "above " + low) + (highIn ? " to " + high : " up to before " + high);
    }

    /** downgraded-mod for each mod (or the game) that went back a version, and the pack-changed summary. */
    static List<Finding> changeFindings(Changes changes) {
        List<Finding> out = new ArrayList<>();
        if (changes == null || changes.isEmpty()) return out;
        for (Changes.Change c : changes.changes()) {
            if (!c.downgrade()) continue;
            // The new jar: the warning holds while that file is still in mods/.
            out.add(new Finding(Finding.Severity.WARNING, DOWNGRADED,
                    c.name() + " went back a version: " + c.from() + " → " + c.to(),
                    "Worlds saved with the newer " + c.name() + " can break when the older one opens them.",
                    "Back up your worlds before you play them, or put the newer version back.",
                    c.file() == null ? List.of() : List.of(c.file())).about(c.id()));
        }
        StringBuilder detail = new StringBuilder();
        for (String line : changes.summary().split("\n")) detail.append("- ").append(line).append('\n');
        out.add(new Finding(Finding.Severity.INFO, PACK_CHANGED,
                "Changed since the modpack last worked" + (changes.when() == null ? "" : " (" + changes.when() + ")"),
                detail.toString().strip(), null, List.of()));
        return out;
    }

    /** A report-only section from a check's text: its first line is the title, the rest the body. */
    private static Finding section(String code, String text) {
        String t = text.strip();
        int nl = t.indexOf('\n');
        String title = nl < 0 ? t : t.substring(0, nl);
        if (title.endsWith(":")) title = title.substring(0, title.length() - 1);
        return new Finding(Finding.Severity.INFO, code, title, nl < 0 ? null : t.substring(nl + 1), null, List.of());
    }

    /**
     * Writes the report: the summary line, the switches in effect, then each finding as
     * {@code [SEVERITY] title} with its detail and fix indented under it. The report files live
     * in {@code <game>/checkengine}, so the game folder is two levels up.
     */
    public static void write(Report report, Path file) throws IOException {
        Path game = file.toAbsolutePath().getParent().getParent();
        StringBuilder sb = new StringBuilder(summary(report.findings())).append("\n\n");
        sb.append(Modules.load(game).reportBlock(StepAside.active(game, report)));
        for (Finding f : report.findings()) {
            sb.append('[').append(f.severity()).append("] ").append(f.title()).append('\n');
            indent(sb, f.detail(), "  ");
            if (f.fix() != null && !f.fix().isBlank()) indent(sb, "Fix: " + f.fix(), "    ");
            sb.append('\n');
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, sb, StandardCharsets.UTF_8);
    }

    /** "2 problems, 1 warning", or "No problems found." when there are neither. */
    static String summary(List<Finding> findings) {
        long problems = findings.stream().filter(f -> f.severity() == Finding.Severity.ERROR).count();
        long warnings = findings.stream().filter(f -> f.severity() == Finding.Severity.WARNING).count();
        if (problems == 0 && warnings == 0) return "No problems found.";
        return problems + (problems == 1 ? " problem, " : " problems, ")
                + warnings + (warnings == 1 ? " warning" : " warnings");
    }

    /** Each line two spaces in; lines after the first of a fix go further, so they stay part of it. */
    private static void indent(StringBuilder sb, String text, String next) {
        if (text == null) return;
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            sb.append(lines[i].isBlank() ? "" : (i == 0 ? "  " : next) + lines[i]).append('\n');
        }
    }

    /**
     * The findings to put before the player: problems and warnings (the rest is for the report),
     * leaving out those whose files are all gone from mods/ since the scan.
     */
    public static List<Finding> worthShowing(Report report, Path gameDir) {
        Path mods = gameDir.resolve("mods");
        return report.findings().stream()
                .filter(f -> f.severity() != Finding.Severity.INFO)
                .filter(f -> f.files().isEmpty() || f.files().stream().anyMatch(n -> Files.exists(mods.resolve(n))))
                .toList();
    }
}
