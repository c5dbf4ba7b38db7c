package com.pelvito.checkengine.core.ui.kit;

import java.util.ArrayList;
import java.util.List;

/**
 * What a screen is made of: a header, tabs of blocks, and the bottom buttons, and how
 * they are laid out and drawn on a {@link Canvas}.
 *
 * <p>Every piece is a record: data, nothing else.
 */
public final class Card {

	/** Room a lever takes at the right edge of its line. */
	public static final int LEVER_SPACE = 46;
	static final int LAMP = 14;
	static final int LAMP_GAP = 2;

	private Card() {
	}

	// ---- the pieces a tab can hold ----

	/** Anything a tab can show, top to bottom. */
	public sealed interface Block permits Lamp, Para, Row, Heading, Divider, Gap, Lever,
		ListButton, Pair, Meter, Lamps, LampRow, Search, Table {
	}

	/** The status lamp shades: warning, worked, crashed and off. */
	public enum LampKind {
		WARNING,
		WORKED,
		CRASHED,
		OFF
	}

	/** A line that starts with a lamp. */
	public record Lamp(LampKind lamp, Object... parts) implements Block {
	}

	/** Prose, drawn from its parts by the kit's text drawing. */
	public record Para(Object... parts) implements Block {
	}

	/**
	 * A clickable row with a label and an optional summary.
	 *
	 * <p>With {@code keepSummary}, a summary that does not fit beside the label goes on a
	 * second line of a taller row instead.
	 */
	public record Row(String id, String main, String summary, boolean keepSummary) implements Block {

		public Row(String id, String main, String summary) {
			this(id, main, summary, false);
		}

		public Row keepingSummary() {
			return new Row(id, main, summary, true);
		}
	}

	/** A section label. */
	public record Heading(String text) implements Block {
	}

	/** A line between groups. */
	public record Divider() implements Block {
	}

	/** Space between groups. */
	public record Gap(int pixels) implements Block {
	}

	/** A toggle with its meaning spelled out and its setting named: "Find the Bad Mod: On". */
	public record Lever(String id, String title, String note, boolean on, String word) implements Block {
	}

	/** Two texts side by side, the right one right-aligned. */
	public record Pair(String left, int leftColour, String right, int rightColour) implements Block {
	}

	/** A bounded 0-to-max reading, with a marker. */
	public record Meter(int value, int marker, int max) implements Block {
	}

	/** A label followed by one coloured lamp per entry. */
	public record Lamps(String label, List<LampKind> lamps) implements Block {
	}

	/** A lamp, text, a pointer — one row, and a row you can press. */
	public record LampRow(String id, LampKind lamp, Object... parts) implements Block {
	}

	/** A text box. {@code text} is what is typed, {@code hint} is its label while empty. */
	public record Search(String id, String text, String hint) implements Block {
	}

	/**
	 * A table: named columns, named rows. The columns are measured before anything is
	 * drawn, so every number in a column lines up.
	 */
	public record Table(List<String> headings, List<TableRow> rows) implements Block {
	}

	/** One table row: its name, a note beside it, and the values in each column. */
	public record TableRow(String name, String note, List<String> values) {
	}

	/** A line of text beside a small button. */
	public record ListButton(String id, String text, String button) implements Block {
	}

	// ---- the card itself ----

	/**
	 * The top of the card: the icon, title, subtitle and two right-hand lines.
	 * {@code help} is whether the card has a help button at all.
	 */
	public record Header(Kit.Icon icon, String title, String subtitle, int subtitleColour,
			String right1, String right2, boolean help) {

		public Header(Kit.Icon icon, String title, String subtitle, int subtitleColour,
				String right1, String right2) {
			this(icon, title, subtitle, subtitleColour, right1, right2, true);
		}

		public Header withoutHelp() {
			return new Header(icon, title, subtitle, subtitleColour, right1, right2, false);
		}
	}

	/** One tab: its label and what it shows. */
	public record Tab(Kit.TabLabel label, List<Block> body) {
	}

	/** A button on the bottom bar: the id hit-testing reports, and the label on the button. */
	public record Button(String id, String label) {
	}

	/**
	 * The whole bottom bar: left and right buttons, whether one is recommended, and the id
	 * of the right button the bar may drop.
	 */
	public record Bar(List<Button> left, boolean recommended, List<Button> right, String droppableId) {
	}

	/** Everything a screen declares. */
	public record Spec(Header header, List<Tab> tabs, int open, Bar bar) {

