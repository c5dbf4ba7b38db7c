package com.pelvito.checkengine.ui;

import com.pelvito.checkengine.core.text.Lang;
import com.pelvito.checkengine.core.ui.EngineIcon;
import com.pelvito.checkengine.core.ui.ScreenHelp;
import com.pelvito.checkengine.core.ui.UiText;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's one window: a tool rail on the left with a help button at its foot, the page in the middle,
 * a status light beside the title, and a row of action buttons across the bottom. Screens swap in place
 * and sub-pages keep the parent they were opened from.
 */
public class DashScreen extends Screen {

    public static final int RED = 0xFFFF4B3E;
    public static final int AMBER = 0xFFFF9A1F;
    public static final int GREEN = 0xFF3DDC4A;
    public static final int BLUE = 0xFF3B82F6;

    private static final ResourceLocation ENGINE_LIGHT = ResourceLocation
            .fromNamespaceAndPath("checkengine", "textures/gui/engine_light.png");

    /** An indicator lamp's glyph at pixel (x, y), picked from the atlas by the light colour (red/amber/green). */
    public static void engine(GuiGraphics g, int x, int y, int rgb) {
        // Setting the alpha bits first lets a colour passed without alpha still match RED or
        // AMBER. Any other colour, BLUE and GREY included, gets the third (green) glyph.
        int idx = switch ((rgb | 0xFF000000)) { case RED -> EngineIcon.RED; case AMBER -> EngineIcon.AMBER; default -> EngineIcon.GREEN; };
        int pad = EngineIcon.MARGIN;
        // The glyph is drawn 20 × 15 px: 14 × 9 plus a 3 px pad on every side, shifted up and left
        // by the pad so (x, y) stays the glyph's corner.
        int w = EngineIcon.WIDTH + 2 * pad, h = EngineIcon.HEIGHT + 2 * pad;
        RenderSystem.enableBlend();
        // The atlas is 240 × 540, three 240 × 180 frames stacked, so idx * 180 selects the frame's
        // row before it is scaled into w × h.
        g.blit(ENGINE_LIGHT, x - pad, y - pad, w, h, 0, idx * EngineIcon.CELL_H,
                EngineIcon.CELL_W, EngineIcon.CELL_H, EngineIcon.CELL_W, 3 * EngineIcon.CELL_H);
        RenderSystem.disableBlend();
    }

    public static final int GREY = 0xFF9A9CA3;

    public enum Style { STRONG, TEXT, DIM, MARK, CLIP }
    public record Line(String text, Style style) {
        public static Line strong(String t) { return new Line(t, Style.STRONG); }
        public static Line text(String t) { return new Line(t, Style.TEXT); }
        public static Line mark(String t) { return new Line(t, Style.MARK); }
        public static Line dim(String t) { return new Line(t, Style.DIM); }
        public static Line clip(String t) { return new Line(t, Style.CLIP); }
    }
    public record Section(String title, int tone, String icon, List<Line> lines) {}
    /** A button's label; [run] may open a sub-page (from(...)) or act in place. [tip] shows on hover. */
    public record Btn(String label, Runnable run, boolean primary, String tip) {
        public Btn(String l, Runnable r, boolean p) { this(l, r, p, null); }
    }
    /** A rail page — [sections] and [buttons] are swapped in when you click it. [count] is shown in yellow
     *  after the label (e.g. "18") so the rail can show how much each page holds. [search]
     *  is a live filter box over that page's sections; [sections] is only its starting content. */
    public record Tab(String label, String icon, int tone, String count,
                      List<Section> sections, List<Btn> buttons, Search search, String subtitle) {
        public Tab(String label, String icon, int tone, String count,
                   List<Section> sections, List<Btn> buttons) {
            this(label, icon, tone, count, sections, buttons, null, null);
        }
        public Tab(String label, String icon, int tone, String count,
                   List<Section> sections, List<Btn> buttons, Search search) {
            this(label, icon, tone, count, sections, buttons, search, null);
        }
        /** This page's own headline detail, beside the page name — like a sub-screen's {@code subtitle}. */
        public Tab withSubtitle(String s) { return new Tab(label, icon, tone, count, sections, buttons, search, s); }
    }
    /** A page's live filter: its box's hint, and the sections it rebuilds from the typed text. */
    public record Search(String hint, Function<String, List<Section>> sections) {}

