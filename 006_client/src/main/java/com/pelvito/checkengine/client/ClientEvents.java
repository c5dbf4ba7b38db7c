package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.StartupTimer;
import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.strip.StripMine;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ModMismatchDisconnectedScreen;

/**
 * Our share of the client: replaces the mod-mismatch screen and, on the first title screen,
 * puts the check's screens in front of it when there is something to say. If there is
 * nothing to say, the title screen opens unchanged.
 *
 * <p>Nothing here is allowed to keep the title screen from appearing. A screen that cannot
 * open is logged and passed over.</p>
 */
@EventBusSubscriber(modid = "checkengine", value = Dist.CLIENT)
public final class ClientEvents {

    /**
     * Set by the first title screen of the process and never cleared, so the launch is recorded
     * and the everyday screens are offered only once per run.
     */
    private static boolean checked;

    private ClientEvents() {}

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Throwable is caught rather than Exception, so even an error here still lets the title
        // screen open.
        try {
            opening(event);
        } catch (Throwable t) {
            // A failure here is logged and the screen that was opening is left as it was.
            CheckEngine.LOGGER.error("Check Engine: couldn't show its screen, carrying on without it", t);
        }
    }

    private static void opening(ScreenEvent.Opening event) {
        // The strip-mine screens may ask for this screen to be skipped entirely.
        if (StripMineScreens.skipWarnings(event.getNewScreen())) {
            event.setCanceled(true);
            return;
        }

        // Replace the mod-mismatch screen with ours, unless ours is the one it is opening from.
        if (event.getNewScreen() instanceof ModMismatchDisconnectedScreen mismatch
                && !(event.getCurrentScreen() instanceof JoinMismatchScreen)) {
            Screen ours = JoinMismatchScreen.replace(mismatch);
            // A null replacement keeps the standard mismatch screen. Either way this returns
            // before the title-screen logic.
            if (ours != null) {
                event.setNewScreen(ours);
            }
            return;
        }

        if (!(event.getNewScreen() instanceof TitleScreen title)) return;

        boolean first = !checked;
        // This is set before the strip-mine check, so a title screen covered by a strip-mine
        // screen still uses up the first showing.
        checked = true;

        if (first) {
            // The first title screen marks the launch as successful.
            BootCheck.launchSucceeded();
            StartupTimer.finish(false);
        }

        // The strip-mine screens take precedence when they have something to show.
        Screen strip = StripMineScreens.onTitle(title, event.getCurrentScreen());
        if (strip != null) {
            event.setNewScreen(strip);
            return;
        }

        // The everyday screens only appear on the first title screen, and not while a strip-mine run is in progress.
        if (first && StripMine.running(BootCheck.outputFolder()) == null) {
            Report report = BootCheck.get();
            // With no crash and every screen present, they open as world removal, pack update,
            // pack notes, then the title screen.
            Screen then = title;
            if (report != null) {
                // Pack notes are loaded from the folder above the output folder.
                List<Finding> notes = PackInfo.load(BootCheck.outputFolder().getParent())
                        .visible(BootCheck.worthShowing(report));
                if (!notes.isEmpty() && !BootWarningScreen.dismissed(notes)) {
                    then = new BootWarningScreen(title, notes);
                }
            }
            // Each screen is stacked on top of the previous one, so the last one added opens first.
            CrashDoctor.LastCrash crash = BootCheck.lastCrash();
            // A crash hides the update and world-removal screens. Only the crash screen is stacked
            // over any pack notes. Without a report, the crash screen sits directly over the
            // title.
            if (crash == null && report != null) {
                Screen updated = PackUpdatedScreen.of(then, report.changes());
                if (updated != null) {
                    then = updated;
                }
            }
            if (crash == null && report != null) {
                Screen worlds = SafeRemoveScreen.of(then, BootCheck.worldsUsingRemovedMods(), report.changes());
                if (worlds != null) {
                    then = worlds;
                }
            }
            if (crash != null) {
                // When there is a report, the crash carries the report's mod changes with it.
                then = new CrashDoctorScreen(then, report == null ? crash : crash.withChanges(report.changes()));
            }
            // This is an identity check, so the event changes only when at least one screen was
            // stacked over the title screen.
            if (then != title) {
                event.setNewScreen(then);
            }
        }
    }
}
