package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.LaunchHistory;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.Quiet;
import com.pelvito.checkengine.core.scan.StartupTimes;
import com.pelvito.checkengine.core.scan.TitleButtonState;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.core.ui.Placement;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.ui.FadeButton;
import com.pelvito.checkengine.ui.TitleButton;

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

/**
 * The shortcut button on the title screen. It opens the hub; it never decides
 * anything itself, it just shows the right lamp and tooltip for the state the
 * startup scan left in the output folder.
 */
public final class TitleButtons {

	private TitleButtons() {}

	private static final List<String> ANCHORS = List.of(
			"options.accessibility", "narrator.button.accessibility",
			"options.language", "narrator.button.language");

	private static FadeButton button;
	private static TitleButtonState state;
	private static boolean crashed;
	private static long crashedReadAt;
	private static long crashStamp;
	// Whether the button can afford the optional text label next to its icon.
	private static boolean caption = true;
	// Where we believe the button should sit, and an anchor to keep an eye on: if
	// a menu mod hides that widget or moves it, the spot we picked may now be
	// covered, so we re-place ourselves for a while after open. A one-time layout
	// is not trusted forever.
	private static AbstractWidget anchor;
	private static int placedX;
	private static int placedY;
	private static int anchorX;
	private static int anchorY;
	private static int checks;

	public static void init(Screen screen, List<?> widgets,
			Consumer<AbstractWidget> add, boolean crashUnseen) {
		// Reset on every init, so a screen that is not the title screen, or a suppressed button,
		// leaves render with nothing to draw until the next title screen.
		button = null;
		anchor = null;
		state = null;
		if (!(screen instanceof TitleScreen)) return;
		var ce = BootCheck.outputFolder();
		// No button when the quiet setting hides it or a Strip Mine pass is running.
		if (!Quiet.titleButton(ce, ce.getParent()) || StripMine.running(ce) != null) return;
		state = state(crashUnseen);
		// The stamp and the crashed flag are read together, and crashedReadAt is set, so render's
		// once-a-second re-check starts from this reading.
		crashStamp = CrashDoctor.crashFolderStamp(ce.getParent());
		crashed = CrashDoctor.crashedSinceItWorked(ce.getParent(), ce);
		crashedReadAt = System.currentTimeMillis();
		var spot = spot(screen, widgets, ce.getParent());
		CheckEngine.LOGGER.info("Check Engine: title button ({}x{} screen): {}", screen.width, screen.height, TitleButton.note());
		// The placement note is logged even when no spot was found; then no button is added.
		if (spot == null) return;
		caption = TitleButton.caption();
		button = new FadeButton(spot.x(), spot.y(), TitleButton.SIZE, TitleButton.SIZE, Component.literal(""),
				b -> Minecraft.getInstance().setScreen(HubScreen.open(screen)));
		button.setTooltip(Tooltip.create(Component.literal(tooltip(state, crashed))));
		TitleButton.identify(button, "checkengine_title_button");
		anchor = TitleButton.anchor();
		// The anchor's position is saved so settle can tell when it has moved.
		if (anchor != null) { anchorX = anchor.getX(); anchorY = anchor.getY(); }
		placedX = spot.x(); placedY = spot.y();
		// Each title screen gets a fresh window of CHECK_FRAMES verification frames.
		checks = 0;
		add.accept(button);
	}

	/**
	 * Where the button goes. An explicit position always wins; the default,
	 * auto, places it beside the accessibility or language button and falls
	 * back to the bottom-left corner.
	 */
	private static Placement.Box spot(Screen screen, List<?> widgets, Path game) {
		var pref = PackInfo.titleButtonPos(game);
		if (!pref.equalsIgnoreCase("auto")) {
			return TitleButton.corner(widgets, pref, screen.width, screen.height);
		}
		var best = TitleButton.place(widgets, ANCHORS, screen.width, screen.height);
		return best != null ? best : TitleButton.corner(widgets, "bottom_left", screen.width, screen.height);
	}

	public static void render(Screen screen, GuiGraphics g) {
		if (!(screen instanceof TitleScreen) || button == null || state == null
				|| !screen.children().contains(button) || !TitleButton.shown(button)) return;
		settle(screen);
		if (button.fade() < 0.5f) return; // still fading in; wait until we can read it
		var f = Minecraft.getInstance().font;
		// Re-check the crash folder once a second, so a crash that lands while the
		// menu is already open still turns the lamp before you click in, and a
		// crash that has been dealt with lets the lamp settle back.
		if (System.currentTimeMillis() - crashedReadAt > 1000) {
			crashedReadAt = System.currentTimeMillis();
			var s = CrashDoctor.crashFolderStamp(BootCheck.outputFolder().getParent());
			// Starts from the current value, so the crash folder is only re-evaluated when its
			// stamp has changed.
			var c = crashed;
			if (s != crashStamp) {
				crashStamp = s;
				c = CrashDoctor.crashedSinceItWorked(BootCheck.outputFolder().getParent(), BootCheck.outputFolder());
			}
			// The tooltip is rebuilt only when the crashed flag actually flips.
			if (c != crashed) {
				crashed = c;
				button.setTooltip(Tooltip.create(Component.literal(tooltip(state, crashed))));
			}
		}
		var lampState = state.lamp(crashed);
		var red = lampState == TitleButtonState.Lamp.RED;
		var amber = lampState == TitleButtonState.Lamp.AMBER;
		var lamp = red ? DashScreen.RED : amber ? DashScreen.AMBER : DashScreen.GREEN;
		TitleButton.draw(g, f, button.getX(), button.getY(), lamp,
				caption ? state.caption() + (state.showsAlert(crashed) ? " !" : "") : "",
				0xFF000000 | (red ? Kit.RED : amber ? Kit.AMBER : Kit.TEXT));
	}