    private static String NAME = "";
    /**
     * By default the help menu holds no mod-specific buttons until brand(...) supplies them.
     */
    private static java.util.function.Function<DashScreen, List<Btn>> HELP = s -> List.of();
    /** Pin down the mod before any window opens: its name, and a handler for the help menu's own buttons
     *  (these differ by mod because they're that mod's screens to open). */
    public static void brand(String name, java.util.function.Function<DashScreen, List<Btn>> help) { NAME = name; HELP = help; }
    private static final Logger LOGGER = LoggerFactory.getLogger("UAN UI");

    private static final int LINE = 10;
    private static final int HEAD = 20;
    private static final int SIDE = 90;       // the rail's width
    private static final int SIDE_BUTTON = 78; // the rail buttons' width
    private static final int SIDE_ROW = 22;    // one (20 px) rail button per row
    private static final int SEARCH_H = 18;    // a page's search box, under the header
    private static final int ROW = 24;   // one bottom-button row (20 px + 4 gap)
    private static final int COLUMN = 640;

    private static final int BACKGROUND = 0xE61C1C1C;
    private static final int PANEL = 0x70000000;
    private static final int SIDE_PANEL = 0x40000000;
    private static final int RULE = 0xFF505050;
    private static final float DIMMED = 0.65f;

    private final int tone;
    private final String headline;
    private String code;
    private String codeLabel;
    private List<Section> sections;
    private List<Btn> buttons;
    private final Runnable escape;
    private final List<Tab> tabs;
    private final List<Btn> fixed;

    private int tab;                       // which rail page is showing

    private String query = "";             // the page's search box, kept across pages and rebuilds

    private int colX, colW;                // the middle column's left edge and width
    private int top;                       // below the title
    private int bottom;                    // above the button rows
    private int contentHeight;
    private int scroll;

    private int mainX, mainY, mainW = -1;  // where the primary button sits, to cap it
    private int openY = -1;                // the open page's rail button, for its marker

    private DashScreen from;               // the screen this one was opened from (null = none)
    private int light;                     // the status light's colour; unset = this page's own tone
    private Runnable copy;                 // what the same Copy button does on every page
    private boolean noCopy;

    private boolean helpOpen;              // the help menu unfolded over the button rows
    private int menuTop, menuRight;        // where it sits, so the panel above scissors it out

    public DashScreen(int tone, String headline, String code, String codeLabel,
                      List<Section> sections, List<Btn> buttons, Runnable escape) {
        super(Component.literal(headline));
        this.tone = tone;
        this.headline = headline;
        this.code = code;
        this.codeLabel = codeLabel;
        this.sections = sections;
        this.buttons = buttons;
        this.escape = escape;
        // A null tabs marks an untabbed window; search(), lamp(), state() and the rail all branch
        // on it.
        this.tabs = null;
        this.fixed = List.of();
    }

    /** One window, several pages: a real rail of buttons down the left, swapped in place. */
    public DashScreen(int tone, String headline, String code, String codeLabel,
                      Runnable escape, List<Tab> tabs, List<Btn> fixed) {
        super(Component.literal(headline));
        this.tone = tone;
        this.headline = headline;
        this.code = code;
        this.codeLabel = codeLabel;
        this.escape = escape;
        this.tabs = tabs;
        this.fixed = fixed;
        // The tab list must be non-empty, since page 0 is shown at once. show touches no font or
        // size, so it is safe before init.
        show(0);
    }

