/*
 * Builds the screen shown after a crashed launch from a CrashDoctor.LastCrash. sections() turns
 * the main finding, the other findings, the recorded changes and the fix into text sections, and
 * buttons() adds actions that depend on what the crash and the game folder allow. Each action
 * builds a follow-up DashScreen whose Back or close action leads to this screen or to next. A
 * one-slot array carries this screen's own reference into button lambdas built before the super
 * call returns. Copying a world and building the help zip run on daemon threads, which hand their
 * results back through Minecraft's execute.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.crash.WorldRescue;
import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.ConfigCheckpoint;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.HelpBundle;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.core.strip.UndoNewMods;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * "The last launch crashed" – says what happened and what to do, and offers
 * Strip-Mine, world rescue and undoing new mods or config changes.
 */
public final class CrashDoctorScreen extends DashScreen {
    /**
     * Passes an empty one-slot holder that the private constructor fills with the finished
     * instance.
     */
    CrashDoctorScreen(Screen next, CrashDoctor.LastCrash crash) {
        this(next, crash, new Screen[1]);
    }

    /**
     * The button lambdas read self[0] only when clicked, because a lambda cannot use this while
     * the super call is still running. The last argument is the close action, which passes next to
     * m_91152_.
     */
    private CrashDoctorScreen(Screen next, CrashDoctor.LastCrash crash, Screen[] self) {
        super(-26081, tr("checkengine.crash.title").toUpperCase(), "CRASH",
                crash.when(), sections(crash), buttons(next, crash, self),
                () -> Minecraft.m_91087_().m_91152_(next));
        // Until this runs self[0] is null, so Strip-Mine, rescue and undo-mods would get a null
        // back screen if clicked earlier.
        self[0] = this;
    }

    /**
     * Sections come out in a fixed order: what happened, other findings, changes, then the fix.
     * The optional ones are left out when their data is missing.
     */
    private static List<Section> sections(CrashDoctor.LastCrash crash) {
        Finding main = crash.main();

        // Mutable copy of the list, so the detail lines can be appended after the title.
        List<DashScreen.Line> what = new ArrayList<>(List.of(
                DashScreen.Line.strong(main.title())));
        if (main.detail() != null) {
            // Each line of the detail becomes its own dim line. A null detail leaves only the
            // title.
            for (String l : main.detail().split("\n"))
                what.add(DashScreen.Line.dim(l));
        }

        List<Section> out = new ArrayList<>();
        out.add(new Section("WHAT HAPPENED", -26081, "!", what));

        // The other findings of the report, by title only.
        List<Finding> others = crash.explained().findings().subList(1,
                crash.explained().findings().size());
        // subList(1, size) skips the first finding, which is taken to be the one shown above. With
        // exactly one finding the view is empty and the section is not added.
        if (!others.isEmpty()) {
            out.add(new Section("ALSO IN THE CRASH REPORT", -6644573, "+",
                    others.stream()
                            .map(f -> DashScreen.Line.text("- " + f.title()))
                            .toList()));
        }

        // Needs both a non-null and a non-empty change set. The summary is split on newlines into
        // one plain line each.
        if (crash.changes() != null && !crash.changes().isEmpty()) {
            out.add(new Section("CHANGED SINCE IT LAST WORKED", -26081, "±",
                    List.of(crash.changes().summary().split("\n")).stream()
                            .map(DashScreen.Line::text).toList()));
        }

        // The FIX section appears only when the main finding carries a fix text.
        if (main.fix() != null) {
            out.add(new Section("FIX", -12723126, "✔",
                    List.of(DashScreen.Line.text(main.fix()))));
        }

        return out;
    }

