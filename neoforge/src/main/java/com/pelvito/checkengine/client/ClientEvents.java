/*
 * Puts Check Engine's own screens in front of, or in place of, the game's client screens by
 * hooking screen opening, screen init, rendering, client commands, chat clicks and the client
 * tick. On the session's first title screen it records a good boot. It then builds a chain
 * backwards from the title: boot warnings, safe-remove, downgrade, pack-updated and last-session
 * join-fail screens are each built around the one before, and a pending crash screen takes
 * precedence. Static flags shared by the handlers remember what was already shown, and queue
 * requests that the tick handler opens outside the event that asked. Most handlers catch Throwable
 * and log it, leaving the game's own screen in place.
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
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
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

/** Client events: the screens Check Engine shows over the game's own. */
@EventBusSubscriber(modid = "checkengine", value = Dist.CLIENT)
public final class ClientEvents {

    /**
     * Set on the first title screen opening; later title screens skip the startup chain, and the
     * crash reopen in onScreenInit waits for it.
     */
    private static boolean checked;
    private static boolean crashSeen; // the crash screen was up once; it never replays
    private static boolean openReport; // chat clicks and /cereport reuse it
    private static Screen joinExplained; // the screen we already explained, once each
    /**
     * Guards fixedToast so the warning log, fixed-problem update and toast happen at most once per
     * session.
     */
    private static boolean fixedChecked;
    /**
     * Compared with a post-increment, so reopening is allowed while it reads 0, 1 or 2, three
     * times in all; it only grows when the conditions before it in that test hold.
     */
    private static int startupReopens; // times a startup screen was reopened over the title screen

    private ClientEvents() {}

