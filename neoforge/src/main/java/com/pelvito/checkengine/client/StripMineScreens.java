package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.ConfigCheckpoint;
import com.pelvito.checkengine.core.strip.ConfigStrip;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.core.strip.StripMineHelper;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.ui.CardScreen;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The Find the bad mod screens, all on the card kit: the start page in amber, and the between
 * rounds and results pages green for good news or amber for a call.
 */
final class StripMineScreens {
    /** The screen last put on show, or null. */
    static Screen showing;
    /** Whether one of these screens is on show. */
    static boolean open;

    private StripMineScreens() {}

    private static Path game() {
        return FMLPaths.GAMEDIR.get();
    }

    private static Path mods() {
        return game().resolve("mods");
    }

    /** Close the screen and go to {@code s} in its place. */
    private static void go(Screen s) {
        // This is cleared before the switch, so the next screen is not counted as one of these.
        open = false;
        Minecraft.getInstance().setScreen(s);
    }

    private static String name() {
        return tr("checkengine.crash.find").toUpperCase(Locale.ROOT);
    }

    private static Card.Button button(String id, String key) {
        return new Card.Button(id, tr(key));
    }

    /** A little heading and its lines, with the lines after the first in the dim grey. Adds a gap
     *  above unless it is the first thing in the body. */
    private static void part(List<Card.Block> body, String heading, String... lines) {
        if (!body.isEmpty()) body.add(new Card.Gap(4));
        body.add(new Card.Heading(heading));
        for (int i = 0; i < lines.length; i++)
            body.add(new Card.Para(lines[i], i == 0 ? Kit.TEXT : Kit.MUTED));
    }

    /** The page that asks to start. Hands over to the config offer when the crash points at config
     *  files, asks to unlock the folder while CurseForge locks it, says how many rounds it takes, and
     *  on start relaunches the game through the helper. */
    static Screen confirmStart(Screen back, CrashDoctor.LastCrash crash) { return confirmStart(back, crash, false); }

    private static Screen confirmStart(Screen back, CrashDoctor.LastCrash crash, boolean stillLocked) {
        // Config suspects take priority. A non-empty list skips the mod offer entirely.
        java.util.List<String> configs = ConfigStrip.suspects(game(), BootCheck.outputFolder(), crash.changes());
        if (!configs.isEmpty()) return confirmConfigs(back, crash, configs);
        int mods = countMods();
        // Rounds are the ceiling of log2 of the mod count, one per halving. For 5 mods, 5 - 1 = 4
        // has 29 leading zeros, so 32 - 29 = 3 rounds; 8 mods also give 3, 9 give 4. Zero, one or
        // a negative count gives 1.
        int rounds = mods <= 1 ? 1 : 32 - Integer.numberOfLeadingZeros(mods - 1);
        List<Card.Block> body = new ArrayList<>();
        if (StripMine.lockedByCurseForge(game())) {
            body.add(new Card.Lamp(Card.LampKind.CRASHED, tr("checkengine.find.unlock"), Kit.RED));
            body.add(new Card.Gap(2));
            body.add(new Card.Para(tr("checkengine.find.unlock.why"), Kit.TEXT));
            body.add(new Card.Para("In the CurseForge app, click the three dots next to Play, open Profile options and turn on \"Allow content management\".", Kit.TEXT));
            if (stillLocked) body.add(new Card.Para(tr("checkengine.find.unlock.still"), Kit.AMBER));
            body.add(new Card.Gap(4));
            body.add(new Card.Divider());
        }
        part(body, tr("checkengine.find.how"),
                tr("checkengine.find.how.1"),
                tr("checkengine.find.how.2"),
                tr("checkengine.find.how.3"));
        part(body, tr("checkengine.find.now"), tr("checkengine.find.now.text", rounds, mods));
        body.add(new Card.Gap(5));
        body.add(new Card.Lamp(Card.LampKind.WORKED,
                tr("checkengine.find.safe.1"), Kit.TEXT,
                "\n" + tr("checkengine.find.safe.2"), Kit.MUTED));
        Runnable cancel = () -> go(back);
        return show(CardScreen.page(Kit.Icon.AMBER_LAMP, name(), tr("checkengine.find.start.sub"),
                Kit.MUTED, body,
                List.of(button("start", "checkengine.find.start")), true,
                List.of(button("close", "checkengine.screen.cancel")), cancel)
                .on("close", cancel)
                .on("start", () -> {
                    // The lock is checked again at click time because it may have been lifted
                    // since the page opened. If it is still on, the page is rebuilt with the extra
                    // still-locked line.
                    if (StripMine.lockedByCurseForge(game())) { go(confirmStart(back, crash, true)); return; }
                    // Any click that stops the game clears open first, because no screen change
                    // follows.
                    open = false; // the game is stopped below, so this screen is gone
                    try {
                        // Order matters here. The run state is written first, then the helper is
                        // launched, and only then is the game stopped. If either step throws, the
                        // game keeps running and goes back.
                        StripMine.start(mods(), BootCheck.outputFolder(), crash.main().title(),
                                StripMine.isStartupCrash(crash.explained().description()), false);
                        StripMineHelper.launch(game(), mods(), BootCheck.outputFolder());
                        Minecraft.getInstance().stop();
                    } catch (IOException e) {
                        CheckEngine.LOGGER.warn("Check Engine: couldn't start Find the Bad Mod", e);
                        go(back);
                    }
                }));
    }

