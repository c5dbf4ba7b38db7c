package com.pelvito.checkengine.ui;

import com.pelvito.checkengine.core.text.Lang;
import com.pelvito.checkengine.core.ui.EngineIcon;
import com.pelvito.checkengine.core.ui.UiText;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared look of the mod's screens. A dark panel with a steady edge,
 * with the thing's name and status in the header and its buttons along the
 * bottom.
 */
public class DashScreen extends Screen {

    /** Status colours; the lamp has red, amber and green. */
    public static final int RED   = 0xFFFF4B3E;
    public static final int AMBER = 0xFFFF9A1F;
    public static final int GREEN = 0xFF3DDC4A;
    public static final int BLUE  = 0xFF3B82F6;
    public static final int GREY  = 0xFF9A9CA3;

    private static final ResourceLocation ENGINE_LIGHT =
            new ResourceLocation("checkengine", "textures/gui/engine_light.png");

    /** Header prefix, set by {@link #brand}. */
    private static String NAME = "";

    /** Extra entries for the help menu, per screen, set by {@link #brand}. */
    private static java.util.function.Function<DashScreen, List<Btn>> HELP = s -> List.of();

    /** Sets the header name and the help menu entries. */
    public static void brand(String name, java.util.function.Function<DashScreen, List<Btn>> help) {
        NAME = name;
        HELP = help;
    }

    /** Draws the Check Engine lamp in the given status colour. */
    public static void engine(GuiGraphics g, int x, int y, int colour) {
        // The image only contains the three real lamps, so the lamp-less
        // colours fall back to green.
        int cell = switch (colour | 0xFF000000) {
            // The alpha is forced to full before matching, so a colour given without alpha, such
            // as 0xFF4B3E, still picks the red lamp.
            case RED -> EngineIcon.RED;
            case AMBER -> EngineIcon.AMBER;
            default -> EngineIcon.GREEN;
        };
        int pad = EngineIcon.MARGIN;
        // With a pad of 3 the lamp is drawn 20 by 15, reaching 3 pixels past x and y on every
        // side.
        int w = EngineIcon.WIDTH + 2 * pad;
        int h = EngineIcon.HEIGHT + 2 * pad;
        RenderSystem.enableBlend();
        // cell * 180 picks one of three 180-pixel bands in the 540-high image: red at 0, amber at
        // 180, green at 360.
        g.m_280411_(ENGINE_LIGHT, x - pad, y - pad, w, h, 0, cell * EngineIcon.CELL_H,
                EngineIcon.CELL_W, EngineIcon.CELL_H, EngineIcon.CELL_W, 3 * EngineIcon.CELL_H);
        RenderSystem.disableBlend();
    }

    public record Section(String title, int tone, String icon, List<Line> lines) {}

    private static final Logger LOGGER = LoggerFactory.getLogger("UAN UI");

    private static final int LINE = 10, HEAD = 20, SIDE = 90, SIDE_BUTTON = 78, SIDE_ROW = 22, ROW = 24, COLUMN = 640;

    private static final int BACKGROUND = 0xE61C1C1C; // whole screen
    private static final int PANEL      = 0x70000000; // content area..
    private static final int SIDE_PANEL = 0x40000000; // ..and the side bar
    private static final int RULE       = 0xFF505050; // every edge, same line

    private static final float DIMMED = 0.65f; // side-bar buttons that aren't open fade back

    /** How a body line is drawn. */
    public enum Style { STRONG, TEXT, DIM, MARK, CLIP }

    /** One line of body text. */
    public record Line(String text, Style style) {
        public static Line strong(String t) { return new Line(t, Style.STRONG); }
        public static Line text(String t)   { return new Line(t, Style.TEXT); }
        public static Line mark(String t)   { return new Line(t, Style.MARK); }
        public static Line dim(String t)      { return new Line(t, Style.DIM); }
        /** Cut to one line with an ellipsis instead of wrapped. */
        public static Line clip(String t)     { return new Line(t, Style.CLIP); }
    }

    /** A button: its label, its action, whether it is the main one, and an optional tooltip. */
    public record Btn(String label, Runnable run, boolean primary, String tip) {
        public Btn(String label, Runnable run, boolean primary) { this(label, run, primary, null); }
    }

