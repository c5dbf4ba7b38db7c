/*
 * Forge client event handlers that decide which screen the player sees, chiefly on the first
 * arrival at the title screen. On that first arrival, opening marks the launch as reached and
 * builds a chain of startup screens (crash help, join faults, pack updates, downgrades,
 * removed-mod worlds, warnings), each handed the screen to continue to. The static flags checked,
 * crashSeen and openReport are shared across the opening, init, tick and click handlers. Init
 * reopens a startup or crash screen the title screen covered, and the tick handler opens the
 * report once a command or chat click has asked for it. Most handlers catch Throwable and log it,
 * so a failure leaves the game's own screen in place.
 */
package com.pelvito.checkengine.forge.client;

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
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;
import com.pelvito.checkengine.forge.StartupTimer;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.ModMismatchDisconnectedScreen;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side hooks on the Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "checkengine", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientEvents {
    // Set once the title screen has been reached.
    private static boolean checked;
    /**
     * Set once the crash screen has been initialised or the crash was settled with a toast; it
     * stops init from opening the crash screen again.
     */
    private static boolean crashSeen;
    /**
     * Raised by the command or a chat click and cleared by the next end-of-tick handler, which
     * opens the report.
     */
    private static boolean openReport;
    // The disconnect screen last explained, so the same one is explained only once.
    private static Screen joinExplained;
    /**
     * Counts attempts to reopen a covered startup screen; init allows the attempt only while the
     * count before the increment is below three.
     */
    private static int startupReopens;

    static {
        CeLook.apply();
    }

    private ClientEvents() {}

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // A failure here leaves the event unchanged, so the screen the game asked for still opens.
        try {
            opening(event);
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    private static void opening(ScreenEvent.Opening event) {
        // Cancelling stops the screen from opening at all, so nothing below may replace it.
        if (StripMineScreens.skipWarnings(event.getNewScreen())) {
            event.setCanceled(true);
            return;
        }
        // When the current screen is already our mismatch screen, the kick screen it opens is left
        // alone rather than replaced again.
        if (event.getNewScreen() instanceof ModMismatchDisconnectedScreen kick
                && !(event.getCurrentScreen() instanceof JoinMismatchScreen)
                && BootCheck.on(Modules.Part.PIT_PASS)) {
            Screen ours = JoinMismatchScreen.replace(kick);
            // If replace gives null, the game's own kick screen stays, and the method ends either
            // way.
            if (ours != null) event.setNewScreen(ours);
            return;
        }
        if (!(event.getNewScreen() instanceof TitleScreen title)) return;
        // True only on the first title screen of the session; later visits skip the launch marking
        // and the startup chain.
        boolean first = !checked;
        checked = true;
        if (first) {
            BootCheck.launchSucceeded(); // the launch reached the menu
            StartupTimer.finish(false);
        }
        // The strip-mine screen wins on every visit; after the first visit, or while a strip-mine
        // run is active, nothing else is built.
        Screen strip = StripMineScreens.onTitle(title, event.getCurrentScreen());
        if (strip != null) { event.setNewScreen(strip); return; }
        if (!first || StripMine.running(BootCheck.outputFolder()) != null) return;

        Report report = BootCheck.get();
        fixedToast(report);

        Screen next = title;
        if (report != null) {
            // A downgraded-mod finding is dropped only when Scrapyard is on and the downgrade
            // screen will show, so the same downgrade isn't reported twice; with Scrapyard off it
            // stays.
            List<Finding> findings = PackInfo.load(BootCheck.outputFolder().getParent())
                    .visible(BootCheck.worthShowing(report))
                    .stream().filter(f -> !f.code().equals("downgraded-mod")
                            || !BootCheck.on(Modules.Part.SCRAPYARD)
                            || !DowngradeScreen.willShow(report.changes()))
                    .toList();
            findings = Quiet.toShow(BootCheck.outputFolder(), findings);
            // Warnings appear only when something survives Quiet's filter and Ignition is on;
            // otherwise the chain continues from the title screen itself.
            if (!findings.isEmpty() && BootCheck.on(Modules.Part.IGNITION))
                next = new BootWarningScreen(title, findings);
        }
        CrashDoctor.LastCrash crash = BootCheck.crashToShow();

        // Each screen below wraps the one before it, so the last one set opens first.
        if (crash == null && report != null) {
            Screen worlds = BootCheck.on(Modules.Part.SCRAPYARD)
                    ? SafeRemoveScreen.of(next, BootCheck.worldsUsingRemovedMods(), report.changes())
                    : null;
            if (worlds != null) next = worlds;
        }
        if (crash == null && report != null) {
            Screen down = BootCheck.on(Modules.Part.SCRAPYARD)
                    ? DowngradeScreen.of(next, report.changes()) : null;
            if (down != null) next = down;
        }
        if (crash == null && report != null
                && !Quiet.onlyWhenItBreaks(BootCheck.outputFolder())) {
            Screen updated = BootCheck.on(Modules.Part.PIT_CREW)
                    ? PackUpdatedScreen.of(next, report.changes()) : null;
            if (updated != null) next = updated;
        }
        // With every screen present, next ends as join → updated → down → worlds → warnings →
        // title, so the join fault opens first and the warnings come last.
        if (crash == null) {
            Screen join = BootCheck.on(Modules.Part.PIT_PASS) ? JoinFailScreen.lastSession(next) : null;
            if (join != null) next = join;
        }
        // A pending crash replaces the join, update, downgrade and removed-mod screens, keeping
        // only the warnings as the place to continue to.
        if (crash != null) next = crashScreen(next, crash, report);

        // Comparing by identity means the event is touched only when some screen was actually
        // added.
        if (next != title) event.setNewScreen(next);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        try {
            // The last argument is true while a crash is waiting and its screen hasn't been
            // initialised yet.
            TitleButtons.init(event.getScreen(), event.getListenersList(), event::addListener,
                    BootCheck.crashToShow() != null && !crashSeen);
            explainJoinKick(event);

            // The title screen can cover a startup screen that is already open; reopen it,
            // at most three times.
            Screen front = PackUpdatedScreen.showing != null ? PackUpdatedScreen.showing
                    : DowngradeScreen.showing != null ? DowngradeScreen.showing : SafeRemoveScreen.showing;
            // Reopens only on a title-screen init, only when a startup screen is still set as
            // showing and isn't already the client's screen, and only for the first three attempts
            // (counts 0, 1 and 2).
            if (event.getScreen() instanceof TitleScreen && front != null
                    && Minecraft.m_91087_().f_91080_ != front && startupReopens++ < 3) {
                CheckEngine.LOGGER.info("Check Engine: the title screen covered its startup screen, opening it again");
                // Deferred with execute so the switch happens after this init event, not in the
                // middle of it.
                Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(front));
                return;
            }

            // Seeing the crash screen initialise is what marks the crash as seen.
            if (event.getScreen() instanceof CrashDoctorScreen) { crashSeen = true; return; }
            if (!(event.getScreen() instanceof TitleScreen title) || !checked || crashSeen) return;
            CrashDoctor.LastCrash crash = BootCheck.crashToShow();
            if (crash == null || StripMine.running(BootCheck.outputFolder()) != null) return;
            // Set before queueing the switch, so a second title-screen init doesn't queue the
            // crash screen again.
            crashSeen = true;
            Report report = BootCheck.get();
            CheckEngine.LOGGER.info("Check Engine: the title screen covered Mechanic, opening it again");
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(crashScreen(title, crash, report)));
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    /**
     * Follows a disconnect screen saying "Invalid player data" with the join fault screen.
     */
    private static void explainJoinKick(ScreenEvent.Init.Post event) {
        Screen s = event.getScreen();
        // Compared by identity, so a later init of the same disconnect screen doesn't explain it
        // twice.
        if (!(s instanceof DisconnectedScreen) || s == joinExplained) return;
        if (!BootCheck.on(Modules.Part.PIT_PASS)) return;
        // The reason is looked up in the current language and matched by substring against each
        // widget's message.
        String reason = I18n.m_118938_("multiplayer.disconnect.invalid_player_data");
        boolean found = false;
        for (GuiEventListener l : event.getListenersList()) {
            if (l instanceof AbstractWidget w && w.m_6035_().getString().contains(reason)) {
                found = true; break;
            }
        }
        if (!found) return;
        joinExplained = s;
        CheckEngine.LOGGER.info("Check Engine: kicked with Invalid player data, explaining it");
        // The disconnect screen is passed as the screen to go back to.
        Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(JoinFailScreen.of(s, true)));
    }

    private static Screen crashScreen(Screen next, CrashDoctor.LastCrash crash, Report report) {
        // A crash from before the install that a later change accounts for only gets a toast.
        if (crash.beforeInstall()) {
            // A non-null toast means a change since the crash accounts for it, so the crash screen
            // is skipped.
            String[] toast = crash.sinceToast(crash.since(report));
            if (toast != null) {
                // Counted as seen so the init handler won't bring the crash screen back over the
                // title.
                crashSeen = true;
                CheckEngine.LOGGER.info("{}: {}", toast[0], toast[1]);
                Minecraft.m_91087_().execute(() ->
                        Minecraft.m_91087_().m_91300_().m_94922_(CeToast.fixed(toast[1])));
                // The toast path still offers the after-crash screens.
                return afterCrash(next, report);
            }
        }
        // Continuing out of the crash screen builds the after-crash chain then, not now; without a
        // report the crash is shown without change details.
        return new CrashDoctorScreen(() -> afterCrash(next, report),
                report == null ? crash : crash.withChanges(report.changes()));
    }

    /** The offers left after a crash: worlds using removed mods, and back-version mods. */
    private static Screen afterCrash(Screen next, Report report) {
        // Without a report or with Scrapyard off, the crash screen continues straight to next.
        if (report == null || !BootCheck.on(Modules.Part.SCRAPYARD)) return next;
        Path ce = BootCheck.outputFolder();
        Path game = ce.getParent();
        // Process start time in epoch milliseconds, or 0 when the platform doesn't report it;
        // AfterCrash receives it along with the game and output folders.
        long started = ProcessHandle.current().info().startInstant()
                .map(Instant::toEpochMilli).orElse(0L);
        Screen worlds = SafeRemoveScreen.of(next,
                AfterCrash.worlds(game, ce, started,
                        report.changes(), BootCheck.worldsUsingRemovedMods()),
                report.changes());
        if (worlds != null) next = worlds;
        Changes down = AfterCrash
                .downgrades(game, ce, started, report.changes());
        // Set last, so the downgrade offer opens before the removed-mod worlds.
        Screen backup = down == null ? null : DowngradeScreen.of(next, down);
        return backup != null ? backup : next;
    }

    /** Registers the config screen, which opens the warnings screen. */
    public static void configScreen() {
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> WarningsScreen.of(parent)));
    }

    /**
     * Makes fixedToast do its work at most once per session.
     */
    private static boolean fixedChecked;

    private static void fixedToast(Report report) {
        // Returning during a strip-mine run leaves fixedChecked unset, so a later title screen can
        // still do this work.
        if (fixedChecked || report == null
                || StripMine.running(BootCheck.outputFolder()) != null) return;
        fixedChecked = true;
        try {
            // The time is cut to whole minutes, so LocalDateTime.toString gives the form date, T,
            // hours:minutes, with no seconds.
            WarningLog.update(BootCheck.outputFolder(),
                    PackInfo.load(BootCheck.outputFolder().getParent()).visible(BootCheck.worthShowing(report)),
                    LocalDateTime.now().withSecond(0).withNano(0).toString());
        }
        catch (IOException | RuntimeException e) {
            // A failed log update is only reported; the fixed-problem check below still runs.
            CheckEngine.LOGGER.warn("Check Engine: couldn't update the warning log", e);
        }
        String slower = TitleButtons.slowerNotice();
        if (slower != null) CheckEngine.LOGGER.info("Check Engine: {}", slower);
        List<String> fixed = FixedProblems.update(BootCheck.outputFolder(),
                PackInfo.load(BootCheck.outputFolder().getParent()).visible(BootCheck.worthShowing(report)));
        if (!fixed.isEmpty()) CheckEngine.LOGGER.info("Check Engine: fixed since last launch: {}", fixed);
        // Quiet mode empties only what the toast shows; the fixed list was already logged and
        // FixedProblems already updated, and the slower notice can still appear.
        if (Quiet.onlyWhenItBreaks(BootCheck.outputFolder()))
            fixed = List.of();
        List<StartNotice.Line> toast =
                StartNotice.lines(fixed, slower);
        if (toast.isEmpty()) return;
        // Queued with execute so the toast is added from the client's own task queue.
        Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91300_()
                .m_94922_(new CeToast(toast)));
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // Any error is swallowed without logging, because this runs on every frame.
        try { TitleButtons.render(event.getScreen(), event.getGuiGraphics()); }
        catch (Throwable ignored) { // cosmetic, and it runs every frame
        }
    }

    @SubscribeEvent
    public static void onClientCommands(RegisterClientCommandsEvent event) {
        // The command only raises the flag; the report opens on the next end-of-tick.
        event.getDispatcher().register(Commands.m_82127_("cereport")
                .executes(c -> { openReport = true; return 1; }));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // A pending join request takes the whole tick; a report request stays flagged and opens on
        // the next tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (CheckEngine.joinRequested) {
            CheckEngine.joinRequested = false;
            Minecraft.m_91087_().m_91152_(JoinFailScreen.of(null, false));
            return;
        }
        if (!openReport && !CheckEngine.reportRequested) return;
        // Both sources are cleared together, so one request opens one report.
        openReport = false;
        CheckEngine.reportRequested = false;
        try {
            Minecraft.m_91087_().m_91152_(ReportScreen.open());
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show the report, it's in checkengine/scan-report.txt", t);
        }
    }

    @SubscribeEvent
    public static void onChatClick(ScreenEvent.MouseButtonPressed.Pre event) {
        try {
            if (!(event.getScreen() instanceof ChatScreen)) return;
            // The style under the mouse in the chat overlay decides whether the click was on a
            // /cereport link.
            Style style = Minecraft.m_91087_().f_91065_.m_93076_()
                    .m_93800_(event.getMouseX(), event.getMouseY());
            // Only a RUN_COMMAND click whose command is exactly "/cereport" is taken; any other
            // click passes through.
            if (style == null || style.m_131182_() == null
                    || style.m_131182_().m_130622_() != ClickEvent.Action.RUN_COMMAND
                    || !"/cereport".equals(style.m_131182_().m_130623_())) return;
            openReport = true;
            // Cancelling keeps the chat screen from handling the click, and the flag makes the
            // tick handler open the report.
            event.setCanceled(true);
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't open the report", t);
        }
    }
}
