package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.forge.CheckEngine;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The Check Engine window: a dashboard-style card with a blinking lamp, the
 * headline, an optional code box, scrollable colour-coded sections and a
 * row of buttons.
 */
public class DashScreen extends Screen {

	// The lamp colours; red and amber get the hazard-stripe header.
	static final int RED = 0xFFFF4B3E;
	static final int AMBER = 0xFFFF9A1F;
	static final int GREEN = 0xFF3DDC4A;
	static final int BLUE = 0xFF3B82F6;

	static final int GREY = 0xFF9A9CA3;
	private static final ResourceLocation LOGO =
			new ResourceLocation("checkengine", "textures/gui/lamp.png");
	private static final ResourceLocation UAN =
			new ResourceLocation("checkengine", "textures/gui/uan.png");

	/** Drawing height of one wrapped text row. */
	private static final int LINE = 10;

	/**
	 * STRONG text is drawn bold and DIM text in GREY; TEXT is plain.
	 */
	enum Style {STRONG, TEXT, DIM}

	record Line(String text, Style style) {
		static Line strong(String t) {
			return new Line(t, Style.STRONG);
		}

		static Line text(String t) {
			return new Line(t, Style.TEXT);
		}

		static Line dim(String t) {
			return new Line(t, Style.DIM);
		}
	}

	/**
	 * The icon is centred on a 10-pixel badge, so it should stay short; tone colours the badge and
	 * the bold title.
	 */
	record Section(String title, int tone, String icon, List<Line> lines) {
	}

	/**
	 * A null tip means no tooltip. Primaries are bold, at least 70 wide and placed from the left;
	 * the others are at least 50 wide and right-aligned.
	 */
	record Btn(String label, Runnable run, boolean primary, String tip) {
		Btn(String label, Runnable run, boolean primary) {
			this(label, run, primary, null);
		}
	}

	private final int tone;
	private final String headline;
	private final String code;
	private final String codeLabel;
	private final List<Section> sections;
	private final List<Btn> buttons;
	private final Runnable escape;

	private int cardX;
	private int cardY;
	private int cardW;
	private int cardH;
	/** How many rows the button bar takes (reserved space for panels above). */
	private int buttonRows = 1;
	private int contentHeight;
	private int scroll;
	/** Whether the "More..." list is open. */
	private boolean moreOpen;

	/**
	 * The lists are kept as passed; row() copies buttons before adding to it.
	 */
	DashScreen(int tone, String headline, String code, String codeLabel,
			List<Section> sections, List<Btn> buttons, Runnable escape) {
		super(Component.m_237113_(headline));
		this.tone = tone;
		this.headline = headline;
		this.code = code;
		this.codeLabel = codeLabel;
		this.sections = sections;
		this.buttons = buttons;
		this.escape = escape;
	}

	/** Usable width of the text column (padding each side plus the scrollbar). */
	private int textWidth() {
		// Text starts 30 in from the left edge, so this leaves 10 on the right, where the
		// scrollbar sits.
		return cardW - 40;
	}

	/** A line wrapped to fit the column, styled bold/normal. */
	private List<FormattedCharSequence> wrap(Line l) {
		var c = Component.m_237113_(l.text())
				.m_130940_(l.style() == Style.STRONG ? ChatFormatting.BOLD : ChatFormatting.RESET);
		return this.f_96547_.m_92923_(c, textWidth());
	}

	/**
	 * Must match the drawing in card(): 20 for the title band, LINE per wrapped row, then 4. For
	 * example, two one-row lines give 20 + 20 + 4 = 44.
	 */
	private int sectionHeight(Section s) {
		int h = 20;
		for (Line l : s.lines()) h += wrap(l).size() * LINE;
		return h + 4;
	}