    public record Tab(String label, String icon, int tone, String count, List<Section> sections, List<Btn> buttons,
                      Search search, String subtitle) {
        public Tab(String label, String icon, int tone, String count, List<Section> sections, List<Btn> buttons) {
            this(label, icon, tone, count, sections, buttons, null, null);
        }
        public Tab(String label, String icon, int tone, String count, List<Section> sections, List<Btn> buttons, Search search) {
            this(label, icon, tone, count, sections, buttons, search, null);
        }
        /** A copy of this tab that puts its own subtitle and colour in the header. */
        public Tab withSubtitle(String subtitle) { return new Tab(label, icon, tone, count, sections, buttons, search, subtitle); }
    }

    /** A search box whose query rebuilds the tab's sections. */
    public record Search(String hint, java.util.function.Function<String, List<Section>> sections) {}

    private final int tone;              // header accent colour
    private final String headline;       // the thing's name in the header
    private String code;                 // shown at the right of the header
    private String codeLabel;            // shown next to the code
    private List<Section> sections;      // the body text
    private List<Btn> buttons;           // what you can do here
    private final Runnable escape;       // what Escape does
    private final List<Tab> tabs;        // null: no tab bar
    private final List<Btn> fixed;       // shown after the tabs', on every one
    private int tab;

    /** A page without tabs. */
    public DashScreen(int tone, String headline, String code, String codeLabel,
                      List<Section> sections, List<Btn> buttons, Runnable escape) {
        super(Component.m_237113_(headline));
        this.tone = tone;
        this.headline = headline;
        this.code = code;
        this.codeLabel = codeLabel;
        this.sections = sections;
        this.buttons = buttons;
        this.escape = escape;
        this.tabs = null;
        // A page without tabs has no shared buttons, so this is empty rather than null.
        this.fixed = java.util.List.of();
    }

    /** A page with tabs in the side bar; each tab brings its own body and buttons. */
    public DashScreen(int tone, String headline, String code, String codeLabel,
                      Runnable escape, List<Tab> tabs, List<Btn> fixed) {
        super(Component.m_237113_(headline));
        this.tone = tone;
        this.headline = headline;
        this.code = code;
        this.codeLabel = codeLabel;
        this.escape = escape;
        this.tabs = tabs;
        // Must be set before show(0), which appends these to the first tab's buttons; show(0) also
        // needs at least one tab.
        this.fixed = fixed;
        show(0);
    }

    private DashScreen from;             // the page this one was opened from, for the side bar
    private int light;                   // lamp colour override; 0 means none

    /**
     * Remembers the page this one was opened from, for the side bar, and takes
     * over its code, copy action and lamp where this page has none of its own.
     */
    public DashScreen from(Screen parent) {
        if (parent instanceof DashScreen p) {
            this.from = p;
            // Code and label are taken over only as a pair, and only when both are null; setting
            // either one keeps the parent's out.
            if (this.code == null && this.codeLabel == null) { this.code = p.code; this.codeLabel = p.codeLabel; }
            // noCopy set here means copies(null) was called, which blocks taking over the parent's
            // action.
            if (this.copy == null && !this.noCopy) { this.copy = p.copy; this.noCopy = p.noCopy; }
            // A page whose own tone is already a lamp colour keeps it; other tones such as BLUE
            // take the parent's lamp.
            if (this.light == 0 && this.tone != RED && this.tone != AMBER && this.tone != GREEN) this.light = p.lamp();
        }
        return this;
    }

    /** The lamp colour: the override, else red or amber from the header tone, else green. */
    private int lamp() {
        // A tab's tone counts only when that tab has a subtitle, the same rule the header accent
        // follows.
        boolean own = tabs != null && tabs.get(tab).subtitle() != null;
        int t = own ? tabs.get(tab).tone() : tone;
        // Any tone other than red or amber, GREY included, shows the green lamp.
        return light != 0 ? light : (t == RED || t == AMBER) ? t : GREEN;
    }

