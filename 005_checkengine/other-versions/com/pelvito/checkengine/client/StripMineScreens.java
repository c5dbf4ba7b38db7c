/*
 * Builds the client-side screens for a halving search that hunts down what makes the game crash,
 * either over the mod jars or over config files that changed. confirmStart picks a config search
 * or a mod search, and its start button writes the session, launches StripMineHelper and stops the
 * game. onTitle is handed the title screen and turns the saved session state into a result screen,
 * a round prompt, or nothing. The screens built here go through show, which records them in
 * showing and sets open, while go recomputes open before switching screens, so both fields tell
 * callers whether the current screen is the one last built here. askStop and stop undo a running
 * search, and skipWarnings lets a search round pass a loading screen that holds only warnings.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.ConfigCheckpoint;
import com.pelvito.checkengine.core.strip.ConfigStrip;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.core.strip.StripMineHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;
import net.neoforged.fml.loading.FMLPaths;

/** The Strip Mine screens: confirming a search, each round's prompt, stopping, and the result. */
final class StripMineScreens {

    /** The screen last shown by us. */
    static Screen showing;
    /** True while one of ours is on screen. */
    static boolean open;

    private StripMineScreens() {
    }

    /**
     * The game directory comes from the loader's path registry, and mods() resolves its mods
     * subfolder, so every search reads and renames files under that directory.
     */
    private static Path game() {
        return FMLPaths.GAMEDIR.get();
    }

    private static Path mods() {
        return game().resolve("mods");
    }

    /** Leaves our screens for the given one. */
    private static void go(Screen s) {
        // Set before setScreen, so anything reacting to the new screen already sees whether it is
        // one of ours.
        open = s != null && s == showing;
        // Because open compares by identity against showing, going to the title or a back screen
        // clears it, and so does going to an earlier screen of ours that a later show call has
        // replaced.
        Minecraft.getInstance().setScreen(s);
    }

    private static final String HEADLINE = "STRIP MINE";

    /** Tell the user what will happen before committing to it. */
    static Screen confirmStart(Screen back, CrashDoctor.LastCrash crash) {
        // The public entry never shows the "still locked" warning; only the start button's
        // re-check passes true, after the pack turns out to be locked on click.
        return confirmStart(back, crash, false);
    }

    private static Screen confirmStart(Screen back, CrashDoctor.LastCrash crash, boolean stillLocked) {
        // Config files are suspect: search those instead of the mods.
        List<String> configs = ConfigStrip.suspects(game(), BootCheck.outputFolder(), crash.changes());
        // A non-empty list of suspect config files wins outright: the mod search is offered only
        // when ConfigStrip finds no suspect configs among the crash's recorded changes.
        if (!configs.isEmpty()) {
            return confirmConfigs(back, crash, configs);
        }

        int mods = countMods();
        // Rounds is the ceiling of log2 of the mod count: for 10 mods, 10 - 1 = 9 has 28 leading
        // zeros, so 32 - 28 = 4 rounds, since 2^4 = 16 covers 10. At 16 mods it is still 4, and at
        // 17 it becomes 5. Zero or one mod gives 1.
        int rounds = mods <= 1 ? 1 : 32 - Integer.numberOfLeadingZeros(mods - 1);

        List<DashScreen.Section> sections = new ArrayList<>();
        // The lock warning is added first so it sits above the explanation. Checking the lock here
        // only shapes the text; the start button checks again.
        if (StripMine.lockedByCurseForge(game())) {
            List<DashScreen.Line> unlock = new ArrayList<>(List.of(
                    DashScreen.Line.text("CurseForge has this pack locked, so it would put switched-off mods straight back."),
                    DashScreen.Line.text("In the CurseForge app, click the three dots next to Play, open Profile options and turn on \"Allow content management\".")));
            if (stillLocked) {
                unlock.add(DashScreen.Line.strong("Still locked: turn on \"Allow content management\" first."));
            }
            sections.add(new DashScreen.Section("FIRST: LET STRIP MINE CHANGE THIS PACK", 0xFFFF4B3E, "!", unlock));
        }
        sections.add(new DashScreen.Section("HOW IT WORKS", 0xFFFF9A1F, "?", DashScreen.lines(
                "Check Engine switches off half of your mods, and you launch.",
                "It crashes: the faulty mod is still on. No crash: it's in the half that was off.",
                "Mods you changed lately are tested first.")));
        sections.add(new DashScreen.Section("SAFE", 0xFF3DDC4A, "✔", DashScreen.lines(
                "Nothing is deleted: mods are renamed to .disabled and switched back on at the end.",
                "You can stop any time from the title screen, and every mod goes back.")));
        sections.add(new DashScreen.Section("WHAT HAPPENS NOW", 0xFF9A9CA3, "»",
                DashScreen.lines("The game closes. Press Play again to start round 1. About "
                        + rounds + " launches for " + mods + " mods, fewer if you changed mods lately.")));

        // The two null arguments are left empty here, where the round screens put a round code and
        // a suspect count.
        return show(new DashScreen(0xFFFF9A1F, "STRIP MINE: FIND THE FAULTY MOD", null, null, sections,
                List.of(
                        new DashScreen.Btn("Quit and start", () -> {
                            // Re-check rather than trust the state from when the screen was built.
                            if (StripMine.lockedByCurseForge(game())) {
                                // Rebuilding with stillLocked true goes through show inside
                                // confirmStart, so showing already points at the new screen and go
                                // keeps open true.
                                go(confirmStart(back, crash, true));
                                return;
                            }
                            // open is cleared before anything else, because on success the game
                            // stops without going through go.
                            open = false;
                            try {
                                // The session is written first and the helper launched second; an
                                // IOException from either is logged and the user is sent back,
                                // with no state rolled back here.
                                StripMine.start(mods(), BootCheck.outputFolder(), crash.main().title(),
                                        StripMine.isStartupCrash(crash.explained().description()), false);
                                StripMineHelper.launch(game(), mods(), BootCheck.outputFolder());
                                Minecraft.getInstance().stop();
                            } catch (IOException e) {
                                CheckEngine.LOGGER.warn("Check Engine: couldn't start Strip Mine", e);
                                go(back);
                            }
                        }, true),
                        new DashScreen.Btn("Back", () -> go(back), false)),
                () -> go(back)));
    }