    /** The same offer, for when the crash points at config files and not a mod. */
    private static Screen confirmConfigs(Screen back, CrashDoctor.LastCrash crash, java.util.List<String> configs) {
        // The same halving count for config files. It is only reached with at least one suspect,
        // since confirmStart sends an empty list elsewhere. For 5 files, 32 - numberOfLeadingZeros(4) =
        // 3. A single file gives 1.
        int rounds = configs.size() <= 1 ? 1 : 32 - Integer.numberOfLeadingZeros(configs.size() - 1);
        List<Card.Block> body = new ArrayList<>();
        part(body, tr("checkengine.find.how"),
                tr("checkengine.find.config.how.1", configs.size()),
                tr("checkengine.find.config.how.2"));
        part(body, tr("checkengine.find.now"), tr("checkengine.find.config.now", rounds));
        body.add(new Card.Gap(5));
        body.add(new Card.Lamp(Card.LampKind.WORKED,
                tr("checkengine.find.config.safe.1"), Kit.TEXT,
                "\n" + tr("checkengine.find.config.safe.2"), Kit.MUTED));
        Runnable cancel = () -> go(back);
        return show(CardScreen.page(Kit.Icon.AMBER_LAMP,
                tr("checkengine.find.config.name").toUpperCase(Locale.ROOT),
                tr("checkengine.find.config.sub"), Kit.MUTED, body,
                List.of(button("start", "checkengine.find.start")), true,
                List.of(button("close", "checkengine.screen.cancel")), cancel)
                .on("close", cancel)
                .on("start", () -> {
                    open = false;
                    try {
                        ConfigStrip.start(game(), BootCheck.outputFolder(), configs, crash.main().title(),
                                StripMine.isStartupCrash(crash.explained().description()), false);
                        StripMineHelper.launch(game(), mods(), BootCheck.outputFolder());
                        Minecraft.getInstance().stop();
                    } catch (IOException e) {
                        CheckEngine.LOGGER.warn("Check Engine: couldn't start Find the Bad Config", e);
                        go(back);
                    }
                }));
    }

    // What is out of the game this round: the disabled mods or configs, plus for mods the ones
    // lockedOn reports, worded for one or many.
    private static String offText(StripMine.State s) {
        // Mods reported by lockedOn are counted as out only in mod runs. Config runs count just
        // the disabled files.
        int n = s.disabled().size() + (s.configs() ? 0 : StripMine.lockedOn(mods(), BootCheck.outputFolder()).size());
        String key = s.configs() ? "checkengine.find.off.configs" : "checkengine.find.off.mods";
        // The one form gets no count argument.
        return n == 1 ? tr(key + ".one") : tr(key + ".many", n);
    }

    /** Say how many rounds are left, using the one or many form of the key; the round count is only
     *  passed on for many. */
    private static String roundsToGo(String key, int rounds, Object... first) {
        // The round count is appended after the caller's arguments, and only for the many form.
        // For example, ("k", 3, 4) calls k.many with [4, 3], while ("k", 1, 4) calls k.one with
        // [4].
        Object[] args = new Object[first.length + (rounds == 1 ? 0 : 1)];
        System.arraycopy(first, 0, args, 0, first.length);
        if (rounds != 1) args[first.length] = rounds;
        return tr(key + (rounds == 1 ? ".one" : ".many"), args);
    }

