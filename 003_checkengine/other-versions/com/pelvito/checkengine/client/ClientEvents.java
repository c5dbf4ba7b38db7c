/*
 * Client-side event handlers that, on the first title-screen opening, build a chain of Check
 * Engine startup screens and show it in place of the title. The chain holds boot warnings, worlds
 * using removed mods, downgrades, pack updates, a join failure and a crash, and each screen wraps
 * the one before it. Static flags shared across handlers (done, chainBuilt, memoryRecorded,
 * crashShown, crashSeen) keep launch recording, chain building and the crash screen to once per
 * session. The init handler reopens a startup or crash screen that the title covered, and swaps an
 * "Invalid player data" kick for an explanation. The /cereport command and chat clicks only set a
 * flag, and the next client tick opens the report.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.StartupTimer;
import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.FixedProblems;
import com.pelvito.checkengine.core.scan.Modules;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.Quiet;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.scan.StartNotice;
import com.pelvito.checkengine.core.scan.WarningLog;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.core.world.AfterCrash;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.ModMismatchDisconnectedScreen;

/**
 * Subscribed on the client side only; all state is static and lasts for the client session.
 */
@EventBusSubscriber(modid = "checkengine", value = Dist.CLIENT)
public final class ClientEvents {

    /**
     * Set once the title opened with nothing left to chain; later title
     * openings are left alone.
     */
    static boolean done;
    /**
     * Set on the first title opening that gets past the early returns, so the chain is built at
     * most once.
     */
    private static boolean chainBuilt;
    /**
     * Makes launchSucceeded and StartupTimer.finish run once, whichever comes first: the
     * strip-mine screen or the chain.
     */
    private static boolean memoryRecorded;
    /**
     * Keeps the crash screen from being chained again once it has been put in a chain or reopened
     * from the init handler.
     */
    private static boolean crashShown;
    private static boolean crashSeen;   // Mechanic has been on screen once
    /**
     * Set by the command or a chat click and consumed on the next client tick, so the screen is
     * never set from inside those callbacks.
     */
    private static boolean openReport;
    /** The disconnected screen we last wrapped, so its rebuild pass is left alone. */
    private static Screen joinExplained;
    /**
     * Guards fixedToast; it is set only once the toast work actually runs.
     */
    private static boolean fixedChecked;
    /** How often a covered startup screen has been reopened. */
    private static int downgradeReopens;
    static { CeLook.apply(); }

    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Any failure leaves the event as it was, so the vanilla screen opens unchanged.
        try { opening(event); } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    private static void opening(ScreenEvent.Opening event) {
        // Screens the strip-mine flow wants skipped.
        if (StripMineScreens.skipWarnings(event.getNewScreen())) {
            // Cancelling keeps the current screen in place of the one that was about to open.
            event.setCanceled(true);
            return;
        }
        // Swap the vanilla mod-mismatch disconnect screen for ours.
        if (event.getNewScreen() instanceof ModMismatchDisconnectedScreen mismatch
                && !(event.getCurrentScreen() instanceof JoinMismatchScreen)) {
            if (!BootCheck.on(Modules.Part.PIT_PASS)) return;
            Screen ours = JoinMismatchScreen.replace(mismatch);
            // A null from replace leaves the vanilla screen as it is.
            if (ours != null) event.setNewScreen(ours);
            return;
        }
        if (event.getNewScreen() instanceof TitleScreen title) {
            // The strip-mine page is up: keep it instead of the title.
            if (StripMineScreens.open && event.getCurrentScreen() == StripMineScreens.showing) {
                // Reopening the current screen over itself cancels the switch to the title in
                // effect.
                event.setNewScreen(event.getCurrentScreen());
                return;
            }
            // The strip-mine flow may replace the title with its own screen.
            Screen strip = StripMineScreens.onTitle(title, event.getCurrentScreen());
            if (strip != null) {
                // Reaching the strip-mine screen counts as a successful launch, just as reaching
                // the chain does.
                if (!memoryRecorded) {
                    memoryRecorded = true;
                    BootCheck.launchSucceeded();
                    StartupTimer.finish(false);
                }
                event.setNewScreen(strip);
                return;
            }
            // A strip-mine run is in progress: nothing to chain.
            if (StripMine.running(BootCheck.outputFolder()) != null) return;
            if (done) return; // the player is past the chain: back to the title is theirs
            CheckEngine.LOGGER.debug("Check Engine: title screen opening over {}", event.getCurrentScreen());
            // Recorded before the checks below, so a launch counts even when our screen is kept or
            // nothing gets chained.
            if (!memoryRecorded) {
                memoryRecorded = true;
                BootCheck.launchSucceeded();
                StartupTimer.finish(false);
            }
            // One of our screens is up: keep it over the title.
            if (event.getCurrentScreen() instanceof BootWarningScreen
                    || event.getCurrentScreen() instanceof CrashDoctorScreen
                    || (event.getCurrentScreen() != null
                            && (event.getCurrentScreen() == PackUpdatedScreen.showing
                            || event.getCurrentScreen() == SafeRemoveScreen.showing
                            || event.getCurrentScreen() == DowngradeScreen.showing))) {
                event.setNewScreen(event.getCurrentScreen());
                return;
            }
            if (chainBuilt) return; // the chain is built only once
            chainBuilt = true;

            Report report = BootCheck.get();
            // Runs before filtering; it has its own once-per-session guard and needs a non-null
            // report.
            fixedToast(report);
            // With no report, findings stay empty, so only the join-fail or crash screens can be
            // chained. A "downgraded-mod" finding is dropped whenever Scrapyard is on and the
            // downgrade screen will show anyway.
            List<Finding> findings = report == null ? List.of()
                    : PackInfo.load(BootCheck.outputFolder().getParent()).visible(BootCheck.worthShowing(report)).stream()
                            // Both downgrade screens talk about your worlds; you
                            // should only ever see the one.
                            .filter(f -> !(f.code().equals("downgraded-mod")
                                    && BootCheck.on(Modules.Part.SCRAPYARD)
                                    && DowngradeScreen.willShow(report.changes()))).toList();
            findings = Quiet.toShow(BootCheck.outputFolder(), findings);
            // Each screen wraps the one before it; the last one wrapped opens first.
            Screen next = title;
            // Wrapped directly around the title, so the boot warnings are the last screen before
            // the title.
            if (!findings.isEmpty() && BootCheck.on(Modules.Part.IGNITION)) {
                next = new BootWarningScreen(title, findings);
            }
            // A pending crash suppresses the worlds, downgrade, pack-updated and join-fail screens
            // here; afterCrash offers the world screens behind the crash screen instead.
            CrashDoctor.LastCrash crash =
                    BootCheck.crashToShow();
            // Worlds that used mods now removed.
            if (crash == null && report != null) {
                Screen worlds = BootCheck.on(Modules.Part.SCRAPYARD)
                        ? SafeRemoveScreen.of(next, BootCheck.worldsUsingRemovedMods(), report.changes()) : null;
                if (worlds != null) next = worlds;
            }
            if (crash == null && report != null) {
                Screen down = BootCheck.on(Modules.Part.SCRAPYARD)
                        ? DowngradeScreen.of(next, report.changes()) : null;
                if (down != null) next = down;
            }
            // Quiet mode ("only when it breaks") skips the pack-updated screen.
            if (crash == null && report != null && !Quiet.onlyWhenItBreaks(BootCheck.outputFolder())) {
                Screen updated = BootCheck.on(Modules.Part.PIT_CREW)
                        ? PackUpdatedScreen.of(next, report.changes()) : null;
                if (updated != null) next = updated;
            }
            if (crash == null) {
                Screen join = BootCheck.on(Modules.Part.PIT_PASS)
                        ? JoinFailScreen.lastSession(next) : null;
                if (join != null) next = join;
            }
            // The crash screen wraps everything, so it opens first. Example with findings and a
            // crash: crash screen, then afterCrash's screens over the boot warnings, then the
            // title.
            if (crash != null && !crashShown) {
                crashShown = true;
                next = crashScreen(next, crash, report);
            }
            // Marks done so later title openings return early and pass through untouched.
            if (next == title) { done = true; return; } // nothing to show, nothing chained
            event.setNewScreen(next);
            return;
        }
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // As with the opening handler, a failure only logs and the screen stays as built.
        try { screenInited(event); } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    private static void screenInited(ScreenEvent.Init.Post event) {
        // The last argument tells TitleButtons whether a crash is still pending and its screen
        // hasn't been seen.
        TitleButtons.init(event.getScreen(), event.getListenersList(), event::addListener,
                BootCheck.crashToShow() != null && !crashSeen);
        // Runs on every screen init; it returns at once for anything but a disconnected screen.
        explainJoinKick(event);
        // A startup screen of ours is armed but the title replaced it: bring
        // it back, at most three times.
        Screen front = PackUpdatedScreen.showing != null ? PackUpdatedScreen.showing
                : DowngradeScreen.showing != null ? DowngradeScreen.showing : SafeRemoveScreen.showing;
        if (event.getScreen() instanceof TitleScreen && front != null
                && Minecraft.getInstance().screen != front
                && downgradeReopens++ < 3) {
            Screen ours = front;
            CheckEngine.LOGGER.info("Check Engine: the title screen covered its startup screen, opening it again");
            // Deferred with execute so setScreen runs after this init pass finishes, not during
            // it.
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(ours));
            return;
        }
        // Mechanic has been on screen.
        if (event.getScreen() instanceof CrashDoctorScreen) {
            // Once the crash screen has initialised, the title check below never reopens it.
            crashSeen = true;
            return;
        }
        if (!(event.getScreen() instanceof TitleScreen title)) return;
        // done means the title was reached with nothing chained, so there is nothing to reopen.
        if (crashSeen || done) return;
        CrashDoctor.LastCrash crash =
                BootCheck.crashToShow();
        if (crash == null) return;
        // Not while a strip-mine run is in progress.
        if (StripMine.running(BootCheck.outputFolder()) != null) return;
        // Both flags are set before the deferred open, so the title init that follows won't queue
        // the crash screen a second time.
        crashSeen = true;   // whatever answer the player takes, never again
        crashShown = true;
        Report report = BootCheck.get();
        CheckEngine.LOGGER.info("Check Engine: the title screen covered Mechanic, opening it again");
        Minecraft.getInstance().execute(() ->
                Minecraft.getInstance().setScreen(crashScreen(title, crash, report)));
    }

