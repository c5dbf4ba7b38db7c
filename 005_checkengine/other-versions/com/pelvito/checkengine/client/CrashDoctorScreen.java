/*
 * Builds the crash screen shown after a crash: it turns a CrashDoctor.LastCrash into DashScreen
 * sections and a row of buttons, each of which opens a follow-up screen or runs a repair. The
 * package-level constructor passes a one-element array, so button lambdas built before super
 * returns can still reach the finished screen later through self[0]. The file-changing repairs are
 * undoing new mods, rescuing a world and restoring configs. World rescue and the help bundle run
 * on daemon threads and post their results back through Minecraft.execute. Routes that leave the
 * crash flow go through leave, which marks the crash screens done unless a boot warning follows.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.HelpBundle;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.fml.loading.FMLPaths;

/** Crash Doctor view for the last crash. */
public final class CrashDoctorScreen extends DashScreen {

    /**
     * The array starts empty; the private constructor fills it once the DashScreen exists.
     */
    CrashDoctorScreen(Screen next, CrashDoctor.LastCrash crash) {
        this(next, crash, new Screen[1]);
    }

    /**
     * self[0] is set only after super returns, so every lambda built in buttons must read self[0]
     * when clicked, not copy it while being built.
     */
    private CrashDoctorScreen(Screen next, CrashDoctor.LastCrash crash, Screen[] self) {
        // Passes the translated title upper-cased, the crash time, the built sections and buttons,
        // and a final callback that exits through leave(next).
        super(0xFFFF9A1F, tr("checkengine.crash.title").toUpperCase(), "CRASH",
                crash.when(), sections(crash), buttons(next, crash, self), () -> leave(next));
        self[0] = this;
    }

    /**
     * Builds up to four sections in display order: what happened, the other findings, changes
     * since the last working launch, and the fix.
     */
    private static List<Section> sections(CrashDoctor.LastCrash crash) {
        Finding main = crash.main();
        List<Section> out = new ArrayList<>();

        // The main title comes first as a strong line, then each line of the detail as a dim line;
        // a detail of "a\nb" gives three lines in all.
        List<Line> what = new ArrayList<>(List.of(Line.strong(main.title())));
        if (main.detail() != null) {
            for (String l : main.detail().split("\n")) what.add(Line.dim(l));
        }
        out.add(new Section("WHAT HAPPENED", 0xFFFF9A1F, "!", what));

        // Skips index 0 of the findings, so a crash with exactly one finding leaves others empty
        // and this section is not added.
        List<Finding> others = crash.explained().findings()
                .subList(1, crash.explained().findings().size());
        if (!others.isEmpty()) {
            out.add(new Section("ALSO IN THE CRASH REPORT", 0xFF9A9CA3, "+",
                    others.stream().map(f -> Line.text("- " + f.title())).toList()));
        }

        // Added only when a change record exists and is non-empty; its summary is split so each
        // line of it becomes its own text line.
        if (crash.changes() != null && !crash.changes().isEmpty()) {
            out.add(new Section("CHANGED SINCE IT LAST WORKED", 0xFFFF9A1F, "±",
                    List.of(crash.changes().summary().split("\n")).stream()
                            .map(Line::text).toList()));
        }
        // The green fix section appears only when the main finding carries a fix text.
        if (main.fix() != null) out.add(new Section("FIX", 0xFF3DDC4A, "✔",
                List.of(Line.text(main.fix()))));
        return out;
    }

    /**
     * Starts from a mutable copy of the five base buttons and inserts repairs near the front. With
     * all three repairs the order becomes Continue, Undo new mods, Undo config changes, Rescue
     * world, then the rest. With only configs it becomes Continue, strip mine, Undo config
     * changes.
     */
    private static List<Btn> buttons(Screen next, CrashDoctor.LastCrash crash, Screen[] self) {
        List<Btn> out = new ArrayList<>(baseButtons(next, crash, self));
        // True when at least one recorded change has type CONFIG; false when no change record
        // exists.
        boolean configs = crash.changes() != null && crash.changes().changes().stream()
                .anyMatch(c -> c.type() == com.pelvito.checkengine.core.scan.Changes.Type.CONFIG);

        // The newest world is looked up even when the crash doesn't fit a rescue; a null result
        // hides the button.
        Path world = com.pelvito.checkengine.core.crash.WorldRescue
                .newestWorld(net.neoforged.fml.loading.FMLPaths.GAMEDIR.get());
        if (com.pelvito.checkengine.core.crash.WorldRescue.fits(crash.main()) && world != null) {
            // self[0] is read at click time, so the rescue screen's Back returns to this crash
            // screen.
            out.add(1, new Btn("Rescue world", () ->
                    Minecraft.getInstance().setScreen(rescue(self[0], next, crash, world)),
                    true, "Backs the world up, then removes the broken mob or machine the next time it loads."));
        }
        // Worked out once while the screen is built; the button's lambda captures this same list,
        // so the confirm screen and apply use the names counted here.
        java.util.List<String> newMods = newMods();
        if (!newMods.isEmpty()) {
            out.add(1, new Btn("Undo new mods", () ->
                    Minecraft.getInstance().setScreen(undoNewMods(self[0], newMods)),
                    true, "Switches off the " + newMods.size() + " mod"
                            + (newMods.size() == 1 ? "" : "s")
                            + " added since the pack last worked. Renamed to .disabled, nothing is deleted."));
        }
        if (configs) out.add(2, new Btn("Undo config changes", () -> undoConfigs(next), true,
                "Puts back the configs from the last launch that worked. "
                        + "Your current ones are kept in checkengine/config-undo-<date>, nothing is deleted."));
        return out;
    }