	/**
	 * Lays out the card and adds the buttons; row() reads moreOpen here, so the layout has to run
	 * again whenever that flag changes.
	 */
	@Override
	protected void m_7856_() {
		// 72% of f_96543_, held to 320..400 but never wider than f_96543_ - 16: 480 gives 345, 400
		// gives 320, 300 gives 284.
		this.cardW = Math.min(this.f_96543_ - 16, Math.max(320, Math.min(400, (int) (this.f_96543_ * 0.72))));
		this.cardX = (this.f_96543_ - this.cardW) / 2;

		int content = 0;
		// The 5 matches the gap card() leaves after each panel.
		for (Section s : this.sections) content += sectionHeight(s) + 5;

		List<Btn> row = row();
		// A 12 margin each side and 6 between buttons.
		int avail = this.cardW - 24;
		// The primaries wrap onto more rows until they fit the card...
		var rows = new ArrayList<List<Btn>>();
		var line = new ArrayList<Btn>();
		int lineW = 0;
		for (Btn b : row) {
			if (!b.primary()) continue;
			int w = buttonWidth(b);
			if (!line.isEmpty() && lineW + 6 + w > avail) {
				rows.add(line);
				line = new ArrayList<>();
				lineW = 0;
			}
			lineW += (line.isEmpty() ? 0 : 6) + w;
			line.add(b);
		}
		// Added even when empty, so buttonRows is at least 1 when there are no primaries.
		rows.add(line);
		// ...and the smalls get a row of their own if they can't keep up.
		int smallW = rowWidth(row.stream().filter(b -> !b.primary()).toList());
		// The smalls need 12 clear of the last primary row; with no primaries they always share
		// its y.
		boolean smallOwnRow = smallW > 0 && !line.isEmpty() && lineW + 12 + smallW > avail;
		this.buttonRows = rows.size() + (smallOwnRow ? 1 : 0);
		this.contentHeight = content;

		// At this height maxScroll() is exactly 0. When f_96544_ - 12 is smaller, the difference
		// becomes the scroll range.
		int idealH = 50 + content + 2 + 28 + 16 + (this.buttonRows - 1) * 24;
		this.cardH = Math.min(this.f_96544_ - 12, idealH);
		// The height cap already leaves at least 6 above and below.
		this.cardY = Math.max(6, (this.f_96544_ - this.cardH) / 2);

		// The first button row sits 25 above the 16-high footer and moves up 24 per extra row;
		// panelsBottom() stops 5 above it.
		int y = this.cardY + this.cardH - 16 - 25 - (this.buttonRows - 1) * 24;
		for (int i = 0; i < rows.size(); i++) {
			int x = this.cardX + 12;
			for (Btn b : rows.get(i)) {
				int w = buttonWidth(b);
				m_142416_(button(b, x, y, w));
				x += w + 6;
			}
			// y ends on the last primary row, where the smalls go unless they need a row of their
			// own.
			if (i < rows.size() - 1) y += 24;
		}
		if (smallOwnRow) y += 24;
		// The smalls sit under the primaries, hard to the right.
		int right = this.cardX + this.cardW - 12;
		var small = row.stream().filter(b -> !b.primary()).toList();
		// Placed from the right end backwards, so they still read in list order from left to
		// right.
		for (int i = small.size() - 1; i >= 0; i--) {
			Btn b = small.get(i);
			int w = buttonWidth(b);
			right -= w;
			m_142416_(button(b, right, y, w));
			right -= 5;
		}
	}