    private static List<DashScreen.Btn> buttons(Screen next, CrashDoctor.LastCrash crash, Screen[] self) {
        // Copies the base buttons into a mutable list, since List.of is immutable and buttons are
        // inserted by index below.
        List<DashScreen.Btn> out = new ArrayList<>(baseButtons(next, crash, self));

        // True only when at least one recorded change has type CONFIG. With no change set the
        // config button is never offered.
        boolean configs = crash.changes() != null
                && crash.changes().changes().stream().anyMatch(c -> c.type() == Changes.Type.CONFIG);
        Path world = WorldRescue.newestWorld(FMLPaths.GAMEDIR.get());
        // Rescue needs both a finding that WorldRescue.fits and a newest world under the game
        // folder.
        if (WorldRescue.fits(crash.main()) && world != null) {
            out.add(1, new DashScreen.Btn("Rescue world",
                    () -> Minecraft.m_91087_().m_91152_(rescue(self[0], next, crash, world)),
                    true, "Backs the world up, then removes the broken mob or machine the next time it loads."));
        }
        // newMods() returns an empty list on any error, which simply hides this button.
        List<String> newMods = newMods();
        if (!newMods.isEmpty()) {
            out.add(1, new DashScreen.Btn("Undo new mods",
                    () -> Minecraft.m_91087_().m_91152_(undoNewMods(self[0], newMods)),
                    true, "Switches off the " + newMods.size() + " mod" + (newMods.size() == 1 ? "" : "s")
                            + " added since the pack last worked. Renamed to .disabled, nothing is deleted."));
        }
        // Insertion order sets the final layout. With all three extras, base [Continue,
        // Strip-Mine, …] becomes [Continue, Rescue, Strip-Mine, …], then [Continue, Undo new mods,
        // Rescue, …], then [Continue, Undo new mods, Undo config changes, Rescue, …].
        if (configs) {
            out.add(2, new DashScreen.Btn("Undo config changes",
                    () -> undoConfigs(next),
                    true, "Puts back the configs from the last launch that worked. "
                            + "Your current ones are kept in checkengine/config-undo-<date>, nothing is deleted."));
        }
        return out;
    }