		/** A screen shows its tab row when it has more than one tab, or when its only tab
		 * has a label. */
		public boolean hasTabRow() {
			// tabs must hold at least one tab.
			return tabs.size() > 1 || tabs.get(0).label() != null;
		}
	}

	/**
	 * One hot zone: an id, where it is drawn, the region that clips it ({@code null} outside
	 * the body), and {@code says}, what the control reads as.
	 */
	public record Hit(String id, Kit.Rect box, Kit.Rect within, String says) {
	}

	/**
	 * The result of laying a screen out: where the card, body and bar went, the hot zones,
	 * the id of the bar button that was dropped, and {@code ink}, every rectangle that was
	 * drawn on, cut to what clipping leaves visible.
	 */
	public record Laid(Spec spec, Kit.Rect card, Kit.Body body, Kit.Bar bar, List<Hit> hits,
			String dropped, List<Kit.Rect> ink) {

		/** The hot zone with this id, or {@code null}. */
		public Hit hit(String id) {
			return hits.stream().filter(h -> h.id().equals(id)).findFirst().orElse(null);
		}

		public List<Kit.Rect> othersThan(Hit hit) {
			List<Kit.Rect> out = new ArrayList<>(buttonsOtherThan(hit));
			out.addAll(textOutside(hit));
			return out;
		}

		/**
		 * Everything that was drawn outside this control's box.
		 */
		public List<Kit.Rect> textOutside(Hit hit) {
			List<Kit.Rect> out = new ArrayList<>();
			Kit.Rect own = hit.box();
			for (Kit.Rect r : ink) {
				// Drawn inside its own box is part of the control itself.
				boolean inside = r.x() >= own.x() && r.right() <= own.right()
						&& r.y() >= own.y() && r.bottom() <= own.bottom();
				if (!inside) {
					out.add(r);
				}
			}
			return out;
		}

		/**
		 * Every hot zone on the screen except this one, cut to the region that clips it.
		 * Zones clipped away entirely are left out.
		 */
		public List<Kit.Rect> buttonsOtherThan(Hit hit) {
			List<Kit.Rect> out = new ArrayList<>();
			for (Hit h : hits) {
				// This compares by identity, so only the very Hit passed in, as hit(id) returns
				// it, is skipped.
				if (h == hit) {
					continue;
				}
				Kit.Rect b = h.box();
				if (h.within() != null) {
					Kit.Rect w = h.within();
					int x0 = Math.max(b.x(), w.x());
					int y0 = Math.max(b.y(), w.y());
					int x1 = Math.min(b.right(), w.right());
					int y1 = Math.min(b.bottom(), w.bottom());
					if (x1 <= x0 || y1 <= y0) {
						continue;
					}
					b = new Kit.Rect(x0, y0, x1 - x0, y1 - y0);
				}
				out.add(b);
			}
			return out;
		}

	}

	/**
	 * A tip for a control on a laid-out screen, placed within the area and kept clear of the
	 * other controls and of the text drawn outside the control.
	 */
	public static Kit.Tip tip(Canvas c, String text, Laid laid, Hit hit, Kit.Rect area) {
		return Kit.tip(c, text, hit.box(), area, laid.buttonsOtherThan(hit), laid.textOutside(hit));
	}

	// ---- layout ----

	/** How far below the card's top the body starts: lower when there is a tab row. */
	private static int top(Spec spec) {
		// The tab row sits 38 below the card's top. Without it a divider takes that place, and the
		// body starts 16 higher.
		return spec.hasTabRow() ? 60 : 44;
	}

