/*
 * Builds the screen shown after a failed world join, using latest.log read from the game
 * directory. of() reads the log and asks JoinFailure for a result, then shows that result or a
 * generic orange fallback. lastSession() asks JoinFailure for a report from an earlier run. Both
 * paths pass through explained(), which turns the Finding's title, detail and fix into DashScreen
 * sections. Each path calls JoinFailure.markShown with the result it shows.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.crash.JoinFailure;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.forge.BootCheck;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.loading.FMLPaths;

// Builds the screens that explain a failed world join, using what latest.log says about it.
final class JoinFailScreen {
    /**
     * Matches the first hh:mm:ss in the failure's log line; recent() treats that as the line's
     * timestamp.
     */
    private static final Pattern TIME = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})");

    private JoinFailScreen() {}

    // Explain the failure found in the log (optionally only if recent), or a generic
    // "the server couldn't load you" screen when the log doesn't explain it.
    static Screen of(Screen back, boolean recentOnly) {
        // Serves both as the Back button's action and as the screen's own close action.
        Runnable close = () -> Minecraft.m_91087_().m_91152_(back);
        Path logs = FMLPaths.GAMEDIR.get().resolve("logs");
        String log;
        // Any read failure leaves log null, which leads to the generic screen instead of an error.
        try { log = new String(Files.readAllBytes(logs.resolve("latest.log")), StandardCharsets.UTF_8); }
        catch (Exception e) { log = null; }
        JoinFailure.Result r = log == null ? null : JoinFailure.fromLog(log);
        // With recentOnly, a failure older than recent() allows is dropped and the generic screen
        // is shown.
        if (r != null && recentOnly && !recent(log)) r = null;
        if (r == null) {
            return new DashScreen(0xFFFF9A1F, "THE SERVER COULDN'T LOAD YOU", null, null,
                    List.of(new DashScreen.Section("INVALID PLAYER DATA", 0xFFFF9A1F, "!",
                            List.of(DashScreen.Line.text("The server couldn't put you into the world. The reason is in the server's own log, not on your PC."),
                                    DashScreen.Line.strong("Ask the server owner to run /checkengine join (needs Check Engine on the server), or to look for \"Couldn't place player in world\" in the server log."),
                                    DashScreen.Line.dim("Often a mod that saves player data (permissions, homes, backpacks) can't read yours.")))),
                    List.of(new DashScreen.Btn("Back", close, true)), close);
        }
        // Records this result in the boot output folder before the screen is returned.
        JoinFailure.markShown(BootCheck.outputFolder(), r);
        return explained(r, "YOUR JOIN FAILED", close, "Back");
    }

    // A failed join from a previous session, or null if there is none to show.
    static Screen lastSession(Screen next) {
        // Returns null when JoinFailure has no earlier report for this game directory.
        JoinFailure.Result r = JoinFailure.lastSession(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder());
        if (r == null) return null;
        return explained(r, "LAST TIME, A JOIN FAILED", () -> {
            JoinFailure.markShown(BootCheck.outputFolder(), r); // don't offer this session's report again
            Minecraft.m_91087_().m_91152_(next);
        }, "Continue");
    }

    private static Screen explained(JoinFailure.Result r, String headline, Runnable close, String closeLabel) {
        Path logs = FMLPaths.GAMEDIR.get().resolve("logs");
        Finding f = r.finding();
        List<DashScreen.Line> lines = new ArrayList<>();
        // Each detail line becomes its own screen line; lines starting with "The error:" are
        // dimmed so the plain explanation stands out.
        for (String l : f.detail().split("\n"))
            lines.add(l.startsWith("The error:") ? DashScreen.Line.dim(l) : DashScreen.Line.text(l));
        List<DashScreen.Section> sections = new ArrayList<>();
        // Locale.ROOT keeps the upper-cased title the same whatever the user's locale is.
        sections.add(new DashScreen.Section(f.title().toUpperCase(Locale.ROOT), 0xFFFF4B3E, "!", lines));
        sections.add(new DashScreen.Section("FIX", 0xFF3DDC4A, "\u2714", List.of(DashScreen.Line.strong(f.fix()))));
        return new DashScreen(0xFFFF4B3E, headline, "JOIN", "INVALID PLAYER DATA", sections,
                List.of(new DashScreen.Btn(closeLabel, close, true),
                        new DashScreen.Btn("Open logs folder", () -> Util.m_137581_().m_137644_(logs.toFile()), false,
                                "latest.log has the full error")),
                close);
    }

    // True if the failure's log line is from the last couple of minutes.
    private static boolean recent(String log) {
        int at = log.lastIndexOf("Couldn't place player in world");
        // Finds the start of the line that holds the last failure message, so only that line's
        // prefix is searched for a time.
        int start = log.lastIndexOf('\n', at) + 1;
        Matcher m = TIME.matcher(log.substring(start, at));
        // A line with no timestamp counts as recent.
        if (!m.find()) return true;
        LocalTime t = LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        long seconds = Duration.between(t, LocalTime.now()).getSeconds();
        // Example: a line at 23:59:30 read at 00:00:40 gives -86330, plus 86400 is 70 seconds, so
        // it counts as recent.
        if (seconds < 0) seconds += 86400; // log line from before midnight
        return seconds <= 120;
    }
}
