/*
 * Warns that worlds still hold content from mods the pack removed. It offers three ways on: back
 * the worlds up, switch the removed mods back on and quit, or continue. of builds the screen from
 * the world hits and the change list, and keeps it in showing until it is left; shown limits it to
 * once per session. backUp copies worlds on a daemon thread behind a waiting page, then posts a
 * result page on the client thread. Its wider overload takes the names, copy actions and callbacks
 * as plain arguments.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.world.SafeRemove;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.loading.FMLPaths;

/** "WORLDS STILL USE REMOVED MODS": offers to back the worlds up, or to switch the
    removed mods back on. */
final class SafeRemoveScreen {

    static Screen showing;   // set while on screen
    static boolean shown;    // shown at most once per session

    private SafeRemoveScreen() {}

    /**
     * Clears showing before switching, so it never points at a screen that has been left.
     */
    private static void go(Screen s) {
        showing = null;
        Minecraft.getInstance().setScreen(s);
    }

    /** The screen to show, or {@code null} when no world still uses a removed mod. */
    static Screen of(Screen next, List<SafeRemove.WorldHit> hits, Changes changes) {
        // shown is set before the screen is built, so a later call returns null even if the caller
        // never displays this one.
        if (shown || hits.isEmpty()) return null;
        shown = true;

        List<DashScreen.Section> sections = new ArrayList<>();
        // At most three worlds get their own section, one line per mod describing what it left
        // behind. For example, five hits give three world sections plus AND 2 MORE WORLDS.
        for (SafeRemove.WorldHit h : hits.subList(0, Math.min(3, hits.size()))) {
            List<DashScreen.Line> lines = new ArrayList<>();
            h.byMod().forEach((mod, u) -> lines.add(
                    DashScreen.Line.text(mod + ": " + SafeRemove.describe(u))));
            sections.add(new DashScreen.Section("WORLD: " + h.name().toUpperCase(),
                    DashScreen.RED, "!", lines));
        }
        if (hits.size() > 3) sections.add(new DashScreen.Section(
                "AND " + (hits.size() - 3) + " MORE WORLDS", DashScreen.GREY, "+", List.of()));

        sections.add(new DashScreen.Section("GOOD TO KNOW", DashScreen.AMBER, "?",
                DashScreen.lines(
                        "Opening a world without the mod removes these for good, with what's inside them.",
                        "A backup is a copy in your world list: open it once the mod is back.")));

        // Removed mods still in the mods folder as .disabled, with no jar of the same name.
        Path mods = FMLPaths.GAMEDIR.get().resolve("mods");
        List<String> canPutBack = new ArrayList<>();
        // A null change list leaves nothing to put back, so the switch-on button is left out. A
        // mod qualifies only if its .disabled file exists and no file with the plain name does.
        if (changes != null) for (Changes.Change c : changes.changes()) {
            if (c.type() == Changes.Type.REMOVED && c.file() != null
                    && Files.isRegularFile(mods.resolve(c.file() + ".disabled"))
                    && !Files.exists(mods.resolve(c.file()))) {
                canPutBack.add(c.file());
            }
        }

        List<DashScreen.Btn> buttons = new ArrayList<>();
        // next goes along so the result page's Continue leads on just as this screen's Continue
        // does.
        buttons.add(new DashScreen.Btn("Back up worlds", () -> backUp(hits, next), true,
                "Copies each world above next to itself in your world list."));
        if (!canPutBack.isEmpty()) buttons.add(new DashScreen.Btn("Switch them back on and quit", () -> {
            // switchBackOn returns the files it couldn't rename. These are only logged, and the
            // game quits regardless.
            for (String f : SafeRemove.switchBackOn(mods, BootCheck.outputFolder(), canPutBack))
                CheckEngine.LOGGER.warn("Check Engine: couldn't switch {} back on", f);
            // Cleared by hand as go would do, since the game stops here instead of switching
            // screens.
            showing = null;
            Minecraft.getInstance().stop();
        }, true, "Takes .disabled off their names. Start the game again to load them."));
        buttons.add(new DashScreen.Btn("Continue", () -> go(next), false));

        return showing = new DashScreen(DashScreen.RED,
                "WORLDS STILL USE REMOVED MODS", null, null, sections, buttons, () -> go(next));
    }

    private static void backUp(List<SafeRemove.WorldHit> hits, Screen next) {
        backUp(hits.stream().map(SafeRemove.WorldHit::name).toList(),
                hits.stream().<Backup>map(h -> () -> SafeRemove.backup(h.folder())).toList(),
                next, s -> showing = s, () -> go(next));
    }

    /**
     * One world copy; returns the path of the backup it made and may throw IOException.
     */
    interface Backup { Path run() throws IOException; }

    /** Copies each world aside off-thread behind a working page, then shows what landed where.
        track hears of each page before it is shown; the result's Continue runs leave. */
    static void backUp(List<String> names, List<Backup> copies, Screen next, Consumer<Screen> track, Runnable leave) {
        Screen working = new DashScreen(DashScreen.AMBER, "BACKING UP WORLDS...",
                null, null,
                List.of(new DashScreen.Section("PLEASE WAIT", DashScreen.AMBER, "»",
                        DashScreen.lines("Copying " + copies.size() + " world"
                                + (copies.size() == 1 ? "" : "s") + ". Big worlds take a minute."))),
                List.of(), () -> {});
        // track hears of the waiting page before it is set, so the caller's reference never lags
        // behind the screen.
        track.accept(working);
        Minecraft.getInstance().setScreen(working);
        Thread t = new Thread(() -> {
            List<DashScreen.Line> lines = new ArrayList<>();
            boolean ok = true;
            // names and copies go in step, one name per copy.
            for (int i = 0; i < copies.size(); i++) {
                try {
                    // Only the backup folder's own name is listed, not its full path.
                    lines.add(DashScreen.Line.text("\"" + copies.get(i).run().getFileName() + "\""));
                } catch (IOException | RuntimeException e) {
                    CheckEngine.LOGGER.warn("Check Engine: couldn't back up {}", names.get(i), e);
                    lines.add(DashScreen.Line.text("Couldn't copy \"" + names.get(i) + "\": " + e.getMessage()));
                    ok = false;
                }
            }
            // Copied to an effectively final local for the lambda below.
            boolean done = ok;
            // The result page is built and shown on the client thread, with the green or red tone
            // chosen by whether every copy worked.
            Minecraft.getInstance().execute(() -> {
                Screen result = new DashScreen(done ? DashScreen.GREEN : DashScreen.RED,
                        done ? "WORLDS BACKED UP" : "SOME BACKUPS FAILED", null, null,
                        List.of(new DashScreen.Section(done ? "IN YOUR WORLD LIST" : "WHAT HAPPENED",
                                done ? DashScreen.GREEN : DashScreen.RED,
                                done ? "✔" : "!", lines)),
                        List.of(new DashScreen.Btn("Continue", leave, true)),
                        leave);
                track.accept(result);
                Minecraft.getInstance().setScreen(result);
            });
        }, "Check Engine world backup");
        // As a daemon, a copy still running won't keep the JVM alive when the game exits.
        t.setDaemon(true);
        t.start();
    }
}