    private static void stopRow(List<Card.Block> body) {
        body.add(new Card.Gap(5));
        body.add(new Card.Row("stop", tr("checkengine.find.stop"), tr("checkengine.find.stop.summary")));
    }

    /** The page for a run that has finished or is on its way, opened on the title screen. Null when
     *  there is no run, or when its page was the screen just shown. */
    static Screen onTitle(Screen title, Screen previous) {
        Path folder = BootCheck.outputFolder();
        StripMine.State done = StripMine.finished(folder);
        if (done != null) return result(title, done);
        StripMine.State s = StripMine.running(folder);
        // A run page is built only once per visit. When the screen being left is the page last
        // shown, null keeps it from reopening over the title.
        if (s == null || (previous != null && previous == showing)) return null;

        List<Card.Block> body = new ArrayList<>();
        if (s.startup()) {
            // This is marked before the page is built, so the round counts as passed even if the
            // player quits from here.
            StripMine.markWorked(folder); // the game reached the menu, so it is past the check
            // Suspects still on the disable list are the ones left for the next round. For 6
            // suspects with 3 to disable, after is 3 and roundsAfter is 32 -
            // numberOfLeadingZeros(2) = 2.
            int after = (int) s.suspects().stream().filter(s.toDisable()::contains).count();
            int roundsAfter = after <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(after - 1);
            body.add(new Card.Lamp(Card.LampKind.WORKED,
                    offText(s) + " " + tr("checkengine.find.nocrash.fine"), Kit.TEXT,
                    "\n" + tr(s.configs() ? "checkengine.find.nocrash.so.config" : "checkengine.find.nocrash.so.mod"), Kit.MUTED));
            body.add(new Card.Gap(4));
            body.add(new Card.Para(after <= 1 ? tr("checkengine.find.nocrash.found")
                    : roundsToGo("checkengine.find.nocrash.next", roundsAfter, s.round() + 1), Kit.TEXT));
            stopRow(body);
            // A one-slot array lets the button handlers refer to the page they are attached to,
            // which is not yet assigned when the lambdas are written.
            CardScreen[] self = new CardScreen[1];
            self[0] = CardScreen.page(Kit.Icon.GREEN_LAMP, name() + ": " + tr("checkengine.find.nocrash.title"),
                    tr("checkengine.find.round", s.round()) + ", "
                            + (after <= 1 ? tr("checkengine.find.suspects.found")
                                    : tr("checkengine.find.suspects", after)),
                    Kit.GREEN, body, List.of(button("quit", "checkengine.screen.quit")), true, List.of(),
                    () -> askStop(self[0], title));
            self[0].on("quit", () -> { open = false; Minecraft.getInstance().stop(); })
                   .on("stop", () -> askStop(self[0], title));
            return show(self[0]);
        }

        body.add(new Card.Lamp(Card.LampKind.WARNING,
                offText(s), Kit.TEXT, "\n" + tr("checkengine.find.play.do"), Kit.TEXT));
        body.add(new Card.Gap(4));
        body.add(new Card.Para(tr("checkengine.find.play.crash"), Kit.MUTED));
        body.add(new Card.Para(roundsToGo("checkengine.find.play.nocrash", s.roundsLeft()), Kit.MUTED));
        stopRow(body);
        CardScreen[] self = new CardScreen[1];
        self[0] = CardScreen.page(Kit.Icon.AMBER_LAMP, name() + ": " + tr("checkengine.find.play.title"),
                tr("checkengine.find.round", s.round()) + ", " + tr("checkengine.find.suspects", s.suspects().size()),
                Kit.AMBER, body, List.of(button("nocrash", "checkengine.find.play.button")), false,
                List.of(button("close", "checkengine.screen.continue")), () -> go(title));
        self[0].on("close", () -> go(title))
               .on("nocrash", () -> { open = false; StripMine.markWorked(folder); Minecraft.getInstance().stop(); })
               .on("stop", () -> askStop(self[0], title));
        return show(self[0]);
    }