    static {
        // Runs once, when this class is initialized.
        CeLook.apply();
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Any failure while choosing a screen is logged and swallowed, so the screen the game
        // asked for opens unchanged.
        try {
            opening(event);
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    private static void opening(ScreenEvent.Opening event) {
        // the strip mine may skip the game's warning screens
        if (StripMineScreens.skipWarnings(event.getNewScreen())) {
            event.setCanceled(true);
            return;
        }

        // instead of the bare mismatch screen, explain it
        if (event.getNewScreen() instanceof ModMismatchDisconnectedScreen mismatch
                && !(event.getCurrentScreen() instanceof JoinMismatchScreen)
                && BootCheck.on(Modules.Part.PIT_PASS)) {
            Screen ours = JoinMismatchScreen.replace(mismatch);
            // A null replacement leaves the game's mismatch screen up; either way title-screen
            // handling is skipped.
            if (ours != null) event.setNewScreen(ours);
            return;
        }

        if (!(event.getNewScreen() instanceof TitleScreen title)) return;
        // first is true only on the session's first title screen; checked is set before any later
        // step can fail, so the boot is reported once.
        boolean first = !checked;
        checked = true;
        if (first) { // the title screen is up, the game booted fine
            BootCheck.launchSucceeded();
            StartupTimer.finish(false);
        }

        // the strip mine's own screens come first
        Screen strip = StripMineScreens.onTitle(title, event.getCurrentScreen());
        // The strip mine is asked on every title screen opening, not just the first.
        if (strip != null) {
            event.setNewScreen(strip);
            return;
        }

        // Later title screens, or a strip mine still running, stop here, so the startup chain is
        // built at most once.
        if (!first || StripMine.running(BootCheck.outputFolder()) != null) return;
        Report report = BootCheck.get();
        fixedToast(report);
        // next starts as the title, and each later step builds its screen with the current next
        // passed in, so the screen built last is the one opened; boot warnings are built first,
        // the join-fail screen last.
        Screen next = title;
        if (report != null) {
            // A "downgraded-mod" finding is dropped only when SCRAPYARD is on and the downgrade
            // screen will show; with SCRAPYARD off it stays, so the warning screen still lists it.
            List<Finding> findings = PackInfo.load(BootCheck.outputFolder().getParent()).visible(
                    BootCheck.worthShowing(report)).stream()
                    // the downgrade screen already covers downgraded mods
                    .filter(f -> !f.code().equals("downgraded-mod")
                            || !BootCheck.on(Modules.Part.SCRAPYARD) || !DowngradeScreen.willShow(report.changes()))
                    .toList();
            // Quiet gets the final say on which findings are shown at all.
            findings = Quiet.toShow(BootCheck.outputFolder(), findings);
            // Boot warnings need both something to show and IGNITION on; otherwise the title stays
            // the innermost screen.
            if (!findings.isEmpty() && BootCheck.on(Modules.Part.IGNITION)) {
                next = new BootWarningScreen(title, findings);
            }
        }

        // With a crash to show, the safe-remove, downgrade, pack-updated and join-fail steps below
        // are all skipped, and the crash screen wraps the title or boot warnings instead.
        CrashDoctor.LastCrash crash = BootCheck.crashToShow();
        if (crash == null && report != null) {
            Screen worlds = BootCheck.on(Modules.Part.SCRAPYARD)
                    ? SafeRemoveScreen.of(next, BootCheck.worldsUsingRemovedMods(), report.changes()) : null;
            if (worlds != null) next = worlds;
        }
        if (crash == null && report != null) {
            Screen down = BootCheck.on(Modules.Part.SCRAPYARD) ? DowngradeScreen.of(next, report.changes()) : null;
            if (down != null) next = down;
        }
        // The pack-updated screen is also skipped when Quiet is set to speak only when something
        // breaks.
        if (crash == null && report != null && !Quiet.onlyWhenItBreaks(BootCheck.outputFolder())) {
            Screen updated = BootCheck.on(Modules.Part.PIT_CREW) ? PackUpdatedScreen.of(next, report.changes()) : null;
            if (updated != null) next = updated;
        }
        if (crash == null) {
            Screen join = BootCheck.on(Modules.Part.PIT_PASS) ? JoinFailScreen.lastSession(next) : null;
            if (join != null) next = join;
        }
        // crashScreen may return the crash doctor, or for a quiet pre-install crash the afterCrash
        // chain directly.
        if (crash != null) next = crashScreen(next, crash, report);
        // When every step declined, the title screen opens as the game requested.
        if (next != title) event.setNewScreen(next);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        try {
            // The last argument tells the title buttons whether a crash is pending that has not
            // been shown yet.
            TitleButtons.init(event.getScreen(), event.getListenersList(),
                    event::addListener, BootCheck.crashToShow() != null && !crashSeen);
            explainJoinKick(event);
            // the title screen covered a startup screen that is still showing:
            // open it again, at most three times
            Screen front = PackUpdatedScreen.showing != null ? PackUpdatedScreen.showing
                    : DowngradeScreen.showing != null ? DowngradeScreen.showing
                    : SafeRemoveScreen.showing;
            if (event.getScreen() instanceof TitleScreen && front != null
                    && Minecraft.getInstance().screen != front && startupReopens++ < 3) {
                CheckEngine.LOGGER.info("Check Engine: the title screen covered its startup screen, opening it again");
                // Deferred with execute so setScreen runs after this init event finishes rather
                // than inside it.
                Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(front));
                return;
            }
            if (event.getScreen() instanceof CrashDoctorScreen) {
                // Once the crash doctor has initialized, later title screens no longer reopen it.
                crashSeen = true;
                return;
            }
            // the title screen covered the crash screen before it was seen: open it again
            if (!(event.getScreen() instanceof TitleScreen title) || !checked || crashSeen) return;
            CrashDoctor.LastCrash crash = BootCheck.crashToShow();
            if (crash == null || StripMine.running(BootCheck.outputFolder()) != null) return;
            // Set before scheduling so another title init before the deferred call does not
            // schedule a second crash screen.
            crashSeen = true;
            Report report = BootCheck.get();
            CheckEngine.LOGGER.info("Check Engine: the title screen covered Mechanic, opening it again");
            Minecraft.getInstance().execute(() ->
                    Minecraft.getInstance().setScreen(crashScreen(title, crash, report)));
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    /**
     * What appears when the server kicks us before the world opens. Vanilla's own
     * "Invalid player data" screen says nothing, so the real cause is read out of
     * the log and explained.
     */
    private static void explainJoinKick(ScreenEvent.Init.Post event) {
        Screen s = event.getScreen();
        // Each disconnected screen instance is examined once; a newly created one is examined
        // again.
        if (!(s instanceof DisconnectedScreen)
                || s == joinExplained) return;
        if (!BootCheck.on(Modules.Part.PIT_PASS)) return;
        // The kick is recognized by the translated text in the current language, matched against
        // every widget's message.
        String reason = I18n.get("multiplayer.disconnect.invalid_player_data");
        boolean found = false;

        for (GuiEventListener l : event.getListenersList()) {
            if (l instanceof AbstractWidget w
                    && w.getMessage().getString().contains(reason)) {
                found = true;
                break;
            }
        }

        if (!found) return;
        // Recorded before the deferred swap so a re-init of the same screen does not explain it
        // twice.
        joinExplained = s;
        CheckEngine.LOGGER.info("Check Engine: kicked with Invalid player data, explaining it");
        // recentOnly is true here, so a stale kick in the log gives the generic card instead of an
        // old cause.
        Minecraft.getInstance().execute(() -> Minecraft.getInstance()
                .setScreen(JoinFailScreen.of(s, true)));
    }

    /**
     * A crash from before the install only gets a toast when it has one to give;
     * otherwise the crash doctor, which hands over to afterCrash when closed.
     */
    private static Screen crashScreen(Screen next, CrashDoctor.LastCrash crash, Report report) {
        // A pre-install crash with toast text is only announced by a toast: index 0 and 1 are
        // logged, index 1 is the toast text, and the crash counts as seen.
        if (crash.beforeInstall()) {
            String[] quiet = crash.sinceToast(crash.since(report));
            if (quiet != null) {
                crashSeen = true;
                CheckEngine.LOGGER.info("{}: {}", quiet[0], quiet[1]);
                Minecraft.getInstance().execute(() -> Minecraft.getInstance().getToasts()
                        .addToast(CeToast.fixed(quiet[1])));
                return afterCrash(next, report);
            }
        }
        // The doctor gets the after-crash chain as its close action; without a report the crash is
        // passed on without the changes.
        return new CrashDoctorScreen(() -> afterCrash(next, report),
                report == null ? crash : crash.withChanges(report.changes()));
    }

    /**
     * After a crash, the world screen and then the downgrade screen, when
     * there's anything to show.
     */
    private static Screen afterCrash(Screen next, Report report) {
        // Without a report, or with SCRAPYARD off, closing the crash leads straight to next.
        if (report == null || !BootCheck.on(Modules.Part.SCRAPYARD)) return next;
        Path ce = BootCheck.outputFolder();
        Path game = ce.getParent();
        // The process start time in epoch milliseconds, or 0 when the platform does not report it;
        // AfterCrash receives it along with the two folders.
        long started = ProcessHandle.current().info().startInstant()
                .map(Instant::toEpochMilli).orElse(0L);
        Screen worlds = SafeRemoveScreen.of(next,
                AfterCrash.worlds(game, ce, started, report.changes(), BootCheck.worldsUsingRemovedMods()),
                report.changes());
        if (worlds != null) next = worlds;
        Changes down = AfterCrash.downgrades(game, ce, started, report.changes());
        Screen backup = down == null ? null : DowngradeScreen.of(next, down);
        // When both exist, the downgrade screen wraps the worlds screen and so is shown first.
        return backup != null ? backup : next;
    }

    /** Registers the config screen shown from the Mods list. */
    public static void configScreen(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mc, parent) -> WarningsScreen.of(parent));
    }

    /** The launch-over-launch notices, told once the title screen is up. */
    private static void fixedToast(Report report) {
        if (fixedChecked || report == null || StripMine.running(BootCheck.outputFolder()) != null) return;
        // Set before the work below so a failure there is not retried on a later title screen.
        fixedChecked = true;
        try {
            // Seconds and nanos are zeroed, so toString ends at the minute.
            WarningLog.update(BootCheck.outputFolder(),
                    PackInfo.load(BootCheck.outputFolder().getParent()).visible(
                            BootCheck.worthShowing(report)),
                    LocalDateTime.now().withSecond(0).withNano(0).toString());
        } catch (IOException | RuntimeException e) {
            // A failed log update is only logged; the fixed-problem check and toast still run.
            CheckEngine.LOGGER.warn("Check Engine: couldn't update the warning log", e);
        }
        String slower = TitleButtons.slowerNotice();
        if (slower != null) CheckEngine.LOGGER.info("Check Engine: {}", slower);
        List<String> fixed = FixedProblems.update(BootCheck.outputFolder(),
                PackInfo.load(BootCheck.outputFolder().getParent()).visible(
                        BootCheck.worthShowing(report)));
        if (!fixed.isEmpty()) CheckEngine.LOGGER.info("Check Engine: fixed since last launch: {}", fixed);
        // Under the quiet setting fixed problems are still logged above but left out of the toast;
        // the slower notice is kept.
        if (Quiet.onlyWhenItBreaks(BootCheck.outputFolder())) fixed = List.of();
        List<StartNotice.Line> toast = StartNotice.lines(fixed, slower);
        // Nothing to say means no toast at all.
        if (toast.isEmpty()) return;
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().getToasts()
                .addToast(new CeToast(toast)));
    }

