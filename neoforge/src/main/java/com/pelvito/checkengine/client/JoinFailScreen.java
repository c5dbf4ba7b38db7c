/*
 * Builds screens that explain a server kick at world join from the game's latest.log, using
 * JoinFailure to find the cause. of handles a kick happening now and falls back to a generic amber
 * card when the log gives no cause or, if asked, the kick is too old. lastSession explains the
 * previous session's kick at startup. Both build their page through explained; of marks the result
 * shown straight away, while lastSession marks it shown only when closed.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.core.crash.JoinFailure;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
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
import net.neoforged.fml.loading.FMLPaths;

/**
 * The kick at world-join, explained from what the game wrote to its log.
 */
final class JoinFailScreen {

    private JoinFailScreen() {}

    /** @param recentOnly only explain the log's newest kick if it happened in the last two minutes. */
    static Screen of(Screen back, boolean recentOnly) {
        // Closing returns to back, the screen passed in by the caller.
        Runnable close = () -> Minecraft.getInstance().setScreen(back);
        Path logs = FMLPaths.GAMEDIR.get().resolve("logs");
        String log;
        try {
            // Any read failure leaves log null, which leads to the generic card.
            log = new String(Files.readAllBytes(logs.resolve("latest.log")), StandardCharsets.UTF_8);
        } catch (Exception e) { log = null; }
        JoinFailure.Result r = log == null ? null : JoinFailure.fromLog(log);
        // The game's kick screen can stay up long after the join, while the
        // log's newest kick may belong to an older attempt.
        if (r != null && recentOnly && !recent(log)) r = null;
        if (r == null) return CardScreen.page(Kit.Icon.AMBER_LAMP,
                tr("checkengine.join.server.name"), tr("checkengine.join.invalid_data"),
                Kit.AMBER, List.of(
                        new Card.Para(tr("checkengine.join.server.1"), Kit.TEXT),
                        new Card.Gap(3),
                        new Card.Lamp(Card.LampKind.WARNING, tr("checkengine.join.server.2"), Kit.TEXT),
                        new Card.Gap(3),
                        new Card.Para(tr("checkengine.join.server.3"), Kit.MUTED)),
                List.of(), false,
                List.of(new Card.Button("close", tr("checkengine.screen.continue"))), close)
                .on("close", close);

        // Marked shown as soon as the screen is built, not when it closes.
        JoinFailure.markShown(BootCheck.outputFolder(), r);
        return explained(r, tr("checkengine.join.failed.name"), close);
    }

    /**
     * The previous session's kick, explained at startup; marked shown once closed.
     */
    static Screen lastSession(Screen next) {
        JoinFailure.Result r = JoinFailure.lastSession(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder());
        // null tells ClientEvents to keep next as it is.
        if (r == null) return null;
        return explained(r, tr("checkengine.join.failed.last.name"), () -> {
            JoinFailure.markShown(BootCheck.outputFolder(), r);
            Minecraft.getInstance().setScreen(next);
        });
    }

    private static Screen explained(JoinFailure.Result r, String headline, Runnable close) {
        Path logs = FMLPaths.GAMEDIR.get().resolve("logs");
        Finding f = r.finding();
        List<Card.Block> body = new ArrayList<>();
        List<Object> parts = new ArrayList<>(List.of(f.title(), Kit.TEXT));
        // Each detail line goes on its own muted line after the title; lines starting "The error:"
        // are shortened first.
        for (String l : f.detail().split("\n")) {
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
                .on("logs", () -> Util.getPlatform().openFile(logs.toFile()));
    }

    private static String oneLine(String error) {
        // Strips leading lowercase package segments, e.g. "The error:
        // java.lang.IllegalStateException: x" becomes "The error: IllegalStateException: x".
        return error.replaceFirst("^The error: (?:[a-z0-9_]+\\.)+", "The error: ");
    }

    /** A log line's time; a kick is recent within two minutes of it. */
    private static final Pattern TIME = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})");

    private static boolean recent(String log) {
        // The kick line runs from just after the newline before the last "Couldn't place player in
        // world" up to that text.
        int at = log.lastIndexOf("Couldn't place player in world");
        int start = log.lastIndexOf('\n', at) + 1;
        Matcher m = TIME.matcher(log.substring(start, at));
        if (!m.find()) return true; // no time stamp: treat it as recent
        LocalTime t = LocalTime.of(Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        long ago = Duration.between(t, LocalTime.now()).getSeconds();
        // A kick at 23:59:00 seen at 00:01:00 gives -86280 seconds; adding 86400 gives 120, still
        // recent.
        if (ago < 0) ago += 86400; // the kick was before midnight
        // Two minutes inclusive: 120 seconds passes, 121 does not.
        return ago <= 120;
    }

    private static String tr(String key, Object... args) {
        // Resolves the key to plain text in the current language.
        return Component.translatable(key, args).getString();
    }
}