    private static Screen confirmConfigs(Screen back, CrashDoctor.LastCrash crash, List<String> configs) {
        // Same ceiling-of-log2 count over the config files: 5 suspect configs give 32 -
        // numberOfLeadingZeros(4) = 32 - 29 = 3 rounds.
        int rounds = configs.size() <= 1 ? 1 : 32 - Integer.numberOfLeadingZeros(configs.size() - 1);
        return show(new DashScreen(0xFFFF9A1F, "STRIP MINE: FIND THE BAD CONFIG", null, null, List.of(
                new DashScreen.Section("HOW IT WORKS", 0xFFFF9A1F, "?", DashScreen.lines(
                        "No mod changed since the pack last worked, but " + configs.size() + " config files did.",
                        "Check Engine puts half of them back as they were then, and you launch.")),
                new DashScreen.Section("SAFE", 0xFF3DDC4A, "✔", DashScreen.lines(
                        "Your own versions wait in checkengine/config-strip and all come back at the end.",
                        "You can stop any time from the title screen.")),
                new DashScreen.Section("WHAT HAPPENS NOW", 0xFF9A9CA3, "»", DashScreen.lines(
                        "The game closes. Press Play again to start round 1. About " + rounds + " launches."))),
                List.of(
                        new DashScreen.Btn("Quit and start", () -> {
                            open = false;
                            try {
                                // Unlike the mod search, this is given the game directory rather
                                // than the mods folder, because the files being swapped live under
                                // the config tree.
                                ConfigStrip.start(game(), BootCheck.outputFolder(), configs,
                                        crash.main().title(),
                                        StripMine.isStartupCrash(crash.explained().description()), false);
                                // The helper is launched with the mods folder for a config search
                                // too, so both kinds of search start it the same way.
                                StripMineHelper.launch(game(), mods(), BootCheck.outputFolder());
                                Minecraft.getInstance().stop();
                            } catch (IOException e) {
                                CheckEngine.LOGGER.warn("Check Engine: couldn't start Strip Mine", e);
                                go(back);
                            }
                        }, true),
                        new DashScreen.Btn("Back", () -> go(back), false)),
                () -> go(back)));
    }

    /** What this round switches off, in words that say which kind of search it is. */
    private static String offText(StripMine.State s) {
        // The count is the size of the state's disabled list, which holds config files in a config
        // search and mod names in a mod search. Only the config wording changes between one and
        // many.
        int n = s.disabled().size();
        return s.configs()
                ? n + " config file" + (n == 1 ? " is" : "s are") + " back to how "
                        + (n == 1 ? "it was" : "they were") + " when the pack last worked"
                : n + " mods are switched off";
    }

