package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.HelpBundle;
import com.pelvito.checkengine.core.scan.ModNames;
import com.pelvito.checkengine.core.scan.ModpackId;
import com.pelvito.checkengine.core.scan.PackSnapshot;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.scan.ScanOptions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A short crash report to paste for a helper: the cause, the fix, the key lines of the crash,
 * what changed since it last worked, and the game, loader and Java versions. Capped at
 * {@value #MAX_CHARS} characters.
 */
public final class CrashHelp {

    /** Hard cap on the length of a message. */
    public static final int MAX_CHARS = 2000;
    /** The last line of every message. */
    static final String SIGNATURE = "Diagnosed by Check Engine";

    /**
     * Changed-since lines kept at most before the length loop starts dropping them one by one.
     */
    private static final int MAX_CHANGES = 6;

    private CrashHelp() {}

    /** Crash report text only; see {@link #message(CrashDoctor.LastCrash, Report, String, Path)}. */
    public static String message(CrashDoctor.LastCrash crash, Report report, String playerName) {
        return message(crash, report, playerName, null);
    }

    /**
     * The plain text, ready to paste. While it is over the cap, change lines are dropped first,
     * then long lines are cut shorter, then key lines are dropped; if one key line is still too
     * much, the text itself is cut.
     */
    public static String message(CrashDoctor.LastCrash crash, Report report, String playerName, Path checkEngineFolder) {
        // The saved snapshot is loaded only when a folder is given. It is used only to fill in
        // versions the report lacks.
        PackSnapshot baseline = checkEngineFolder == null ? null : PackSnapshot.load(checkEngineFolder);

        List<String> keyLines = new ArrayList<>(crash.keyLines().stream()
                .map(CrashLines.KeyLine::text).toList());
        List<String> changeLines = new ArrayList<>();
        if (!crash.beforeInstall() && crash.changes() != null && !crash.changes().isEmpty()) {
            for (String line : crash.changes().summary().split("\n")) {
                if (!line.isBlank()) {
                    changeLines.add(line.strip());
                }
            }
        }
        // Keeps the first MAX_CHANGES lines, so the earliest lines of the summary survive.
        while (changeLines.size() > MAX_CHANGES) {
            changeLines.remove(changeLines.size() - 1);
        }
        // Level 0 leaves lines uncut. Levels 1 to 3 cut each key and change line to 120, 80 and 40
        // characters; the fix line gets twice that.
        int level = 0;
        Path gameDir = gameDir(crash, checkEngineFolder);
        String text = build(crash, report, baseline, keyLines, changeLines, level, playerName, gameDir);
        // Shrinks in a fixed order: all change lines, then three shorter cut levels, then key
        // lines down to one. The last resort keeps 2000 - 25 - 6 = 1969 characters, adds "...\n"
        // and the 25-character signature, for 1998 in all.
        while (text.length() > MAX_CHARS) {
            if (!changeLines.isEmpty()) changeLines.remove(changeLines.size() - 1);
            else if (level < 3) level++;
            else if (keyLines.size() > 1) keyLines.remove(keyLines.size() - 1);
            else return text.substring(0, MAX_CHARS - SIGNATURE.length() - 6) + "...\n" + SIGNATURE;
            text = build(crash, report, baseline, keyLines, changeLines, level, playerName, gameDir);
        }
        return text;
    }

    /**
     * A state line with its lines below, followed by the versions and the signature, as plain
     * text for a screen. The body is cut to keep the whole under the cap.
     */
    public static String forScreen(String state, String cause, List<String> bullets, Report report, String playerName, Path checkEngineFolder) {
        PackSnapshot baseline = checkEngineFolder == null ? null : PackSnapshot.load(checkEngineFolder);
        StringBuilder sb = new StringBuilder("**Check Engine: ").append(state).append("**");
        if (cause != null) sb.append(" (").append(cause).append(')');
        sb.append('\n');
        for (String bullet : bullets) sb.append(bullet).append('\n');
        String versionLine = versions(report, baseline);
        Path gameDir = checkEngineFolder == null ? null : checkEngineFolder.toAbsolutePath().getParent();
        String tail = (versionLine.isEmpty() ? "" : versionLine + "\n") + modpackLine(gameDir) + SIGNATURE;
        // Redaction runs before measuring, so the cut applies to the text as pasted. The tail is
        // not redacted.
        String body = blank(sb.toString(), playerName, gameDir);
        // Four characters are kept free for the "...\n" added after a cut, so body plus tail stays
        // at or under MAX_CHARS.
        int room = MAX_CHARS - tail.length() - 4;
        if (body.length() > room) body = body.substring(0, room) + "...\n";
        return body + tail;
    }

    private static Path gameDir(CrashDoctor.LastCrash crash, Path checkEngineFolder) {
        if (checkEngineFolder != null) return checkEngineFolder.toAbsolutePath().getParent();
        var crashFile = crash.file() == null ? null : crash.file().toAbsolutePath();
        var crashFolder = crashFile == null ? null : crashFile.getParent();
        // A crash file inside "crash-reports" points to its parent as the game folder. Any other
        // crash file's own folder is used as is.
        return crashFolder == null ? null : "crash-reports".equals(String.valueOf(crashFolder.getFileName()))
                ? crashFolder.getParent()
                : crashFolder;
    }

    private static String modpackLine(Path gameDir) {
        String id = ModpackId.line(gameDir);
        return id == null ? "" : id + "\n";
    }

    private static String build(CrashDoctor.LastCrash crash, Report report, PackSnapshot baseline,
                                List<String> keyLines, List<String> changeLines, int level, String playerName, Path gameDir) {
        // Example: level 2 gives 160 - 80 = 80 characters per line.
        int perLine = level == 0 ? 100_000 : 160 - level * 40;
        StringBuilder sb = new StringBuilder();

        ModNames names = ModNames.of(report);
        Finding main = names.help(crash.main(), crash.blamed());
        sb.append("**Minecraft crashed** (").append(crash.when()).append(")");
        if (crash.beforeInstall()) sb.append(", before Check Engine was installed");
        sb.append('\n');
        // With neither a sure answer nor a lead, only the module the crash happened in is named,
        // never as the cause.
        if (!crash.sure() && !crash.lead()) {
            // Not sure at all: say what we know instead of naming a wrong culprit.
            sb.append("**Cause:** not sure");
            if (crash.culprit() != null) {
                sb.append(" (it happened inside ").append(names.text(crash.culprit(), List.of(crash.culprit()), true)).append(')');
            }
            sb.append('\n');
        } else {
            String title = main.title();
            String confidenceWord = crash.confidence().word().toLowerCase(java.util.Locale.ROOT);
            String suffix = " (" + confidenceWord + " ";
            // A title ending in " (<confidence word> rest)" has the bracket moved into the Cause
            // label, so the word is not printed twice.
            int at = title.lastIndexOf(suffix);
            if (!crash.sure() && at > 0 && title.endsWith(")")) {
                confidenceWord = confidenceWord + " " + title.substring(at + suffix.length(), title.length() - 1);
                title = title.substring(0, at);
            }
            sb.append(crash.sure() ? "**Cause:** " : "**Cause (" + confidenceWord + "):** ").append(title).append('\n');
            if (main.fix() != null) {
                sb.append("**Fix:** ").append(shorten(CrashTranslator.withoutSearchHint(main.fix()), perLine * 2)).append('\n');
            }
        }
        if (!keyLines.isEmpty()) {
            sb.append("```\n");
            for (String line : keyLines) {
                // Triple backticks in a line would close the code block early, so they are swapped
                // for quotes.
                sb.append(shorten(line.replace("```", "'''"), perLine)).append('\n');
            }
            sb.append("```\n");
        }
        if (!changeLines.isEmpty()) {
            sb.append("**Changed since it last worked");
            // changes() is not null here, because change lines are only filled when it isn't.
            if (crash.changes().when() != null) sb.append(" (").append(crash.changes().when()).append(')');
            sb.append(":**\n");
            for (String change : changeLines) {
                sb.append("- ").append(shorten(change, perLine)).append('\n');
            }
        }
        String versionLine = versions(report, baseline);
        // Only the body is redacted. Versions, the modpack line and the signature are appended
        // afterwards.
        return blank(sb.toString(), playerName, gameDir) + (versionLine.isEmpty() ? "" : versionLine + "\n") + modpackLine(gameDir) + SIGNATURE;
    }

    /**
     * "Minecraft 1.21.1 | NeoForge 21.1.228 | Java 21 | 64 mods", with Check Engine's
     * saved snapshot as a fallback source for the versions.
     */
    static String versions(Report report, PackSnapshot baseline) {
        List<String> parts = new ArrayList<>();
        ScanOptions options = report == null ? null : report.options();
        String mc = options != null && options.minecraftVersion() != null ? options.minecraftVersion()
                : baseline != null ? baseline.minecraft() : null;
        String loader = options != null && options.loaderVersion() != null ? options.loaderVersion()
                : baseline != null ? baseline.loader() : null;
        if (mc != null) parts.add("Minecraft " + mc);
        if (loader != null) {
            // Without scan options, the label is Forge only for Minecraft 1.20.1 and NeoForge
            // otherwise.
            String loaderLabel = options != null ? options.loaderName() : (("1.20.1".equals(mc)) ? "Forge" : "NeoForge");
            parts.add(loaderLabel + " " + loader);
        }
        // The version of the JVM running this code.
        String java = System.getProperty("java.version");
        if (java != null) parts.add("Java " + java);
        if (report != null && !report.jars().isEmpty()) parts.add(report.jars().size() + " mods");
        return String.join(" | ", parts);
    }

    /** Redacts the text for this game folder and player. */
    private static String blank(String text, String playerName, Path gameDir) {
        return HelpBundle.Redactor.forGame(gameDir, playerName).apply(text);
    }

    private static String shorten(String s, int max) {
        // The cut never goes below 10 characters. With max under 13 the result can be longer than
        // max.
        return s.length() <= max ? s : s.substring(0, Math.max(10, max - 3)) + "...";
    }
}