    /** Open this window from <tt>parent</tt>, inheriting its code, Copy action and status light where unset. */
    public DashScreen from(Screen parent) {
        if (parent instanceof DashScreen p) {
            this.from = p;
            if (this.code == null && this.codeLabel == null) { this.code = p.code; this.codeLabel = p.codeLabel; }
            if (this.copy == null && !this.noCopy) { this.copy = p.copy; this.noCopy = p.noCopy; }
            // Zero means unset, so an explicit light of 0 is also replaced. A page whose own tone
            // is already a status colour keeps it.
            if (this.light == 0 && this.tone != RED && this.tone != AMBER && this.tone != GREEN) this.light = p.lamp();
        }
        return this;
    }

    /** The status light's colour: set explicitly, else this page's own tone (the open tab's, when that tab has
     *  its own subtitle); sub-pages inherit it with {@link #from}. A page with a neutral tone falls back to green. */
    private int lamp() {
        boolean own = tabs != null && tabs.get(tab).subtitle() != null;
        int headTone = own ? tabs.get(tab).tone() : tone;
        // Only RED and AMBER pass through; GREEN, BLUE, GREY and any other tone all give GREEN.
        return light != 0 ? light : (headTone == RED || headTone == AMBER) ? headTone : GREEN;
    }

    /** Set the status light's colour explicitly (rare — usually {@link #from} carries it down). */
    public DashScreen light(int rgb) { this.light = rgb; return this; }

    /** Set what the Copy button does — null hides it. */
    public DashScreen copies(Runnable action) { this.copy = action; this.noCopy = action == null; return this; }

    /** The window's one Copy action. */
    public Runnable copyAction() { return copy; }
    /** True when this page's Copy is hidden. */
    public boolean hidesCopy() { return noCopy; }

    /** Where this page sits, named from its headline. */
    public String place() { return ScreenHelp.place(headline); }

    /** The page's text as one line each — sections' headings, then their lines. Headings are in sentence
     *  form ("Vitals", not "VITALS"); the headline itself is the caller's. */
    public List<String> plainText() {
        List<String> out = new ArrayList<>();
        for (Section s : sections) {
            if (s.title() != null) out.add(UiText.sentence(s.title()));
            for (Line l : s.lines()) out.add(l.text());
        }
        return out;
    }

    /** The subject's state alone — the headline past its <tt>Key: </tt> prefix, or, for a tabbed window,
     *  its open page's own headline detail (a tab's <tt>subtitle</tt>). */
    public String state() {
        boolean own = tabs != null && tabs.get(tab).subtitle() != null;
        return UiText.afterName(own ? tabs.get(tab).subtitle() : headline);
    }

    /** This page's code, or null. */
    public String code() { return code; }

    private void show(int i) {
        tab = i;
        Search s = tabs.get(i).search();
        // A searchable page ignores its starting sections and is built from the current query
        // instead.
        sections = s != null ? s.sections().apply(query) : tabs.get(i).sections();
        List<Btn> all = new ArrayList<>(tabs.get(i).buttons());
        all.addAll(fixed);
        buttons = all;
        scroll = 0;
    }

    private Search search() { return tabs == null ? null : tabs.get(tab).search(); }

    /** Rebuild the open page from its box — does nothing on a page without a search. */
    public void refresh() {
        Search s = search();
        if (s == null) return;
        sections = s.sections().apply(query);
        measure();
        scroll = 0;
    }

    /**
     * Keyed by the Line record, so lines with equal text and style share one entry. Widths depend
     * on colW, so measure() clears it.
     */
    private final Map<Line, List<FormattedCharSequence>> wrapped = new HashMap<>();

    /** A line's wrapped rows, measured once until the page is measured again. */
    private List<FormattedCharSequence> wrap(Line l) {
        return wrapped.computeIfAbsent(l, this::wrapNow);
    }

    private List<FormattedCharSequence> wrapNow(Line l) {
        if (l.style() == Style.CLIP) {            // a clipped line is cut short with "...",
            String t = l.text();                  // never wrapped
            // For example, with colW 200 and "..." 9 px wide, the text is cut to 191 px and then
            // "..." is added, so the result never exceeds the column.
            if (font.width(t) > colW) t = font.plainSubstrByWidth(t, colW - font.width("...")) + "...";
            return List.of(Component.literal(t).getVisualOrderText());
        }
        Component c = Component.literal(l.text())
                .withStyle(l.style() == Style.STRONG ? ChatFormatting.BOLD : ChatFormatting.RESET);
        return font.split(c, colW);
    }