	/**
	 * One pass over a tab's blocks, drawing them from {@code y} down and returning where
	 * they end. {@code hits}, when not {@code null}, collects each control's hot zone,
	 * clipped to {@code within}; {@code hot} is the id under the pointer, or {@code null}.
	 */
	private static int blocks(Canvas c, List<Block> blocks, int x, int y, int w,
			Kit.Rect within, List<Hit> hits, String hot) {
		// One method serves the measuring pass, the hit-collecting pass and the drawing pass, so
		// heights agree across all three. hot changes only colours and outlines, never heights.
		for (Block b : blocks) {
			if (b instanceof Lamp l) {
				y = lampLine(c, l.lamp(), x, y, w - 20, l.parts());
			} else if (b instanceof Para p) {
				y = Kit.text(c, x, y, w, p.parts());
			} else if (b instanceof Row r) {
				// Whether the summary fits on the label's line, leaving room for the arrow.
				boolean fits = r.summary() == null || x + 6 + c.width(r.main()) + 8 + c.width(r.summary()) <= x + w - 18;
				// Rows are 16 tall, or 26 with the summary on its own line.
				int h = Kit.ROW_H;
				if (r.keepSummary() && !fits) {
					h = 26;
					boolean isHot = r.id().equals(hot);
					c.part(Canvas.Part.BOX, x, y, w, h);
					Kit.rect(c, x, y, w, h, Kit.RECESS);
					Kit.outline(c, x, y, w, h, isHot ? Kit.TEXT : Kit.VOID);
					c.text(">", x + w - 10, y + 4, isHot ? Kit.TEXT : Kit.MUTED);
					c.text(r.main(), x + 6, y + 4, Kit.TEXT);
					c.text(r.summary(), x + 6, y + 4 + 10, Kit.MUTED);
				} else {
					Kit.row(c, x, y, w, r.main(), r.summary(), r.id().equals(hot));
				}
				if (hits != null) {
					hits.add(new Hit(r.id(), new Kit.Rect(x, y, w, h), within,
						r.keepSummary() && r.summary() != null ? r.main() + ", " + r.summary() : r.main()));
				}
				y += h;
			} else if (b instanceof Heading h) {
				c.text(h.text(), x, y, Kit.MUTED);
				y += Kit.LINE;
			} else if (b instanceof Divider) {
				Kit.divider(c, x, y, w);
				y += 1;
			} else if (b instanceof Gap g) {
				y += g.pixels();
			} else if (b instanceof Lever s) {
				// The lever sits at the right edge; the title and note wrap in the room left of it.
				final int leverW = LEVER_SPACE;
				Kit.Rect box = new Kit.Rect(x + w - leverW, y, leverW, Kit.LEVER_H);
				Kit.lever(c, box.x(), y, s.on(), s.id().equals(hot));
				c.text(s.word(), box.x() + Kit.LEVER_W + 4, y + 2, s.on() ? Kit.GREEN : Kit.MUTED);
				if (hits != null) {
					hits.add(new Hit(s.id(), box, within, s.title() + ": " + s.word()));
				}
				// The title and note wrap in w minus 54: the 46 of the lever and 8 of spacing. The
				// word sits 26 into the lever box.
				final int textW = w - leverW - 8;
				int end = Kit.text(c, x, y + 2, textW, s.title(), Kit.TEXT);
				if (s.note() != null) {
					end = Kit.text(c, x, end + 1, textW, s.note(), Kit.MUTED);
				}
				// The block is at least the 14 the lever needs, however short the text.
				y = Math.max(y + Kit.LEVER_H + 2, end);
			} else if (b instanceof Pair p) {
				// Wraps rather than cuts when the two do not fit on one line.
				boolean oneLine = c.width(p.left()) + 8 + c.width(p.right()) <= w;
				c.text(p.left(), x, y, p.leftColour());
				if (!oneLine) {
					y += Kit.LINE;
				}
				c.text(p.right(), oneLine ? x + w - c.width(p.right()) : x, y, p.rightColour());
				y += Kit.LINE;
			} else if (b instanceof Meter m) {
				Kit.meter(c, x, y, w, m.value(), m.marker(), m.max());
				y += 10;
			} else if (b instanceof Lamps l) {
				// Lamps that do not fit beside the label move to the next line.
				c.text(l.label(), x, y + 3, Kit.MUTED);
				int lx = x + c.width(l.label()) + 8;
				// n lamps take 16n - 2. With a 60-wide label, five lamps end 146 past x, so they
				// move down only when w is less than that.
				if (lx + l.lamps().size() * (LAMP + LAMP_GAP) - 2 > x + w) {
					y += 13;
					lx = x;
				}
				for (LampKind k : l.lamps()) {
					lamp(c, k, lx, y);
					lx += LAMP + LAMP_GAP;
				}
				y += LAMP;
			} else if (b instanceof LampRow r) {
				// An arrow says this row leads somewhere.
				int end = lampLine(c, r.lamp(), x, y, w - 20 - 14, r.parts());
				boolean isHot = r.id().equals(hot);
				c.text(">", x + w - 10, y + 3, isHot ? Kit.TEXT : Kit.MUTED);
				if (isHot) {
					Kit.outline(c, x, y - 1, w, end - y + 2, Kit.TEXT);
				}
				if (hits != null) {
					hits.add(new Hit(r.id(), new Kit.Rect(x, y, w, end - y), within, says(r.parts())));
				}
				y = end;
			} else if (b instanceof Table t) {
				// Each column is as wide as its widest entry, measured before anything is
				// drawn, so one long value cannot push the others out of line.
				final int gap = 12;
				// Values past the last heading are not drawn, and a row with fewer values leaves
				// those columns empty.
				final int n = t.headings().size();
				int[] width = new int[n];
				for (int i = 0; i < n; i++) {
					width[i] = c.width(t.headings().get(i));
				}
				for (TableRow r : t.rows()) {
					for (int i = 0; i < n && i < r.values().size(); i++) {
						width[i] = Math.max(width[i], c.width(r.values().get(i)));
					}
				}
				// Where each column's right edge sits, counted back from the card's edge.
				int[] right = new int[n];
				int edge = x + w;
				// For example, with w = 200 at x = 0, widths 30 and 40 and a gap of 12, the right
				// edges are 148 and 200, and the name gets 106 pixels.
				for (int i = n - 1; i >= 0; i--) {
					right[i] = edge;
					edge -= width[i] + gap;
				}
				// The name is cut to the room left of the columns.
				final int nameRoom = edge - x;
				for (int i = 0; i < n; i++) {
					c.text(t.headings().get(i), right[i] - c.width(t.headings().get(i)), y, Kit.MUTED);
				}
				y += 11;
				for (TableRow r : t.rows()) {
					// Rows outside the body are skipped but y still advances, so a table is the
					// same height whether measured, scrolled or drawn.
					if (within == null || (y + 10 > within.y() && y < within.bottom())) {
						// Rows scrolled outside the body are not drawn.
						String name = r.name();
						if (c.width(name) > nameRoom) {
							// The loop stops at one character, so the name is never emptied.
							while (name.length() > 1 && c.width(name + "...") > nameRoom) {
								name = name.substring(0, name.length() - 1);
							}
							name = name + "...";
						}
						c.text(name, x, y, Kit.TEXT);
						// The note is dropped rather than cut when it would not fit beside
						// the name.
						int after = x + c.width(name) + 8;
						if (r.note() != null && after + c.width(r.note()) <= x + nameRoom) {
							c.text(r.note(), after, y, Kit.MUTED);
						}
						for (int i = 0; i < n && i < r.values().size(); i++) {
							c.text(r.values().get(i), right[i] - c.width(r.values().get(i)), y, Kit.MUTED);
						}
					}
					y += 10;
				}
			} else if (b instanceof Search s) {
				boolean isHot = s.id().equals(hot);
				c.part(Canvas.Part.BOX, x, y, w, 16);
				Kit.rect(c, x, y, w, 16, Kit.RECESS);
				Kit.outline(c, x, y, w, 16, isHot ? Kit.TEXT : Kit.VOID);
				if (s.text().isEmpty()) {
					c.text(s.hint(), x + 6, y + 4, Kit.MUTED);
				} else {
					// Keep the end of the query in view rather than the beginning.
					String shown = s.text() + "_";
					while (shown.length() > 2 && c.width(shown) > w - 12) {
						shown = shown.substring(1);
					}
					c.text(shown, x + 6, y + 4, Kit.TEXT);
				}
				if (hits != null) {
					// A search box reads as its hint, not as what was typed.
					hits.add(new Hit(s.id(), new Kit.Rect(x, y, w, 16), within, s.hint()));
				}
				y += 16;
			} else if (b instanceof ListButton lb) {
				// The button sized from its label, anchored to the right edge.
				// The text wraps in what is left.
				Kit.Rect box = Kit.smallButton(c, x + w, y, lb.button(), lb.id().equals(hot));
				if (hits != null) {
					hits.add(new Hit(lb.id(), box, within, lb.button()));
				}
				// The row is at least 16 tall, or as tall as the wrapped text plus 2.
				y = Math.max(y + Kit.SMALL_H + 2, Kit.text(c, x, y + 3, w - box.w() - 8, lb.text(), Kit.MUTED) + 2);
			}
		}
		return y;
	}

