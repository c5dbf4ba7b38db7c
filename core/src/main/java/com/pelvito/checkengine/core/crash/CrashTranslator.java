package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.HiddenDependencies;
import com.pelvito.checkengine.core.text.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads a crash report, or a JVM fatal-error log, and says what crashed: the report's
 * description and error, and findings that name the mod to blame where the report shows one.
 *
 * <p>The first reading is rough on purpose: it sorts the crash into a generic finding, and
 * {@link CrashRules#rate} then refines the main one. A crash the library of known crashes holds
 * gets that entry's answer in front.</p>
 */
public final class CrashTranslator {

    private CrashTranslator() {}

    /** How sure the answer is. */
    public enum Confidence {
        SURE("Sure"), LIKELY("Likely"), MAYBE("Maybe"), NOT_SURE("Not sure");

        private final String word;

        Confidence(String word) {
            this.word = word;
        }

        /** The word as it starts a line; inside a title it is lowercased. */
        public String word() {
            return word;
        }
    }

    /** A mod the answer points at. The name is the one the report gives it, when it gives one. */
    public record Suspect(String id, String name, String reason) {

        /** "Name (id)" when the report named the mod, else the id alone. */
        public String label() {
            // The id stays in brackets, so ModNames leaves it alone and the reader still sees it.
            return name == null || name.isBlank() || name.equalsIgnoreCase(id) ? id : name + " (" + id + ")";
        }
    }

    /** The answer: what the game was doing, the error, the findings (main first), how sure and whom. */
    public record Explanation(String description, String exception, List<Finding> findings,
                              Confidence confidence, List<Suspect> suspects) {

        public Explanation {
            findings = List.copyOf(findings);
            // CrashRules.replace passes null for "no one".
            suspects = suspects == null ? List.of() : List.copyOf(suspects);
        }

        /** Findings that stand on their own: sure of what they say, naming no one. */
        public Explanation(String description, String exception, List<Finding> findings) {
            this(description, exception, findings, Confidence.SURE, List.of());
        }

        /** The same findings, with another confidence and other suspects. */
        public Explanation with(Confidence confidence, List<Suspect> suspects) {
            return new Explanation(description, exception, findings, confidence, suspects);
        }
    }

    /**
     * A frame that names its module: {@code \tat TRANSFORMER/create@0.5.1.f/com.simibubi...}.
     * Group 1 is the module, a mod id or a dotted library name. Java's own frames
     * ({@code java.base/java.lang...}) carry no version and don't match.
     */
    public static final Pattern FRAME_MOD = Pattern.compile("^\\tat (?:[\\w-]+/)?([\\w.-]+)@[^/\\s]*/");

    /** Modules of the game, the loader and their parts: a crash inside them is never theirs. */
    public static final Set<String> NOT_CULPRITS = Stream.concat(CrashRules.CORE.stream(), Stream.of(
                    "fmlcore", "fmlloader", "fmlearlydisplay", "javafmllanguage", "lowcodelanguage",
                    "modlauncher", "securejarhandler", "bootstraplauncher", "mixin", "brigadier", "authlib"))
            .collect(Collectors.toUnmodifiableSet());

    /** Minecraft's text colour and style codes, which some loader messages keep. */
    private static final Pattern FORMATTING = Pattern.compile("§[0-9a-fk-orA-FK-OR]");

    /** An exception line where the report has no description: {@code java.lang.Foo: text}. */
    private static final Pattern EXCEPTION = Pattern.compile(
            "^(?:Exception in thread \"[^\"]*\" )?[a-zA-Z_$][\\w$]*(?:\\.[\\w$]+)+(?:Exception|Error|Throwable)(?::.*)?$");

    /** The header of one mod's part: Forge's {@code -- MOD x --}, NeoForge's {@code -- Mod loading issue for: x --}. */
    private static final Pattern ISSUE = Pattern.compile("^-- (?:MOD|Mod loading issue for:) ([a-z0-9_.-]+) --$");

    /** Forge's list of missing or unsupported dependencies. */
    private static final Pattern MISSING = Pattern.compile(
            "Mod ID: '([a-z0-9_.-]+)', Requested by: '([^']+)', Expected range: '([^']*)', Actual version: '([^']*)'");

    /** NeoForge's wording: {@code Mod x requires y 1.0 or above}, then {@code Currently, y is not installed}. */
    private static final Pattern REQUIRES = Pattern.compile(
            "^(?:Failure message: )?Mod (.+?) requires ([a-z0-9_.-]+)(?: (.+))?$");
    private static final Pattern CURRENTLY = Pattern.compile("^Currently, ([a-z0-9_.-]+) is (.+)$");

    /** {@code Mod Example Mod is incompatible with y}, where the first mod may be a name, not an id. */
    private static final Pattern INCOMPATIBLE = Pattern.compile(
            "^(?:Failure message: )?Mod (.+?) is incompatible with ([a-z0-9_.-]+)");

    /** A registry entry asked for before (or without) the mod that adds it. */
    private static final Pattern NOT_PRESENT = Pattern.compile(
            "Registry Object not present: ([a-z0-9_.-]+):([a-z0-9_/.-]+)");

    /** A class whose setup failed earlier, so its mod never got ready. */
    private static final Pattern NOT_INITIALIZED = Pattern.compile(
            "NoClassDefFoundError: Could not initialize class ([\\w$.]+)");

    /** Explains a crash report or a fatal-error log. */
    public static Explanation translate(String crashReport) {
        String text = crashReport == null ? "" : crashReport;
        Explanation e = NativeCrash.isNativeCrash(text) ? NativeCrash.explain(text) : read(tidy(text).split("\n"));
        KnownCrashes.Entry known = KnownCrashes.current().match(text);
        if (known == null) return e;
        // The library's answer goes first; the reading of the report stays behind it.
        List<Finding> findings = new ArrayList<>();
        findings.add(known.finding());
        findings.addAll(e.findings());
        return new Explanation(e.description(), e.exception(), findings, Confidence.SURE, List.of());
    }

    /**
     * Line breaks made plain, colour codes dropped, trailing spaces cut, and every stack frame
     * given one tab whatever the report used: the shape {@link #FRAME_MOD} reads.
     */
    public static String tidy(String text) {
        if (text == null) return "";
        List<String> out = new ArrayList<>();
        for (String line : text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            String l = FORMATTING.matcher(line).replaceAll("").stripTrailing();
            String s = l.strip();
            if (s.startsWith("at ") && s.contains("(")) l = "\t" + s;
            out.add(l);
        }
        return String.join("\n", out);
    }

    /** How many rows of the report's mod list ({@code file.jar | Name | id | version ...}) carry this id. */
    public static int modListCount(String reportText, String modId) {
        int n = 0;
        for (String line : reportText.split("\n")) {
            String[] cols = line.split("\\|");
            if (cols.length >= 4 && cols[2].strip().equals(modId)) n++;
        }
        return n;
    }

    /** The sentence that points at Find the bad mod, which tests mods in rounds. */
    public static String findHint() {
        return Lang.get("crash.find.hint", Lang.get("crash.find.rounds"));
    }

    /** The fix without the search, for text read away from the game: the hints go, the advice stays. */
    public static String withoutSearchHint(String fix) {
        if (fix == null) return null;
        String hint = findHint();
        return fix.replace(" If it still crashes, " + realOne(), "")
                .replace(": " + hint, ": " + Lang.get("crash.find.by_hand"))
                .replace(" " + hint, "").replace(hint, "").strip();
    }

    /** Text for a pack without the search: each pointer to it becomes the way to do it by hand. */
    public static String withoutMisfire(String text) {
        if (text == null) return null;
        String hint = findHint(), hand = Lang.get("crash.find.by_hand");
        if (text.strip().equals(hint)) return hand.isEmpty() ? hand : Character.toUpperCase(hand.charAt(0)) + hand.substring(1);
        return text.replace(realOne(), hand).replace(": " + hint, ": " + hand).replace(" " + hint, "");
    }

    /** The tail of CrashRules.fixFor for an answer that isn't sure. */
    private static String realOne() {
        return Lang.get("crash.find.real_one", Lang.get("crash.find.rounds"));
    }

    // ===================================================================
    // Reading a Minecraft crash report.
    // ===================================================================

    /** One finding with the confidence and suspects it brings; a lower rank leads. */
    private record Lead(int rank, Finding finding, Confidence confidence, List<Suspect> suspects) {}

    private static Explanation read(String[] lines) {
        String description = null;
        int exceptionLine = -1;
        for (int i = 0; i < lines.length && description == null; i++) {
            if (!lines[i].startsWith("Description: ")) continue;
            description = lines[i].substring("Description: ".length()).strip();
            // The error is the first line after the description.
            for (int j = i + 1; j < lines.length && exceptionLine < 0; j++) {
                if (lines[j].isBlank()) continue;
                exceptionLine = lines[j].startsWith("A detailed walkthrough") || lines[j].startsWith("-- ") ? lines.length : j;
            }
        }
        // Without a description (a log or a cut report), the first line that reads as an error.
        for (int i = 0; i < lines.length && description == null && exceptionLine < 0; i++)
            if (EXCEPTION.matcher(lines[i].strip()).matches()) exceptionLine = i;
        if (exceptionLine >= lines.length) exceptionLine = -1;
        String exception = exceptionLine < 0 ? null : lines[exceptionLine].strip();

        List<Lead> leads = new ArrayList<>(loading(lines));
        if (leads.isEmpty()) leads.add(head(lines, description, exception, exceptionLine));
        // Stable: leads of one rank keep the report's order.
        leads.sort(Comparator.comparingInt(Lead::rank));
        Lead main = leads.get(0);
        Explanation e = new Explanation(description, exception,
                leads.stream().map(Lead::finding).toList(), main.confidence(), main.suspects());
        return CrashRules.rate(e, lines, exceptionLine);
    }

    /**
     * What the loader says about each mod that failed to load: missing or wrong dependencies
     * first, then each mod's own part of the report. Empty when the report has none.
     */
    private static List<Lead> loading(String[] lines) {
        List<Lead> out = new ArrayList<>();
        // Mods a dependency line already explains get no second finding from their part.
        Set<String> told = new HashSet<>();
        Map<String, int[]> parts = new LinkedHashMap<>();
        String section = null;
        int[] open = null;
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i].strip();
            Matcher m;
            if (s.startsWith("-- ")) {
                // Any header ends the mod's part before it.
                if (open != null) open[1] = i;
                m = ISSUE.matcher(s);
                section = m.matches() ? m.group(1) : null;
                open = section == null ? null : parts.computeIfAbsent(section, k -> new int[]{0, 0});
                if (open != null) open[0] = i;
                if (open != null) open[1] = lines.length;
                continue;
            }
            if ((m = MISSING.matcher(s)).find()) {
                out.add(dependency(m.group(1), m.group(2), m.group(3), m.group(4)));
                told.add(m.group(2));
            } else if ((m = REQUIRES.matcher(s)).find()) {
                Matcher now = i + 1 < lines.length ? CURRENTLY.matcher(lines[i + 1].strip()) : null;
                String by = section != null ? section : m.group(1);
                out.add(dependency(m.group(2), by, m.group(3),
                        now != null && now.find() && now.group(1).equals(m.group(2)) ? now.group(2) : null));
                told.add(by);
            } else if (section != null && (m = INCOMPATIBLE.matcher(s)).find()) {
                String other = m.group(2);
                out.add(new Lead(2, CrashRules.finding("incompatible-mod",
                        section + " doesn't work with " + other,
                        section + " says it can't run together with " + other + ".",
                        "Remove " + section + " or " + other + ". If you need both, check " + section
                        + "'s page for a version that works with " + other + "."),
                        Confidence.SURE, List.of(new Suspect(section, null, "it says it doesn't work with " + other),
                        new Suspect(other, null, section + " says it doesn't work with it"))));
                told.add(section);
            }
        }
        // The mod list rows go along with each part, so its frames' jars resolve to mod ids.
        String[] rows = Arrays.stream(lines).filter(l -> l.contains(".jar") && l.contains("|")).toArray(String[]::new);
        for (Map.Entry<String, int[]> p : parts.entrySet()) {
            // Check Engine's own part only carries its clue, never a failure of its own.
            if (told.contains(p.getKey()) || p.getKey().equals("checkengine")) continue;
            String[] part = Stream.concat(Arrays.stream(lines, p.getValue()[0], p.getValue()[1]), Arrays.stream(rows))
                    .toArray(String[]::new);
            out.add(issue(p.getKey(), part));
        }
        return out;
    }

    /** A dependency the loader found missing, or present in a version the mod doesn't take. */
    private static Lead dependency(String dep, String by, String range, String actual) {
        boolean missing = actual == null || actual.contains("MISSING") || actual.contains("not installed");
        String wants = range == null || range.isBlank() ? "" : " " + range.strip();
        if (missing)
            return new Lead(0, CrashRules.finding("missing-dependency", "Missing mod: " + dep + " (needed by " + by + ")",
                    by + " needs " + dep + wants + ", and " + dep + " isn't installed.",
                    "Install " + dep + wants + " (the version made for your Minecraft and loader), or remove " + by + ".")
                    .about(dep), Confidence.SURE, List.of(new Suspect(by, null, "it needs " + dep + ", which isn't installed")));
        return new Lead(1, CrashRules.finding("wrong-version", by + " needs " + dep + wants,
                by + " needs " + dep + wants + ", but " + dep + " " + actual + " is installed.",
                "Install the version of " + dep + " that " + by + " asks for, or a version of " + by
                + " that works with this " + dep + ".").about(dep),
                Confidence.SURE, List.of(new Suspect(by, null, "it needs a different version of " + dep)));
    }

    /** One mod's part of a loading crash, judged by whose code threw the error. */
    private static Lead issue(String id, String[] part) {
        String failure = CrashRules.detail(part, "Failure message:");
        String error = CrashRules.detail(part, "Exception message:");
        String file = CrashRules.detail(part, "Mod File:", "Mod file:");
        List<String> files = file == null ? List.of()
                : List.of(file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1));
        String said = (failure == null ? id + " failed to load." : failure.replaceFirst("\\.?$", "."))
                + (error == null ? "" : "\nThe error: " + shorten(error));
        if (CrashRules.INVALID_DIST.matcher(String.join("\n", part)).find())
            return new Lead(3, new Finding(Finding.Severity.ERROR, "client-only-on-server",
                    "Client-only mod on the server, likely: " + id,
                    id + " tried to use screen or rendering code while running on a dedicated server, which doesn't"
                    + " have it. Usually that means " + id + " is only meant for players' games; sometimes it's a"
                    + " bug in a mod that should work on servers.",
                    "Remove " + id + " from the server (players keep it). If its page says it's needed on servers,"
                    + " update it instead.", files), Confidence.LIKELY,
                    List.of(new Suspect(id, null, "it tried to load the game's screen or rendering code, which a server doesn't have")));
        List<String> stack = CrashRules.stackMods(part, 0);
        String top = stack.isEmpty() ? null : stack.get(0);
        Suspect failed = new Suspect(id, null, "the loader says it failed to load");
        // Another mod's code on top: the failed mod may only have been caught in it.
        if (top != null && !top.equals(id))
            return new Lead(5, new Finding(Finding.Severity.ERROR, "knock-on-crash",
                    "Crash in " + top + " while " + id + " was loading",
                    said + "\n" + top + "'s code threw the error, so " + id + " may only have been caught up in it.",
                    CrashRules.fixFor(top, Confidence.LIKELY), files), Confidence.LIKELY,
                    List.of(new Suspect(top, null, "its code threw the error while " + id + " was loading"), failed));
        if (top != null)
            return new Lead(4, new Finding(Finding.Severity.ERROR, "mod-crashed",
                    id + " crashed while the game was loading", said,
                    CrashRules.fixFor(id, Confidence.SURE), files), Confidence.SURE,
                    List.of(new Suspect(id, null, "the loader says it failed to load, and its own code threw the error")));
        return new Lead(6, new Finding(Finding.Severity.ERROR, "loading-issue", id + " failed to load", said,
                CrashRules.fixFor(id, Confidence.LIKELY), files), Confidence.LIKELY, List.of(failed));
    }

    /** The crash as its head shows it: a mod that wasn't there, a ticking thing, or a plain crash. */
    private static Lead head(String[] lines, String description, String exception, int exceptionLine) {
        String byHand = "Remove the mods added or updated since it last worked, one at a time. " + findHint();
        if (exception == null)
            return new Lead(0, CrashRules.finding("unknown-crash", "The game crashed, and the report doesn't say why",
                    "The report holds no error" + (description == null ? "." : ", only: " + description + "."), byHand),
                    Confidence.NOT_SURE, List.of());
        // The error and its causes, not the frames under them.
        StringBuilder causes = new StringBuilder();
        for (int i = exceptionLine; i < lines.length && !lines[i].startsWith("A detailed walkthrough"); i++)
            if (i == exceptionLine || lines[i].strip().startsWith("Caused by:")) causes.append(lines[i].strip()).append('\n');
        List<String> involved = CrashRules.stackMods(lines, exceptionLine, true);
        String error = "The error: " + shorten(exception);
        String where = involved.isEmpty() ? "" : "\nThe crash happened inside " + involved.get(0) + ".";
        Matcher m;
        if ((m = NOT_PRESENT.matcher(causes)).find() && !m.group(1).equals("minecraft"))
            return didntLoad(m.group(1), "the entry " + m.group(1) + ":" + m.group(2), error, lines, exceptionLine);
        String owner;
        if ((m = NOT_INITIALIZED.matcher(causes)).find()
                && (owner = HiddenDependencies.modForClass(m.group(1).replace('.', '/'))) != null)
            return didntLoad(owner, "code of " + owner + " that never got set up", error, lines, exceptionLine);
        String d = description == null ? "" : description.toLowerCase(Locale.ROOT);
        if (d.startsWith("ticking entity") || d.startsWith("ticking block entity") || d.startsWith("ticking tile entity")) {
            boolean block = d.contains("block") || d.contains("tile");
            String what = CrashRules.detail(lines, "Entity Type:", "Name:");
            if (what != null) what = what.replaceAll("\\s*\\([\\w.$]+\\)$", "").replaceAll("\\s*//.*$", "").strip();
            String at = CrashRules.detail(lines, "Entity's Exact location:", "Block location:");
            if (at != null) at = at.replaceFirst("^World: \\(([^)]*)\\).*$", "$1");
            String thing = (block ? "the block " : "the entity ") + (what == null ? "from this crash" : what)
                    + (at == null ? "" : " at " + at);
            String title = what != null && what.matches("[a-z0-9_.-]+:.+")
                    ? CrashRules.nice(what) + " keeps crashing the world"
                    : "A " + (block ? "block or machine" : "mob or entity") + " keeps crashing the world";
            return new Lead(0, CrashRules.finding("ticking-crash", title,
                    "Something in the world crashes every time it updates: " + thing + ". The world crashes again each time it loads.\n"
                    + error + where, byHand),
                    Confidence.NOT_SURE, List.of());
        }
        String mods = involved.size() < 2 ? ""
                : "\nMods involved: " + String.join(", ", involved.subList(0, Math.min(5, involved.size()))) + ".";
        String name = exception.split(":", 2)[0].strip();
        name = name.substring(name.lastIndexOf('.') + 1);
        return new Lead(0, CrashRules.finding("crash",
                name.contains(" ") || name.isEmpty() ? "The game crashed" : "The game crashed (" + name + ")",
                (description == null ? "" : "It happened during: " + description + "\n") + error + where + mods, byHand),
                Confidence.NOT_SURE, List.of());
    }

    /** A mod asked for something of another mod that isn't there, or never got ready. */
    private static Lead didntLoad(String id, String what, String error, String[] lines, int exceptionLine) {
        List<String> askers = new ArrayList<>(CrashRules.stackMods(lines, exceptionLine));
        askers.remove(id);
        Suspect asker = askers.isEmpty() ? null : new Suspect(askers.get(0), null, "it asked for " + id);
        Finding f = CrashRules.finding("didnt-load", id + " is missing",
                "The game asked for " + what + ", but " + id + " isn't there: it isn't installed, or it didn't load.\n" + error,
                "Install " + id + " (the version made for your Minecraft and loader)"
                + (asker == null ? "." : ", or remove " + asker.id() + ", which asked for it.")).about(id);
        return new Lead(0, f, asker == null ? Confidence.NOT_SURE : Confidence.LIKELY,
                asker == null ? List.of() : List.of(asker));
    }

    private static String shorten(String s) {
        return s.length() <= 300 ? s : s.substring(0, 297) + "...";
    }
}