    private int sectionHeight(Section s) {
        // A title takes 12 px, the same step drawText advances by.
        int h = s.title() == null ? 0 : LINE + 2;
        for (Line l : s.lines()) h += wrap(l).size() * LINE;
        return h;
    }

    private void measure() {
        wrapped.clear();
        int h = 0;
        // Each section adds a 6 px gap (10 * 3 / 5 in integer maths), matching the gap drawText
        // leaves, so scrolling limits agree with what is drawn.
        for (Section s : sections) h += sectionHeight(s) + LINE * 3 / 5;
        contentHeight = h;
    }

    @Override
    protected void init() {
        // Apply the chosen UI language before building any row.
        Lang.use(Minecraft.getInstance().getLanguageManager().getSelected());
        colX = SIDE + 8;
        // For example, on a 427 px wide window: min(427 - 98 - 10, 640) = 319.
        colW = Math.min(width - colX - 10, COLUMN);

        List<Button> menu = helpOpen ? helpMenu() : List.of();
        // Registered before the catcher and every other widget, so a click on a menu row reaches
        // it first.
        for (Button b : menu) addWidget(b);
        // A click off the menu shuts it — a full-window catcher, under the panel but over the page.
        if (helpOpen) addWidget(Button.builder(Component.empty(), b -> closeHelp()).bounds(0, 0, width, height).build());

        sideColumn();
        addRenderableWidget(Button.builder(Component.literal("Help"),
                b -> { helpOpen = !helpOpen; rebuildWidgets(); })
                .bounds(6, height - 24, SIDE_BUTTON, 20).build());   // at the foot of the rail

        top = HEAD + 1;
        Search search = search();
        if (search != null) {      // the page's filter box, at the top of the column
            EditBox box = new EditBox(font, colX, top + 3, colW, SEARCH_H - 4,
                    Component.literal(search.hint()));
            box.setHint(Component.literal(search.hint()));
            // The value is restored before the responder is attached, so rebuilding the box does
            // not fire a refresh.
            box.setValue(query);
            box.setResponder(s -> { query = s; refresh(); });
            addRenderableWidget(box);
            // Content and its scissor start below the box.
            top += SEARCH_H;
        }
        buttonRow();
        // On top of what the page drew — or a widget below paints through its own panel.
        for (Button b : menu) addRenderableOnly(b);
        // This runs last, after colW is set and buttonRow has fixed bottom, because wrapping and
        // maxScroll depend on both.
        measure();
    }

    /** The rail of pages — the window's tabs, or, for an untabbed window, every screen on the way here. */
    private void sideColumn() {
        openY = -1;
        int y = 25;
        if (tabs != null) {
            for (int i = 0; i < tabs.size(); i++) {
                Tab t = tabs.get(i);
                int index = i;
                MutableComponent label = Component.literal(t.label());
                if (t.count() != null) label.append(Component.literal(" " + t.count()).withStyle(ChatFormatting.YELLOW));
                // The query is cleared before show applies it, so the new page's search starts
                // from empty text.
                sideButton(label, y, i == tab, () -> { query = ""; show(index); rebuildWidgets(); });  // fresh search per page
                y += SIDE_ROW;
            }
            return;
        }
        List<DashScreen> way = new ArrayList<>();
        // Inserting at the front puts the root first and this screen last.
        for (DashScreen s = this; s != null; s = s.from) way.add(0, s);
        for (DashScreen s : way) {
            String name = s.place();
            if (name == null) continue;     // a screen with no place of its own gets no rail button
            sideButton(Component.literal(name), y, s == this,
                    () -> { if (s != this) Minecraft.getInstance().setScreen(s); });
            y += SIDE_ROW;
        }
    }

