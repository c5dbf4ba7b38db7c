/*
 * Adds a lamp button to the title screen that opens the hub screen, and draws its light and
 * caption every frame. init runs when a screen is set up: it clears the last button, stops unless
 * this is the title screen, the title-button setting is on and StripMine.running reports no run,
 * then works out the state, crash flag and position and hands the button to the add callback.
 * render uses the static fields init filled, lets settle re-place the button in the first frames,
 * polls the crash folder about once a second and draws the lamp. Every value lives in static
 * fields, so init must run before render for each title screen.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.LaunchHistory;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.Quiet;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.scan.StartupTimes;
import com.pelvito.checkengine.core.scan.TitleButtonState;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.core.ui.Placement;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;
import com.pelvito.checkengine.ui.FadeButton;
import com.pelvito.checkengine.ui.TitleButton;
import com.pelvito.checkengine.ui.UanColors;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class TitleButtons {

    /**
     * Names that TitleButton.place looks for among the widgets when placing the button; the same
     * list is used again when settle re-places it.
     */
    private static final List<String> ANCHORS = List.of(
            "options.accessibility", "narrator.button.accessibility",
            "options.language", "narrator.button.language");

    /**
     * Null whenever init added no button, which makes render and settle do nothing.
     */
    private static FadeButton button;
    private static TitleButtonState state;
    private static boolean crashed;
    private static long crashedReadAt;
    /**
     * Crash folder stamp from the last read; render re-runs the costlier crashedSinceItWorked
     * check only when this changes.
     */
    private static long crashStamp;
    /**
     * Whether the caption is drawn and counted in the overlap width; refreshed from
     * TitleButton.caption after every placement.
     */
    private static boolean caption = true;
    private static AbstractWidget anchor;
    /**
     * Where init put the button and where its anchor stood then; settle compares both against live
     * positions.
     */
    private static int placedX;
    private static int placedY;
    private static int anchorX;
    private static int anchorY;
    /**
     * Frames settle has checked so far; reaching CHECK_FRAMES, or being set to it, ends the
     * checks.
     */
    private static int checks;
    private static final int CHECK_FRAMES = 60;

    private TitleButtons() {}

    /**
     * The fields are cleared before the screen check, so opening any other screen drops the old
     * button and render stops drawing it.
     */
    public static void init(Screen screen, List<?> widgets, Consumer<AbstractWidget> add, boolean crashUnseen) {
        button = null;
        anchor = null;
        state = null;
        if (!(screen instanceof TitleScreen)) return;
        Path ce = BootCheck.outputFolder();
        if (!Quiet.titleButton(ce, ce.getParent()) || StripMine.running(ce) != null) return;

        state = state(crashUnseen);
        // The stamp is taken together with the crash flag so the first poll in render has a
        // baseline to compare against.
        crashStamp = CrashDoctor.crashFolderStamp(ce.getParent());
        crashed = CrashDoctor.crashedSinceItWorked(ce.getParent(), ce);
        crashedReadAt = System.currentTimeMillis();
        Placement.Box spot = spot(screen, widgets, ce.getParent());
        CheckEngine.LOGGER.info("Check Engine: title button ({}x{} screen): {}",
                screen.f_96543_, screen.f_96544_, TitleButton.note());
        // The log line above is written even when no spot was found; without a spot no button is
        // added.
        if (spot == null) return;
        caption = TitleButton.caption();
        button = new FadeButton(spot.x(), spot.y(), TitleButton.SIZE, TitleButton.SIZE, Component.m_237113_(""),
                b -> Minecraft.m_91087_().m_91152_(HubScreen.open(screen)));
        button.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip(state, crashed))));
        TitleButton.identify(button, "checkengine_title_button");
        anchor = TitleButton.anchor();
        // Anchor coordinates are recorded only when TitleButton.anchor gives one; with no anchor
        // settle returns at once.
        if (anchor != null) { anchorX = anchor.m_252754_(); anchorY = anchor.m_252907_(); }
        placedX = spot.x();
        placedY = spot.y();
        // Resets the frame count so a fresh title screen gets its full 60 frames of checks.
        checks = 0;
        add.accept(button);
    }

    /**
     * Any position other than "auto" (case ignored) is passed as a corner name; "auto" tries
     * beside the anchors and falls back to the bottom_left corner, and null comes back only if the
     * corner lookup also fails.
     */
    private static Placement.Box spot(Screen screen, List<?> widgets, Path game) {
        String pos = PackInfo.titleButtonPos(game);
        if (!pos.equalsIgnoreCase("auto")) return TitleButton.corner(widgets, pos, screen.f_96543_, screen.f_96544_);
        Placement.Box spot = TitleButton.place(widgets, ANCHORS, screen.f_96543_, screen.f_96544_);
        return spot != null ? spot : TitleButton.corner(widgets, "bottom_left", screen.f_96543_, screen.f_96544_);
    }

    public static void render(Screen screen, GuiGraphics g) {
        // Also skips drawing if the button has left the screen's widget list or TitleButton.shown
        // reports it hidden.
        if (!(screen instanceof TitleScreen) || button == null || state == null
                || !screen.m_6702_().contains(button) || !TitleButton.shown(button)) return;
        settle(screen);
        // Settling still runs during the fade-in, but no lamp or caption is drawn until the fade
        // reaches 0.5.
        if (button.fade() < 0.5f) return;
        // Re-read the crash state at most once a second
        if (System.currentTimeMillis() - crashedReadAt > 1000) {
            crashedReadAt = System.currentTimeMillis();
            long stamp = CrashDoctor.crashFolderStamp(BootCheck.outputFolder().getParent());
            // With an unchanged stamp, now keeps the old flag, so neither the crash check nor the
            // tooltip rebuild runs.
            boolean now = crashed;
            if (stamp != crashStamp) {
                crashStamp = stamp;
                now = CrashDoctor.crashedSinceItWorked(BootCheck.outputFolder().getParent(), BootCheck.outputFolder());
            }
            if (now != crashed) {
                crashed = now;
                button.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip(state, crashed))));
            }
        }
        TitleButtonState.Lamp light = state.lamp(crashed);
        boolean red = light == TitleButtonState.Lamp.RED;
        boolean amber = light == TitleButtonState.Lamp.AMBER;
        // RED and AMBER lamps take their own colours; any other lamp shows green.
        int lamp = red ? UanColors.RED : amber ? UanColors.AMBER : UanColors.GREEN;
        // Caption is the state's caption plus " !" when an alert shows, or empty with captions
        // off; the alpha bits are ORed in so the text colour is fully opaque.
        TitleButton.draw(g, Minecraft.m_91087_().f_91062_, button.m_252754_(), button.m_252907_(),
                lamp, caption ? state.caption() + (state.showsAlert(crashed) ? " !" : "") : "",
                0xFF000000 | (red ? Kit.RED : amber ? Kit.AMBER : Kit.TEXT));
    }

    // For the first frames, moves the button if another menu mod hid or moved its anchor or covered it
    private static void settle(Screen screen) {
        // Does nothing without an anchor or once 60 frames have been checked.
        if (anchor == null || checks >= CHECK_FRAMES) return;
        checks++;
        // If something else has already moved the button since it was placed, checking stops and
        // the button is left alone.
        if (button.m_252754_() != placedX || button.m_252907_() != placedY) { checks = CHECK_FRAMES; return; }

        // A copy, so taking the button out doesn't touch the screen's own list.
        List<Object> others = new ArrayList<>(screen.m_6702_());
        others.remove(button);

        boolean hidden = !TitleButton.shown(anchor);
        boolean moved = anchor.m_252754_() != anchorX || anchor.m_252907_() != anchorY;
        if (!hidden && !moved && !covers(others)) return;
        // From here on the button is re-placed at most once per init.
        checks = CHECK_FRAMES;

        // A hidden anchor goes straight to the corner; otherwise placement is tried again without
        // the button among the widgets.
        Placement.Box spot = hidden ? null
                : TitleButton.place(others, ANCHORS, screen.f_96543_, screen.f_96544_);
        if (spot == null) spot = TitleButton.corner(others, "bottom_left",
                screen.f_96543_, screen.f_96544_);
        CheckEngine.LOGGER.info("Check Engine: title button: a menu mod {} the button beside it, {}",
                hidden ? "hid" : moved ? "moved" : "laid out widgets over", TitleButton.note());
        // When no spot is found the button stays where it was.
        if (spot == null) return;
        button.m_252865_(spot.x());
        button.m_253211_(spot.y());
        caption = TitleButton.caption();
    }

    // Whether a shown widget overlaps the button and its caption
    private static boolean covers(List<Object> others) {
        // The caption's width is added only while captions are on, so a hidden caption makes the
        // test area square.
        int w = TitleButton.SIZE + (caption ? TitleButton.CAPTION : 0);
        for (Object o : others) {
            if (!(o instanceof AbstractWidget x)) continue;
            if (!TitleButton.shown(x)) continue;
            // Overlap needs strict overlap on both axes; a widget whose edge only touches the
            // button's edge doesn't count.
            if (x.m_252754_() < button.m_252754_() + w && button.m_252754_() < x.m_252754_() + x.m_5711_()
                    && x.m_252907_() < button.m_252907_() + TitleButton.SIZE && button.m_252907_() < x.m_252907_() + x.m_93694_()) return true;
        }
        return false;
    }

    /**
     * Lines are joined with newlines; e.g. not crashed, empty time, slower and no alert gives
     * "Check Engine", the slower line, then the open line.
     */
    private static String tooltip(TitleButtonState s, boolean crashed) {
        StringBuilder sb = new StringBuilder("Check Engine");
        if (crashed) sb.append('\n').append(Component.m_237115_("checkengine.title.crashed").getString());
        if (!s.time().isEmpty()) sb.append('\n')
                .append(Component.m_237110_("checkengine.title.last_start", s.time()).getString());
        if (s.slower()) sb.append('\n').append(Component.m_237115_("checkengine.title.slower").getString());
        if (s.showsAlert(crashed)) sb.append('\n').append(Component.m_237115_("checkengine.title.alert").getString());
        return sb.append('\n').append(Component.m_237115_("checkengine.title.open").getString()).toString();
    }

    /**
     * Unseen findings are those worthShowing keeps, the pack leaves visible and Quiet.toShow
     * passes; ERROR counts as a problem and every other severity as a warning, with both at 0 when
     * no report is ready.
     */
    static TitleButtonState state(boolean crashUnseen) {
        Path ce = BootCheck.outputFolder();
        Report report = BootCheck.ready();
        int warnings = 0;
        int problems = 0;
        if (report != null) {
            List<Finding> unseen = Quiet.toShow(ce,
                    PackInfo.load(ce.getParent()).visible(BootCheck.worthShowing(report)));
            for (Finding f : unseen) {
                if (f.severity() == Finding.Severity.ERROR) problems++;
                else warnings++;
            }
        }
        StartupTimes.Data data = StartupTimes.load(ce);
        boolean slower = LaunchHistory.slower(LaunchHistory.load(ce)) != null;
        // A missing startup-time record is passed as -1.
        return TitleButtonState.of(data == null ? -1L : data.totalMs(), slower,
                warnings, problems, crashUnseen, Quiet.onlyWhenItBreaks(ce));
    }

    public static String slowerNotice() {
        Path ce = BootCheck.outputFolder();
        // No notice while only-when-it-breaks is set, a StripMine run is reported or the pack is
        // quiet; otherwise the text of LaunchHistory.noticeOnce's result, or null if it has none.
        if (Quiet.onlyWhenItBreaks(ce) || StripMine.running(ce) != null
                || PackInfo.load(ce.getParent()).quiet()) return null;
        LaunchHistory.Slower s = LaunchHistory.noticeOnce(ce);
        return s == null ? null : s.toastText();
    }
}