    /** The copy action, possibly taken over from the parent; noCopy marks it as deliberately hidden. */
    private Runnable copy;
    private boolean noCopy;
    public DashScreen light(int colour) { this.light = colour; return this; }
    /**
     * Passing null hides the copy action instead of leaving it open to be taken over from the
     * parent.
     */
    public DashScreen copies(Runnable action) { this.copy = action; this.noCopy = action == null; return this; }
    public Runnable copyAction() { return copy; }
    public boolean hidesCopy() { return noCopy; }

    /** The name of this page, as shown in the side bar. */
    public String place() { return com.pelvito.checkengine.core.ui.ScreenHelp.place(headline); }

    /** The body as plain text, one entry per title and line. */
    public List<String> plainText() {
        var out = new ArrayList<String>();
        for (var s : sections) {
            if (s.title() != null) out.add(UiText.sentence(s.title()));
            for (var l : s.lines()) out.add(l.text());
        }
        return out;
    }

    /** The status shown in the header: the tab's subtitle if it has one, else the headline, after the name. */
    public String state() {
        boolean own = tabs != null && tabs.get(tab).subtitle() != null;
        return UiText.afterName(own ? tabs.get(tab).subtitle() : headline);
    }

    public String code() { return code; }

    private void show(int i) {
        tab = i;
        var search = tabs.get(i).search();
        // A searchable tab's body always comes from the query; its fixed sections are not used.
        sections = search != null ? search.sections().apply(query) : tabs.get(i).sections();
        // Copied into a new list so the shared buttons are never added into the tab's own list.
        var all = new ArrayList<>(tabs.get(i).buttons());
        all.addAll(fixed);
        buttons = all;
        scroll = 0;
    }

    private Search search() { return tabs == null ? null : tabs.get(tab).search(); }

    /** Rebuild a searchable page's body for the current query. Never touches the layout: the box already owns its place. */
    public void refresh() {
        var s = search();
        if (s == null) return;
        sections = s.sections().apply(query);
        // The wrap cache and content height must be redone for the new sections before scroll is
        // clamped against them.
        measure();
        scroll = 0;
    }

    // --- layout ---------------------------------------------------------------

    private String query = "";

    /**
     * Keyed by the Line record's value, so equal lines share one entry; it is only valid for the
     * current colW.
     */
    private final Map<Line, List<FormattedCharSequence>> wrapped = new HashMap<>();

    /** Which lines a line breaks into on this screen, memoised. */
    private List<FormattedCharSequence> wrap(Line l) {
        return wrapped.computeIfAbsent(l, this::wrapNow);
    }

    private List<FormattedCharSequence> wrapNow(Line l) {
        if (l.style() == Style.CLIP) {
            String s = l.text();
            // The cut leaves room for the ellipsis, so the result is never wider than colW.
            if (f_96547_.m_92895_(s) > colW) s = f_96547_.m_92834_(s, colW - f_96547_.m_92895_("...")) + "...";
            return List.of(Component.m_237113_(s).m_7532_());
        }
        var c = Component.m_237113_(l.text()).m_130940_(l.style() == Style.STRONG ? ChatFormatting.BOLD : ChatFormatting.RESET);
        return f_96547_.m_92923_(c, colW);
    }

    private int sectionHeight(Section s) {
        // A title takes 12 pixels and each wrapped line 10: a title over three wrapped lines is
        // 42, plus the 6-pixel gap added in measure.
        int h = s.title() == null ? 0 : 12;
        for (var l : s.lines()) h += wrap(l).size() * LINE;
        return h;
    }

    private void measure() {
        // Cleared because colW may have changed since the lines were last wrapped.
        wrapped.clear();
        int h = 0;
        for (var s : sections) h += sectionHeight(s) + 6;
        contentH = h;
    }