    /** The last page: the culprit, and the buttons that act on it. */
    private static Screen result(Screen title, StripMine.State s) {
        String found = s.found();
        // A failure to clear the run state is ignored, so leaving the results page always works.
        Runnable done = () -> { try { StripMine.clear(BootCheck.outputFolder()); } catch (IOException ignored) { } };
        Runnable leave = () -> { done.run(); go(title); };
        List<Card.Block> body = new ArrayList<>();
        List<Card.Button> left = new ArrayList<>();
        Runnable fix = null;
        // The round the run ended on, worded for one or many.
        String rounds = s.round() == 1 ? tr("checkengine.find.result.rounds.one")
                : tr("checkengine.find.result.rounds.many", s.round());
        if (found != null && s.configs()) {
            // A config put the game down: the one button puts that file back and quits the game.
            body.add(new Card.Lamp(Card.LampKind.WORKED,
                    found, Kit.TEXT,
                    "\n" + (s.crash().isEmpty() ? tr("checkengine.find.result.config.nocrash")
                            : tr("checkengine.find.result.crash", s.crash())), Kit.MUTED,
                    "\n" + rounds + " " + tr("checkengine.find.result.configs_back"), Kit.MUTED));
            part(body, tr("checkengine.crash.tab.fix"),
                    tr("checkengine.find.fix.config"),
                    tr("checkengine.find.fix.config.or"));
            left.add(button("fix", "checkengine.find.fix.config.button"));
            fix = () -> {
                // The run state is cleared before the file is put back, so the run ends even when
                // the restore fails and only logs.
                done.run();
                try {
                    ConfigCheckpoint.restoreOne(game(), BootCheck.outputFolder(), found);
                } catch (IOException e) {
                    CheckEngine.LOGGER.warn("Check Engine: couldn't put the config back", e);
                }
                open = false;
                Minecraft.getInstance().stop();
            };
        } else if (found != null) {
            java.util.List<String> off = List.of(found);
            // If the plan cannot be worked out, only the culprit itself is switched off.
            try { off = StripMine.switchOffPlan(mods(), found); } catch (IOException ignored) { /* single-mod plan */ }
            // This is an effectively final copy so the text and the fix handler share the same
            // list.
            java.util.List<String> plan = off;
            body.add(new Card.Lamp(Card.LampKind.WORKED,
                    found, Kit.TEXT,
                    "\n" + (s.crash().isEmpty() ? tr("checkengine.find.result.mod.nocrash")
                            : tr("checkengine.find.result.crash", StripMine.crashWithNames(s.crash(), mods()))), Kit.MUTED,
                    "\n" + rounds + " " + tr("checkengine.find.result.mods_back"), Kit.MUTED));
            // The text counts the same plan the button switches off.
            part(body, tr("checkengine.crash.tab.fix"),
                    plan.size() > 1 ? tr("checkengine.find.fix.mod.with", plan.size() - 1) : tr("checkengine.find.fix.mod"),
                    tr("checkengine.find.fix.mod.or"));
            left.add(button("fix", "checkengine.find.fix.mod.button"));
            fix = () -> {
                done.run();
                // The part of the plan that could not be switched off now is tried again as the
                // game shuts down.
                java.util.List<String> locked = StripMine.switchOff(mods(), plan);
                // Files still locked now are tried again from a shutdown hook as the game exits.
                // Nothing is registered when all were switched off.
                if (!locked.isEmpty()) Runtime.getRuntime().addShutdownHook(new Thread(
                        () -> StripMine.switchOff(mods(), locked)));
                open = false;
                Minecraft.getInstance().stop();
            };
        } else if (s.gaveUp()) {
            body.add(new Card.Lamp(Card.LampKind.WARNING,
                    tr("checkengine.find.gaveup.1"), Kit.TEXT));
            body.add(new Card.Gap(3));
            body.add(new Card.Para(tr("checkengine.find.gaveup.2"), Kit.MUTED));
        } else {
            body.add(new Card.Lamp(Card.LampKind.WARNING,
                    tr("checkengine.find.stuck", String.join(", ", s.suspects())), Kit.TEXT));
            body.add(new Card.Gap(3));
            body.add(new Card.Para(tr("checkengine.find.result.mods_back"), Kit.MUTED));
        }
        body.add(new Card.Gap(5));
        body.add(new Card.Row("mods", tr("checkengine.find.open_mods"), null));

        // The headline picks one of four keys: found config, found mod, gave up, or stuck with
        // several suspects left.
        String headline = found != null
                ? tr(s.configs() ? "checkengine.find.result.config.title" : "checkengine.find.result.mod.title")
                : tr(s.gaveUp() ? "checkengine.find.result.gaveup.title" : "checkengine.find.result.stuck.title");
        Card.Header header = new Card.Header(found != null ? Kit.Icon.GREEN_LAMP : Kit.Icon.AMBER_LAMP,
                headline, tr("checkengine.find.result.sub"), found != null ? Kit.GREEN : Kit.AMBER,
                "CE-10", null).withoutHelp();
        // The spec ignores the tab and drop arguments and always gives one untitled tab holding
        // the whole body.
        CardScreen screen = new CardScreen(headline, (tab, dropped) -> new Card.Spec(header,
                List.of(new Card.Tab(null, body)), 0,
                new Card.Bar(left, found != null,
                        List.of(button("close", "checkengine.screen.continue")), null)),
                leave);
        screen.on("close", leave).on("mods", () -> Util.getPlatform().openFile(mods().toFile()));
        // The fix button has a handler only when a culprit was found.
        if (fix != null) screen.on("fix", fix);
        return show(screen);
    }