    /** Step the session forward from the title screen. Returns the screen we want shown. */
    static Screen onTitle(Screen title, Screen previous) {
        Path folder = BootCheck.outputFolder();

        // A finished session is checked before a running one, so a completed search shows its
        // result screen and never another round prompt.
        StripMine.State done = StripMine.finished(folder);
        if (done != null) {
            return result(title, done);
        }

        StripMine.State s = StripMine.running(folder);
        // The prompt is skipped when the previous screen was the one last shown here. For example,
        // "Keep testing" goes to the title from the round screen, so the title then shows without
        // the prompt popping up again.
        if (s != null && (previous == null || previous != showing)) {
            String code = "ROUND " + s.round();
            // For a startup crash, reaching the title is itself the test, so the round is marked
            // as worked at once, with no button needed.
            if (s.startup()) {
                // The crash was at startup and the title screen was reached: this round worked.
                StripMine.markWorked(folder);

                // The suspects still in play after a working round are those also in toDisable.
                // For example, 8 suspects with 4 of them disabled leave after = 4, and roundsAfter
                // = 32 - numberOfLeadingZeros(3) = 2.
                int after = (int) s.suspects().stream().filter(s.toDisable()::contains).count();
                int roundsAfter = after <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(after - 1);
                // self-ref: the stop button's confirmation and its "keep going" return to this screen
                final Screen[] self = new Screen[1];
                self[0] = new DashScreen(0xFFFF9A1F, "STRIP MINE: NO CRASH THIS ROUND", code,
                        after <= 1 ? "FOUND" : after + " SUSPECTS LEFT",
                        List.of(
                                new DashScreen.Section("THIS ROUND", 0xFF3DDC4A, "✔", List.of(
                                        DashScreen.Line.strong("With " + offText(s) + ", the pack loads fine."),
                                        DashScreen.Line.dim(s.configs()
                                                ? "So the bad config is one of those."
                                                : "So the faulty mod is one of the mods that were off."))),
                                new DashScreen.Section("WHAT TO DO", 0xFFFF9A1F, "»", List.of(
                                        DashScreen.Line.text(after <= 1
                                                ? "That's the one. Quit the game and press Play to see which mod it is."
                                                : "Quit the game and press Play again for round "
                                                        + (s.round() + 1) + ". About " + roundsAfter
                                                        + (roundsAfter == 1 ? " round" : " rounds") + " to go.")))),
                                List.of(
                                        new DashScreen.Btn("Quit game", () -> {
                                            // Quitting leaves the session as markWorked left it.
                                            // The next launch carries on from there.
                                            open = false;
                                            Minecraft.getInstance().stop();
                                        }, true),
                                        new DashScreen.Btn("Stop Strip Mine",
                                                () -> askStop(self[0], title), false)),
                                () -> askStop(self[0], title));
                return show(self[0]);
            }
            // self-ref: the stop button's confirmation screen returns here on "keep going"
            final Screen[] self = new Screen[1];
            // For a crash that happens in play, the prompt leaves the verdict to the user: a crash
            // needs no action, and "No crash" marks the round as worked.
            self[0] = new DashScreen(0xFFFF9A1F, "STRIP MINE: PLAY TO TEST", code,
                    s.suspects().size() + " SUSPECTS LEFT",
                    List.of(
                            new DashScreen.Section("THIS ROUND", 0xFFFF9A1F, "!", List.of(
                                    DashScreen.Line.strong(offText(s) + "."),
                                    DashScreen.Line.text("Play and do what crashed before."))),
                            new DashScreen.Section("WHAT TO DO", 0xFF3DDC4A, "»", DashScreen.lines(
                                    "It crashes: just press Play again.",
                                    "It doesn't: come back here and press No crash. About " + s.roundsLeft()
                                            + (s.roundsLeft() == 1 ? " round" : " rounds") + " to go."))),
                            List.of(
                                    new DashScreen.Btn("No crash: next round", () -> {
                                        open = false;
                                        // markWorked runs before stop so the result of this round
                                        // is saved before the game goes down.
                                        StripMine.markWorked(folder);
                                        Minecraft.getInstance().stop();
                                    }, true),
                                    new DashScreen.Btn("Keep testing", () -> go(title), true),
                                    new DashScreen.Btn("Stop Strip Mine", () -> askStop(self[0], title), false)),
                            // Closing goes back to the title and keeps the search running.
                            () -> go(title));
            return show(self[0]);
        }
        // Null tells the caller to keep the title screen, either because no session exists or
        // because the user just came from our own screen.
        return null;
    }

