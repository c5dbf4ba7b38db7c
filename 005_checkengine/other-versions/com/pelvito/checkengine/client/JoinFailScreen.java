package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.core.crash.JoinFailure;
import com.pelvito.checkengine.core.scan.Finding;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The Check Engine screens for a failed join, explained from latest.log, in the same dashboard
 * layout as the other Check Engine screens.
 */
final class JoinFailScreen {

    /**
     * The first HH:MM:SS on the line, taken from the log line's timestamp prefix.
     */
    private static final Pattern TIME = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})");

    private JoinFailScreen() {
    }

    /**
     * @param recentOnly  true when only an error logged within the last couple of minutes
     *                    should count
     */
    static Screen of(Screen back, boolean recentOnly) {
        // Used for both the Back button and Escape.
        Runnable close = () -> Minecraft.getInstance().setScreen(back);
        java.nio.file.Path logs = FMLPaths.GAMEDIR.get().resolve("logs");
        String log;
        try {
            // Any read failure, such as a missing log, gives null and leads to the generic screen
            // below.
            log = new String(Files.readAllBytes(logs.resolve("latest.log")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log = null;
        }
        JoinFailure.Result r = log == null ? null : JoinFailure.fromLog(log);
        // With recentOnly, an older failure still in the log is not blamed for this join.
        if (r != null && recentOnly && !recent(log)) {
            r = null;
        }
        if (r == null) {
            return new DashScreen(DashScreen.AMBER, "THE SERVER COULDN'T LOAD YOU", null, null,
                    List.of(new DashScreen.Section("INVALID PLAYER DATA", DashScreen.AMBER, "!", List.of(
                            DashScreen.Line.text("The server couldn't put you into the world. The reason is "
                                    + "in the server's own log, not on your PC."),
                            DashScreen.Line.strong("Ask the server owner to run /checkengine join (needs "
                                    + "Check Engine on the server), or to look for \"Couldn't place "
                                    + "player in world\" in the server log."),
                            DashScreen.Line.dim("Often a mod that saves player data (permissions, homes, "
                                    + "backpacks) can't read yours."))
                    )),
                    List.of(new DashScreen.Btn("Back", close, true)), close);
        }
        // remember that this failure has been shown
        JoinFailure.markShown(BootCheck.outputFolder(), r);
        return explained(r, "YOUR JOIN FAILED", close, "Back");
    }

    /**
     * The startup offer for a join that failed in the last session, with "Continue" going on to
     * the next screen. Null when there's nothing to report.
     */
    static Screen lastSession(Screen next) {
        JoinFailure.Result r = JoinFailure.lastSession(FMLPaths.GAMEDIR.get(),
                BootCheck.outputFolder());
        if (r == null) {
            return null;
        }
        // The failure is only marked shown when the player leaves with Continue or Escape, which
        // share this action.
        return explained(r, "LAST TIME, A JOIN FAILED", () -> {
            JoinFailure.markShown(BootCheck.outputFolder(), r);
            Minecraft.getInstance().setScreen(next);
        }, "Continue");
    }

    private static Screen explained(JoinFailure.Result r, String headline, Runnable close,
            String closeLabel) {
        java.nio.file.Path logs = FMLPaths.GAMEDIR.get().resolve("logs");
        Finding f = r.finding();
        // the quoted error line is dimmed, the explanation around it stays normal text
        List<DashScreen.Line> lines = new java.util.ArrayList<>();
        // One Line per newline-separated line of the finding's detail.
        for (String l : f.detail().split("\n")) {
            lines.add(l.startsWith("The error:") ? DashScreen.Line.dim(l) : DashScreen.Line.text(l));
        }
        List<DashScreen.Section> sections = new java.util.ArrayList<>();
        sections.add(new DashScreen.Section(f.title().toUpperCase(Locale.ROOT), DashScreen.RED, "!", lines));
        sections.add(new DashScreen.Section("FIX", DashScreen.GREEN, "\u2714", List.of(
                DashScreen.Line.strong(f.fix()))));
        return new DashScreen(DashScreen.RED, headline, "JOIN", "INVALID PLAYER DATA", sections, List.of(
                new DashScreen.Btn(closeLabel, close, true),
                new DashScreen.Btn("Open logs folder", () -> Util.getPlatform().openFile(logs.toFile()),
                        false, "latest.log has the full error")), close);
    }

    /** True when the last failure was logged within the past two minutes. A log line with no
     *  timestamp counts as recent. */
    private static boolean recent(String log) {
        // Requires the log to contain this phrase. The search works back from its last occurrence
        // to the start of that line.
        int at = log.lastIndexOf("Couldn't place player in world");
        // For the first line, lastIndexOf gives -1, and +1 makes it 0.
        int start = log.lastIndexOf('\n', at) + 1;
        // Only the text before the phrase is searched, so a time inside the message itself is not
        // picked up.
        java.util.regex.Matcher m = TIME.matcher(log.substring(start, at));
        if (!m.find()) {
            return true;
        }
        java.time.LocalTime t = java.time.LocalTime.of(Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        // Compared with the local clock and no date. Logged 23:59:30, now 00:00:30 gives -86340,
        // plus 86400 = 60, so recent.
        long seconds = java.time.Duration.between(t, java.time.LocalTime.now()).getSeconds();
        if (seconds < 0) {
            seconds += 86400; // wrapped past midnight
        }
        // The two-minute window includes exactly 120 seconds.
        return seconds <= 120;
    }
}