    private int colX, colW, top, bottom, contentH, scroll;
    /**
     * mainW of -1 means no primary button, and no outline is drawn.
     */
    private int mainX, mainY, mainW = -1; // the primary button, outlined
    private int openY = -1;               // the open row in the side bar
    private boolean helpOpen;             // the ? menu
    private int menuTop, menuRight;       // where it lands, so it can be masked
    @Override
    protected void m_7856_() {
        Lang.use(Minecraft.m_91087_().m_91102_().m_264236_()); // this screen's language
        colX = SIDE + 8;
        // Capped at COLUMN: on a 400-wide screen colX is 98 and colW is 292.
        colW = Math.min(f_96543_ - colX - 10, COLUMN);

        // The menu takes clicks first, so it is added as a listener before
        // everything else, and drawn last so it lands on top.
        var menu = helpOpen ? helpMenu() : List.<Button>of();
        // helpMenu also records menuTop and menuRight, which card uses to keep the body out from
        // under the menu.
        for (var b : menu) m_7787_(b);
        if (helpOpen) {
            // An invisible backdrop that closes the menu and swallows a click
            // outside it, so the click doesn't reach a button underneath.
            m_7787_(
                    Button.m_253074_(Component.m_237119_(), b -> closeHelp())
                            .m_252987_(0, 0, f_96543_, f_96544_).m_253136_());
        }

        sideColumn();
        m_142416_(Button.m_253074_(Component.m_237113_("Help"), b -> {
            helpOpen = !helpOpen;
            m_232761_();
        }).m_252987_(SIDE - SIDE_BUTTON - 6, f_96544_ - ROW, SIDE_BUTTON, HEAD).m_253136_());
        top = HEAD + 1;

        var search = search();
        if (search != null) {
            var box = new net.minecraft.client.gui.components.EditBox(
                    f_96547_, colX, top + 3, colW, 14, Component.m_237113_(search.hint()));
            box.m_257771_(Component.m_237113_(search.hint()));
            // The query is put back into the new box so the typed text survives a rebuild.
            box.m_94144_(query);
            // Every keystroke rebuilds the body through refresh, which leaves the box and the
            // other widgets in place.
            box.m_94151_(v -> { query = v; refresh(); });
            m_142416_(box);
            top += SEARCH_H;
        }

        // This sets bottom, which measure and the scroll limits depend on.
        buttonRow();
        for (var b : menu) m_169394_(b);

        // Runs last, once colW, top and bottom are all final for this size.
        measure();
    }

    private void sideColumn() {
        // Stays -1 when no row is open, for instance when this page's own name is null, and then
        // no marker is drawn.
        openY = -1;
        int sy = HEAD + 5;
        if (tabs != null) { // one button per tab
            for (int i = 0; i < tabs.size(); i++) {
                var t = tabs.get(i);
                int idx = i;
                var label = Component.m_237113_(t.label());
                if (t.count() != null)
                    label.m_7220_(Component.m_237113_(" " + t.count()).m_130940_(ChatFormatting.YELLOW));
                // Switching tabs clears the search, so the new tab opens unfiltered.
                sideButton(label, sy, i == tab, () -> { query = ""; show(idx); m_232761_(); });
                sy += SIDE_ROW;
            }
        } else { // one button per page on the way here
            var way = new ArrayList<DashScreen>();
            // Walks back through from, inserting at the front, so the first page opened comes
            // first and this one last.
            for (var s = this; s != null; s = s.from) way.add(0, s);
            for (var s : way) {
                String name = s.place();
                if (name == null) continue; // a page without a name gets no button
                sideButton(Component.m_237113_(name), sy, s == this, () ->
                        { if (s != this) Minecraft.m_91087_().m_91152_(s); });
                sy += SIDE_ROW;
            }
        }
    }

    /** A side-bar button; the ones that aren't open are greyed and faded. */
    private void sideButton(Component label, int sy, boolean current, Runnable press) {
        var b = Button.m_253074_(current ? label : label.m_6881_().m_130940_(ChatFormatting.GRAY), x -> press.run())
                .m_252987_(SIDE - SIDE_BUTTON - 6, sy, SIDE_BUTTON, HEAD).m_253136_();
        if (current) openY = sy; // the open row gets a marker in the header colour
        else b.m_93650_(DIMMED);
        m_142416_(b);
    }

    private static final int SEARCH_H = 18;