    private void sideButton(Component label, int y, boolean open, Runnable run) {
        Button b = Button.builder(open ? label : label.copy().withStyle(ChatFormatting.GRAY), x -> run.run())
                .bounds(6, y, SIDE_BUTTON, 20).build();
        if (open) openY = y; else b.setAlpha(DIMMED);
        addRenderableWidget(b);
    }

    /** The action buttons along the bottom — as many rows as the window needs to show them all, never clipped. */
    private void buttonRow() {
        // Closing buttons go apart, on the right; the rest lead with the primary ones.
        List<Btn> left = new ArrayList<>(buttons.stream().filter(b -> !UiText.closes(b.label()) && b.primary()).toList());
        left.addAll(buttons.stream().filter(b -> !UiText.closes(b.label()) && !b.primary()).toList());
        List<Btn> right = buttons.stream().filter(b -> UiText.closes(b.label())).toList();

        int startX = SIDE + 6;
        int avail = width - startX - 6;

        // Shorten every label together if the whole set won't fit on one row.
        int rightW = 0;
        for (Btn b : right) rightW += buttonWidth(b.label()) + 4;
        int total = rightW;
        for (Btn b : left) total += buttonWidth(b.label()) + 4;
        // The decision is made on full labels, and it shortens every left button together, never
        // just the ones that overflow.
        boolean shorten = total > avail;

        // Wrap into more rows rather than push any button off the screen edge. The closing buttons share
        // the last row if it has room, else they take a row of their own.
        List<List<Btn>> rows = new ArrayList<>();
        List<Btn> row = new ArrayList<>();
        int rowW = 0;
        for (Btn b : left) {
            int w = buttonWidth(label(b, shorten));
            // A row always takes at least one button, so one too wide for avail still gets a row
            // of its own.
            if (!row.isEmpty() && rowW + w > avail) { rows.add(row); row = new ArrayList<>(); rowW = 0; }
            row.add(b);
            rowW += w + 4;
        }
        // The last row is added even when empty, so rows is never empty. With no left buttons,
        // ownRow reduces to rightW > avail.
        rows.add(row);
        boolean ownRow = rowW + rightW > avail;
        int count = rows.size() + (ownRow ? 1 : 0);

        // For example, two rows give bottom = height - 52. The rows then sit at height - 47 and
        // height - 23, the last one ending 3 px above the edge.
        bottom = height - count * ROW - 4;   // keep the content above the whole button block
        int by = bottom + 5;                 // bottom-anchored, so growing the list pushes only its top row
        mainW = -1;
        for (List<Btn> r : rows) {
            int x = startX;
            for (Btn b : r) {
                int w = buttonWidth(label(b, shorten));
                // Only the first primary button is recorded, for the white frame renderBackground
                // draws behind it.
                if (mainW < 0 && b.primary()) { mainX = x; mainY = by; mainW = w; }
                addRenderableWidget(button(b, label(b, shorten), x, by, w));
                x += w + 4;
            }
            by += ROW;
        }
        // The closing buttons, right-aligned from the far edge on the last row or on their own.
        if (!ownRow) by -= ROW;
        int x = width - 6;
        // Walking backwards from the right edge keeps the closing buttons in list order, left to
        // right.
        for (int i = right.size() - 1; i >= 0; i--) {
            Btn b = right.get(i);
            // Closing buttons always keep their full labels, even when the others are shortened.
            int w = buttonWidth(b.label());
            x -= w;
            if (mainW < 0 && b.primary()) { mainX = x; mainY = by; mainW = w; }
            addRenderableWidget(button(b, b.label(), x, by, w));
            x -= 4;
        }
    }

    /** The label a button is drawn and laid out by — short only when the whole row will not fit. */
    private static String label(Btn b, boolean shorten) {
        return shorten ? UiText.shorter(b.label()) : b.label();
    }

    private Button button(Btn b, String label, int x, int y, int w) {
        Button.Builder builder = Button.builder(Component.literal(label), btn -> safely(b.run()))
                .bounds(x, y, w, 20);
        if (b.tip() != null) builder.tooltip(Tooltip.create(Component.literal(b.tip())));
        return builder.build();
    }