    /** Mods added since the pack last worked; empty when they can't be worked out. */
    private static java.util.List<String> newMods() {
        // Any IOException or RuntimeException from planning yields an empty list, which hides the
        // Undo new mods button.
        try {
            return com.pelvito.checkengine.core.strip.UndoNewMods.plan(
                    net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve("mods"),
                    com.pelvito.checkengine.BootCheck.outputFolder());
        } catch (java.io.IOException | RuntimeException e) {
            return java.util.List.of();
        }
    }

    /**
     * Lists at most 12 jar names; with 15 jars it shows 12 names and then "...and 3 more".
     */
    private static Screen undoNewMods(Screen back, java.util.List<String> jars) {
        java.util.List<Line> list = new ArrayList<>();
        jars.stream().limit(12).forEach(j -> list.add(Line.text("- " + j)));
        if (jars.size() > 12) list.add(Line.dim("...and " + (jars.size() - 12) + " more"));
        java.util.List<Section> sections = new ArrayList<>(java.util.List.of(
                new Section("SWITCHES OFF", 0xFFFF9A1F, "±", list),
                new Section("SAFE", 0xFF3DDC4A, "✔", java.util.List.of(
                        Line.text("Renamed to .disabled, nothing is deleted."),
                        Line.dim("Mods that need them go off too. Updated mods stay as they are."),
                        Line.dim("Put them back with Check Pack.bat (it asks), or take .disabled off their names.")))));
        java.nio.file.Path game = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get();
        // When the launcher locks the pack, an unlock step is inserted at index 0 so it shows
        // above the list of mods.
        if (com.pelvito.checkengine.core.strip.StripMine.lockedByCurseForge(game)) {
            sections.add(0, new Section("FIRST: UNLOCK THE PACK", 0xFFFF4B3E, "!",
                    java.util.List.of(Line.text(
                            "In the CurseForge app, click the three dots next to Play, open Profile options "
                                    + "and turn on \"Allow content management\"."))));
        }
        return new DashScreen(0xFFFF9A1F, "UNDO NEW MODS", null, null, sections,
                java.util.List.of(
                        new Btn("Switch off and quit", () -> {
                            try {
                                // apply returns a list of names; a non-empty list is handed to
                                // StripMine.switchOff in a shutdown hook, so those jars are dealt
                                // with as the JVM exits.
                                java.util.List<String> locked = com.pelvito.checkengine.core.strip
                                        .UndoNewMods.apply(game.resolve("mods"),
                                                com.pelvito.checkengine.BootCheck.outputFolder(), jars);
                                if (!locked.isEmpty()) {
                                    Runtime.getRuntime().addShutdownHook(new Thread(() ->
                                            com.pelvito.checkengine.core.strip.StripMine
                                                    .switchOff(game.resolve("mods"), locked)));
                                }
                            } catch (java.io.IOException e) {
                                // On IOException the failure is logged and an error screen is
                                // shown, whose Back and close both return to back; the return
                                // skips stop(), so the game keeps running.
                                com.pelvito.checkengine.CheckEngine.LOGGER.warn(
                                        "Check Engine: couldn't switch the new mods off", e);
                                Minecraft.getInstance().setScreen(new DashScreen(0xFFFF4B3E,
                                        "UNDO NEW MODS FAILED", null, null,
                                        java.util.List.of(new Section("WHAT HAPPENED", 0xFFFF4B3E, "!",
                                                java.util.List.of(Line.text(
                                                        "Couldn't switch the new mods off: " + e.getMessage())))),
                                        java.util.List.of(new Btn("Back",
                                                () -> Minecraft.getInstance().setScreen(back), true)),
                                        () -> Minecraft.getInstance().setScreen(back)));
                                return;
                            }
                            // Quits once apply has worked; a failure shows a screen instead.
                            Minecraft.getInstance().stop();
                        }, true),
                        new Btn("Back", () -> Minecraft.getInstance().setScreen(back), false)),
                () -> Minecraft.getInstance().setScreen(back));
    }