    /**
     * Confirmation screen for the world rescue. Back and close return to the crash screen passed
     * as back, while the result screen's Continue goes on to next.
     */
    private static Screen rescue(Screen back, Screen next, CrashDoctor.LastCrash crash, Path world) {
        String name = world.getFileName().toString();
        return new DashScreen(-26081, "RESCUE WORLD: " + name.toUpperCase(), null, null,
                List.of(new Section("WHAT HAPPENS", -26081, "?", List.of(
                        DashScreen.Line.text("1. Check Engine copies \"" + name + "\" first (it shows in your world list)."),
                        DashScreen.Line.text("2. Open the world: the loader removes "
                                + WorldRescue.what(crash.main()) + " instead of crashing."),
                        DashScreen.Line.text("3. Next time you start the game, the setting turns itself off again."))),
                    new Section("GOOD TO KNOW", -46274, "!", List.of(
                            DashScreen.Line.text("The broken mob or machine is gone for good, with what was inside it."),
                            DashScreen.Line.dim("Anything else that errors while the world is open is removed too. "
                                    + "The backup has everything as it was.")))),
                List.of(
                        new DashScreen.Btn("Back up and rescue", () -> {
                            // Copying the world can take a while, so it runs off the render thread.
                            Minecraft.m_91087_().m_91152_(working());
                            // The waiting screen is shown first, then this worker does the copy.
                            // The player is only moved on when the worker posts the result screen.
                            Thread t = new Thread(() -> {
                                String msg;
                                boolean ok;
                                try {
                                    // WorldRescue.start gets the game folder, the output folder
                                    // and the world, and returns the backup path whose file name
                                    // is shown.
                                    Path backup = WorldRescue.start(FMLPaths.GAMEDIR.get(),
                                            BootCheck.outputFolder(), world);
                                    msg = "Backup made: \"" + backup.getFileName() + "\". "
                                            + "Now open \"" + name + "\".";
                                    ok = true;
                                } catch (IOException | RuntimeException e) {
                                    CheckEngine.LOGGER.warn("Check Engine: world rescue failed", e);
                                    msg = "Couldn't set it up: " + e.getMessage()
                                            + ". Nothing was changed in the world.";
                                    ok = false;
                                }
                                // Copied into effectively final locals, because msg and ok are
                                // assigned in more than one branch and the lambda below can only
                                // capture effectively final variables.
                                String text = msg;
                                boolean done = ok;
                                // The screen change is queued through execute on the client rather
                                // than made from the worker thread.
                                Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(
                                        new DashScreen(done ? -12723126 : -46274,
                                                done ? "WORLD READY TO RESCUE" : "WORLD RESCUE FAILED",
                                                null, null,
                                                List.of(new Section(done ? "NEXT" : "WHAT HAPPENED",
                                                        done ? -12723126 : -46274,
                                                        done ? "✔" : "!",
                                                        List.of(DashScreen.Line.text(text)))),
                                                List.of(new DashScreen.Btn("Continue",
                                                        () -> Minecraft.m_91087_().m_91152_(next), true)),
                                                () -> Minecraft.m_91087_().m_91152_(next))));
                            }, "Check Engine world rescue");
                            // A daemon thread does not keep the JVM running if the game quits
                            // during the copy.
                            t.setDaemon(true);
                            t.start();
                        }, true),
                        new DashScreen.Btn("Back", () -> Minecraft.m_91087_().m_91152_(back), false)),
                () -> Minecraft.m_91087_().m_91152_(back));
    }

    /**
     * Any IOException or RuntimeException from UndoNewMods.plan becomes an empty list, so a failed
     * check counts as no new mods.
     */
    private static List<String> newMods() {
        try {
            return UndoNewMods.plan(FMLPaths.GAMEDIR.get().resolve("mods"),
                    BootCheck.outputFolder());
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /**
     * Lists at most 12 jars. With 15 jars, 12 names are shown and then "...and 3 more".
     */
    private static Screen undoNewMods(Screen back, List<String> jars) {
        List<DashScreen.Line> list = new ArrayList<>();
        jars.stream().limit(12).forEach(j -> list.add(DashScreen.Line.text("- " + j)));
        if (jars.size() > 12)
            list.add(DashScreen.Line.dim("...and " + (jars.size() - 12) + " more"));

        List<Section> sections = new ArrayList<>(List.of(
                new Section("SWITCHES OFF", -26081, "±", list),
                new Section("SAFE", -12723126, "✔", List.of(
                        DashScreen.Line.text("Renamed to .disabled, nothing is deleted."),
                        DashScreen.Line.dim("Mods that need them go off too. Updated mods stay as they are."),
                        DashScreen.Line.dim("Put them back with Check Pack.bat (it asks), or take .disabled off their names.")))));

        Path game = FMLPaths.GAMEDIR.get();
        // Inserted at index 0, so the unlock instruction sits above the list of mods.
        if (StripMine.lockedByCurseForge(game)) {
            sections.add(0, new Section("FIRST: UNLOCK THE PACK", -46274, "!", List.of(
                    DashScreen.Line.text("In the CurseForge app, click the three dots next to Play, open Profile options and turn on \"Allow content management\".")
            )));
        }
        return new DashScreen(-26081, "UNDO NEW MODS", null, null,
                sections,
                List.of(
                        new DashScreen.Btn("Switch off and quit", () -> {
                            try {
                                // Any names returned here are handed to a shutdown hook, which
                                // calls StripMine.switchOff on them in the mods folder when the
                                // JVM exits.
                                List<String> locked = UndoNewMods.apply(game.resolve("mods"),
                                        BootCheck.outputFolder(), jars);
                                if (!locked.isEmpty()) {
                                    Runtime.getRuntime().addShutdownHook(new Thread(
                                            () -> StripMine.switchOff(game.resolve("mods"), locked)));
                                }
                            } catch (IOException e) {
                                // On failure a result screen replaces the quit, and its Back and
                                // close return to the undo screen.
                                CheckEngine.LOGGER.warn("Check Engine: couldn't switch the new mods off", e);
                                Minecraft.m_91087_().m_91152_(new DashScreen(-46274, "UNDO NEW MODS FAILED",
                                        null, null, List.of(new Section("WHAT HAPPENED", -46274, "!", List.of(
                                                DashScreen.Line.text("Couldn't switch the new mods off: " + e.getMessage())))),
                                        List.of(new DashScreen.Btn("Back", () -> Minecraft.m_91087_().m_91152_(back), false)),
                                        () -> Minecraft.m_91087_().m_91152_(back)));
                                return;
                            }
                            // Runs only when apply didn't throw; then the button ends the game.
                            Minecraft.m_91087_().m_91395_();
                        }, true),
                        new DashScreen.Btn("Back", () -> Minecraft.m_91087_().m_91152_(back), false)),
                () -> Minecraft.m_91087_().m_91152_(back));
    }

    /**
     * No buttons and a do-nothing close action, so the player stays here until the rescue worker
     * replaces the screen.
     */
    private static Screen working() {
        return new DashScreen(-26081, "BACKING UP THE WORLD...", null, null,
                List.of(new Section("PLEASE WAIT", -26081, "\u00bb", List.of(
                        DashScreen.Line.text("Copying the world. Big worlds take a minute.")))),
                List.of(), () -> { });
    }

    /**
     * ok starts true and only the IOException branch clears it. Both outcomes end on the same kind
     * of result screen.
     */
    private static void undoConfigs(Screen next) {
        String text;
        boolean ok = true;
        try {
            Path kept = ConfigCheckpoint.restore(FMLPaths.GAMEDIR.get(),
                    BootCheck.outputFolder());
            // A null return from restore means nothing was restored. Otherwise the kept folder is
            // shown relative to the parent of the output folder.
            text = kept == null
                    ? "Nothing to undo: the configs already match the last launch that worked."
                    : "The configs from the last launch that worked are back. Your changed ones are in "
                            + BootCheck.outputFolder().getParent().relativize(kept) + ".";
        } catch (IOException e) {
            CheckEngine.LOGGER.warn("Check Engine: couldn't put the configs back", e);
            text = "Couldn't put the configs back: " + e.getMessage();
            ok = false;
        }
        // The colour, title, section heading and icon all follow ok. Both cases offer quitting now
        // or going on to next.
        Minecraft.m_91087_().m_91152_(new DashScreen(ok ? -12723126 : -46274,
                ok ? "CONFIGS PUT BACK" : "CONFIGS NOT PUT BACK",
                null, null, List.of(new Section(ok ? "DONE" : "WHAT HAPPENED",
                        ok ? -12723126 : -46274, ok ? "✔" : "!", List.of(
                        DashScreen.Line.text(text),
                        DashScreen.Line.dim("Restart the game so every mod reads them again.")))),
                List.of(
                        new DashScreen.Btn("Quit game", () -> Minecraft.m_91087_().m_91395_(), true),
                        new DashScreen.Btn("Later", () -> Minecraft.m_91087_().m_91152_(next), false)),
                () -> Minecraft.m_91087_().m_91152_(next)));
    }

    /**
     * Five fixed buttons. buttons() inserts extras at indexes 1 and 2, so Continue always stays
     * first.
     */
    private static List<DashScreen.Btn> baseButtons(Screen next, CrashDoctor.LastCrash crash, Screen[] self) {
        return List.of(
                new DashScreen.Btn(tr("checkengine.screen.continue"),
                        () -> Minecraft.m_91087_().m_91152_(next), true),
                new DashScreen.Btn(tr("checkengine.crash.strip_mine"),
                        () -> Minecraft.m_91087_().m_91152_(StripMineScreens.confirmStart(self[0], crash)), true),
                new DashScreen.Btn(tr("checkengine.crash.open_details"), () -> {
                    try {
                        // The details are saved again on every click and then opened. A failure is
                        // only logged, and nothing opens.
                        Path details = crash.save(BootCheck.outputFolder());
                        Util.m_137581_().m_137644_(details.toFile());
                    } catch (IOException e) {
                        CheckEngine.LOGGER.warn("Check Engine: couldn't save the crash details", e);
                    }
                }, false, "Opens Check Engine's full explanation of this crash in a text file."),
                new DashScreen.Btn(tr("checkengine.crash.open_crash"),
                        () -> Util.m_137581_().m_137644_(crash.file().toFile()),
                        false, "Opens Minecraft's own crash report."),
                new DashScreen.Btn(tr("checkengine.crash.help"), () -> {
                    // The zip is built off the render thread. On success the output folder is
                    // opened through execute, and failures are only logged.
                    Thread t = new Thread(() -> {
                        try {
                            HelpBundle.create(FMLPaths.GAMEDIR.get(), BootCheck.get());
                            Minecraft.m_91087_().execute(() ->
                                    Util.m_137581_().m_137644_(BootCheck.outputFolder().toFile()));
                        } catch (IOException | RuntimeException e) {
                            CheckEngine.LOGGER.warn("Check Engine: couldn't make the help file", e);
                        }
                    }, "Check Engine help file");
                    t.setDaemon(true);
                    t.start();
                }, false, "Makes one zip to send when you ask for help on Discord or GitHub. Your name and IP are blanked out."));
    }

    /**
     * Looks up a translation key through Component.m_237115_ and returns its plain string. The
     * constructor upper-cases the title it gets this way.
     */
    private static String tr(String key) {
        return Component.m_237115_(key).getString();
    }
}
