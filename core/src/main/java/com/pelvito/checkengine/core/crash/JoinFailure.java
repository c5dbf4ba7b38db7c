/*
 * Turns the last "Couldn't place player in world" marker in a game log into a Result. fromLog
 * collects the non-blank lines after the marker up to the next timestamped log line, reads the
 * kicked player from a lost-connection line, picks a suspect with blamed, and builds a Finding
 * with explain. lastSession runs fromLog on an archived .log.gz and returns null when the marker's
 * line equals the text that markShown saved in SHOWN_FILE. Callers should therefore call markShown
 * once a result has been shown, or it is offered again. explain tests fixed text fragments in a
 * set order, and the first match wins.
 */
package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.scan.Finding;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Explains a {@code Couldn't place player in world} join failure found in the log: the error
 * lines below the marker, the kicked player, the mod most likely to blame, and a finding with
 * a fix.
 *
 * <p>The {@link Result#line() line} holding the marker identifies the failure, so it is
 * explained only once.
 */
public final class JoinFailure {

    /** Finding code for a failed join. */
    public static final String CODE = "join-failed";
    /** What Minecraft prints before the player join error. */
    static final String MARKER = "Couldn't place player in world";

    /**
     * A line starting with "[" and then either a two-digit day, three letters and four digits, or
     * an hh:mm:ss] time begins a new log entry and ends the traceback.
     */
    private static final Pattern LOG_LINE = Pattern.compile("^\\[(?:\\d{2}[A-Za-z]{3}\\d{4} |\\d{2}:\\d{2}:\\d{2}\\])");
    /**
     * Captures the jar name inside a "~[" frame suffix, stopping before "]", "%" or "!". It is
     * non-greedy, so the name ends at the first ".jar".
     */
    private static final Pattern FRAME_JAR = Pattern.compile("~\\[([^\\]%!]+?\\.jar)");
    /**
     * Takes the modid from a merged method name shaped like $abc123$modid$.
     */
    private static final Pattern MIXIN_MOD = Pattern.compile("\\$[a-z]{3}\\d{3}\\$([a-z][a-z0-9_]*)\\$");
    private static final Pattern LOST = Pattern.compile("(\\S+) lost connection: (?:Invalid player data|multiplayer\\.disconnect\\.invalid_player_data)");
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
    private static final Pattern GAME_VERSION = Pattern.compile("minecraft@([0-9][0-9.]*[0-9])/");
    /**
     * A lowercased jar name starting with any of these prefixes counts as a game, loader or
     * library jar, not a mod. Names containing "checkengine" are excluded separately in blamed.
     */
    private static final java.util.List<String> NOT_MODS = java.util.List.of(
            "minecraft", "client-", "server-", "neoforge-", "forge-", "fmlloader", "fmlcore",
            "javafmllanguage", "lowcodelanguage", "mclanguage", "loader-", "bootstraplauncher",
            "securejarhandler", "modlauncher", "eventbus", "coremods", "mixinextras", "mixin-",
            "datafixerupper", "brigadier", "authlib", "netty", "guava", "gson", "fastutil", "log4j"
    );

    /** Holds the line of the failure that was last explained. */
    public static final String SHOWN_FILE = "join-explained.txt";

    /**
     * @param line the log line that names this failure — its identity for "shown vs new".
     */
    public record Result(String player, String error, String mod, Finding finding, String line) {}

    private JoinFailure() {}

    /** Last marker in the log, its traceback lines, the player if the log names them. */
    public static Result fromLog(String text) {
        if (text == null) return null;
        // lastIndexOf means only the newest failure in the text is explained.
        int at = text.lastIndexOf(MARKER);
        if (at < 0) return null;
        var lines = new java.util.ArrayList<String>();
        // Element 0 of the split is the rest of the marker line, so the loop starts at 1. The \R
        // pattern also splits \r\n line endings.
        String[] all = text.substring(at).split("\\R");
        for (int i = 1; i < all.length && lines.size() < 400; i++) {
            if (LOG_LINE.matcher(all[i]).find()) break;
            if (!all[i].isBlank()) lines.add(all[i].strip());
        }
        String error = lines.isEmpty() ? null : lines.get(0);
        String traceback = String.join("\n", lines);
        // The search runs from the marker to the end of the text, so a lost-connection line after
        // the traceback is still found. The first match wins.
        Matcher lost = LOST.matcher(text.substring(at));
        String player = lost.find() ? lost.group(1) : null;
        String mod = blamed(lines);
        // When the marker sits on the first line, lastIndexOf returns -1 and the +1 turns that
        // into 0. The stripped whole line then becomes the failure's identity.
        int lineStart = text.lastIndexOf('\n', at) + 1;
        int lineEnd = text.indexOf('\n', at);
        String line = text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd).strip();
        return new Result(player, error, mod, explain(traceback, error, mod, player), line);
    }

    /**
     * The join failure in the newest archived log, unless it was already explained.
     */
    public static Result lastSession(Path gameDir, Path actionsFolder) {
        var recent = GameLog.recent(gameDir, 3).stream()
                .filter(p -> p.getFileName().toString().endsWith(".log.gz")).toList();
        if (recent.isEmpty()) return null;
        // Relies on GameLog.recent listing the newest file first, since only the first archived
        // log is read.
        Result fail = fromLog(GameLog.read(recent.get(0)));
        // shown returns "" when the file can't be read. A stripped marker line is compared against
        // it, so with nothing saved the failure is returned.
        if (fail == null || fail.line().equals(shown(actionsFolder))) return null;
        return fail;
    }

    /** Remembers this failure as explained. */
    public static void markShown(Path actionsFolder, Result fail) {
        try {
            Files.createDirectories(actionsFolder);
            // Overwrites the file, so only one line is remembered. An IOException is swallowed,
            // and the same failure then shows again on the next check.
            Files.writeString(actionsFolder.resolve(SHOWN_FILE), fail.line(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    private static String shown(Path actionsFolder) {
        try {
            return Files.readString(actionsFolder.resolve(SHOWN_FILE), StandardCharsets.UTF_8).strip();
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    /** A modid from a mixin class name first, else the first frame jar that isn't the loader or a library. */
    static String blamed(List<String> lines) {
        // Every line is checked for a mixin modid before any jar is considered. A mixin name
        // therefore outranks an earlier jar frame.
        for (String line : lines) {
            Matcher mixin = MIXIN_MOD.matcher(line);
            if (mixin.find() && !mixin.group(1).equals("minecraft")) return mixin.group(1);
        }
        for (String line : lines) {
            Matcher jar = FRAME_JAR.matcher(line);
            // One line can hold several frame jars. They are tested left to right.
            while (jar.find()) {
                String name = jar.group(1);
                String low = name.toLowerCase(java.util.Locale.ROOT);
                // Returns the jar file name rather than a modid. explain and name tell the two
                // apart by the ".jar" suffix.
                if (NOT_MODS.stream().noneMatch(low::startsWith) && !low.contains("checkengine")) return name;
            }
        }
        return null;
    }

    static Finding explain(String traceback, String error, String mod, String player) {
        // Lowercased once so the fragment checks ignore case. GAME_VERSION still runs on the
        // original traceback.
        String text = traceback.toLowerCase(java.util.Locale.ROOT);
        String who = player == null ? "The player" : player;
        String intro = who + " was kicked with \"Invalid player data\": the server couldn't put them into the world.";
        String errorLine = error == null ? "" : "\nThe error: " + shorten(error);
        if (text.contains("luckperms") || text.contains("me.lucko")) {
            // A version is read only when the blamed jar name itself contains the matched
            // fragment. A mixin modid has no x.y.z, so it gives null.
            String lpVersion = mod != null && mod.toLowerCase(java.util.Locale.ROOT).contains("luckperms") ? version(mod) : null;
            // For example, "5.4.149" is older and "5.4.150" is not. With no version known on
            // 1.21.1, the update-to-5.4.150 fix is still chosen.
            boolean old = lpVersion != null && older(lpVersion, 5, 4, 150);
            Matcher mc = GAME_VERSION.matcher(traceback);
            String mcVersion = mc.find() ? mc.group(1) : null;
            // A traceback with no game version counts as 1.21.1.
            boolean neoforge1211 = mcVersion == null || mcVersion.equals("1.21.1");
            return new Finding(Finding.Severity.ERROR, CODE,
                    "LuckPerms broke the join",
                    intro + " LuckPerms is in the error" + (lpVersion != null ? " (version " + lpVersion + ")" : "") + "."
                            + (neoforge1211 ? " Older LuckPerms builds (before 5.4.150) do this on NeoForge 1.21.1." : "") + errorLine,
                    neoforge1211 && (old || lpVersion == null)
                            ? "Update LuckPerms to 5.4.150 or newer (the 1.21.4 build also works on 1.21.1), or remove it until then."
                            : "Update LuckPerms, and if it keeps happening report it on LuckPerms' GitHub with this log.",
                    mod == null ? List.of() : List.of(mod));
        }
        if (text.contains("ftbessentials") || text.contains("ftb-essentials") || text.contains("dev.ftb.mods")) {
            // Matching only the shared package prefix names the library instead of the mod.
            boolean theirs = text.contains("ftbessentials") || text.contains("ftb-essentials");
            String what = theirs ? "FTB Essentials" : "FTB Library";
            return new Finding(Finding.Severity.ERROR, CODE,
                    what + " broke the join",
                    intro + " " + what + " is in the error: usually its saved data for this player can't be read." + errorLine,
                    "Update " + what + (theirs ? " and FTB Library" : "") + ". If it keeps happening, move this player's file out of the world's ftbessentials/playerdata folder (keep a copy). It's made again on the next join; homes and warps for this player start fresh.",
                    mod == null ? List.of() : List.of(mod));
        }
        // This runs after the two mod branches, so an unreadable save that also mentions either
        // mod gets that mod's advice.
        if (text.contains("nbtio") || text.contains("eofexception") || text.contains("zipexception")
                || text.contains("not in gzip format") || text.contains("playerdatastorage") || text.contains("failed to load player data")) {
            return new Finding(Finding.Severity.ERROR, CODE,
                    "The player's save file is broken",
                    intro + " Their save file in the world can't be read (it may have been cut off when the game or server stopped)." + errorLine,
                    "Back up the world first. Then in the world's playerdata folder, find the player's <uuid>.dat: rename it to <uuid>.dat.broken and rename <uuid>.dat_old to <uuid>.dat. That's their save from a little earlier. No .dat_old? Then the player starts fresh without the broken file.",
                    List.of());
        }
        // Only a jar name goes into the finding's list; a mixin modid gets an empty list.
        if (mod != null) {
            String name = name(mod);
            return new Finding(Finding.Severity.ERROR, CODE,
                    name + " broke the join",
                    intro + " " + name + (mod.endsWith(".jar") ? " (" + mod + ")" : "") + " is the first mod in the error, so it's the most likely cause." + errorLine,
                    "Update " + name + ". If that doesn't help, try once without it, and report the error to its author (/checkengine export makes a file with the log).",
                    mod.endsWith(".jar") ? List.of(mod) : List.of());
        }
        // Reached when no fragment matched and blamed found nothing.
        return new Finding(Finding.Severity.ERROR, CODE,
                "The join failed: Invalid player data",
                intro + " The log doesn't name a mod." + errorLine,
                "Run /checkengine export and send the file to the modpack maker or whoever helps you; the log in it shows the full error.",
                List.of());
    }

    /**
     * 217 characters plus "..." keeps the result at 220 at most.
     */
    private static String shorten(String text) {
        return text.length() > 220 ? text.substring(0, 217) + "..." : text;
    }

    /** A jar filename to a readable name: name until the first version-ish segment. */
    static String name(String jar) {
        // For example, "cool-mod-neoforge-1.2.jar" splits into cool, mod, neoforge and 1.2, and
        // stops at neoforge, giving "cool mod".
        if (!jar.endsWith(".jar")) return jar;
        String base = jar.substring(0, jar.length() - 4);
        var out = new StringBuilder();
        for (String word : base.split("[-_+ ]")) {
            String low = word.toLowerCase(java.util.Locale.ROOT);
            // Skippable words before the first kept word are passed over. The first skippable word
            // after a kept one ends the name. If nothing is kept, the bare base name is returned.
            if (word.isEmpty() || Character.isDigit(word.charAt(0))
                    || low.matches("v[0-9].*|mc[0-9].*|neoforge|forge|fabric|quilt|neo|universal|all")) {
                if (out.length() > 0) break;
                continue;
            }
            if (out.length() > 0) out.append(' ');
            out.append(word);
        }
        return out.length() == 0 ? base : out.toString();
    }

    static String version(String jar) {
        // Only the first x.y.z run counts; for example, "perm-5.4.149.jar" gives "5.4.149".
        Matcher m = VERSION.matcher(jar);
        return m.find() ? m.group() : null;
    }

    /**
     * Compares major, then minor, then patch. For example, 5.3.200 against 5.4.150 stops at minor
     * 3 < 4 and returns true. Text without x.y.z returns false, so it is never called older.
     */
    static boolean older(String version, int major, int minor, int patch) {
        Matcher m = VERSION.matcher(version);
        if (!m.find()) return false;
        int a = Integer.parseInt(m.group(1));
        int b = Integer.parseInt(m.group(2));
        int c = Integer.parseInt(m.group(3));
        if (a != major) return a < major;
        if (b != minor) return b < minor;
        return c < patch;
    }
}