    /** Lets the title screen buttons draw on top of the screen. */
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        try {
            // Runs every frame, so failures are dropped silently instead of logged.
            TitleButtons.render(event.getScreen(), event.getGuiGraphics());
        } catch (Throwable ignored) {
        }
    }

    /** /cereport opens the report on the next client tick. */
    @SubscribeEvent
    public static void onClientCommands(RegisterClientCommandsEvent event) {
        // The command only raises a flag; the next client tick opens the report outside command
        // execution.
        event.getDispatcher().register(Commands.literal("cereport")
                .executes(c -> {
                    openReport = true;
                    return 1;
                }));
    }

    /** Opens the requested screens on the client tick, outside the event that asked for them. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // A join request wins over a report request in the same tick; the report flags are kept
        // for the next tick.
        if (CheckEngine.joinRequested) {
            CheckEngine.joinRequested = false;
            // No screen to return to and no recency check, so the log's newest kick is explained
            // whatever its age.
            Minecraft.getInstance().setScreen(JoinFailScreen.of(null, false));
            return;
        }
        if (!openReport && !CheckEngine.reportRequested) return;
        // Both flags are cleared before opening, so a failing report screen is logged once instead
        // of every tick.
        openReport = false;
        CheckEngine.reportRequested = false;

        try {
            Minecraft.getInstance().setScreen(ReportScreen.open());
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show the report, it's in checkengine/scan-report.txt", t);
        }
    }

    /** A clicked /cereport link in chat opens the report directly. */
    @SubscribeEvent
    public static void onChatClick(ScreenEvent.MouseButtonPressed.Pre event) {
        try {
            if (!(event.getScreen() instanceof ChatScreen chat)) return;

            Style style = Minecraft.getInstance().gui.getChat()
                    .getClickedComponentStyleAt(event.getMouseX(), event.getMouseY());

            // Clicks outside any text with a click event are left to the chat screen.
            if (style == null || style.getClickEvent() == null) return;

            if (style.getClickEvent().getAction() != ClickEvent.Action.RUN_COMMAND) return;

            // Only an exact "/cereport" run-command link is taken over.
            if (!"/cereport".equals(style.getClickEvent().getValue())) return;

            openReport = true;
            // Cancelling stops the chat screen from also acting on the click; the tick handler
            // opens the report.
            event.setCanceled(true);
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't open the report", t);
        }
    }
}
