/*
 * Shows a Card inside a screen by asking the Build for the current tab's spec and laying it out,
 * then laying it out once more if the first pass reports something dropped. Each placement becomes
 * a click widget: ids starting "tab:" switch tabs, ids registered through on run their action, and
 * any other id does nothing. Typing and erasing edit a search query only while the layout has a
 * "search" hit. Drawing highlights the hovered hit and shows a translated tip for bar buttons
 * after a delay.
 */
package com.pelvito.checkengine.ui;

import com.pelvito.checkengine.core.ui.kit.Canvas;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Lays a {@link Card} out in a screen. A {@code Build} builds the card, this
 * picks the tab showing and turns its placements into the screen's widgets.
 */
public class CardScreen extends KitScreen {

    /** Builds the card for a tab, given what the previous layout dropped. */
    public interface Build {
        /**
         * dropped is null on the first layout pass and holds the first pass's dropped value on the
         * second.
         */
        Card.Spec spec(int tab, String dropped);
    }

    private final Build build;
    private final Map<String, Runnable> actions = new HashMap<>();
    private final Runnable onEscape;
    private Runnable copy;
    private String query = "";
    /**
     * Card y from the last layout that had a tab row, or -1 until one is recorded; it goes back to
     * -1 whenever the screen height changes.
     */
    private int top = -1;
    /** The screen height {@link #top} was measured for. */
    private int topFor = -1;
    private int tab;
    private Card.Laid laid;

    public CardScreen(String title, Build build, Runnable onEscape) {
        super(Component.literal(title));
        this.build = build;
        this.onEscape = onEscape;
    }

    /** A card with one body and no tabs. */
    public static CardScreen page(Kit.Icon icon, String title, String sub, int subColour,
                                  List<Card.Block> body, List<Card.Button> left, boolean recommended,
                                  List<Card.Button> right, Runnable onEscape) {
        var header = new Card.Header(icon, title, sub, subColour, null, null).withoutHelp();
        // The lambda ignores both arguments, so every call gives one tab with a null first field
        // at index 0.
        Build build = (tab, dropped) -> new Card.Spec(header, List.of(new Card.Tab(null, body)), 0,
                new Card.Bar(left, recommended, right, null));
        return new CardScreen(title, build, onEscape);
    }

    /** Routes a button by its id, an unregistered id does nothing. */
    public CardScreen on(String id, Runnable run) {
        // Registering the same id again replaces the earlier action.
        actions.put(id, run);
        return this;
    }

    /** The copy key runs this. */
    public CardScreen onCopy(Runnable run) {
        copy = run;
        return this;
    }

    @Override
    protected boolean copyKey() {
        // With no copy handler this returns false, leaving the key unhandled here.
        if (copy == null) return false;
        copy.run();
        return true;
    }

    public String query() {
        return query;
    }

    /** Changes the tab, resets the scroll and rebuilds. */
    public void showTab(int to) {
        if (to == tab) return;
        tab = to;
        scroll = 0;
        rebuildWidgets();
    }

    @Override
    protected boolean typed(String text) {
        // Blank text can't start a query: a leading space is refused while the query is empty, but
        // a space typed after "ab" is appended.
        if (laid == null || laid.hit("search") == null || (query.isEmpty() && text.isBlank())) return false;
        query = query + text;
        scroll = 0;
        rebuildWidgets();
        return true;
    }

    @Override
    protected boolean erase() {
        if (laid == null || laid.hit("search") == null || query.isEmpty()) return false;
        // Stepping back one code point removes a surrogate pair whole instead of leaving half of
        // it.
        query = query.substring(0, query.offsetByCodePoints(query.length(), -1));
        scroll = 0;
        rebuildWidgets();
        return true;
    }

    /** Rebuilds the widgets, for when something outside the screen changed. */
    public void refresh() {
        rebuildWidgets();
    }

    public Build build() {
        return build;
    }

    public int tab() {
        return tab;
    }