    /** Lays out the action buttons in rows from the left and the closing buttons on the right. */
    private void buttonRow() {
        // Primary actions first, then the rest; closing buttons go right.
        var acts = new ArrayList<>(buttons.stream().filter(b -> !UiText.closes(b.label()) && b.primary()).toList());
        acts.addAll(buttons.stream().filter(b -> !UiText.closes(b.label()) && !b.primary()).toList());
        var quit = buttons.stream().filter(b -> UiText.closes(b.label())).toList();
        final int leftEdge = SIDE + 6, avail = f_96543_ - leftEdge - 6;
        int tail = 0;
        // Each button adds 4 pixels of gap after it.
        for (var b : quit) tail += buttonWidth(b.label()) + 4;
        // If everything doesn't fit on one row, shorten all labels, not just
        // the row that spilled.
        int whole = tail;
        for (var b : acts) whole += buttonWidth(b.label()) + 4;
        // One choice for every label: all are shortened, or none are.
        final boolean shrink = whole > avail;

        // Break the actions into rows by width first, so the block can be
        // anchored to the bottom of the screen.
        var rows = new ArrayList<List<Btn>>();
        var row = new ArrayList<Btn>();
        int total = 0;
        for (var b : acts) {
            int w = buttonWidth(label(b, shrink));
            // A new row starts only when the current one is not empty, so a button wider than the
            // row still gets a row to itself.
            if (!row.isEmpty() && total + w > avail) { rows.add(row); row = new ArrayList<>(); total = 0; }
            row.add(b);
            total += w + 4;
        }
        // There is always at least one row, even an empty one when there are no action buttons.
        rows.add(row);
        // The closing buttons get a row of their own when they don't fit
        // beside the last one.
        boolean fits = total + tail <= avail;
        // With two action rows and the closing buttons fitting beside the last, lines is 2 and
        // bottom is 52 above the screen's lower edge.
        int lines = rows.size() + (fits ? 0 : 1);
        bottom = f_96544_ - lines * ROW - 4;
        int by = bottom + 5;
        mainW = -1;
        for (var r : rows) {
            int bx = leftEdge;
            for (var b : r) {
                int w = buttonWidth(label(b, shrink));
                // Only the first primary button gets the outline.
                if (mainW < 0 && b.primary()) { mainX = bx; mainY = by; mainW = w; }
                m_142416_(button(b, label(b, shrink), bx, by, w));
                bx += w + 4;
            }
            by += ROW;
        }
        // The closing buttons hang off the right edge, on their own line when they have to.
        if (fits) by -= ROW;
        int bx = f_96543_ - 6;
        // Placed right to left, so the last closing button listed sits against the right edge.
        for (int i = quit.size() - 1; i >= 0; i--) {
            var b = quit.get(i);
            // Closing buttons always keep their full labels.
            int w = buttonWidth(b.label());
            bx -= w;
            if (mainW < 0 && b.primary()) { mainX = bx; mainY = by; mainW = w; }
            m_142416_(button(b, b.label(), bx, by, w));
            bx -= 4;
        }
    }

    private static String label(Btn b, boolean shrink) {
        return shrink ? UiText.shorter(b.label()) : b.label();
    }

