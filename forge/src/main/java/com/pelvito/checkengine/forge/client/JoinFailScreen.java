package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.crash.JoinFailure;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.ui.CardScreen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

/** Join rescue: a page that explains why the player failed to join from the game's own log files. */
final class JoinFailScreen {
    /** The HH:MM:SS time stamp on a log line. */
    private static final Pattern TIME = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})");

    private JoinFailScreen() {
    }

    /**
     * Builds the page explaining the join failure found in latest.log, or a general
     * server page when the log explains nothing. With recentOnly, a failure logged
     * more than two minutes ago counts as nothing found. An explained failure is
     * marked as shown.
     */
    static Screen of(Screen back, boolean recentOnly) {
        // Built before the log is read, so both the general page and the explained page share the
        // same close action.
        Runnable close = () -> Minecraft.m_91087_().m_91152_(back);
        Path logs = FMLPaths.GAMEDIR.get().resolve("logs");
        String log;
        try {
            // Any read failure, including a missing latest.log, leaves log null, and the general
            // server page is shown.
            log = new String(Files.readAllBytes(logs.resolve("latest.log")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log = null;
        }
        JoinFailure.Result r = log == null ? null : JoinFailure.fromLog(log);
        // The age check runs only when fromLog found a failure.
        if (r != null && recentOnly && !recent(log)) r = null;
        if (r == null)
            // Nothing in the log explains it: show the general server page
            return CardScreen.page(Kit.Icon.AMBER_LAMP, tr("checkengine.join.server.name"),
                    tr("checkengine.join.invalid_data"), Kit.AMBER, List.of(new Card.Para(
                    tr("checkengine.join.server.1"), Kit.TEXT), new Card.Gap(3), new Card.Lamp(
                    Card.LampKind.WARNING, tr("checkengine.join.server.2"), Kit.TEXT),
                    new Card.Gap(3), new Card.Para(
                    tr("checkengine.join.server.3"), Kit.MUTED)), List.of(), false,
                    List.of(new Card.Button("close", tr("checkengine.screen.continue"))), close)
                    .on("close", close);
        // Marked as shown when the page is built, not when the player closes it.
        JoinFailure.markShown(BootCheck.outputFolder(), r);
        return explained(r, tr("checkengine.join.failed.name"), close);
    }

    /**
     * A page for the last session's join failure, or null when there is none.
     * Closing it marks the failure as shown and moves on to next.
     */
    static Screen lastSession(Screen next) {
        JoinFailure.Result r = JoinFailure.lastSession(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder());
        if (r == null) return null;
        return explained(r, tr("checkengine.join.failed.last.name"),
                () -> {
                    // Here the mark waits until the player closes the page, and only then does it
                    // move on to next.
                    JoinFailure.markShown(BootCheck.outputFolder(), r);
                    Minecraft.m_91087_().m_91152_(next);
                });
    }

    private static Screen explained(JoinFailure.Result r, String headline, Runnable close) {
        Path logs = FMLPaths.GAMEDIR.get().resolve("logs");
        Finding f = r.finding();
        List<Card.Block> body = new ArrayList<>();
        // Text and number alternate, title first. Each line added below must keep its own pair, or
        // the pairs shift.
        List<Object> parts = new ArrayList<>(List.of(f.title(), Kit.TEXT));
        // Each detail line becomes its own line under the title. An empty detail still yields one
        // empty line, because split returns [""].
        for (String l : f.detail().split("\n")) {
            // The error line gets its class name without the package
            parts.add("\n" + (l.startsWith("The error:") ? oneLine(l) : l));
            parts.add(Kit.MUTED);
        }
        body.add(new Card.Lamp(Card.LampKind.CRASHED, parts.toArray()));
        body.add(new Card.Gap(4));
        body.add(new Card.Heading(tr("checkengine.crash.tab.fix")));
        body.add(new Card.Para(f.fix(), Kit.TEXT));
        body.add(new Card.Gap(5));
        body.add(new Card.Row("logs", tr("checkengine.join.open_logs"), tr("checkengine.join.open_logs.summary")));
        return CardScreen.page(Kit.Icon.RED_LAMP, headline, tr("checkengine.join.invalid_data"),
                Kit.RED, body, List.of(), false,
                List.of(new Card.Button("close", tr("checkengine.screen.continue"))), close)
                .on("close", close)
                .on("logs", () -> Util.m_137581_().m_137644_(logs.toFile()));
    }

    /** Drops the package in front of the class name on an error line. */
    private static String oneLine(String error) {
        // Only lowercase package segments are stripped. "The error:
        // java.lang.NullPointerException: x" becomes "The error: NullPointerException: x". Lines
        // without a package are unchanged.
        return error.replaceFirst("^The error: (?:[a-z0-9_]+\\.)+", "The error: ");
    }

    /**
     * Whether the last "Couldn't place player in world" line was logged within the
     * last two minutes; true when that line carries no time stamp.
     */
    private static boolean recent(String log) {
        // Only the last such line counts. Earlier failures in the same log are ignored.
        int at = log.lastIndexOf("Couldn't place player in world");
        int start = log.lastIndexOf('\n', at) + 1;
        // Only the text before the message on that line is searched, so a time inside the message
        // itself is never used.
        Matcher m = TIME.matcher(log.substring(start, at));
        if (!m.find()) return true; // no time stamp: treat it as recent
        LocalTime t = LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        // For a line at 23:59:30 read at 00:00:45, this gives -86325. Adding a day makes it 75,
        // which counts as recent.
        long seconds = Duration.between(t, LocalTime.now()).getSeconds();
        if (seconds < 0) seconds += 86_400; // the line was from the day before
        // Inclusive, so a line exactly 120 seconds old still counts.
        return seconds <= 120;
    }

    private static String tr(String key, Object... args) {
        // The translated text is flattened to a plain String for the card blocks.
        return Component.m_237110_(key, args).getString();
    }
}
