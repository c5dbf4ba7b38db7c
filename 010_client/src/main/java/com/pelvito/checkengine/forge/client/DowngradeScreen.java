/*
 * Builds a one-time prompt that offers to copy recently played worlds before the player continues
 * to the next screen. It appears only when the recorded changes include at least one downgrade and
 * at least one recent world exists. willShow runs the same checks as of without building anything
 * or setting shown. The static showing field tracks whichever of this class's screens should
 * currently be up: the prompt, the wait screen or the result. It is cleared when the player goes
 * on to next. Backups run on a background thread, and the result screen is posted back through
 * Minecraft's execute.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.world.SafeRemove;
import com.pelvito.checkengine.forge.CheckEngine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Offers to back up the most recently played worlds when mods went back a version.
 */
final class DowngradeScreen {

    private static final int WORLDS = 3; // how many recently played worlds are offered
    /**
     * Set once a prompt has been built, after which of returns null and willShow returns false;
     * nothing here resets it.
     */
    static boolean shown;
    static Screen showing;

    private DowngradeScreen() {
    }

    /**
     * This repeats the recentWorlds scan that of also performs, so the world folder is read twice
     * when both are called.
     */
    static boolean willShow(Changes changes) {
        return !shown
                && changes != null
                && changes.changes().stream().anyMatch(Changes.Change::downgrade)
                && !SafeRemove.recentWorlds(FMLPaths.GAMEDIR.get(), WORLDS).isEmpty();
    }

    static Screen of(Screen next, Changes changes) {
        if (shown || changes == null) {
            return null;
        }
        List<Changes.Change> down = changes.changes().stream().filter(Changes.Change::downgrade).toList();
        if (down.isEmpty()) {
            return null;
        }
        // Nothing to offer without recently played worlds.
        List<Path> worlds = SafeRemove.recentWorlds(FMLPaths.GAMEDIR.get(), WORLDS);
        if (worlds.isEmpty()) {
            return null;
        }
        // This is set only after every early return, so a launch with no downgrades or no recent
        // worlds leaves the prompt available later.
        shown = true;

        List<DashScreen.Line> mods = new ArrayList<>();
        // At most five downgrades are listed by name; with seven, for example, five lines are
        // followed by a dim "and 2 more".
        for (Changes.Change c : down.subList(0, Math.min(5, down.size()))) {
            mods.add(DashScreen.Line.text(c.name() + ": " + c.from() + " -> " + c.to()));
        }
        if (down.size() > 5) {
            mods.add(DashScreen.Line.dim("and " + (down.size() - 5) + " more"));
        }
        List<DashScreen.Line> list = new ArrayList<>();
        for (Path w : worlds) {
            list.add(DashScreen.Line.text(w.getFileName().toString()));
        }
        // Used by Skip and also passed as the prompt's final argument; clearing showing first
        // stops anything that checks it from reopening a finished prompt.
        Runnable go = () -> {
            showing = null;
            Minecraft.m_91087_().m_91152_(next);
        };
        showing = new DashScreen(-26081,
                "BACK UP YOUR WORLDS FIRST?", null, null,
                List.of(
                        new DashScreen.Section(down.size() == 1
                                ? "A MOD WENT BACK A VERSION" : "MODS WENT BACK A VERSION",
                                -26081, "!", mods),
                        new DashScreen.Section("WHY", -26081, "?", DashScreen.lines(
                                "Worlds saved with the newer version can lose blocks and items from it, or not open.",
                                "A backup is a copy in your world list. Nothing else changes.")),
                        new DashScreen.Section("WORLDS PLAYED LAST", -6644573, "\u25a3", list)),
                List.of(
                        new DashScreen.Btn("Back up these worlds", () -> backUp(worlds, next), true,
                                "Copies each world next to itself in your world list."),
                        new DashScreen.Btn("Skip", go, false)),
                go);
        return showing;
    }

    private static void backUp(List<Path> worlds, Screen next) {
        // A wait screen stays up while the copies are made on a background thread.
        Screen working = new DashScreen(-26081,
                "BACKING UP WORLDS...", null, null,
                List.of(new DashScreen.Section("PLEASE WAIT", -26081, "\u00bb",
                        DashScreen.lines("Copying " + worlds.size() + " world"
                                + (worlds.size() == 1 ? "" : "s") + ". Big worlds take a minute."))),
                List.of(),
                () -> {
                });
        // Pointing showing at the wait screen means a reopen brings back the wait screen, not the
        // stale prompt.
        showing = working;
        Minecraft.m_91087_().m_91152_(working);
        Thread t = new Thread(() -> {
            List<DashScreen.Line> lines = new ArrayList<>();
            // A failed copy sets ok to false but the loop keeps going, so every world is attempted
            // and each gets its own line.
            boolean ok = true;
            for (Path w : worlds) {
                try {
                    lines.add(DashScreen.Line.text(
                            "\"" + SafeRemove.backup(w, "going back a version").getFileName() + "\""));
                } catch (IOException | RuntimeException e) {
                    CheckEngine.LOGGER.warn("Check Engine: couldn't back up {}", w.getFileName(), e);
                    lines.add(DashScreen.Line.text("Couldn't copy \"" + w.getFileName()
                            + "\": " + e.getMessage()));
                    ok = false;
                }
            }
            // This effectively final copy of ok is what the lambda below can capture.
            boolean done = ok;
            Runnable go = () -> {
                showing = null;
                Minecraft.m_91087_().m_91152_(next);
            };
            // This code runs on the worker thread, so the screen swap and the showing assignment
            // are handed to the client thread.
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(showing =
                    new DashScreen(done ? -12723126 : -46274,
                            done ? "WORLDS BACKED UP" : "SOME BACKUPS FAILED", null, null,
                            List.of(new DashScreen.Section(done ? "IN YOUR WORLD LIST" : "WHAT HAPPENED",
                                    done ? -12723126 : -46274, done ? "\u2714" : "!", lines)),
                            List.of(new DashScreen.Btn("Continue", go, true)), go)));
        }, "Check Engine world backup");
        // As a daemon thread, an unfinished copy does not keep the JVM running when the game
        // exits.
        t.setDaemon(true);
        t.start();
    }
}