	/**
	 * The buttons for this open, plus a "Get help" button when the pack
	 * names a support link: all of them, or - when there are too many for
	 * the card - the primaries that fit plus a "More..." that lists the rest.
	 */
	private List<Btn> row() {
		var buttons = new ArrayList<>(this.buttons);
		// Loaded on every layout pass; a null link adds no button.
		String help = PackInfo.load(FMLPaths.GAMEDIR.get()).supportLink();
		if (help != null) {
			buttons.add(new Btn("Get help",
					() -> net.minecraft.Util.m_137581_().m_137646_(help),
					false, help));
		}
		var primary = new ArrayList<>(buttons.stream().filter(Btn::primary).toList());
		var small = new ArrayList<>(buttons.stream().filter(b -> !b.primary()).toList());
		// Primaries that don't fit beside a "More..." button move to the
		// front of the smalls. The More button's width is counted first,
		// or the check would pass for a row the More button then tips over.
		Btn moreButton = new Btn("More...", () -> {}, false);
		// At least one primary always stays, even if it alone overflows.
		while (primary.size() > 1
				&& rowWidth(primary) + 6 + buttonWidth(moreButton) > this.cardW - 24) {
			Btn last = primary.remove(primary.size() - 1);
			// Inserting at index 0 keeps moved primaries in their original order ahead of the
			// smalls: A,B,C,D losing D then C gives C,D,...
			small.add(0, new Btn(last.label(), last.run(), false, last.tip()));
		}
		boolean moved = primary.size() < buttons.stream().filter(Btn::primary).count();
		// Up to two smalls with nothing moved are shown as they are, in their original order.
		if (small.size() < 3 && !moved) return buttons;
		// Three or more smalls, or moved primaries, go behind "More...".
		List<Btn> out = new ArrayList<>();
		// When the list is open, the primaries are hidden; the listed buttons become primary so
		// the bar wraps them.
		if (!this.moreOpen) {
			// Closed: the primaries plus the "More..." button.
			out.addAll(primary);
			out.add(new Btn("More...", () -> {
				this.moreOpen = true;
				// The flag changes before m_232761_ because row() reads it.
				m_232761_();
			}, false));
		} else {
			// Open: the rest as full buttons, with a Back to close the list.
			small.forEach(b -> out.add(new Btn(b.label(), b.run(), true, b.tip())));
			out.add(new Btn("Back", () -> {
				this.moreOpen = false;
				m_232761_();
			}, false));
		}
		return out;
	}

	private int rowWidth(List<Btn> row) {
		int w = 0;
		for (Btn b : row) w += buttonWidth(b) + 6;
		// Widths plus 6 between; an empty list gives 0. For example, 70 and 50 give 126.
		return Math.max(0, w - 6);
	}

	private Button button(Btn b, int x, int y, int w) {
		// Every action goes through safely(); buttons are 20 high.
		var builder = Button.m_253074_(label(b), btn -> safely(b.run())).m_252987_(x, y, w, 20);
		if (b.tip() != null) builder.m_257505_(Tooltip.m_257550_(Component.m_237113_(b.tip())));
		return builder.m_253136_();
	}

	private Component label(Btn b) {
		return b.primary()
				? Component.m_237113_(b.label()).m_130940_(ChatFormatting.BOLD)
				: Component.m_237113_(b.label());
	}

	private int buttonWidth(Btn b) {
		// Label width plus 20 padding (minimum 70) for bold primaries, plus 14 (minimum 50) for
		// the rest.
		return b.primary()
				? Math.max(70, this.f_96547_.m_92852_(label(b)) + 20)
				: Math.max(50, this.f_96547_.m_92852_(label(b)) + 14);
	}

	private int panelsBottom() {
		// 5 above the first button row, since buttons use 25 where this uses 30.
		return this.cardY + this.cardH - 16 - 30 - (this.buttonRows - 1) * 24;
	}

