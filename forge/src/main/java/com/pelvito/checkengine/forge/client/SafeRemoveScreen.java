package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.ui.Problem;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.core.world.SafeRemove;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;
import com.pelvito.checkengine.ui.CardScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

/** When worlds need a mod, the warning and its one-press backup. */
final class SafeRemoveScreen {
    /** The warning or backup page currently showing, if any. */
    static Screen showing;
    /** Asked about only once per run. */
    static boolean shown;
    private SafeRemoveScreen() {}

    /** What every button does once the warning has been dealt with. */
    private static void go(Screen s) {
        showing = null;
        Minecraft.m_91087_().m_91152_(s);
    }

    /** The warning when any world still needs a mod that is switched off — one press backs the
     *  worlds up, another carries on to {@code next}. Null when there's nothing to ask.
     *  `changes` is the scan's diff, used to offer switching removed mods back on. */
    static Screen of(Screen next, List<SafeRemove.WorldHit> hits, Changes changes) {
        // Once past this guard, later calls in the same run return null, even if this page never
        // got shown.
        if (shown || hits.isEmpty()) return null;
        shown = true;
        List<Card.Block> body = new ArrayList<>();
        // Only the first three worlds get a lamp. With 4 hits the singular "one more" line is
        // added; with 5 the count passed is 2.
        for (SafeRemove.WorldHit h : hits.subList(0, Math.min(3, hits.size()))) {
            if (!body.isEmpty()) body.add(new Card.Gap(4));
            // Parts alternate text then number. Each mod line starts with a newline so it lands on
            // its own row under the world.
            List<Object> parts = new ArrayList<>(List.of(
                    tr("checkengine.rescue.sub", h.name()), Kit.TEXT));
            h.byMod().forEach((mod, u) -> {
                parts.add("\n" + mod + ": " + SafeRemove.describe(u));
                parts.add(Kit.MUTED);
            });
            body.add(new Card.Lamp(Card.LampKind.CRASHED, parts.toArray()));
        }
        if (hits.size() > 3)
            body.add(new Card.Para(new Object[]{hits.size() == 4
                    ? tr("checkengine.saferemove.more.one")
                    : tr("checkengine.saferemove.more", hits.size() - 3), Kit.MUTED}));
        body.add(new Card.Gap(5));
        body.add(new Card.Divider());
        body.add(new Card.Gap(4));
        body.add(new Card.Para(new Object[]{tr("checkengine.saferemove.know.1"), Kit.TEXT}));
        body.add(new Card.Para(new Object[]{tr("checkengine.saferemove.know.2"), Kit.MUTED}));
        Path mods = FMLPaths.GAMEDIR.get().resolve("mods");
        // Only offered for removed mods whose switched-off file is still there and that nothing
        // has replaced since.
        List<String> canPutBack = new ArrayList<>();
        // A null diff simply means no put-back row. A file is skipped if its plain name already
        // exists, so nothing gets overwritten.
        if (changes != null)
            for (Changes.Change c : changes.changes())
                if (c.type() == Changes.Type.REMOVED && c.file() != null
                        && Files.isRegularFile(mods.resolve(c.file() + ".disabled"))
                        && !Files.exists(mods.resolve(c.file())))
                    canPutBack.add(c.file());
        if (!canPutBack.isEmpty()) {
            body.add(new Card.Gap(5));
            body.add(new Card.Row("putback", tr("checkengine.saferemove.putback"),
                    tr("checkengine.saferemove.putback.summary")).keepingSummary());
        }

        // Backups cover every hit, not just the three listed. Names are kept in step by index for
        // the failure messages.
        List<Backup> copies = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (SafeRemove.WorldHit h : hits) {
            copies.add(() -> SafeRemove.backup(h.folder()));
            names.add(h.name());
        }
        // Kept in showing until a button leaves through go or put-back clears it.
        return showing = CardScreen.page(Kit.Icon.RED_LAMP, tr("checkengine.saferemove.name"),
                hits.size() == 1 ? tr("checkengine.saferemove.sub.one")
                        : tr("checkengine.saferemove.sub.many", hits.size()),
                Kit.RED, body,
                List.of(new Card.Button("backup", tr("checkengine.saferemove.backup"))), true,
                List.of(new Card.Button("close", tr("checkengine.screen.continue"))),
                () -> go(next))
                .on("close", () -> go(next))
                .on("backup", () -> backUp(names, copies, next, s -> showing = s, () -> go(next)))
                .on("putback", () -> {
                    // Files that couldn't be switched back are only logged. The page is dropped
                    // either way.
                    for (String f : SafeRemove.switchBackOn(mods, BootCheck.outputFolder(), canPutBack))
                        CheckEngine.LOGGER.warn("Check Engine: couldn't switch {} back on", f);
                    showing = null;
                    Minecraft.m_91087_().m_91395_();
                });
    }