    private int buttonWidth(String label) {
        // Every button is at least 50 px; otherwise 7 px of padding is added each side of the
        // text.
        return Math.max(50, font.width(label) + 14);
    }

    /** The help menu: "What is this screen?" plus whatever the mod registered for the screen you're on. */
    private List<Button> helpMenu() {
        List<Btn> rows = new ArrayList<>();
        if (!isHelpPage) rows.add(new Btn("What is this screen?", this::explain, false));
        rows.addAll(HELP.apply(this));

        int w = SIDE_BUTTON;
        for (Btn b : rows) w = Math.max(w, font.width(b.label()) + 14);
        w = Math.min(w, width - 12);            // a fat label never runs off the window
        List<Button> out = new ArrayList<>();
        // For example, three rows start at height - 84, so the last row ends right where the Help
        // button begins.
        int y = height - 24 - rows.size() * 20; // the menu opens upward from the Help button
        menuTop = y; menuRight = 6 + w;
        for (Btn b : rows) {
            out.add(Button.builder(Component.literal(b.label()), x -> {
                // Cleared before the action runs, so an action that sets helpOpen itself leaves it
                // open.
                helpOpen = false;                // the menu rebuilds; a button of its own keeps it open
                safely(b.run());
                // If the action switched to another screen, this one is not rebuilt.
                if (Minecraft.getInstance().screen == this) rebuildWidgets();
            }).bounds(6, y, w, 20).build());
            y += 20;
        }
        return out;
    }

    private void closeHelp() { helpOpen = false; rebuildWidgets(); }

    /** Open a page explaining this one, in plain language; its Cancel and ESC return here. */
    private void explain() {
        String tabName = tabs == null ? null : tabs.get(tab).label();
        List<Line> lines = new ArrayList<>();
        for (String s : ScreenHelp.explain(place(), tabName, code)) lines.add(Line.text(s));
        // Both Cancel and ESC return to this same instance, not a new one.
        Runnable back = () -> Minecraft.getInstance().setScreen(this);
        DashScreen page = new DashScreen(BLUE, "WHAT IS THIS SCREEN?", null, null,
                List.of(new Section(null, BLUE, "", lines)), List.of(new Btn("Cancel", back, false)), back);
        // Set before from(this), so the explanation page's menu leaves out its own entry.
        page.isHelpPage = true;
        Minecraft.getInstance().setScreen(page.from(this));
    }

    private boolean isHelpPage;          // set on our own help page, to leave it out of its own menu