	/** A lamp and the line beside it, returning where the block ends. */
	private static int lampLine(Canvas c, LampKind kind, int x, int y, int textWidth, Object... parts) {
		lamp(c, kind, x, y);
		// A lamp line is at least 16 tall; its text starts 20 to the right and 3 down.
		return Math.max(y + LAMP + LAMP_GAP, Kit.text(c, x + 20, y + 3, textWidth, parts));
	}

	private static void lamp(Canvas c, LampKind kind, int x, int y) {
		// A kind with no case here draws no lamp.
		switch (kind) {
			case WARNING -> Kit.lampWarning(c, x, y);
			case WORKED -> Kit.lampWorked(c, x, y);
			case CRASHED -> Kit.lampCrashed(c, x, y);
			case OFF -> Kit.lampOff(c, x, y);
		}
	}

	/** What a hit box says about itself, from the words drawn into it. */
	private static String says(Object[] parts) {
		// Only String parts count. They are joined with no separator, line breaks become spaces,
		// and other parts are skipped.
		StringBuilder sb = new StringBuilder();
		for (Object o : parts) {
			if (o instanceof String s) {
				sb.append(s.replace('\n', ' '));
			}
		}
		return sb.toString();
	}

	/**
	 * Lay a screen out: size the card to the open tab's body, place the header, tabs, body
	 * and bottom bar, collect the hot zones, and record what is drawn.
	 */
	public static Laid layout(Canvas c, int sw, int sh, Spec spec, int bodyScroll) {
		return layout(c, sw, sh, spec, bodyScroll, -1);
	}