    /** Kicked with "Invalid player data": show the join-fail explanation
     *  instead of the bare disconnect screen. */
    private static void explainJoinKick(ScreenEvent.Init.Post event) {
        Screen s = event.getScreen();
        // Skips the disconnected screen already wrapped, so its rebuild pass does not queue a
        // second explanation.
        if (!(s instanceof DisconnectedScreen) || s == joinExplained) return;
        if (!BootCheck.on(Modules.Part.PIT_PASS)) return;   // Pit Pass off, vanilla stands bare
        // The reason is looked up in the current language and matched as a substring of each
        // widget's message.
        String reason = I18n.get("multiplayer.disconnect.invalid_player_data");
        boolean found = false;
        for (var l : event.getListenersList()) {
            if (l instanceof AbstractWidget w
                    && w.getMessage().getString().contains(reason)) { found = true; break; }
        }
        if (!found) return;
        // Remembered before the deferred switch so the check above catches the next init of this
        // screen.
        joinExplained = s;
        CheckEngine.LOGGER.info("Check Engine: kicked with Invalid player data, explaining it");
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(JoinFailScreen.of(s, true)));
    }

    /** Mechanic's screen, or a toast instead when the crash came from before
     *  the install and has a note to show. */
    private static Screen crashScreen(Screen next,
            CrashDoctor.LastCrash crash, Report report) {
        // A crash from before the install that has a note becomes a toast; crashSeen is set so the
        // init handler won't open the crash screen later.
        if (crash.beforeInstall()) {
            String[] toast = crash.sinceToast(crash.since(report));
            if (toast != null) {
                crashSeen = true;
                // The first entry of the note is logged as a prefix; only the second is shown in
                // the toast.
                CheckEngine.LOGGER.info("{}: {}", toast[0], toast[1]);
                Minecraft.getInstance().execute(() -> Minecraft.getInstance().getToastManager()
                        .addToast(CeToast.fixed(toast[1])));
                return afterCrash(next, report);
            }
        }
        // afterCrash is passed as a supplier, so the follow-up screens are built only when it is
        // invoked, not now. Without a report the crash is shown without change details.
        return new CrashDoctorScreen(() -> afterCrash(next, report),
                report == null ? crash : crash.withChanges(report.changes()));
    }

    private static Screen afterCrash(Screen next, Report report) {
        // With no report or Scrapyard off, the crash hands straight to the next screen.
        if (report == null || !BootCheck.on(Modules.Part.SCRAPYARD)) return next;
        Path ce = BootCheck.outputFolder();
        Path game = ce.getParent();
        // Process start time in epoch milliseconds, or 0 when the platform doesn't report it.
        long started = ProcessHandle.current().info().startInstant()
                .map(Instant::toEpochMilli).orElse(0L);
        Screen worlds = SafeRemoveScreen.of(next,
                AfterCrash.worlds(game, ce, started, report.changes(), BootCheck.worldsUsingRemovedMods()),
                report.changes());
        // The downgrade backup wraps the worlds screen, so it opens first, then the worlds, then
        // next.
        if (worlds != null) next = worlds;
        // Offer a backup for mods that went back a version.
        Changes down = AfterCrash.downgrades(game, ce, started, report.changes());
        Screen backup = down == null ? null : DowngradeScreen.of(next, down);
        return backup != null ? backup : next;
    }

    public static void configScreen(ModContainer container) {
        // The config button opens the warnings screen with the calling screen as its parent.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (c, parent) -> WarningsScreen.of(parent));
    }

    /** Runs once per session: updates the warning log, then toasts the
     *  slower-boot notice and what got fixed since last launch. */
    private static void fixedToast(Report report) {
        // Returning without setting fixedChecked lets a later call that has a report still do the
        // work.
        if (fixedChecked || report == null) return;
        // Also returns before setting the flag, so the toast can still come after the strip-mine
        // run.
        if (StripMine.running(BootCheck.outputFolder()) != null) return;   // not during a strip-mine run
        fixedChecked = true;
        try {
            WarningLog.update(BootCheck.outputFolder(),
                    PackInfo.load(BootCheck.outputFolder().getParent()).visible(BootCheck.worthShowing(report)),
                    LocalDateTime.now().withSecond(0).withNano(0).toString());
        } catch (IOException | RuntimeException e) {
            // A failed log update only warns; the toasts still follow.
            CheckEngine.LOGGER.warn("Check Engine: couldn't update the warning log", e);
        }
        String slower = TitleButtons.slowerNotice();
        if (slower != null) CheckEngine.LOGGER.info("Check Engine: {}", slower);
        // Updated even in quiet mode so the fixed record stays current; only the toast loses the
        // list below.
        List<String> fixed = FixedProblems.update(
                BootCheck.outputFolder(), PackInfo.load(BootCheck.outputFolder().getParent())
                        .visible(BootCheck.worthShowing(report)));
        if (!fixed.isEmpty()) {
            CheckEngine.LOGGER.info("Check Engine: fixed since last launch: {}", fixed);
        }
        // Quiet mode hides the fixed list; the slower notice still shows.
        if (Quiet.onlyWhenItBreaks(BootCheck.outputFolder())) fixed = List.of();
        List<StartNotice.Line> toast = StartNotice.lines(fixed, slower);
        // Nothing fixed and no slower notice: no toast.
        if (toast.isEmpty()) return;
        Minecraft.getInstance().execute(() -> Minecraft.getInstance()
                .getToastManager().addToast(new CeToast(toast)));
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // Runs every frame, so failures are swallowed without logging.
        try { TitleButtons.render(event.getScreen(), event.getGuiGraphics()); }
        catch (Throwable ignored) {}
    }

    /** Registers /cereport as a client command. */
    @SubscribeEvent
    public static void onClientCommands(RegisterClientCommandsEvent event) {
        // Returns 1 as a success count; the report opens on the next client tick.
        event.getDispatcher().register(Commands.literal("cereport")
                .executes(c -> { openReport = true; return 1; }));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // A join request wins over a report request, which waits for a later tick. The flag is
        // cleared before setScreen.
        if (CheckEngine.joinRequested) {
            CheckEngine.joinRequested = false;
            Minecraft.getInstance().setScreen(JoinFailScreen.of(null, false));
            return;
        }
        // Both the local flag and the cross-class request share one opening, so two requests in
        // one tick open the report once.
        if (!openReport && !CheckEngine.reportRequested) return;
        openReport = false;
        CheckEngine.reportRequested = false;
        try {
            Minecraft.getInstance().setScreen(ReportScreen.open());
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show the report, it's in checkengine/scan-report.txt", t);
        }
    }

    /**
     * Finds the clickable chat text under the mouse and answers only for
     * /cereport.
     */
    @SubscribeEvent
    public static void onChatClick(ScreenEvent.MouseButtonPressed.Pre event) {
        try {
        if (!(event.getScreen() instanceof ChatScreen chat)) return;
        Minecraft mc = Minecraft.getInstance();
        // Mouse coordinates are cut to ints to probe chat text in foreground mode at the current
        // GUI scale and tick.
        ActiveTextCollector.ClickableStyleFinder finder =
                new ActiveTextCollector.ClickableStyleFinder(chat.getFont(), (int) event.getMouseX(), (int) event.getMouseY());
        mc.gui.getChat().captureClickableText(finder, mc.getWindow().getGuiScaledHeight(),
                mc.gui.getGuiTicks(), ChatComponent.DisplayMode.FOREGROUND);
        Style style = finder.result();
        // Only a run-command click whose command is exactly "/cereport" is handled; every other
        // click falls through to vanilla.
        if (style == null
                || !(style.getClickEvent() instanceof ClickEvent.RunCommand run)
                || !"/cereport".equals(run.command())) return;
        openReport = true;
        event.setCanceled(true); // not our click (a URL, a suggestion) plays on; ours opens a screen
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't open the report", t);
        }
    }
}