	private static final int CHECK_FRAMES = 60;

	/**
	 * Keep the button clear of the rest of the menu for a window of frames after
	 * open: if the anchor we picked vanished or shifted, or other widgets have
	 * since laid out across our spot, re-place ourselves once and stop checking.
	 */
	private static void settle(Screen screen) {
		// Without an anchor there is nothing to watch. settle runs before the fade check, so every
		// shown frame counts: about one second at 60 fps.
		if (anchor == null || checks >= CHECK_FRAMES) return;
		checks++;
		// Something else already moved the button; leave it where it is.
		if (button.getX() != placedX || button.getY() != placedY) {
			checks = CHECK_FRAMES;
			return;
		}
		var others = new ArrayList<Object>(screen.children());
		// Without this the button would always count as covering itself.
		others.remove(button);
		// A hidden or relocated anchor, OR any menu widget painted across our
		// spot, means that slot is no longer safe to keep.
		var hidden = !TitleButton.shown(anchor);
		var moved = anchor.getX() != anchorX || anchor.getY() != anchorY;
		if (!hidden && !moved && !covers(others)) return;

		checks = CHECK_FRAMES; // re-place once, then stop verifying
		// A hidden anchor goes straight to the bottom-left corner instead of trying the anchors
		// again.
		var spot = hidden ? null : TitleButton.place(others, ANCHORS, screen.width, screen.height);
		if (spot == null) spot = TitleButton.corner(others, "bottom_left", screen.width, screen.height);
		CheckEngine.LOGGER.info("Check Engine: title button: a menu mod {} the button beside it, {}",
				hidden ? "hid" : moved ? "moved" : "laid out widgets over", TitleButton.note());
		// The caption flag is only refreshed when the button really moves.
		if (spot == null) return; // no free spot left at all; it stays put
		button.setX(spot.x());
		button.setY(spot.y());
		caption = TitleButton.caption();
	}

	/**
	 * Whether any other shown widget overlaps the button's footprint, including
	 * its caption when one is shown.
	 */
	private static boolean covers(List<Object> others) {
		// The footprint is 20 by 20, widened to 54 when a caption is drawn. The comparisons are
		// strict, so touching edges do not overlap: a captioned button at x=100 spans up to 154,
		// and a widget starting at x=154 is clear.
		int w = TitleButton.SIZE + (caption ? TitleButton.CAPTION : 0);
		for (Object c : others) {
			if (c instanceof AbstractWidget o && TitleButton.shown(o)
					&& o.getX() < button.getX() + w && button.getX() < o.getX() + o.getWidth()
					&& o.getY() < button.getY() + TitleButton.SIZE && button.getY() < o.getY() + o.getHeight()) return true;
		}
		return false;
	}

	private static String tooltip(TitleButtonState s, boolean crashed) {
		var sb = new StringBuilder("Check Engine");
		if (crashed) sb.append('\n').append(Component.translatable("checkengine.title.crashed").getString());
		// An empty time leaves out the last-start line.
		if (!s.time().isEmpty())
			sb.append('\n').append(Component.translatable("checkengine.title.last_start", s.time()).getString());
		if (s.slower()) sb.append('\n').append(Component.translatable("checkengine.title.slower").getString());
		if (s.showsAlert(crashed)) sb.append('\n').append(Component.translatable("checkengine.title.alert").getString());
		sb.append('\n').append(Component.translatable("checkengine.title.open").getString());
		return sb.toString();
	}

	/** Derived from the cached report, the startup times and the launch history. */
	static TitleButtonState state(boolean crashUnseen) {
		var ce = BootCheck.outputFolder();
		int warn = 0, err = 0;
		var report = BootCheck.ready();
		if (report != null) {
			// Counts only findings that survive the pack's visibility filter and the quiet filter.
			// Anything that is not an ERROR counts as a warning.
			for (var f : Quiet.toShow(ce, PackInfo.load(ce.getParent()).visible(BootCheck.worthShowing(report)))) {
				if (f.severity() == Finding.Severity.ERROR) err++; else warn++;
			}
		}
		var times = StartupTimes.load(ce);
		boolean slower = LaunchHistory.slower(LaunchHistory.load(ce)) != null;
		// -1 stands for no recorded startup time.
		return TitleButtonState.of(times == null ? -1 : times.totalMs(), slower, warn, err, crashUnseen,
				Quiet.onlyWhenItBreaks(ce));
	}

	/**
	 * Toast text for a startup that ran slower than recent ones, given once, or
	 * null. Silent in quiet mode (only-when-it-breaks), during an active Strip
	 * Mine pass, or for a pack that marked itself quiet.
	 */
	public static String slowerNotice() {
		var ce = BootCheck.outputFolder();
		// Each check returns before noticeOnce is reached, so a suppressed notice does not use up
		// its one showing.
		if (Quiet.onlyWhenItBreaks(ce)) return null;
		if (StripMine.running(ce) != null) return null;
		if (PackInfo.load(ce.getParent()).quiet()) return null;
		var s = LaunchHistory.noticeOnce(ce);
		return s == null ? null : s.toastText();
	}
}