	/**
	 * The same, with the card's top kept at {@code keepTop}, within the screen. {@code -1}
	 * leaves the top where the geometry puts it.
	 */
	public static Laid layout(Canvas c, int sw, int sh, Spec spec, int bodyScroll, int keepTop) {
		// Measure through a canvas that draws nothing.
		// From here c is the measuring canvas. The tab row, the bar and both block passes in
		// layout only measure, and nothing is painted.
		c = Canvas.measuring(c);
		int top = top(spec);
		int width = Kit.cardWidth(sw) - 20;
		List<Block> body = spec.tabs().get(spec.open()).body();
		// The body is measured at the origin, then padded by 6 to size the card.
		int bodyH = blocks(c, body, 0, 0, width, null, null, null) + 6;
		Kit.Rect card = Kit.cardFor(sw, sh, top, bodyH);
		if (keepTop >= 0) {
			// The top is clamped to stay 4 from both screen edges, and the top edge wins when the
			// card is too tall. For example, with sh = 240 and a 200-tall card, keepTop 100 moves
			// to 36.
			card = new Kit.Rect(card.x(), Math.max(4, Math.min(keepTop, sh - 4 - card.h())),
					card.w(), card.h());
		}
		Kit.Body bodyBox = Kit.body(Kit.bodyBox(card, top), bodyH, bodyScroll);

		final List<Hit> hits = new ArrayList<>();
		// Only a card with a help button gets its hot zone.
		if (spec.header().help()) {
			hits.add(new Hit("help", Kit.helpBox(card), null, "?"));
		}

		if (spec.hasTabRow()) {
			java.util.List<Kit.TabLabel> labels = spec.tabs().stream().map(Tab::label).toList();
			Kit.TabRow t = Kit.tabRow(c, labels, Kit.left(card), card.y() + Kit.HEADER_H, Kit.contentWidth(card));
			for (int i = 0; i < labels.size(); i++) {
				// Tab ids are "tab:" and the index. draw parses the number back out, so the form
				// must stay as it is.
				hits.add(new Hit("tab:" + i, t.boxes().get(i), null, labels.get(i).label()));
			}
		}

		// This pass collects the hot zones at their real place, clipped to the body box, with
		// nothing hovered.
		blocks(c, body, bodyBox.box().x(), bodyBox.top(), bodyBox.box().w(), bodyBox.box(), hits, null);

		// The label of the right button the bar may drop, if the screen names one.
		Bar bs = spec.bar();
		// A droppable id that names no right button leaves dropped null.
		String dropped = bs.droppableId() == null ? null : bs.right().stream()
				.filter(b -> b.id().equals(bs.droppableId())).map(Button::label).findFirst().orElse(null);

		Kit.Bar bar = Kit.bar(c, card, Kit.barY(card), bs.left().stream().map(Button::label).toList(), bs.recommended(),
				bs.right().stream().map(Button::label).toList(), dropped);
		// Bar buttons are matched back to their ids by label, and go last: draw finds
		// them at the end of the hits. A label with no button is its own id.
		List<Button> all = new ArrayList<>(bs.left());
		all.addAll(bs.right());
		for (Kit.BarButton b : bar.buttons()) {
			// The first button with a matching label wins, so two buttons sharing a label both
			// report the first one's id.
			String id = all.stream().filter(x -> x.label().equals(b.label())).map(Button::id).findFirst().orElse(b.label());
			// Bar hits must stay the last entries. draw finds the hot bar button by counting
			// bar.buttons().size() back from the end, so nothing may be added after this loop.
			hits.add(new Hit(id, b.box(), null, b.label()));
		}

		// Record where everything would be drawn, without painting.
		Laid laid = new Laid(spec, card, bodyBox, bar, hits,
				bar.dropped() == null ? null : spec.bar().droppableId(), new ArrayList<>());
		// ink is filled here, after Laid is built, by a full draw with nothing hovered through a
		// canvas that only records.
		draw(new Inking(c, laid.ink()), laid, null);
		return laid;
	}

