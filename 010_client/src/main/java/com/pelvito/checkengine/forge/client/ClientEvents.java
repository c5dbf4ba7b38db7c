package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.FixedProblems;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;
import com.pelvito.checkengine.forge.StartupTimer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.ModMismatchDisconnectedScreen;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side hooks: screens shown over the title screen, join explanations and the /cereport command. */
@Mod.EventBusSubscriber(modid = "checkengine", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientEvents {

    /**
     * Set on the first title screen of this launch; the one-time boot screens and the Crash Doctor
     * re-open both depend on it.
     */
    private static boolean checked;
    /**
     * Becomes true once Crash Doctor has been initialised or re-opened, so the title screen brings
     * it back at most once.
     */
    private static boolean crashSeen;
    /**
     * Set by the command and by chat clicks, and cleared by the next client tick that opens the
     * report.
     */
    private static boolean openReport;
    private static Screen joinExplained; // last kicked screen we replaced, so we act once
    /**
     * Keeps the fixed-problems toast to a single attempt per launch.
     */
    private static boolean fixedChecked;
    private static int downgradeReopens;  // times DowngradeScreen was re-opened over the title screen

    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        try {
            opening(event);
        } catch (Throwable t) {
            // No crash ever comes out of here.
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    /**
     * Runs for every screen change, so each branch returns as soon as it has handled its screen.
     */
    private static void opening(ScreenEvent.Opening event) {
        // Some screens are suppressed outright.
        if (StripMineScreens.skipWarnings(event.getNewScreen())) {
            event.setCanceled(true);
            return;
        }
        // Swap the mod-mismatch kick screen for our own explanation.
        if (event.getNewScreen() instanceof ModMismatchDisconnectedScreen mismatch
                && !(event.getCurrentScreen() instanceof JoinMismatchScreen)) {
            Screen ours = JoinMismatchScreen.replace(mismatch);
            if (ours != null) {
                event.setNewScreen(ours);
            }
            // Null: the vanilla screen stays as it is.
            return;
        }
        if (!(event.getNewScreen() instanceof TitleScreen title)) {
            return;
        }
        // Read before checked is set, so this is true for exactly one title view.
        boolean first = !checked; // first title view after this launch
        checked = true;
        if (first) {
            BootCheck.launchSucceeded();
            StartupTimer.finish(false);
        }

        // Runs on every title view, not just the first, so it has to come before the first-only
        // return.
        Screen strip = StripMineScreens.onTitle(title, event.getCurrentScreen());
        if (strip != null) {
            event.setNewScreen(strip);
            return;
        }
        if (!first) {
            return;
        }
        // While Strip Mine is running, none of the boot screens are shown.
        if (StripMine.running(BootCheck.outputFolder()) != null) {
            return;
        }

        Report report = BootCheck.get();
        // Runs before the crash check, so it also happens when Crash Doctor is shown.
        fixedToast(report);

        // Each screen below is built around the one before it, so the last one built is what opens
        // and the title screen is reached last.
        Screen next = title;
        if (report != null) {
            java.util.List<Finding> findings = PackInfo.load(BootCheck.outputFolder().getParent())
                    .visible(BootCheck.worthShowing(report));
            // Downgrades are left to DowngradeScreen when it is going to show.
            findings = findings.stream()
                    .filter(x -> !x.code().equals("downgraded-mod") || !DowngradeScreen.willShow(report.changes()))
                    .toList();
            // Skipped when nothing is left or when the user has dismissed these findings.
            if (!findings.isEmpty() && !BootWarningScreen.dismissed(findings)) {
                next = new BootWarningScreen(title, findings);
            }
        }

        CrashDoctor.LastCrash crash = BootCheck.lastCrash();
        // A crash suppresses the update, world, downgrade and join notes.
        if (crash == null && report != null) {
            Screen updated = PackUpdatedScreen.of(next, report.changes());
            if (updated != null) {
                next = updated;
            }
        }
        if (crash == null && report != null) {
            Screen worlds = SafeRemoveScreen.of(next, BootCheck.worldsUsingRemovedMods(), report.changes());
            if (worlds != null) {
                next = worlds;
            }
        }
        if (crash == null && report != null) {
            // Must come after the filter above, because willShow returns false once of() has run,
            // which would let downgrade findings back into the warning screen.
            Screen down = DowngradeScreen.of(next, report.changes());
            if (down != null) {
                next = down;
            }
        }
        if (crash == null) {
            // Explains a failed join from the last session, if there was one.
            Screen join = JoinFailScreen.lastSession(next);
            if (join != null) {
                next = join;
            }
        }
        if (crash != null) {
            // Attach what changed since the last launch when a report exists.
            next = new CrashDoctorScreen(next,
                    report == null ? crash : crash.withChanges(report.changes()));
        }
        // Left alone when nothing was stacked, so the title screen opens unchanged.
        if (next != title) {
            event.setNewScreen(next);
        }
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        try {
            explainJoinKick(event);
            // The counter is checked last, so it only counts real re-opens; after three, the title
            // screen stays.
            if (event.getScreen() instanceof TitleScreen
                    && DowngradeScreen.showing != null
                    && Minecraft.m_91087_().f_91080_ != DowngradeScreen.showing
                    && downgradeReopens++ < 3) {
                // The title screen covered the backup screen; open it again, at most three times.
                Screen ours = DowngradeScreen.showing;
                CheckEngine.LOGGER.info("Check Engine: the title screen covered the backup screen, opening it again");
                Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(ours));
                return;
            }
            // Crash Doctor made it onto the screen, so the title screen no longer needs to bring
            // it back.
            if (event.getScreen() instanceof CrashDoctorScreen) {
                crashSeen = true;
                return;
            }
            // Only after the first title view has been handled, and only until Crash Doctor has
            // been seen.
            if (!(event.getScreen() instanceof TitleScreen title) || !checked || crashSeen) {
                return;
            }
            CrashDoctor.LastCrash crash = BootCheck.lastCrash();
            if (crash == null || StripMine.running(BootCheck.outputFolder()) != null) {
                return;
            }
            // The title screen covered Crash Doctor; show it again.
            crashSeen = true;
            Report report = BootCheck.get();
            CheckEngine.LOGGER.info("Check Engine: the title screen covered Crash Doctor, opening it again");
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_()
                    .m_91152_(new CrashDoctorScreen(title,
                            report == null ? crash : crash.withChanges(report.changes()))));
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    /** Divert the vanilla join-error dialog to our explained join screen instead of a bare "Invalid player data". */
    private static void explainJoinKick(ScreenEvent.Init.Post event) {
        Screen s = event.getScreen();
        // The same screen instance is handled only once, even if it is initialised again.
        if (!(s instanceof DisconnectedScreen) || s == joinExplained) {
            return;
        }
        // Compared against the translated text, so the match works in whatever language the client
        // uses.
        String reason = I18n.m_118938_("multiplayer.disconnect.invalid_player_data", new Object[0]);
        boolean found = false;
        for (GuiEventListener l : event.getListenersList()) {
            if (l instanceof AbstractWidget w
                    && w.m_6035_().getString().contains(reason)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        // Remembered before switching, so this screen isn't handled twice.
        joinExplained = s;
        CheckEngine.LOGGER.info("Check Engine: kicked with Invalid player data, explaining it");
        Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(JoinFailScreen.of(s, true)));
    }

    /** Once per launch: shows a toast listing problems fixed since the last launch. */
    private static void fixedToast(Report report) {
        if (fixedChecked || report == null) {
            return;
        }
        if (StripMine.running(BootCheck.outputFolder()) != null) {
            return; // skipped while Strip Mine is running
        }
        // Set before the update runs, so a failure there is not retried on a later call.
        fixedChecked = true;
        java.util.List<String> fixed = FixedProblems
                .update(BootCheck.outputFolder(),
                        BootCheck.worthShowing(report));
        if (fixed.isEmpty()) {
            return;
        }
        CheckEngine.LOGGER.info("Check Engine: fixed since last launch: {}", fixed);
        Minecraft.m_91087_().execute(() -> SystemToast.m_94855_(
                Minecraft.m_91087_().m_91300_(),
                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                Component.m_237113_("Check Engine: Fixed!"),
                Component.m_237113_(FixedProblems.toastText(fixed))));
    }

    @SubscribeEvent
    public static void onClientCommands(RegisterClientCommandsEvent event) {
        // Client-side command; it only raises a flag and returns 1 for success.
        event.getDispatcher().register(Commands.m_82127_("cereport")
                .executes(c -> {
                    openReport = true; // the report screen is opened on the next client tick
                    return 1;
                }));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handled once per tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // A join request takes this tick; a pending report request waits for the next one.
        if (CheckEngine.joinRequested) {
            CheckEngine.joinRequested = false;
            Minecraft.m_91087_().m_91152_(JoinFailScreen.of(null, false));
            return;
        }
        if (!openReport && !CheckEngine.reportRequested) {
            return;
        }
        // Both flags are cleared before opening, so a failing screen isn't retried every tick.
        openReport = false;
        CheckEngine.reportRequested = false;
        try {
            Minecraft.m_91087_().m_91152_(ReportScreen.open());
        } catch (Throwable t) {
            // The report is also on disk even when the screen fails to open.
            CheckEngine.LOGGER.error("Check Engine: couldn't show the report, it's in checkengine/scan-report.txt", t);
        }
    }

    /** Catches clicks on chat links that run /cereport. */
    @SubscribeEvent
    public static void onChatClick(ScreenEvent.MouseButtonPressed.Pre event) {
        try {
            if (!(event.getScreen() instanceof ChatScreen chat)) {
                return;
            }
            Style style = Minecraft.m_91087_().f_91065_.m_93076_()
                    .m_93800_(event.getMouseX(), event.getMouseY());
            // Only an exact run-command of "/cereport" is caught; other chat clicks pass through.
            if (style == null || style.m_131182_() == null
                    || style.m_131182_().m_130622_() != ClickEvent.Action.RUN_COMMAND
                    || !"/cereport".equals(style.m_131182_().m_130623_())) {
                return;
            }
            openReport = true; // swap in tick, not mid-render/input
            // Cancelled so the normal click handling doesn't also act on it.
            event.setCanceled(true);
        } catch (Throwable t) {
            CheckEngine.LOGGER.error("Check Engine: couldn't open the report", t);
        }
    }
}