    /**
     * Confirmation screen for the rescue. Its main button first shows the waiting screen, then
     * copies the world on a background thread and replaces the waiting screen with the result.
     */
    private static Screen rescue(Screen back, Screen next, CrashDoctor.LastCrash crash, Path world) {
        String name = world.getFileName().toString();
        return new DashScreen(0xFFFF9A1F, "RESCUE WORLD: " + name.toUpperCase(), null, null,
                java.util.List.of(
                        new Section("WHAT HAPPENS", 0xFFFF9A1F, "?", java.util.List.of(
                                Line.text("1. Check Engine copies \"" + name
                                        + "\" first (it shows in your world list)."),
                                Line.text("2. Open the world: the loader removes "
                                        + com.pelvito.checkengine.core.crash.WorldRescue.what(crash.main())
                                        + " instead of crashing."),
                                Line.text("3. Next time you start the game, the setting turns itself off again."))),
                        new Section("GOOD TO KNOW", 0xFFFF4B3E, "!", java.util.List.of(
                                Line.text("The broken mob or machine is gone for good, with what was inside it."),
                                Line.dim("Anything else that errors while the world is open is removed too. "
                                        + "The backup has everything as it was.")))),
                java.util.List.of(
                        new Btn("Back up and rescue", () -> {
                            // Shown first on the client thread; it has no buttons and an empty
                            // close action, so it stays until the worker posts a result.
                            Minecraft.getInstance().setScreen(working());
                            // The copy runs off the client thread so the game keeps rendering
                            // while a big world is copied.
                            Thread t = new Thread(() -> {
                                String text;
                                boolean ok;
                                try {
                                    // start returns the backup's path; any IOException or
                                    // RuntimeException turns into failure text instead.
                                    Path backup = com.pelvito.checkengine.core.crash.WorldRescue.start(
                                            net.neoforged.fml.loading.FMLPaths.GAMEDIR.get(),
                                            com.pelvito.checkengine.BootCheck.outputFolder(), world);
                                    text = "Backup made: \"" + backup.getFileName() + "\". Now open \""
                                            + name + "\".";
                                    ok = true;
                                } catch (java.io.IOException | RuntimeException e) {
                                    com.pelvito.checkengine.CheckEngine.LOGGER.warn(
                                            "Check Engine: world rescue failed", e);
                                    text = "Couldn't set it up: " + e.getMessage()
                                            + ". Nothing was changed in the world.";
                                    ok = false;
                                }
                                // text and ok are assigned in two branches, so they are not
                                // effectively final; these copies let the lambda below capture
                                // them.
                                String msg = text;
                                boolean done = ok;
                                // execute hands the screen change to the client thread, since
                                // Minecraft screens are changed from there and not from the
                                // worker.
                                Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(
                                        new DashScreen(done ? 0xFF3DDC4A : 0xFFFF4B3E,
                                                done ? "WORLD READY TO RESCUE" : "WORLD RESCUE FAILED",
                                                null, null,
                                                java.util.List.of(new Section(done ? "NEXT" : "WHAT HAPPENED",
                                                        done ? 0xFF3DDC4A : 0xFFFF4B3E,
                                                        done ? "✔" : "!",
                                                        java.util.List.of(Line.text(msg)))),
                                                java.util.List.of(new Btn("Continue",
                                                        () -> leave(next), true)),
                                                () -> leave(next))));
                            }, "Check Engine world rescue");
                            // A daemon thread does not keep the JVM alive if the game quits
                            // mid-copy.
                            t.setDaemon(true);
                            t.start();
                        }, true),
                        new Btn("Back", () -> Minecraft.getInstance().setScreen(back), false)),
                () -> Minecraft.getInstance().setScreen(back));
    }

    /**
     * The waiting screen has no buttons and a no-op close action, so closing it does nothing.
     */
    private static Screen working() {
        return new DashScreen(0xFFFF9A1F, "BACKING UP THE WORLD...", null, null,
                java.util.List.of(new Section("PLEASE WAIT", 0xFFFF9A1F, "»",
                        java.util.List.of(Line.text("Copying the world. Big worlds take a minute.")))),
                java.util.List.of(), () -> { });
    }

    /**
     * Runs on the client thread at click time. restore returns the folder holding the current
     * configs, or null when there was nothing to undo.
     */
    private static void undoConfigs(Screen next) {
        String text;
        boolean ok = false;
        try {
            Path kept = com.pelvito.checkengine.core.scan.ConfigCheckpoint.restore(
                    net.neoforged.fml.loading.FMLPaths.GAMEDIR.get(),
                    com.pelvito.checkengine.BootCheck.outputFolder());
            // ok is true only when configs were actually restored; an IOException leaves it false,
            // so the orange "not changed" screen is shown.
            ok = kept != null;
            text = kept == null
                    ? "Nothing to undo: the configs already match the last launch that worked."
                    : "The configs from the last launch that worked are back. Your changed ones are in "
                    + com.pelvito.checkengine.BootCheck.outputFolder().getParent().relativize(kept) + ".";
        } catch (java.io.IOException e) {
            com.pelvito.checkengine.CheckEngine.LOGGER.warn(
                    "Check Engine: couldn't put the configs back", e);
            text = "Couldn't put the configs back: " + e.getMessage();
        }
        // On success the screen is green and adds the restart hint; otherwise it is orange with
        // only the message. Both offer Quit game or Later.
        Minecraft.getInstance().setScreen(new DashScreen(ok ? 0xFF3DDC4A : 0xFFFF9A1F,
                ok ? "CONFIGS PUT BACK" : "CONFIGS NOT CHANGED", null, null,
                java.util.List.of(new Section(ok ? "DONE" : "WHAT HAPPENED", ok ? 0xFF3DDC4A : 0xFFFF9A1F,
                        ok ? "✔" : "!", ok ? java.util.List.of(
                        Line.text(text),
                        Line.dim("Restart the game so every mod reads them again."))
                        : java.util.List.of(Line.text(text)))),
                java.util.List.of(
                        new Btn("Quit game", () -> Minecraft.getInstance().stop(), true),
                        new Btn("Later", () -> leave(next), false)),
                () -> leave(next)));
    }

    /**
     * Returns an immutable list of five buttons, which is why buttons copies it before inserting
     * repairs.
     */
    private static java.util.List<Btn> baseButtons(Screen next, CrashDoctor.LastCrash crash, Screen[] self) {
        return java.util.List.of(
                new Btn(tr("checkengine.screen.continue"), () -> leave(next), true),
                new Btn(tr("checkengine.crash.strip_mine"),
                        () -> Minecraft.getInstance().setScreen(
                                StripMineScreens.confirmStart(self[0], crash)), true),
                new Btn(tr("checkengine.crash.open_details"), () -> {
                    try {
                        // Writes the explanation into the output folder, then opens it; an
                        // IOException is only logged and nothing is shown to the player.
                        Path details = crash.save(BootCheck.outputFolder());
                        Util.getPlatform().openFile(details.toFile());
                    } catch (java.io.IOException e) {
                        CheckEngine.LOGGER.warn("Check Engine: couldn't save the crash details", e);
                    }
                }, false, "Opens Check Engine's full explanation of this crash in a text file."),
                new Btn(tr("checkengine.crash.open_crash"), () ->
                        Util.getPlatform().openFile(crash.file().toFile()), false,
                        "Opens Minecraft's own crash report."),
                new Btn(tr("checkengine.crash.help"), () -> {
                    // The help zip is built on a daemon thread; once it is built, the output
                    // folder is opened on the client thread. A failure is only logged.
                    Thread t = new Thread(() -> {
                        try {
                            HelpBundle.create(FMLPaths.GAMEDIR.get(), BootCheck.get());
                            Minecraft.getInstance().execute(() -> Util.getPlatform().openFile(
                                    BootCheck.outputFolder().toFile()));
                        } catch (java.io.IOException | RuntimeException e) {
                            CheckEngine.LOGGER.warn("Check Engine: couldn't make the help file", e);
                        }
                    }, "Check Engine help file");
                    t.setDaemon(true);
                    t.start();
                }, false, "Makes one zip to send when you ask for help on Discord or GitHub. "
                        + "Your name and IP are blanked out."));
    }

    /** Marks the crash screens done unless a boot warning comes next, then opens the next screen. */
    private static void leave(Screen next) {
        // Any next screen other than a BootWarningScreen marks the crash flow finished before
        // switching to it.
        if (!(next instanceof BootWarningScreen)) ClientEvents.done = true;
        Minecraft.getInstance().setScreen(next);
    }

    /** Translates a key via the game's language files. */
    private static String tr(String key) {
        // Resolves the key right away into a plain String for labels and titles.
        return Component.translatable(key).getString();
    }
}