    /** Ask before stopping. Backing out shows the round page again. */
    private static void askStop(Screen round, Screen title) {
        // Going back calls show again, so showing and open point at the round page once more.
        Runnable cancel = () -> go(show(round));
        go(show(CardScreen.page(Kit.Icon.RED_LAMP, tr("checkengine.find.stop.name"),
                tr("checkengine.find.stop.sub"), Kit.RED, List.of(
                new Card.Para(tr("checkengine.find.stop.sure"), Kit.TEXT)),
                List.of(button("stop", "checkengine.find.stop")), false,
                List.of(button("close", "checkengine.screen.cancel")), cancel)
                .on("close", cancel).on("stop", () -> stop(title))));
    }

    /**
     * While a run is underway, get past the warning box the game shows for missing mods when it has
     * no load errors. Runs the handler the box was going to run, so the game moves on to the title
     * screen, where the page above waits.
     */
    static boolean skipWarnings(Screen screen) {
        // The box is matched by class-name suffix only. Any other screen, or no run underway,
        // leaves it alone.
        if (screen == null || !screen.getClass().getName().endsWith(".LoadingErrorScreen")) return false;
        if (StripMine.running(BootCheck.outputFolder()) == null) return false;
        try {
            Field errors = screen.getClass().getDeclaredField("modLoadErrors");
            errors.setAccessible(true);
            // When there are real load errors, the box stays so they can be read.
            if (!((java.util.List<?>) errors.get(screen)).isEmpty()) return false;
            Runnable next;
            try {
                Field task = screen.getClass().getDeclaredField("nextScreenTask");
                task.setAccessible(true);
                next = (Runnable) task.get(screen);
            } catch (NoSuchFieldException plain) {
                // No stored handler on this version: just close the box.
                next = () -> Minecraft.getInstance().setScreen(null);
            }
            // Run the handler on the game's loop, since it changes the screen.
            Minecraft.getInstance().execute(next);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static void stop(Screen title) {
        try {
            // The stop runs before the clear. If the stop throws, the run state is kept and the
            // stopped page still shows.
            StripMine.stop(mods(), BootCheck.outputFolder());
            StripMine.clear(BootCheck.outputFolder());
        } catch (IOException e) {
            CheckEngine.LOGGER.warn("Check Engine: couldn't stop Find the Bad Mod", e);
        }
        go(show(CardScreen.page(Kit.Icon.GREEN_LAMP, tr("checkengine.find.stopped.name"),
                tr("checkengine.find.stopped.sub"), Kit.GREEN, List.of(
                new Card.Para(tr("checkengine.find.stopped.text"), Kit.TEXT)),
                List.of(button("quit", "checkengine.screen.quit")), true,
                List.of(button("close", "checkengine.screen.continue")), () -> go(title))
                .on("quit", () -> { open = false; Minecraft.getInstance().stop(); })
                .on("close", () -> go(title))));
    }

    /**
     * Every page passes through here, so showing and open always track the last page put up.
     */
    private static Screen show(Screen s) { showing = s; open = true; return s; }

    private static int countMods() {
        try (Stream<Path> f = Files.list(mods())) {
            // The count is one below the number of .jar files, so an empty folder gives -1, which
            // confirmStart's count turns into one round. A missing or unreadable folder gives 0.
            return (int) f.filter(p -> p.getFileName().toString().endsWith(".jar")).count() - 1;
        } catch (IOException e) { return 0; }
    }

    // Arguments that are neither strings nor numbers are turned into strings before they reach
    // Component.translatable.
    private static String tr(String key, Object... args) {
        for (int i = 0; i < args.length; i++)
            if (!(args[i] instanceof String) && !(args[i] instanceof Number)) args[i] = String.valueOf(args[i]);
        return Component.translatable(key, args).getString();
    }
}
