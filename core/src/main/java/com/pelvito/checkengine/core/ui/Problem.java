package com.pelvito.checkengine.core.ui;

import com.pelvito.checkengine.core.scan.HelpBundle;
import com.pelvito.checkengine.core.text.Lang;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Locale;

/**
 * Turns a failure of Check Engine's own work into words a player can act on.
 *
 * <p>Writing files and backups can fail on a full or read-only drive, or on a file another program holds.
 * The cause is sorted into a few kinds, each with its own translated message.</p>
 */
public final class Problem {

    public static final String FILE = "errors.txt";

    private Problem() {}

    /** A short message for the player's screen. */
    public static String say(Throwable e) {
        // The key is "problem." plus the kind, for example "problem.full", or "problem.log" when
        // nothing matches.
        return Lang.get("problem." + kind(e));
    }

    /**
     * Records the failure in the Check Engine folder, then returns the message to show.
     */
    public static String say(Path checkEngineFolder, String what, Throwable e) {
        // record never throws, so the message is returned even when the file can't be written.
        Problem.record(checkEngineFolder, what, e);
        return say(e);
    }

    /** The kind of failure, found from the exception and its causes. */
    static String kind(Throwable e) {
        // A cause that points to itself ends the walk.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String m = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.ROOT);
            // Message tests come before type tests, so any exception whose message contains
            // "locked" reads as in_use. The tests match English message text only.
            if (m.contains("used by another process") || m.contains("being used") || m.contains("locked")) return "in_use";
            if (m.contains("not enough space") || m.contains("no space left") || m.contains("disk full")
                    || m.contains("disk is full")) return "full";
            if (t instanceof AccessDeniedException || m.contains("access is denied")
                    || m.contains("permission denied") || m.contains("read-only")) return "denied";
            if (t instanceof NoSuchFileException) return "gone";
            if (t instanceof FileSystemException fs
                    && fs.getReason() != null && fs.getReason().toLowerCase(Locale.ROOT).contains("another process")) {
                return "in_use";
            }
        }
        return "log";
    }

    /**
     * Appended to errors.txt in the Check Engine folder with a timestamp, passed through the same redaction
     * as the help file.
     *
     * <p>Writing here never throws: if even this fails there is nowhere left to put the words.</p>
     */
    public static void record(Path checkEngineFolder, String what, Throwable e) {
        if (checkEngineFolder == null || e == null) return;
        try {
            var sb = new StringBuilder();
            // The timestamp is cut to whole seconds.
            sb.append(LocalDateTime.now().withNano(0)).append(' ').append(what).append('\n');
            for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
                sb.append("  ").append(t).append('\n');
                StackTraceElement[] st = t.getStackTrace();
                // At most four frames per cause keeps each entry short.
                for (int i = 0; i < Math.min(4, st.length); i++) sb.append("    at ").append(st[i]).append('\n');
            }
            // The game folder is the parent of the Check Engine folder. The redactor uses it to
            // hide paths and names.
            Path gameDir = checkEngineFolder.toAbsolutePath().getParent();
            String text = HelpBundle.Redactor.forGame(gameDir, null).apply(sb.toString());
            Files.createDirectories(checkEngineFolder);
            // Entries are appended, so earlier ones stay.
            Files.writeString(checkEngineFolder.resolve(FILE), text, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
            // Failing to record a failure is not worth reporting.
        }
    }
}