	/**
	 * Paints nothing; notes the rectangle each string and lamp would cover, cut to the
	 * current clip.
	 */
	private static final class Inking implements Canvas {
		private final Canvas real;
		private final List<Kit.Rect> ink;
		/** The region clipping is cutting to right now, or {@code null} when nothing is. */
		private Kit.Rect clip;

		Inking(Canvas real, List<Kit.Rect> ink) {
			this.real = real;
			this.ink = ink;
		}

		/** Keep what is drawn, less whatever the clip hides. */
		private void note(int x, int y, int w, int h) {
			int x0 = x;
			int y0 = y;
			int x1 = x + w;
			int y1 = y + h;
			if (clip != null) {
				x0 = Math.max(x0, clip.x());
				y0 = Math.max(y0, clip.y());
				x1 = Math.min(x1, clip.right());
				y1 = Math.min(y1, clip.bottom());
			}
			// Drawn entirely outside the clip: nothing to keep.
			if (x1 > x0 && y1 > y0) {
				ink.add(new Kit.Rect(x0, y0, x1 - x0, y1 - y0));
			}
		}

		@Override
		public void fill(int x0, int y0, int x1, int y1, int rgb) {
			// Backdrops are not recorded.
		}

		@Override
		public void text(String text, int x, int y, int rgb) {
			if (text != null && !text.isBlank()) {
				note(x, y, real.width(text), 9);
			}
		}

		@Override
		public int width(String text) {
			return real.width(text);
		}

		@Override
		public void part(Canvas.Part kind, int x, int y, int w, int h) {
			// Lamps are drawn as parts, not text, so they are noted here.
			if (kind == Canvas.Part.LAMP) {
				// Only lamps are kept; boxes and cards, like fills, leave no ink.
				note(x, y, w, h);
			}
		}

		@Override
		public void clip(int x0, int y0, int x1, int y1) {
			// A new clip replaces the old one. Clips do not nest, and unclip clears the clip
			// entirely.
			clip = new Kit.Rect(x0, y0, x1 - x0, y1 - y0);
		}

		@Override
		public void unclip() {
			clip = null;
		}
	}

	/**
	 * Draw a laid-out screen. {@code hot} is the id being hovered, or {@code null}.
	 */
	public static void draw(Canvas c, Laid laid, String hot) {
		Spec spec = laid.spec();
		Header h = spec.header();
		Kit.card(c, laid.card());
		Kit.header(c, laid.card(), h.icon(), h.title(), h.subtitle(), h.subtitleColour(),
				h.right1(), h.right2(), h.help(), "help".equals(hot));
		if (spec.hasTabRow()) {
			// Any hot id starting with "tab:" must continue with a number, or parsing throws.
			int hotTab = hot != null && hot.startsWith("tab:") ? Integer.parseInt(hot.substring(4)) : -1;
			Kit.tabs(c, laid.card(), spec.tabs().stream().map(Tab::label).toList(), spec.open(), hotTab);
		} else {
			Kit.divider(c, Kit.left(laid.card()), laid.card().y() + Kit.HEADER_H, Kit.contentWidth(laid.card()));
		}

		Kit.beginBody(c, laid.body());
		blocks(c, spec.tabs().get(spec.open()).body(), laid.body().box().x(), laid.body().top(),
				laid.body().box().w(), laid.body().box(), null, hot);
		Kit.endBody(c, laid.body());

		int hotButton = -1;
		for (int i = 0; i < laid.bar().buttons().size(); i++) {
			// The bar's hits are the last entries of hits, in button order.
			Hit hit = laid.hits().get(laid.hits().size() - laid.bar().buttons().size() + i);
			if (hit.id().equals(hot)) {
				hotButton = i;
			}
		}
		Kit.bar(c, laid.card(), laid.bar(), hotButton);
	}
}