    /** Copy each world aside off-thread and report what landed where, showing a working page
     *  while it happens. */
    static void backUp(List<String> names, List<Backup> copies, Screen next, Consumer<Screen> track, Runnable leave) {
        // The working page has no buttons and a no-op close, so it can't be dismissed while copies
        // run.
        Screen working = CardScreen.page(Kit.Icon.AMBER_LAMP, tr("checkengine.backup.working.name"),
                tr("checkengine.rescue.working.sub"), Kit.AMBER,
                List.of(new Card.Para(new Object[]{copies.size() == 1
                        ? tr("checkengine.backup.working.one")
                        : tr("checkengine.backup.working.many", copies.size()), Kit.TEXT})),
                List.of(), false, List.of(), () -> {});
        // The caller learns of each page before it is shown, so its record matches the screen.
        track.accept(working);
        Minecraft.m_91087_().m_91152_(working);
        // Copies run off the client thread. The result page is built and shown back through
        // execute.
        Thread t = new Thread(() -> {
            List<Card.Block> lines = new ArrayList<>();
            boolean ok = true;
            for (int i = 0; i < copies.size(); i++) {
                try {
                    lines.add(new Card.Lamp(Card.LampKind.WORKED,
                            new Object[]{"\"" + copies.get(i).run().getFileName() + "\"", Kit.TEXT}));
                } catch (IOException | RuntimeException e) {
                    // Should a backup fail, say so instead of going quiet — and keep the other worlds going.
                    CheckEngine.LOGGER.warn("Check Engine: couldn't back up {}", names.get(i), e);
                    lines.add(new Card.Lamp(Card.LampKind.CRASHED, new Object[]{tr(
                            "checkengine.backup.failed.line", names.get(i),
                            Problem.say(FMLPaths.GAMEDIR.get().resolve("checkengine"), "back up world", e)),
                            Kit.TEXT}));
                    // One failure turns the whole result page red, while the rest still get
                    // copied.
                    ok = false;
                }
                // A gap follows every line, including the last.
                lines.add(new Card.Gap(2));
            }
            final boolean done = ok;
            Minecraft.m_91087_().execute(() -> {
                Screen result = CardScreen.page(done ? Kit.Icon.GREEN_LAMP : Kit.Icon.RED_LAMP,
                        tr(done ? "checkengine.backup.done.name" : "checkengine.backup.failed.name"),
                        tr(done ? "checkengine.backup.done.sub" : "checkengine.backup.failed.sub"),
                        done ? Kit.GREEN : Kit.RED, lines, List.of(), false,
                        List.of(new Card.Button("close", tr("checkengine.screen.continue"))), leave)
                        .on("close", leave);
                track.accept(result);
                Minecraft.m_91087_().m_91152_(result);
            });
        }, "Check Engine world backup");
        // As a daemon, an unfinished backup doesn't keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /** A translation with its arguments; any that aren't strings or numbers are flattened to
     *  plain text first. */
    private static String tr(String key, Object... args) {
        for (int i = 0; i < args.length; i++)
            if (!(args[i] instanceof String) && !(args[i] instanceof Number)) args[i] = String.valueOf(args[i]);
        return Component.m_237110_(key, args).getString();
    }

    /**
     * Returns the path of the finished copy; only its file name is shown.
     */
    interface Backup { Path run() throws IOException; }
}