	private int maxScroll() {
		// Content is drawn from cardY + 48 + 2, hence the +2; 0 when everything fits.
		return Math.max(0, this.contentHeight + 2 - (panelsBottom() - (this.cardY + 48)));
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
		if (maxScroll() == 0) return super.m_6050_(mouseX, mouseY, scrollY);
		// One notch moves 2 rows (20 px), and a positive scrollY scrolls up; the result is kept
		// within 0..maxScroll().
		this.scroll = Math.max(0, Math.min(maxScroll(), this.scroll - (int) (scrollY * LINE * 2)));
		return true;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		m_280273_(g); // backdrop
		card(g);
		// super draws the buttons and their hover tooltips on top.
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	private void card(GuiGraphics g) {
		int x = this.cardX;
		int y = this.cardY;
		int w = this.cardW;
		int h = this.cardH;

		// Thin outer rim around a vertical gradient fill.
		g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF34363B);
		g.m_280024_(x, y, x + w, y + h, 0xFF232428, 0xFF131416);
		// Faint vertical lines so the flat fill has texture.
		for (int i = 0; i < w; i += 3) {
			g.m_280509_(x + i, y, x + i + 1, y + h, 0x07FFFFFF);
		}

		// Compared exactly with RED and AMBER; any other value gets the thin 2-pixel bar.
		boolean warning = this.tone == RED || this.tone == AMBER;
		if (warning) {
			// Hazard-stripe header: angled bands in the tone color.
			g.m_280509_(x, y, x + w, y + 4, 0xFF141414);
			for (int row = 0; row < 4; row++) {
				for (int sx = -8; sx < w; sx += 12) {
					// Each of the 4 rows shifts the bands one pixel left, which makes diagonals:
					// 6-wide bands every 12, clipped to the card. Starting at -8 lets a band enter
					// at the left edge.
					int a = Math.max(0, sx + (3 - row));
					int b = Math.min(w, sx + (3 - row) + 6);
					if (b > a) g.m_280509_(x + a, y + row, x + b, y + row + 1, this.tone);
				}
			}
		} else {
			g.m_280509_(x, y, x + w, y + 2, this.tone);
		}

		// Lamp: two sheet cells per tone (lit and unlit), switching every 550 ms.
		int lx = x + 12;
		int ly = y + 12;
		long cycle = net.minecraft.Util.m_137550_() / 550L;
		boolean on = (cycle % 2) == 0L;
		// Cell pairs are RED 0, AMBER 1, GREEN 2, BLUE 3 and anything else 4, lit even and unlit
		// odd. AMBER unlit is cell 3, u = 384 on the 1280-wide sheet.
		int sheet = (this.tone == RED ? 0 : this.tone == AMBER ? 1 : this.tone == GREEN ? 2
				: this.tone == BLUE ? 3 : 4) * 2 + (on ? 0 : 1);
		RenderSystem.enableBlend();
		g.m_280411_(LOGO, lx - 6, ly - 6, 44, 44, sheet * 128, 0, 128, 128, 1280, 128);
		RenderSystem.disableBlend();

		g.m_280430_(this.f_96547_, Component.m_237113_("CHECK ENGINE").m_130940_(ChatFormatting.BOLD), x + 54, y + 14, 0xFFE8E8EA);
		g.m_280430_(this.f_96547_, Component.m_237113_(this.headline).m_130940_(ChatFormatting.BOLD), x + 54, y + 27, this.tone);

		// Code box, right of the title, when there is a code.
		if (this.code != null) {
			// 6 padding each side; the box's right edge sits 12 in from the card edge.
			int cw = this.f_96547_.m_92895_(this.code) + 12;
			int cx = x + w - 12 - cw;
			g.m_280509_(cx - 1, y + 11, cx + cw + 1, y + 27, 0xFF33353A);
			g.m_280509_(cx, y + 12, cx + cw, y + 26, 0xFF0A0B0C);
			g.m_280056_(this.f_96547_, this.code, cx + 6, y + 15, this.tone, false);
			if (this.codeLabel != null) {
				// Right-aligned to the same 12 margin, under the box.
				small(g, this.codeLabel, x + w - 12, y + 30, GREY, true);
			}
		}

		int top = y + 48;
		int limit = panelsBottom();
		// Clamped again every frame because maxScroll() changes with the layout.
		this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));
		// Drawing is limited to top..limit until m_280618_; the two calls must stay paired.
		g.m_280588_(x, top, x + w, limit);
		int sy = top + 2 - this.scroll;
		for (Section s : this.sections) {
			int sh = sectionHeight(s);
			int bottom = sy + sh;
			// Draw only panels in view.
			if (bottom > top && sy < limit) {
				// Recessed control-panel plate with a drop shadow.
				g.m_280509_(x + 10, sy + 1, x + w - 10, bottom + 1, 0x60000000);
				g.m_280024_(x + 10, sy, x + w - 10, bottom, 0xFF26272B, 0xFF212226);
				g.m_280509_(x + 13, sy, x + w - 13, sy + 1, 0xFF34363B); // inner highlight
				badge(g, x + 16, sy + 6, s.tone(), s.icon());
				screw(g, x + w - 16, sy + 3);
				screw(g, x + w - 16, bottom - 5);
				g.m_280430_(this.f_96547_, Component.m_237113_(s.title()).m_130940_(ChatFormatting.BOLD), x + 30, sy + 7, s.tone());
				// sy + 20, the title band counted in sectionHeight().
				int ty = sy + 8 + LINE + 2;
				for (Line l : s.lines()) {
					int color = l.style() == Style.DIM ? GREY : 0xFFE8E8EA;
					for (FormattedCharSequence part : wrap(l)) {
						g.m_280648_(this.f_96547_, part, x + 30, ty, color);
						ty += LINE;
					}
				}
			}
			// Advances for skipped panels too, so later panels keep their positions.
			sy = bottom + 5;
		}
		g.m_280618_();

		// Slim scrollbar track, only while there's something to scroll.
		if (maxScroll() > 0) {
			int track = limit - top;
			// The thumb is sized by the visible share, minimum 12: track 100 with maxScroll 50
			// gives 66. maxScroll() > 0 here, so the division is defined.
			int thumb = Math.max(12, track * track / (track + maxScroll()));
			int ty = top + (track - thumb) * this.scroll / maxScroll();
			g.m_280509_(x + w - 6, top, x + w - 4, limit, 0xFF26272B);
			g.m_280509_(x + w - 6, ty, x + w - 4, ty + thumb, 0xFF6A6D74);
		}

		// Footer: the logo from textures/gui/uan.png and the name.
		int fy = y + h - 15;
		g.m_280509_(x, fy - 1, x + w, fy, 0xFF2A2C30);
		g.m_280509_(x, fy, x + w, y + h, 0xFF0F1012);
		g.m_280411_(UAN, x + 10, fy + 3, 9, 9, 0, 0, 32, 32, 32, 32);
		small(g, "Check Engine", x + 23, fy + 5, GREY, false);
	}

	/** A filled disc of {@code color} centered at cx,cy with the given radius. */
	private static void disc(GuiGraphics g, int cx, int cy, double r, int color) {
		int ri = (int) Math.ceil(r);
		for (int dy = -ri; dy < ri; dy++) {
			double yy = dy + 0.5;
			if (Math.abs(yy) > r) continue;
			int half = (int) Math.round(Math.sqrt(r * r - yy * yy));
			g.m_280509_(cx - half, cy + dy, cx + half, cy + dy + 1, color);
		}
	}

	/** Badge: a square with clipped corners in the tone, icon in its center. */
	private void badge(GuiGraphics g, int x, int y, int color, String icon) {
		// Two overlapping rectangles make the clipped corners.
		g.m_280509_(x + 1, y, x + 9, y + 10, color);
		g.m_280509_(x, y + 1, x + 10, y + 9, color);
		// Centred on the 10-wide badge: x + 5 minus half the icon width.
		g.m_280056_(this.f_96547_, icon, x + 5 - this.f_96547_.m_92895_(icon) / 2, y + 1, 0xFF111111, false);
	}

	/** Tiny screw head: metal rim around a dark recess. */
	private static void screw(GuiGraphics g, int x, int y) {
		g.m_280509_(x, y, x + 3, y + 3, 0xFF6A6D74);
		g.m_280509_(x + 1, y + 1, x + 2, y + 2, 0xFF2A2C30);
	}

	private void small(GuiGraphics g, String text, int x, int y, int color, boolean right) {
		// Translate before scaling so x and y stay unscaled; with right set, text drawn at -width
		// ends at x.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0);
		g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
		g.m_280056_(this.f_96547_, text, right ? -this.f_96547_.m_92895_(text) : 0, 0, color, false);
		g.m_280168_().m_85849_();
	}

	/** Half brightness, fully opaque. */
	private static int dim(int color) {
		return 0xFF000000 | ((color >> 1) & 0x7F7F7F);
	}

	@Override
	public void m_7379_() {
		// Only the escape action runs; the join-fix working screen passes a no-op.
		safely(this.escape);
	}

	@Override
	public boolean m_7043_() {
		return false; // doesn't pause the game
	}

	/** A panel's body built from plain text, one {@link Style#TEXT} line each. */
	static List<Line> lines(String... texts) {
		var out = new ArrayList<Line>();
		for (String t : texts) out.add(Line.text(t));
		return out;
	}

	/** Runs a button action, logging instead of crashing out of the frame. */
	private static void safely(Runnable action) {
		// Only RuntimeException is caught; Errors still propagate.
		try {
			action.run();
		} catch (RuntimeException e) {
			CheckEngine.LOGGER.warn("Check Engine: that button didn't work", e);
		}
	}
}
