package com.pelvito.checkengine.ui;

import com.pelvito.checkengine.core.ui.kit.Canvas;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * A screen that is built rather than filled in with widgets. {@code build} is handed the current tab
 * and hands back a {@link Card.Spec} describing the header, the tabs and their contents, and the buttons
 * on the bar. Every rebuild asks {@code build} again, so what is on screen always comes from the most
 * recent call.
 *
 * <p>Clicks are routed by id: each hit's id maps to the action registered with {@link #on}, and ids of
 * the form {@code tab:N} switch tabs.
 */
public class CardScreen extends KitScreen {
    /**
     * Everything this surface is. Asked on every layout.
     *
     * <p>{@code dropped} is null on the first pass; if that layout reports something dropped, the spec is
     * asked for again with it and laid out a second time.
     */
    public interface Build {
        Card.Spec spec(int tab, String dropped);
    }

    private final Build build;
    private final Map<String, Runnable> actions = new HashMap<>();
    private final Runnable onEscape;
    /** What [Ctrl+C] does; pages with nothing to copy leave this unset. */
    private Runnable copy;

    private String query = "";
    private int top = -1;
    /** {@code top} belongs to a frame height; if the window changes height the tabs move. */
    private int topFor = -1;
    /** The tab that's showing. */
    private int tab;
    /** The last layout, kept so typing has somewhere to go between frames. */
    private Card.Laid laid;

    /** Button label key to tip key; matched against the translated label a button says. */
    private static final String[][] TIPS = {
        {"checkengine.settings.name", "checkengine.tip.settings"},
        {"checkengine.warnings.hide", "checkengine.tip.hide"},
        {"checkengine.warnings.report", "checkengine.tip.report"},
        {"checkengine.crash.go_back", "checkengine.tip.go_back"},
        {"checkengine.health.go_back", "checkengine.tip.go_back"},
        {"checkengine.goback.put_back", "checkengine.tip.put_back"},
        {"checkengine.crash.find", "checkengine.tip.find"},
        {"checkengine.crash.copy", "checkengine.tip.copy"},
        {"checkengine.crash.rescue", "checkengine.tip.rescue"},
        {"checkengine.health.open_crash", "checkengine.tip.open_crash"},
        {"checkengine.settings.open_health", "checkengine.tip.open_health"},
        {"checkengine.saferemove.backup", "checkengine.tip.backup"},
        {"checkengine.downgrade.backup", "checkengine.tip.backup"},
        {"checkengine.join.fix", "checkengine.tip.join_fix"},
        {"checkengine.join.undo", "checkengine.tip.join_undo"},
    };

    private String tipNow;
    private long tipSince;

    public CardScreen(String title, Build build, Runnable onEscape) {
        super(Component.m_237113_(title));
        this.build = build;
        this.onEscape = onEscape;
    }

    /**
     * A single page: one header, one body, one bar.
     */
    public static CardScreen page(Kit.Icon icon, String title, String sub, int subColour,
                                  List<Card.Block> body, List<Card.Button> left, boolean recommended,
                                  List<Card.Button> right, Runnable onEscape) {
        Card.Header header = new Card.Header(icon, title, sub, subColour, null, null).withoutHelp();
        // The spec ignores tab and dropped: there is one tab, always index 0.
        return new CardScreen(title, (tab, dropped) -> new Card.Spec(header,
                List.of(new Card.Tab(null, body)), 0, new Card.Bar(left, recommended, right, null)), onEscape);
    }

    /** What [id] does when it is clicked. Call refresh afterwards if it changes what should be on the screen. */
    public CardScreen on(String id, Runnable run) {
        // Registering the same id again replaces the earlier action.
        actions.put(id, run);
        return this;
    }

    /**
     * What [Ctrl+C] does on this screen. Pages that register nothing leave the key unhandled.
     */
    public CardScreen onCopy(Runnable run) {
        this.copy = run;
        return this;
    }

    @Override
    protected boolean copyKey() {
        if (copy == null) return false;
        copy.run();
        return true;
    }

    public String query() {
        return query;
    }

    /**
     * Switch tab and rebuild; does nothing if that tab is already showing.
     */
    public void showTab(int to) {
        if (to == tab) return;
        tab = to;
        // Two tabs of very different length means scroll is pointing at a place that isn't there anymore.
        scroll = 0;
        m_232761_();
    }