    private int maxScroll() {
        // For example, with content 300 px and a 179 px gap between top and bottom, maxScroll is
        // 300 + 4 - 179 = 125.
        return Math.max(0, contentHeight + 4 - (bottom - top));   // don't scroll the last line into the buttons
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With nothing to scroll, the event goes on to the default handling.
        if (maxScroll() == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // One wheel notch moves 20 px, clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (scrollY * LINE * 2)));
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, BACKGROUND);
        g.fill(SIDE + 1, HEAD + 1, width, bottom, PANEL);
        g.fill(0, HEAD + 1, SIDE, height, SIDE_PANEL);
        g.fill(0, HEAD, width, HEAD + 1, RULE);
        g.fill(SIDE, HEAD + 1, SIDE + 1, height, RULE);
        g.fill(SIDE + 1, bottom, width, bottom + 1, RULE);

        // A tab with its own subtitle colours the header with its own tone; otherwise the window's tone.
        boolean own = tabs != null && tabs.get(tab).subtitle() != null;
        int headTone = own ? tabs.get(tab).tone() : tone;
        String name = NAME + ": ";
        String head = state();
        // The forms are code · label, code alone, label alone, or empty.
        String meta = code == null ? (codeLabel == null ? "" : codeLabel)
                : (codeLabel == null ? code : code + " · " + codeLabel);
        // The code and its label, right-aligned after the headline.
        int textX = 6 + LINE + 9;          // past the engine light
        int room = width - textX - font.width(name) - 6;
        // If it doesn't all fit, drop the label first, then cut the headline.
        if (font.width(head) + font.width(meta) + 8 > room) meta = code == null ? "" : code;
        int metaW = meta.isEmpty() ? 0 : font.width(meta);
        if (font.width(head) + metaW + 8 > room) {
            head = font.plainSubstrByWidth(head, room - metaW - 8 - font.width("...")) + "...";
        }
        engine(g, 6, 5, lamp());
        g.drawString(font, name, textX, 6, 0xFFF0F0F0);
        g.drawString(font, head, textX + font.width(name), 6, headTone);
        if (metaW > 0) g.drawString(font, meta, width - metaW - 6, 6, GREY);

        // The marker takes the header's tone forced opaque.
        if (openY >= 0) g.fill(2, openY, 4, openY + 20, 0xFF000000 | headTone);  // the open page marks its rail button
        if (mainW > 0) g.fill(mainX - 1, mainY - 1, mainX + mainW + 1, mainY + 21, 0xFFFFFFFF);

        // Clamped again here, because a refresh or resize can shrink the content under a saved
        // scroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));     // no scrolling to nothing
        // With the menu open the text is drawn twice: once clipped to full width above the menu,
        // then in the band right of it.
        if (helpOpen && menuTop < bottom) {
            // The menu opens over the page's last rows — clip the scrolled text back out of it.
            g.enableScissor(SIDE + 1, top, width, menuTop);
            drawText(g);
            g.disableScissor();
            g.enableScissor(menuRight, menuTop, width, bottom);   // under the menu too, but not under the rail
        } else {
            g.enableScissor(SIDE + 1, top, width, bottom);
        }
        drawText(g);
        g.disableScissor();

        if (maxScroll() > 0) {                 // a little marker, so you never miss the second page
            int track = bottom - top;
            // For example, a 180 px track and maxScroll 120 give a thumb of 180 * 180 / 300 = 108
            // px; it is never under 12 px.
            int thumb = Math.max(12, track * track / (track + maxScroll()));
            // The thumb's top moves proportionally, from top at scroll 0 to bottom - thumb at
            // maxScroll.
            int ty = top + (track - thumb) * scroll / maxScroll();
            int bx = colX + colW + 4;
            g.fill(bx, top, bx + 2, bottom, 0x40808080);
            g.fill(bx, ty, bx + 2, ty + thumb, 0xFFA0A0A0);
        }
    }

    private void drawText(GuiGraphics g) {
        int y = top + 4 - scroll;

        for (Section s : sections) {
            if (y >= bottom) break;   // everything below is off screen

            if (s.title() != null) {
                g.drawString(font, s.icon() + " " + UiText.sentence(s.title()), colX, y, s.tone());
                y += LINE + 2;
            }
            for (Line l : s.lines()) {
                int color = l.style() == Style.DIM || l.style() == Style.CLIP ? GREY
                        : l.style() == Style.MARK ? AMBER : 0xFFF0F0F0;
                for (FormattedCharSequence part : wrap(l)) {
                    // Rows outside the view are skipped but still advance y, so positions match
                    // what measure() counted.
                    if (y + LINE > top && y < bottom) g.drawString(font, part, colX, y, color);
                    y += LINE;
                }
            }
            y += LINE * 3 / 5;
        }
    }

    @Override
    public void onClose() {
        if (helpOpen) { closeHelp(); return; }   // ESC closes the menu before the window
        safely(escape); 
    }

    @Override
    public boolean isPauseScreen() { return false; }

    public static List<Line> lines(String... texts) {
        List<Line> out = new ArrayList<>();
        for (String t : texts) out.add(Line.text(t));
        return out;
    }

    /**
     * Run one button's work without letting it throw out of the screen. A button is a hole in the window
     * where arbitrary mod code runs, so its failure must not take the whole menu with it — you would lose
     * the rest of the screen to one broken feature, and fail to close a window that might itself be the
     * broken part.
     */
    private static void safely(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            LOGGER.warn("{}: that button didn't work", NAME, e);
        }
    }
}