    private Button button(Btn b, String label, int x, int y, int w) {
        var bld = Button.m_253074_(Component.m_237113_(label), x2 -> safely(b.run())).m_252987_(x, y, w, HEAD);
        if (b.tip() != null) bld.m_257505_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237113_(b.tip())));
        return bld.m_253136_();
    }

    private int buttonWidth(String label) {
        // At least 50 wide: a 20-pixel label gets 50, a 60-pixel label gets 74.
        return Math.max(50, f_96547_.m_92895_(label) + 14);
    }

    /** The help menu: the explain entry, then the brand's entries, stacked above the Help button. */
    private List<Button> helpMenu() {
        var rows = new java.util.ArrayList<Btn>();
        // The explain page does not offer itself again.
        if (!isHelpPage) rows.add(new Btn("What is this screen?", this::explain, false));
        rows.addAll(HELP.apply(this));
        int w = 78;
        for (var b : rows) w = Math.max(w, f_96547_.m_92895_(b.label()) + 14);
        w = Math.min(w, f_96543_ - 12);

        var out = new ArrayList<Button>();
        // Each row is 20 high, so the last row ends exactly at the top of the Help button.
        int y = f_96544_ - ROW - rows.size() * 20;
        menuTop = y;
        menuRight = 6 + w;
        for (var b : rows) {
            out.add(Button.m_253074_(Component.m_237113_(b.label()), x -> {
                // Closed before the action runs, so a rebuild afterwards comes up without the
                // menu.
                helpOpen = false;
                safely(b.run());
                // Rebuild only if the action left this screen open.
                if (Minecraft.m_91087_().f_91080_ == DashScreen.this)
                    m_232761_();
            }).m_252987_(6, y, w, 20).m_253136_());
            y += 20;
        }
        return out;
    }

    private void closeHelp() { helpOpen = false; m_232761_(); }

    /** Set on the explain page, so its menu doesn't offer it again. */
    private boolean isHelpPage;

    private void explain() {
        String folder = tabs == null ? null : tabs.get(tab).label();
        var body = new ArrayList<Line>();
        for (var l : com.pelvito.checkengine.core.ui.ScreenHelp.explain(place(), folder, code))
            body.add(Line.text(l));
        // Back reopens this same screen object rather than a new one.
        Runnable back = () -> Minecraft.m_91087_().m_91152_(this);
        var page = new DashScreen(BLUE, "WHAT IS THIS SCREEN?", null, null,
                java.util.List.of(new Section(null, BLUE, "", body)),
                java.util.List.of(new Btn("Cancel", back, false)), back);
        // Set before the page is shown, because its menu is built when it first lays out.
        page.isHelpPage = true;
        // Its code and label are null, so it takes this page's over and shows the way back in its
        // side bar.
        Minecraft.m_91087_().m_91152_(page.from(this));
    }

    /**
     * The 4 matches the body's top padding: content 300 high in a 200-high box gives 104.
     */
    private int maxScroll() { return Math.max(0, contentH + 4 - (bottom - top)); }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        // With nothing to scroll, the wheel is passed on as usual.
        if (maxScroll() == 0) return super.m_6050_(mouseX, mouseY, scrollY);
        // A wheel step of 1 moves 20 pixels; scrolling up lowers scroll, clamped to 0 through
        // maxScroll.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (scrollY * LINE * 2)));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        card(g);
        // The card is drawn first so the widgets land on top of it.
        super.m_88315_(g, mouseX, mouseY, partialTick); // widgets, on the card
    }

    private void card(GuiGraphics g) {
        // Flat dark panel with one steady edge: the edge separates the areas
        // without shading.
        g.m_280509_(0, 0, f_96543_, f_96544_, BACKGROUND);
        g.m_280509_(SIDE + 1, HEAD + 1, f_96543_, bottom, PANEL);
        g.m_280509_(0, HEAD + 1, SIDE, f_96544_, SIDE_PANEL);
        g.m_280509_(0, HEAD, f_96543_, HEAD + 1, RULE);
        g.m_280509_(SIDE, HEAD + 1, SIDE + 1, f_96544_, RULE);
        g.m_280509_(SIDE + 1, bottom, f_96543_, bottom + 1, RULE);

        // Header: thing name, then the status in the accent.
        boolean own = tabs != null && tabs.get(tab).subtitle() != null;
        int accent = own ? tabs.get(tab).tone() : tone;
        String who = NAME + ": ";
        // The header is one line: drop the code label first, then cut the
        // status if it still doesn't fit.
        String rest = state();
        // Shows code and label joined by a dot, or whichever one is set, or nothing.
        String codes = code == null ? codeLabel == null ? "" : codeLabel
                       : codeLabel == null ? code : code + " \u00b7 " + codeLabel;
        int x = 25, avail = f_96543_ - x - f_96547_.m_92895_(who) - 6;
        // The code label is dropped first; the code itself is kept.
        if (f_96547_.m_92895_(rest) + f_96547_.m_92895_(codes) + 8 > avail) codes = code == null ? "" : code;
        int cw = codes.isEmpty() ? 0 : f_96547_.m_92895_(codes);
        // Then the status is cut with an ellipsis to fit whatever space the codes leave.
        if (f_96547_.m_92895_(rest) + cw + 8 > avail)
            rest = f_96547_.m_92834_(rest, avail - cw - 8 - f_96547_.m_92895_("...")) + "...";
        engine(g, 6, 5, lamp());
        g.m_280488_(f_96547_, who, x, 6, 0xFFF0F0F0);
        g.m_280488_(f_96547_, rest, x + f_96547_.m_92895_(who), 6, accent);
        if (cw > 0)
            g.m_280488_(f_96547_, codes, f_96543_ - cw - 6, 6, GREY);

        if (openY >= 0) // marker beside the open side-bar row
            g.m_280509_(2, openY, 2 + 2, openY + HEAD, 0xFF000000 | accent);

        // Outline the primary button.
        if (mainW > 0)
            g.m_280509_(mainX - 1, mainY - 1, mainX + mainW + 1, mainY + HEAD + 1, 0xFFFFFFFF);

        // Clamped again because a resize or a new body can shrink the scroll range.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        // The body is clipped between the header (or search box) and the
        // buttons. With the help menu open, the area under the menu is left
        // out so the body doesn't draw over it.
        if (helpOpen && menuTop < bottom) {
            // Two clip areas: the full width above the menu, then right of the menu down to the
            // buttons.
            g.m_280588_(SIDE + 1, top, f_96543_, menuTop);
            drawText(g); g.m_280618_();
            g.m_280588_(menuRight, menuTop, f_96543_, bottom);
            drawText(g); g.m_280618_();
        } else {
            g.m_280588_(SIDE + 1, top, f_96543_, bottom);
            drawText(g); g.m_280618_();
        }

        if (maxScroll() > 0) {
            int track = bottom - top;
            // The thumb scales with the visible share: a 200 track with 100 to scroll gives 133,
            // never under 12.
            int thumb = Math.max(12, track * track / (track + maxScroll()));
            int ty = top + (track - thumb) * scroll / maxScroll();
            int bx = colX + colW + 4;
            g.m_280509_(bx, top, bx + 2, bottom, 0x40808080);
            g.m_280509_(bx, ty, bx + 2, ty + thumb, 0xFFA0A0A0);
        }
    }

    /** The body itself, clipped to its box by the caller. */
    private void drawText(GuiGraphics g) {
        // The 4-pixel top padding is the one maxScroll allows for.
        int y = top + 4 - scroll;
        for (var s : sections) {
            // Anything below the box cannot be seen, so drawing stops there.
            if (y >= bottom) break;
            if (s.title() != null) {
                g.m_280488_(f_96547_, s.icon() + " " + UiText.sentence(s.title()), colX, y, s.tone());
                y += 12;
            }
            for (var l : s.lines()) {
                // DIM and CLIP lines are grey, MARK lines amber, all others near-white.
                int col = l.style() == Style.DIM || l.style() == Style.CLIP ? GREY : l.style() == Style.MARK ? AMBER : 0xFFF0F0F0;
                // Only the wrapped lines inside the box are drawn.
                for (var line : wrap(l)) {
                    // Lines cut by an edge are still drawn; the caller's clip trims them.
                    if (y + LINE > top && y < bottom)
                        g.m_280648_(f_96547_, line, colX, y, col);
                    y += LINE;
                }
            }
            y += 6;
        }
    }

    @Override
    public void m_7379_() {
        if (helpOpen) { closeHelp(); return; } // Escape closes the help menu first
        safely(escape);
    }

    @Override
    public boolean m_7043_() { return false; }

    /** One plain line at a time, from {@code String...}. */
    public static List<Line> lines(String... texts) {
        List<Line> out = new ArrayList<>();
        for (String t : texts) out.add(Line.text(t));
        return out;
    }

    /** Runs a button's action, logging instead of crashing if it throws. */
    private static void safely(Runnable action) {
        try {
            // A null action throws NullPointerException here, which is caught and logged like any
            // other runtime exception; errors are not caught.
            action.run();
        }
        // Swallowed on purpose: the alternative is Minecraft's crash screen.
        catch (RuntimeException ex) { LOGGER.warn("{}: that button didn't work", NAME, ex); }
    }
}