    @Override
    protected boolean typed(String text) {
        // Typing only counts when the last layout has a search hit. Blank text cannot start an
        // empty query, though spaces are kept once it has one.
        if (laid == null || laid.hit("search") == null || (query.isEmpty() && text.isBlank())) {
            return false;
        }
        query += text;
        // A changed query changes the list, so the old scroll offset may point past its end.
        scroll = 0;
        m_232761_();
        return true;
    }

    @Override
    protected boolean erase() {
        if (laid == null || laid.hit("search") == null || query.isEmpty()) return false;
        // Delete a whole code point, the way a text box does.
        query = query.substring(0, query.offsetByCodePoints(query.length(), -1));
        scroll = 0;
        m_232761_();
        return true;
    }

    public void refresh() {
        m_232761_();
    }

    public Build build() {
        return build;
    }

    /** The tab that's showing. */
    public int tab() {
        return tab;
    }

    @Override
    protected void layout(Canvas m) {
        // A saved tab-row position is only reused at the frame height it was taken at. Any other
        // height lets the card place itself afresh.
        if (f_96544_ != topFor) top = -1;
        laid = Card.layout(m, f_96543_, f_96544_, build.spec(tab, null), scroll, top);
        // A second pass happens at most once. The retry spec gets the dropped value from the first
        // pass, and whatever the second layout drops is not asked about again.
        if (laid.dropped() != null) laid = Card.layout(m, f_96543_, f_96544_, build.spec(tab, laid.dropped()), scroll, top);
        // Only a spec with a tab row pins the card's y, so switching tabs keeps the row in place.
        if (laid.spec().hasTabRow()) {
            top = laid.card().y();
            topFor = f_96544_;
        }
        maxScroll = laid.body().maxScroll();
        // Every laid-out hit gets the action for its id, so what is drawn and what is clickable are the same list.
        for (Card.Hit hit : laid.hits()) {
            click(hit.box(), hit.within(), hit.says(), action(hit.id()));
        }
    }

    /** Tab ids switch tabs; an unknown id does nothing. */
    private Runnable action(String id) {
        if (id.startsWith("tab:")) {
            // The part after "tab:" must parse as an int, or parseInt throws
            // NumberFormatException.
            int to = Integer.parseInt(id.substring(4));
            return () -> showTab(to);
        }
        Runnable run = actions.get(id);
        // Unregistered ids still get a hit, with a no-op, so they stay clickable but inert.
        return run != null ? run : () -> {};
    }

    @Override
    protected void draw(Canvas c, int mouseX, int mouseY) {
        noteMouse(mouseX, mouseY);
        String hot = null;
        int hotIndex = -1;
        // The loop does not stop at the first match, so where hits overlap the last one in the
        // list is the hot one.
        for (int i = 0; i < laid.hits().size(); i++) {
            if (hot(i, mouseX, mouseY)) {
                hot = laid.hits().get(i).id();
                hotIndex = i;
            }
        }
        Card.draw(c, laid, hot);

        // Only buttons on the bar get tips.
        boolean onBar = hotIndex >= laid.hits().size() - laid.bar().buttons().size();
        String tip = hotIndex >= 0 && onBar ? tipFor(laid.hits().get(hotIndex).says()) : null;
        if (tip == null) {
            // Clearing this restarts the delay the next time any bar button is hovered.
            tipNow = null;
            return;
        }
        long now = System.currentTimeMillis();
        // A different tip restarts the timer, so moving between buttons never inherits time
        // already spent.
        if (!tip.equals(tipNow)) {
            tipNow = tip;
            tipSince = now;
        }
        // Keyboard focus shows the tip at once. Mouse hover waits 500 ms from when this tip text
        // first became current.
        if (focusedByKeys(hotIndex) || now - tipSince >= Kit.TIP_DELAY_MS) {
            Card.Hit hit = laid.hits().get(hotIndex);
            Kit.tip(c, Card.tip(c, tip, laid, hit, new Kit.Rect(0, 0, f_96543_, f_96544_)));
        }
    }

    /** Matched on what the button says. */
    static String tipFor(String label) {
        if (label == null) return null;
        for (String[] t : TIPS) {
            // Matching is on translated text in the current language. If two label keys translate
            // alike, the first row in TIPS wins.
            if (Component.m_237115_(t[0]).getString().equals(label)) {
                return Component.m_237115_(t[1]).getString();
            }
        }
        return null;
    }

    @Override
    public void m_7379_() {
        onEscape.run();
    }
}