    @Override
    protected void layout(Canvas canvas) {
        // A new height invalidates the stored top, so the next layout gets -1.
        if (height != topFor) top = -1;
        laid = Card.layout(canvas, width, height, build.spec(tab, null), scroll, top);
        if (laid.dropped() != null) {
            // The second pass keeps the same scroll and top; its own dropped value is not checked
            // again.
            laid = Card.layout(canvas, width, height, build.spec(tab, laid.dropped()), scroll, top);
        }
        if (laid.spec().hasTabRow()) {
            top = laid.card().y();
            topFor = height;
        }
        // Taken from the final layout, so the scroll limit matches what is drawn.
        maxScroll = laid.body().maxScroll();
        for (var hit : laid.hits()) bind(hit);
    }

    private void bind(Card.Hit hit) {
        click(hit.box(), hit.within(), hit.says(), action(hit.id()));
    }

    private Runnable action(String id) {
        if (id.startsWith("tab:")) {
            // For example "tab:2" switches to tab 2; a non-numeric suffix throws
            // NumberFormatException.
            int to = Integer.parseInt(id.substring(4));
            return () -> showTab(to);
        }
        var run = actions.get(id);
        return run != null ? run : () -> {};
    }

    @Override
    protected void draw(Canvas canvas, int mouseX, int mouseY) {
        noteMouse(mouseX, mouseY);
        String hot = null;
        int hotIndex = -1;
        // The loop keeps the last matching hit, so where hits overlap the later one wins.
        for (int i = 0; i < laid.hits().size(); i++) {
            if (hot(i, mouseX, mouseY)) {
                hot = laid.hits().get(i).id();
                hotIndex = i;
            }
        }
        Card.draw(canvas, laid, hot);

        // Only the bar buttons get tips.
        boolean onBar = hotIndex >= laid.hits().size() - laid.bar().buttons().size();
        String tip = hotIndex >= 0 && onBar ? tipFor(laid.hits().get(hotIndex).says()) : null;
        if (tip == null) {
            tipNow = null;
            return;
        }
        long now = System.currentTimeMillis();
        // The timer restarts only when the tip text changes, so moving between buttons with the
        // same tip keeps it running.
        if (!tip.equals(tipNow)) {
            tipNow = tip;
            tipSince = now;
        }
        // Keyboard focus shows the tip at once; mouse hover waits until TIP_DELAY_MS has passed
        // since tipSince.
        if (!focusedByKeys(hotIndex) && now - tipSince < Kit.TIP_DELAY_MS) return;
        var hit = laid.hits().get(hotIndex);
        Kit.tip(canvas, Card.tip(canvas, tip, laid, hit, new Kit.Rect(0, 0, width, height)));
    }

    private String tipNow;
    private long tipSince;

    /** A button's tip, looked up by the label it shows. */
    static String tipFor(String label) {
        if (label == null) return null;
        for (String[] t : TIPS) {
            // Labels are compared in their translated form, in the current language, and the first
            // matching row wins.
            if (Component.translatable(t[0]).getString().equals(label)) {
                return Component.translatable(t[1]).getString();
            }
        }
        return null;
    }

    /**
     * Each row pairs a label key with a tip key; several labels share one tip.
     */
    private static final String[][] TIPS = {
            {"checkengine.settings.name",        "checkengine.tip.settings"},
            {"checkengine.warnings.hide",        "checkengine.tip.hide"},
            {"checkengine.warnings.report",      "checkengine.tip.report"},
            {"checkengine.crash.go_back",        "checkengine.tip.go_back"},
            {"checkengine.health.go_back",       "checkengine.tip.go_back"},
            {"checkengine.goback.put_back",      "checkengine.tip.put_back"},
            {"checkengine.crash.find",           "checkengine.tip.find"},
            {"checkengine.crash.copy",           "checkengine.tip.copy"},
            {"checkengine.crash.rescue",         "checkengine.tip.rescue"},
            {"checkengine.health.open_crash",    "checkengine.tip.open_crash"},
            {"checkengine.settings.open_health", "checkengine.tip.open_health"},
            {"checkengine.saferemove.backup",    "checkengine.tip.backup"},
            {"checkengine.downgrade.backup",     "checkengine.tip.backup"},
            {"checkengine.join.fix",             "checkengine.tip.join_fix"},
            {"checkengine.join.undo",            "checkengine.tip.join_undo"},
    };

    @Override
    public void onClose() {
        // The close is handed to onEscape without calling super.onClose().
        onEscape.run();
    }
}
