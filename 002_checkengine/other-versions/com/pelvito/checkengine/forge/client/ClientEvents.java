/*
 * Client-side Forge event handlers that choose which screen replaces the one about to open, and
 * open the report on request. On the first title screen of a launch, the code records that the
 * launch succeeded and finishes the startup timer. It then builds a stack of warning,
 * updated-pack, removed-mods and crash screens over the title, with each screen given the one
 * below it. Three static flags carry state between events: checked gates the first-title work,
 * crashSeen keeps Crash Doctor from being reopened twice, and openReport defers opening the report
 * to the end of a client tick.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;
import com.pelvito.checkengine.forge.StartupTimer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.ModMismatchDisconnectedScreen;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "checkengine", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientEvents {

    private static boolean checked;   // the start checks ran, once per launch
    private static boolean crashSeen; // Crash Doctor has been shown
    private static boolean openReport; // open the report at the next client tick

    private ClientEvents() {}

    ///// Screens /////

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Any failure in the screen logic is logged and swallowed, so the screen the game asked
        // for still opens.
        try {
            opening(event);
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    private static void opening(ScreenEvent.Opening event) {
        // When the strip mine logic asks to skip this screen, cancelling the event means nothing
        // opens at all.
        if (StripMineScreens.skipWarnings(event.getNewScreen())) {
            event.setCanceled(true);
            return;
        }
        // Swap Forge's mod mismatch screen for ours, unless ours is already showing.
        if (event.getNewScreen() instanceof ModMismatchDisconnectedScreen mismatch
                && !(event.getCurrentScreen() instanceof JoinMismatchScreen)) {
            Screen ours = JoinMismatchScreen.replace(mismatch);
            // If replace returns null, Forge's own mismatch screen is left in place.
            if (ours != null) event.setNewScreen(ours);
            return;
        }
        if (!(event.getNewScreen() instanceof TitleScreen title)) return;

        // first is true only on the first title screen since launch, and checked is set before the
        // launch bookkeeping, so a failure further down never repeats it on a later title.
        boolean first = !checked;
        checked = true;
        if (first) {
            BootCheck.launchSucceeded();
            StartupTimer.finish(false);
        }

        // Strip mine screens come first.
        Screen strip = StripMineScreens.onTitle(title, event.getCurrentScreen());
        if (strip != null) {
            event.setNewScreen(strip);
            return;
        }
        // Only on the first title screen, and not while a strip mine runs.
        if (!first || StripMine.running(BootCheck.outputFolder()) != null) return;

        Report report = BootCheck.get();
        Screen next = title;
        if (report != null) {
            // Findings are filtered through the pack info read from the output folder's parent,
            // and a warning screen is shown only if some remain and this set was not dismissed.
            List<Finding> findings = PackInfo.load(BootCheck.outputFolder().getParent())
                    .visible(BootCheck.worthShowing(report));
            if (!findings.isEmpty() && !BootWarningScreen.dismissed(findings)) {
                next = new BootWarningScreen(title, findings);
            }
        }

        // Screens stack by wrapping next: with a report, findings and changes but no crash, the
        // result is SafeRemoveScreen over PackUpdatedScreen over BootWarningScreen over the title,
        // skipping any layer whose of returns null.
        CrashDoctor.LastCrash crash = BootCheck.lastCrash();
        if (crash == null && report != null) {
            // Worth knowing what changed even when nothing is broken.
            Screen updated = PackUpdatedScreen.of(next, report.changes());
            if (updated != null) next = updated;
        }
        // Worlds that used removed mods, stacked over the updated-pack screen.
        if (crash == null && report != null) {
            Screen worlds = SafeRemoveScreen.of(next, BootCheck.worldsUsingRemovedMods(), report.changes());
            if (worlds != null) next = worlds;
        }
        if (crash != null) {
            // Crash Doctor goes on top of everything else.
            next = new CrashDoctorScreen(next, report == null ? crash
                    : crash.withChanges(report.changes()));
        }
        // When nothing was stacked, the event is left untouched and the title opens normally.
        if (next != title) {
            event.setNewScreen(next);
        }
    }

    ///// The crash doctor /////

    /// Reopens Crash Doctor if the title screen came up over it.
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        try {
            // Reaching Crash Doctor's init sets crashSeen, so a later title screen won't reopen
            // it.
            if (event.getScreen() instanceof CrashDoctorScreen) {
                crashSeen = true;
                return;
            }
            // This acts only after the first-title checks have run, and at most once per launch.
            if (!(event.getScreen() instanceof TitleScreen title) || !checked || crashSeen) return;
            CrashDoctor.LastCrash crash = BootCheck.lastCrash();
            if (crash == null || StripMine.running(BootCheck.outputFolder()) != null) return;
            crashSeen = true;
            Report report = BootCheck.get();
            CheckEngine.LOGGER.info("Check Engine: the title screen covered Crash Doctor, opening it again");
            // The screen switch is queued with execute instead of happening inside the init event
            // of the title screen.
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_()
                    .m_91152_(new CrashDoctorScreen(title, report == null ? crash
                            : crash.withChanges(report.changes()))));
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    ///// The report /////

    @SubscribeEvent
    public static void onClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("cereport").executes(c -> {
                    // The command only raises a flag and returns 1 for success, and the tick
                    // handler opens the screen.
                    openReport = true;
                    return 1;
                }));
    }

    /// Opens the report at the end of a client tick once it has been asked for.
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || (!openReport && !CheckEngine.reportRequested)) return;
        // Both triggers are cleared before opening, so a failing open is logged once and not
        // retried every tick.
        openReport = false;
        CheckEngine.reportRequested = false;
        try {
            Minecraft.m_91087_().m_91152_(ReportScreen.open());
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show the report, it's in checkengine/scan-report.txt", t);
        }
    }

    /// Clicking a `/cereport` link in chat opens the report.
    @SubscribeEvent
    public static void onChatClick(ScreenEvent.MouseButtonPressed.Pre event) {
        try {
            if (!(event.getScreen() instanceof ChatScreen chat)) return;
            // This reads the chat style under the mouse, and only a run-command click whose
            // command is exactly /cereport counts.
            Style style = Minecraft.m_91087_().f_91065_.m_93076_()
                    .m_93800_(event.getMouseX(), event.getMouseY());
            if (style == null || style.m_131182_() == null
                    || style.m_131182_().m_130622_() != ClickEvent.Action.RUN_COMMAND
                    || !"/cereport".equals(style.m_131182_().m_130623_())) return;
            openReport = true;
            // Cancelling stops the chat screen from handling this click itself.
            event.setCanceled(true);
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't open the report", t);
        }
    }
}