    private static Screen result(Screen title, StripMine.State s) {
        // A null found means the search ended without one single file, either because it gave up
        // or because the suspects could not be split.
        final String found = s.found();
        // Clearing the session state is shared by every way out of the result screen, the close
        // action included. A failed clear is ignored, so the result may show again on the next
        // title screen.
        Runnable done = () -> {
            try {
                StripMine.clear(BootCheck.outputFolder());
            } catch (IOException ignore) {
            }
        };
        List<DashScreen.Section> sections = new ArrayList<>();
        List<DashScreen.Btn> buttons = new ArrayList<>();
        if (found != null && s.configs()) {
            sections.add(new DashScreen.Section("THE BAD CONFIG", 0xFF3DDC4A, "✔", List.of(
                    DashScreen.Line.strong(found),
                    DashScreen.Line.dim(s.crash().isEmpty()
                            ? "With its old version, the pack doesn't crash."
                            : "The crash: " + s.crash()),
                    DashScreen.Line.dim("Found in " + s.round() + (s.round() == 1 ? " round." : " rounds.")
                            + " Every config file is back as you had it."))));
            sections.add(new DashScreen.Section("FIX", 0xFF3DDC4A, "✔", DashScreen.lines(
                    "Put back its version from when the pack last worked. Yours is kept in checkengine/config-undo-<date>, nothing is deleted.",
                    "Or open it and undo your last edit there.")));
            buttons.add(new DashScreen.Btn("Put the old one back and quit", () -> {
                done.run();
                try {
                    // The session is cleared before the config is restored, so a failed restore is
                    // logged but the result screen is not shown again.
                    ConfigCheckpoint.restoreOne(game(), BootCheck.outputFolder(), found);
                } catch (IOException e) {
                    CheckEngine.LOGGER.warn("Check Engine: couldn't put the config back", e);
                }
                open = false;
                Minecraft.getInstance().stop();
            }, true));
        } else if (found != null) {
            // Show what switching it off takes with it: the mods that need it.
            List<String> off = List.of(found);
            try {
                // If listing the plan fails, the plan stays as the single found mod, and the text
                // below just shows no dependents.
                off = StripMine.switchOffPlan(mods(), found);
            } catch (IOException ignore) {
                // the screen just won't list the mods that need it
            }
            // The plan is copied into a final local so the button lambda can capture it.
            List<String> plan = off;
            sections.add(new DashScreen.Section("THE FAULTY MOD", 0xFF3DDC4A, "✔", List.of(
                    DashScreen.Line.strong(found),
                    DashScreen.Line.dim(s.crash().isEmpty()
                            ? "With it switched off, the pack doesn't crash."
                            : "The crash: " + s.crash()),
                    DashScreen.Line.dim("Found in " + s.round() + (s.round() == 1 ? " round." : " rounds.")
                            + " Every mod is switched back on."))));
            // The plan holds the found mod plus the mods that need it, so a plan of 3 reads "with
            // the 2 mods that need it".
            sections.add(new DashScreen.Section("FIX", 0xFF3DDC4A, "✔", DashScreen.lines(
                    "Switch it off: renamed to .disabled, nothing is deleted"
                            + (plan.size() > 1 ? " (with the " + (plan.size() - 1) + " mods that need it)." : "."),
                    "Or update it, or send the crash report to its author.")));
            buttons.add(new DashScreen.Btn("Switch it off and quit", () -> {
                done.run();
                // switchOff returns the files it could not rename now. A shutdown hook tries those
                // once more as the game's process exits.
                List<String> locked = StripMine.switchOff(mods(), plan);
                if (!locked.isEmpty()) {
                    // Some files couldn't be switched off now: try them again on shutdown.
                    Runtime.getRuntime().addShutdownHook(new Thread(() ->
                            StripMine.switchOff(mods(), locked)));
                }
                open = false;
                Minecraft.getInstance().stop();
            }, true));
        } else if (s.gaveUp()) {
            sections.add(new DashScreen.Section("COULDN'T FINISH", 0xFFFF9A1F, "!", DashScreen.lines(
                    "Test rounds kept failing in a different way: switching mods off broke other mods, so it couldn't narrow anything down.",
                    "Every mod is switched back on. Make a help file and send it to the pack's author.")));
        } else {
            // The last case covers a result with no single file found and gaveUp false: the
            // remaining suspects are listed together.
            sections.add(new DashScreen.Section("ONE OF THESE", 0xFFFF9A1F, "!", List.of(
                    DashScreen.Line.text("These mods need each other, so Strip Mine can't split them: "
                            + String.join(", ", s.suspects())),
                    DashScreen.Line.dim("Every mod is switched back on."))));
        }
        // OK is flagged only when nothing was found, because the found branches already add their
        // own flagged fix button before it.
        buttons.add(new DashScreen.Btn("OK", () -> { done.run(); go(title); }, found == null));
        buttons.add(new DashScreen.Btn("Open mods folder",
                () -> Util.getPlatform().openFile(mods().toFile()), false));
        // Green accent and "found" wording only when a file was found; otherwise gaveUp chooses
        // between the two orange headings.
        return show(new DashScreen(found != null ? 0xFF3DDC4A : 0xFFFF9A1F, found != null ? "STRIP MINE FOUND IT"
                        : s.gaveUp() ? "STRIP MINE COULDN'T FINISH" : "STRIP MINE NARROWED IT DOWN",
                "CE-10", "STRIP MINE RESULT", sections, buttons, () -> { done.run(); go(title); }));
    }

    private static void askStop(Screen round, Screen title) {
        // Both ways back re-show the round screen through show, so showing points at it again and
        // the title-screen check in onTitle keeps working.
        go(show(new DashScreen(0xFFFF4B3E, "STOP STRIP MINE?", null, null,
                List.of(new DashScreen.Section("ARE YOU SURE?", 0xFFFF4B3E, "!", DashScreen.lines(
                        "Every mod goes back on and this search is lost: you'd start again from round 1."))),
                List.of(
                        new DashScreen.Btn("Keep going", () -> go(show(round)), true),
                        new DashScreen.Btn("Stop", () -> stop(title), false)),
                () -> go(show(round)))));
    }

    /**
     * During a Strip Mine search, skips LoadingErrorScreen when it only shows warnings,
     * by running the task it would run next.
     *
     * <p>Only mid-search, and only when its error list is empty.</p>
     *
     * @return true if it was taken over (managing the screen is then our job)
     */
    static boolean skipWarnings(Screen screen) {
        // The screen is matched by the end of its class name and read by reflection, so this code
        // works without linking against that class.
        if (screen == null || !screen.getClass().getName().endsWith(".LoadingErrorScreen")) {
            return false;
        }
        // Outside a running search the screen is always left alone.
        if (StripMine.running(BootCheck.outputFolder()) == null) {
            return false;
        }
        try {
            Field errors = screen.getClass().getDeclaredField("modLoadErrors");
            errors.setAccessible(true);
            // Any entry in the error list, warnings mixed with errors included, means the screen
            // stays.
            if (!((List<?>) errors.get(screen)).isEmpty()) {
                return false; // real errors: leave the screen as it is
            }
            // Run the screen's next task ourselves; without a task field, just close the screen.
            Runnable next;
            try {
                Field task = screen.getClass().getDeclaredField("nextScreenTask");
                task.setAccessible(true);
                // The stored task is what the screen would run when dismissed. Running it
                // ourselves moves the game on as if the user had clicked through.
                next = (Runnable) task.get(screen);
            } catch (NoSuchFieldException old) {
                next = () -> Minecraft.getInstance().setScreen(null);
            }
            // The task is queued on the client's executor rather than run inline, so it runs after
            // the current screen change has finished.
            Minecraft.getInstance().execute(next);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false; // any surprise: leave the screen as it is
        }
    }

    private static void stop(Screen title) {
        try {
            // The mods are switched back on before the session is cleared. If either step fails it
            // is logged, and the stopped screen is still shown.
            StripMine.stop(mods(), BootCheck.outputFolder());
            StripMine.clear(BootCheck.outputFolder());
        } catch (IOException e) {
            CheckEngine.LOGGER.warn("Check Engine: couldn't stop Strip Mine", e);
        }
        go(show(new DashScreen(0xFF3DDC4A, "STRIP MINE STOPPED", null, null,
                List.of(new DashScreen.Section("ALL BACK ON", 0xFF3DDC4A, "✔", DashScreen.lines(
                        "Every mod is switched back on. Restart the game to load them all."))),
                List.of(
                        new DashScreen.Btn("Quit game", () -> {
                            open = false;
                            Minecraft.getInstance().stop();
                        }, true),
                        new DashScreen.Btn("Later", () -> go(title), false)),
                () -> go(title))));
    }

    /** Shows the given screen, and keeps {@link #showing} in sync. */
    private static Screen show(Screen s) {
        // Nothing is displayed here: the caller must pass the result to go, or return it from
        // onTitle for the game to set.
        showing = s;
        open = true;
        return s;
    }

    private static int countMods() {
        try (Stream<Path> files = Files.list(mods())) {
            // Counts the files ending in .jar and subtracts one. An unreadable folder counts as 0,
            // which rounds up to a single round in confirmStart.
            return (int) files.filter(p -> p.getFileName().toString().endsWith(".jar")).count() - 1;
        } catch (IOException e) {
            return 0;
        }
    }
}
