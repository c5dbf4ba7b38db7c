/*
 * Builds the Health page on a CardScreen from one snapshot that open takes through load, reading
 * the launch history, startup times, go-back plan, warning log, last crash, hidden warning keys
 * and the scan report. CardScreen calls spec with the shown tab and its current search text, and
 * spec rebuilds the header, all tab labels, the shown tab's blocks and the foot buttons from that
 * same snapshot. Button ids registered in open either switch tabs, step the shared mod list's
 * sort, or open another screen that returns here. Hiding warnings writes got-it records and then
 * builds a whole new page, because the snapshot never rereads its files. Every visible string goes
 * through tr.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.scan.ModNames;
import com.pelvito.checkengine.core.scan.ModRows;
import com.pelvito.checkengine.core.scan.Modules;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.Quiet;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.scan.TitleButtonState;
import com.pelvito.checkengine.core.scan.WarningLog;
import com.pelvito.checkengine.core.strip.GoBack;
import com.pelvito.checkengine.core.strip.GoBackPlans;
import com.pelvito.checkengine.core.ui.Answer;
import com.pelvito.checkengine.core.ui.SortableList;
import com.pelvito.checkengine.core.ui.UiText;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.ui.CardScreen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The Health screen, one page on the shared {@link CardScreen} card. The
 * tabs are Health, Mods, Go Back, Warnings and, when there is a crash on
 * record, Last Crash. Everything is read from {@link BootCheck} and the
 * files it wrote, nothing recomputed.
 */
final class HubScreen {
    /**
     * Cap on table rows in the Mods tab; with 150 matching jars, 120 rows are drawn and a line
     * reports the other 30.
     */
    private static final int MAX_ROWS = 120;
    /** Tab indices. */
    private static final int START = 0, MODS = 1, FIXES = 2, WARNINGS = 3, CRASH = 4;
    /** How many warnings the Health tab shows before the rest roll up
     *  into a link to the Warnings tab. */
    private static final int WARNINGS_ON_START = 2;

    /**
     * Holds only static methods and is never instantiated.
     */
    private HubScreen() {}

    /**
     * One snapshot per opened page; every spec call reads it, and only the mods list inside it
     * changes afterward, through its query and sort.
     */
    private record Data(
        com.pelvito.checkengine.core.scan.StartupTimes.Data start,
        List<com.pelvito.checkengine.core.scan.LaunchHistory.Launch> launches,
        com.pelvito.checkengine.core.scan.LaunchHistory.Slower slower,
        GoBack.Plan plan,
        boolean planWorking,
        String undo,
        List<WarningLog.Entry> warnings,
        CrashDoctor.LastCrash crash,
        boolean crashedSince,
        boolean crashFineSince,
        SortableList<ModRows> mods,
        boolean scanned,
        int modCount,
        ModNames names,
        String modpack,
        TitleButtonState state,
        // The warning keys the player has hidden.
        java.util.Set<String> hidden,
        // Whether there is anything new since the last go-back; the
        // go-back is only offered when there is.
        boolean newSinceGoBack) {

        /**
         * Keeps the log's order and drops fixed entries and hidden keys; the Health tab takes the
         * first WARNINGS_ON_START of these, and the tab badge and the hide button use the count.
         */
        List<WarningLog.Entry> openWarnings() {
            return warnings.stream()
                .filter(e -> e.stillThere() && !hidden.contains(e.key()))
                .toList();
        }

        /**
         * Refilters the warnings on every call rather than caching the count.
         */
        long open() {
            return openWarnings().size();
        }

        /**
         * All three conditions must hold; the Health jump row, the Go Back tab's plan view and the
         * goback button all test this, so they appear and vanish together.
         */
        boolean canGoBack() {
            return plan != null && !plan.isEmpty() && newSinceGoBack;
        }
    }

    static Screen open(Screen back) {
        Data d = load(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder());
        // The spec lambda is created before the screen exists, so it reaches the screen through
        // this one-slot array and passes an empty query if it runs before the slot is filled.
        CardScreen[] self = new CardScreen[1];
        CardScreen screen = new CardScreen(tr("checkengine.health.name"), (tab, dropped) -> spec(d, tab,
            self[0] == null ? "" : self[0].query()), () -> Minecraft.m_91087_().m_91152_(back));
        // Filled right after construction, so later spec calls pass the live search text to the
        // Mods tab.
        self[0] = screen;
        screen.on("close", () -> Minecraft.m_91087_().m_91152_(back));
        // The help page is given this screen as its way back.
        screen.on("help", () -> Minecraft.m_91087_().m_91152_(help(screen)));
        screen.on("settings", () -> Minecraft.m_91087_().m_91152_(
            WarningsScreen.of(screen, true)));
        // The status links jump to their tab on the same page.
        screen.on("changes", () -> screen.showTab(FIXES));
        screen.on("warnings", () -> screen.showTab(WARNINGS));
        // Registers "warning:0" and "warning:1", the same ids health() gives its warning rows, so
        // this bound and that loop must both use WARNINGS_ON_START.
        for (int i = 0; i < WARNINGS_ON_START; i++) {
            screen.on("warning:" + i, () -> screen.showTab(WARNINGS));
        }
        // The Mods tab's sort steps through the named orders and re-sorts
        // the view in place.
        screen.on("sort", () -> {
            // The order names are cycled in the order load registered them, and the modulo wraps
            // the last back to the first: with three names and the current one at index 2, (2 + 1)
            // % 3 gives index 0. A current name not in the list gives indexOf -1 and so index 0.
            // This relies on load always registering at least one order.
            List<String> names = d.mods().sortNames();
            d.mods().sort(
                names.get((names.indexOf(d.mods().sort()) + 1) % names.size()));
            // The list was re-sorted in place, so a refresh is enough for the Mods tab to redraw
            // in the new order.
            screen.refresh();
        });
        screen.on("goback", () -> Minecraft.m_91087_().m_91152_(
            CrashDoctorScreen.goBack(screen, d.plan())));
        screen.on("putback", () -> Minecraft.m_91087_().m_91152_(
            WarningsScreen.putBack(screen, d.undo())));
        screen.on("crash", () -> Minecraft.m_91087_().m_91152_(
            new CrashDoctorScreen(screen, d.crash())));
        // Hide the open warnings: file a got-it for every open key, then
        // rebuild the page so it rereads what is hidden.
        screen.on("hide", () -> {
            // Without a scan report nothing is filed, but the page is still rebuilt below.
            Report report = BootCheck.ready();
            if (report != null) {
                java.util.Set<String> openKeys = new java.util.HashSet<>();
                d.openWarnings().forEach(e -> openKeys.add(e.key()));
                // Only findings that worthShowing keeps and whose key is currently open are passed
                // to gotIt, so already hidden or fixed warnings are not filed again.
                Quiet.gotIt(BootCheck.outputFolder(),
                    BootCheck.worthShowing(report).stream()
                        .filter(f -> openKeys.contains(f.key())).toList());
            }
            // Re-open on the Warnings tab, where the player hid them.
            CardScreen again = (CardScreen) open(back);
            Minecraft.m_91087_().m_91152_(again);
            // The tab is switched after the new screen is installed, so the player lands where
            // they pressed hide.
            again.showTab(WARNINGS);
        });
        return screen;
    }

    /**
     * Takes the game folder and the BootCheck output folder; launch history, startup times, the
     * go-back undo record, the warning log and hidden keys come from the latter, and the crash and
     * pack info from the former.
     */
    private static Data load(Path game, Path ce) {
        List<com.pelvito.checkengine.core.scan.LaunchHistory.Launch> launches
            = com.pelvito.checkengine.core.scan.LaunchHistory.load(ce);
        // A null report means the scan hasn't finished; the mod rows, the scanned flag and the
        // hidden keys all fall back to empty values then.
        Report report = BootCheck.ready();
        // The Mods tab counts blocks and items from the live registries.
        List<ModRows> rows = report == null
            ? List.of() : ModRows.of(report.jars(), null,
                ModRows.byNamespace(BuiltInRegistries.f_256975_.m_6566_()
                    .stream().map(Object::toString).toList()),
                ModRows.byNamespace(BuiltInRegistries.f_257033_.m_6566_()
                    .stream().map(Object::toString).toList()),
                report.changes());
        // Each row's search text is its name, id and tag joined by spaces, so a query can match
        // any of the three.
        SortableList<ModRows> list = new SortableList<>(rows, r
            -> r.name() + " " + r.id() + " " + r.tag());
        // Three orders are registered: blocks-and-items count descending, size descending, then
        // name ascending ignoring case. This registration order is the cycle the sort button steps
        // through.
        list.sortBy(tr("checkengine.health.sort.blocks"),
            java.util.Comparator
                .comparingInt(ModRows::blocksAndItems).reversed());
        list.sortBy(tr("checkengine.health.sort.size"),
            java.util.Comparator
                .comparingDouble(ModRows::mb).reversed());
        list.sortBy(tr("checkengine.health.sort.name"),
            java.util.Comparator.comparing(r
                -> r.name().toLowerCase(java.util.Locale.ROOT)));
        // planWorking is only true while there is no plan yet and GoBackPlans reports that one is
        // still being worked out.
        GoBack.Plan plan = GoBackPlans.now();
        // With the MECHANIC part off the crash stays null, which also drops the Last Crash tab and
        // its button.
        CrashDoctor.LastCrash crash = BootCheck.on(Modules.Part.MECHANIC)
            ? CrashDoctor.latest(game) : null;
        // The undo summary is only read once a go-back has been done, and modCount is simply the
        // number of mod rows, so it is 0 before a scan.
        return new Data(
            com.pelvito.checkengine.core.scan.StartupTimes.load(ce),
            launches,
            com.pelvito.checkengine.core.scan.LaunchHistory
                .slower(launches),
            plan,
            plan == null && GoBackPlans.working(),
            GoBack.done(ce) ? GoBack.undoSummary(ce) : null,
            WarningLog.entries(ce),
            crash,
            CrashDoctor.crashedSinceItWorked(game, ce),
            CrashDoctor.startedFineSince(ce, crash),
            list,
            report != null,
            rows.size(),
            ModNames.of(report),
            PackInfo.load(game).headlineName(),
            TitleButtons.state(false),
            report == null ? Set.of()
                : new java.util.HashSet<>(Quiet.hiddenKeys(
                    ce, BootCheck.worthShowing(report))),
            GoBack.newSince(ce, plan));
    }

    /**
     * Runs on every rebuild; all tab labels are made each time, but only the tab at index tab gets
     * real content.
     */
    private static Card.Spec spec(Data d, int tab, String query) {
        long open = d.open();
        // The open warning count, narrowed to int, is folded into the title button state so the
        // headline and lamp reflect warnings the player has hidden.
        TitleButtonState st = d.state().forHealth((int) open);
        TitleButtonState.Lamp lamp = st.lamp(d.crashedSince());
        // The lamp picks both the header icon and its colour, with red taking precedence over
        // amber and green as the fallback.
        boolean red = lamp == TitleButtonState.Lamp.RED;
        boolean amber = lamp == TitleButtonState.Lamp.AMBER;
        int shown = st.warnings(), problems = st.problems();
        // Singular and plural keys are chosen by count: 1 problem uses the problem key, while 3
        // problems uses the problems key with 3 passed in.
        String state = switch (st.says(d.crashedSince())) {
            case CRASHED -> tr("checkengine.health.state.crashed");
            case PROBLEMS -> problems == 1
                ? tr("checkengine.health.state.problem")
                : tr("checkengine.health.state.problems",
                    problems);
            case SLOWER -> tr("checkengine.health.state.slower");
            case WARNINGS -> shown == 1
                ? tr("checkengine.health.state.warning")
                : tr("checkengine.health.state.warnings",
                    shown);
            default -> tr("checkengine.health.state.fine");
        };
        // Header fields, in order: lamp icon, title, state text, colour, modpack name, and the mod
        // count line, which stays null until the scan has run.
        Card.Header header = new Card.Header(
            red ? Kit.Icon.RED_LAMP : amber ? Kit.Icon.AMBER_LAMP
                : Kit.Icon.GREEN_LAMP,
            tr("checkengine.health.name"),
            state,
            red ? Kit.RED : amber ? Kit.AMBER : Kit.GREEN,
            d.modpack(),
            // The mod count only once the scan has run.
            !d.scanned() ? null
                : d.modCount() == 1 ? tr("checkengine.health.mod")
                : tr("checkengine.health.mods",
                    d.modCount()));
        // Tabs are added in the order of the index constants, so a tab's position in this list
        // equals its constant; the crash tab can only ever be index 4.
        List<Card.Tab> tabs = new ArrayList<>();
        // Only the shown tab builds its content.
        tabs.add(new Card.Tab(new Kit.TabLabel(tr("checkengine.health.tab.health")),
            tab == START ? health(d) : List.of()));
        tabs.add(new Card.Tab(new Kit.TabLabel(tr("checkengine.health.tab.mods")),
            tab == MODS ? mods(d, query) : List.of()));
        tabs.add(new Card.Tab(new Kit.TabLabel(tr("checkengine.crash.go_back")),
            tab == FIXES ? goBack(d) : List.of()));
        // The open warnings as a badge on the Warnings tab.
        tabs.add(new Card.Tab(new Kit.TabLabel(
            tr("checkengine.warnings.name"), open > 0 ? Long.toString(open) : null),
            tab == WARNINGS ? warnings(d) : List.of()));
        // The crash tab only when there is a crash on record.
        if (d.crash() != null) {
            tabs.add(new Card.Tab(new Kit.TabLabel(
                tr("checkengine.health.tab.crash")),
                tab == CRASH ? lastCrash(d) : List.of()));
        }

        // Settings is always present; the other left-side buttons only appear on the tab their
        // action belongs to.
        List<Card.Button> left = new ArrayList<>();
        left.add(new Card.Button("settings", tr("checkengine.settings.name")));
        if (tab == FIXES && d.canGoBack()) {
            left.add(new Card.Button("goback", tr("checkengine.health.go_back")));
        }
        if (tab == FIXES && d.undo() != null) {
            left.add(new Card.Button("putback", tr("checkengine.goback.put_back")));
        }
        if (tab == CRASH && d.crash() != null) {
            left.add(new Card.Button("crash", tr("checkengine.health.open_crash")));
        }
        // Hiding is a Warnings act, so its button lives on that tab.
        if (tab == WARNINGS && d.open() > 0) {
            left.add(new Card.Button("hide", tr("checkengine.warnings.hide")));
        }
        // The selected index is clamped to the last tab: with no crash there are four tabs, so a
        // requested index of 4 becomes 3.
        return new Card.Spec(header, tabs, Math.min(tab, tabs.size() - 1),
            new Card.Bar(left, false, List.of(
                new Card.Button("close", tr("checkengine.screen.continue"))), null));
    }

    /**
     * Sections in order: startup time and meter, a slower-launch lamp, recent launch lamps, a
     * go-back jump row, the first open warnings, and a link to the rest.
     */
    private static List<Card.Block> health(Data d) {
        List<Card.Block> out = new ArrayList<>();
        // How long this startup took, and the usual time of the launches
        // before it.
        List<com.pelvito.checkengine.core.scan.LaunchHistory.Launch> launches = d.launches();
        // The usual time is computed from every launch except the last entry, so the newest launch
        // doesn't count toward its own baseline; with no launches it is -1.
        long usual = launches.isEmpty() ? -1
            : com.pelvito.checkengine.core.scan.LaunchHistory
                .usual(launches.subList(0, launches.size() - 1));
        com.pelvito.checkengine.core.scan.StartupTimes.Data start = d.start();
        if (start == null) {
            out.add(new Card.Para(new Object[]{
                tr("checkengine.health.start.none"), Kit.MUTED}));
        } else {
            // The last-and-usual wording is used only when a positive usual time exists; otherwise
            // only the last time is shown.
            out.add(new Card.Pair(tr("checkengine.health.start"),
                Kit.MUTED, usual > 0
                    ? tr("checkengine.health.start.last_usual",
                        clock(start.totalMs()),
                        clock(usual))
                    : tr("checkengine.health.start.last",
                        clock(start.totalMs())), Kit.TEXT));
            out.add(new Card.Gap(2));
            // The meter spans this launch and the usual, with a quarter
            // to spare.
            long max = Math.max(start.totalMs(), usual), span = max * 5 / 4;
            out.add(new Card.Meter((int) (start.totalMs() / 100),
                usual > 0 ? (int) (usual / 100) : -1, (int) (span / 100)));
            // Where the time went.
            out.add(new Card.Gap(3));
            out.add(new Card.Para(new Object[]{
                com.pelvito.checkengine.core.scan.StartupTimes.breakdown(start), Kit.MUTED}));
            // With no baseline yet, a note says the usual time will appear later.
            if (usual <= 0) {
                out.add(new Card.Para(new Object[]{
                    tr("checkengine.health.start.usual_later"), Kit.MUTED}));
            }
        }
        // The slower verdict was worked out in load from the whole launch list.
        if (d.slower() != null) {
            // An amber lamp when this launch was clearly slower.
            out.add(new Card.Gap(3));
            out.add(new Card.Lamp(Card.LampKind.WARNING, new Object[]{
                d.slower().text(), Kit.TEXT
            }));
        }
        // The last ten launches as lamps, behind a divider.
        if (!launches.isEmpty()) {
            out.add(new Card.Gap(4));
            out.add(new Card.Divider());
            out.add(new Card.Gap(4));
            // Unlike the header's usual, this baseline covers every launch including the newest,
            // and each lamp is compared against it.
            long all = com.pelvito.checkengine.core.scan.LaunchHistory
                .usual(launches);
            // The newest ten at most; with three launches, all three are shown.
            List<com.pelvito.checkengine.core.scan.LaunchHistory.Launch> last
                = launches.subList(Math.max(0, launches.size() - 10), launches.size());
            List<Card.LampKind> lamps = new ArrayList<>();
            for (com.pelvito.checkengine.core.scan.LaunchHistory.Launch l : last) {
                // A clearly slower launch marks amber.
                lamps.add(com.pelvito.checkengine.core.scan.LaunchHistory
                        .clearlySlower(l.ms(), all)
                    ? Card.LampKind.WARNING : Card.LampKind.WORKED);
            }
            // The label's count is the number of lamps shown, not the length of the full history.
            out.add(new Card.Lamps(last.size() == 1
                ? tr("checkengine.health.launch")
                : tr("checkengine.health.launches",
                    last.size()), lamps));
        }
        // What a go-back would change, as a jump row to the Go Back tab.
        if (d.canGoBack()) {
            // Example plan: three restores, two of them with a new jar, four jars to turn off and
            // one config. That gives 2 updated, 1 removed, 4 new and 1 config, n = 8, the many
            // form of the heading, and four comma-joined parts.
            GoBack.Plan p = d.plan();
            // Restored jars with a new jar were updated, the rest removed.
            int updated = (int) p.restore().stream().filter(r -> r.newJar() != null).count();
            int removed = p.restore().size() - updated;
            int added = p.turnOff().size();
            int configs = p.configs().size();
            int n = added + updated + removed + configs;
            List<String> parts = new ArrayList<>();
            if (added > 0) {
                parts.add(tr("checkengine.changes.new", added));
            }
            if (updated > 0) {
                parts.add(tr("checkengine.changes.updated", updated));
            }
            if (removed > 0) {
                parts.add(tr("checkengine.changes.removed", removed));
            }
            if (configs > 0) {
                parts.add(configs == 1 ? tr("checkengine.changes.config")
                    : tr("checkengine.changes.configs", configs));
            }
            out.add(new Card.Gap(5));
            // The "changes" id is routed by open to the Go Back tab.
            out.add(new Card.Row("changes",
                n == 1 ? tr("checkengine.crash.changes.one")
                    : tr("checkengine.crash.changes.many", n),
                String.join(", ", parts)));
        }
        // The first open warnings, each title over the date it was first
        // seen, and a link to the rest.
        List<WarningLog.Entry> open = d.openWarnings();
        // Row ids carry the index i, matching the "warning:" handlers registered in open.
        for (int i = 0; i < Math.min(WARNINGS_ON_START, open.size()); i++) {
            WarningLog.Entry e = open.get(i);
            out.add(new Card.Gap(5));
            out.add(new Card.LampRow("warning:" + i, Card.LampKind.WARNING,
                new Object[]{
                    d.names().title(e.title()), Kit.TEXT,
                    "\n" + tr("checkengine.health.warning.since",
                        date(e.firstSeen())), Kit.MUTED
                }));
        }
        // The link to all warnings only appears when some open warnings were left off this tab.
        if (open.size() > WARNINGS_ON_START) {
            out.add(new Card.Gap(4));
            out.add(new Card.Row("warnings", tr("checkengine.health.warnings.all",
                open.size()), null));
        }
        return out;
    }

    /**
     * The Mods tab: the searchable, sortable list of loaded jars, one row
     * per jar with its blocks-and-items count and size in megabytes.
     */
    private static List<Card.Block> mods(Data d, String query) {
        // The query is set on the shared list before reading its view, so the view reflects both
        // the current search and the current sort.
        SortableList<ModRows> list = d.mods();
        list.query(query);
        List<Card.Block> out = new ArrayList<>();
        out.add(new Card.Search("search", query,
            tr("checkengine.health.mods.search")));
        out.add(new Card.Gap(2));
        // The current sort, as a row that steps to the next one.
        out.add(new Card.Row("sort", tr("checkengine.health.mods.sorted",
            list.sort()), tr("checkengine.health.mods.sort_change")));
        out.add(new Card.Gap(4));
        List<ModRows> view = list.view();
        // Which empty message shows: rows exist but none match gives no_match, no rows after a
        // finished scan gives none, and no scan yet gives not_ready.
        if (view.isEmpty()) {
            out.add(new Card.Para(new Object[] {
                tr(list.size() > 0 ? "checkengine.health.mods.no_match"
                    : d.scanned() ? "checkengine.health.mods.none"
                    : "checkengine.health.mods.not_ready"),
                Kit.MUTED
            }));
        }
        if (!view.isEmpty()) {
            // At most MAX_ROWS rows; a line below counts the rest.
            List<Card.TableRow> rows = new ArrayList<>();
            // An empty tag is passed as null. Sizes under 0.1 MB read "<0.1 MB" and the rest use
            // one decimal place in the root locale, so 12.345 becomes "12.3 MB" with a dot
            // whatever the player's language.
            view.stream().limit(MAX_ROWS).forEach(r -> rows.add(new Card.TableRow(
                r.name(),
                r.tag().isEmpty() ? null : r.tag(),
                List.of(Integer.toString(r.blocksAndItems()),
                    r.mb() < 0.1 ? "<0.1 MB"
                        : String.format(
                            java.util.Locale.ROOT, "%.1f MB", r.mb())))));
            // The column headers reuse the sort labels, so each header matches the name of its
            // sort order.
            out.add(new Card.Table(List.of(
                tr("checkengine.health.sort.blocks"),
                tr("checkengine.health.sort.size")), rows));
        }
        // Counts the matching rows beyond the cap; a view of 150 reports 30 more.
        if (view.size() > MAX_ROWS) {
            out.add(new Card.Para(new Object[]{
                tr("checkengine.health.mods.more", view.size() - MAX_ROWS),
                Kit.MUTED
            }));
        }
        return out;
    }

    /**
     * The Go Back tab: the current go-back plan, if any, and the last
     * go-back's summary at the foot.
     */
    private static List<Card.Block> goBack(Data d) {
        // Only one of three states is shown: a plan still being worked out comes first, then an
        // offerable plan, else the nothing-to-go-back text.
        List<Card.Block> out = new ArrayList<>();
        GoBack.Plan plan = d.plan();
        if (d.planWorking()) {
            out.add(new Card.Para(new Object[]{
                tr("checkengine.health.goback.checking"), Kit.MUTED
            }));
        } else if (d.canGoBack()) {
            // The heading names when the game last worked, if the plan knows.
            out.add(new Card.Heading(plan.lastWorkedShort() == null
                ? tr("checkengine.goback.what_changes")
                : tr("checkengine.goback.last_worked",
                    plan.lastWorkedShort())));
            // The summary as a lead line; the Go Back button lives in the foot.
            out.add(new Card.Para(new Object[]{
                plan.summary() + ".", Kit.TEXT
            }));
            // At most ten change lines are listed; with 14 lines, 10 are shown and the more line
            // reports 4.
            plan.lines().stream().limit(10)
                .forEach(l -> out.add(new Card.Para(
                    new Object[] {"- " + l, Kit.MUTED})));
            if (plan.lines().size() > 10) {
                out.add(new Card.Para(new Object[]{
                    tr("checkengine.goback.more",
                        plan.lines().size() - 10), Kit.MUTED
                }));
            }
            out.add(new Card.Gap(5));
            out.add(new Card.Lamp(Card.LampKind.WORKED,
                new Object[]{
                    tr("checkengine.health.goback.safe"),
                    Kit.TEXT
                }));
        } else {
            out.add(new Card.Para(new Object[]{
                tr("checkengine.health.goback.nothing"),
                Kit.MUTED
            }));
        }
        // The last go-back's summary is independent of the branches above, so it also appears
        // under the checking or nothing text.
        if (d.undo() != null) {
            // The last go-back, behind a divider.
            out.add(new Card.Gap(5));
            out.add(new Card.Divider());
            out.add(new Card.Gap(4));
            out.add(new Card.Para(new Object[]{
                tr("checkengine.health.goback.went_back", d.undo()),
                Kit.TEXT
            }));
        }
        return out;
    }

    /**
     * Lists every log entry, fixed and hidden ones included, unlike the Health tab, which lists
     * only open ones.
     */
    private static List<Card.Block> warnings(Data d) {
        List<Card.Block> out = new ArrayList<>();
        if (d.warnings().isEmpty()) {
            out.add(new Card.Para(new Object[]{
                tr("checkengine.health.warnings.none"), Kit.MUTED
            }));
            // The empty case returns early, so the closing note is never shown without records.
            return out;
        }
        // Two lines per record with a gap between records.
        boolean first = true;
        for (WarningLog.Entry e : d.warnings()) {
            if (!first) {
                out.add(new Card.Gap(4));
            }
            first = false;
            // A hidden record gets an unlit lamp and a grey title.
            if (e.stillThere() && d.hidden().contains(e.key())) {
                out.add(new Card.Lamp(Card.LampKind.OFF, new Object[]{
                    d.names().title(e.title()), Kit.MUTED,
                    "\n" + tr("checkengine.health.warnings.hidden",
                        date(e.firstSeen())), Kit.MUTED
                }));
                continue;
            }
            // Amber while still there, green once fixed.
            if (e.stillThere()) {
                // The still-there line dates from firstSeen, while the fixed line dates from
                // fixedAt.
                out.add(new Card.Lamp(Card.LampKind.WARNING, new Object[]{
                    d.names().title(e.title()), Kit.TEXT,
                    "\n" + tr("checkengine.health.warnings.still",
                        date(e.firstSeen())), Kit.MUTED
                }));
            } else {
                out.add(new Card.Lamp(Card.LampKind.WORKED, new Object[]{
                    d.names().title(e.title()), Kit.MUTED,
                    "\n" + tr("checkengine.health.warnings.fixed",
                        date(e.fixedAt())), Kit.MUTED
                }));
            }
        }
        // The closing note follows the last record after a gap.
        out.add(new Card.Gap(5));
        out.add(new Card.Para(new Object[]{
            tr("checkengine.health.warnings.note"), Kit.MUTED
        }));
        return out;
    }

    /**
     * Only reached when a crash is on record, since spec adds this tab only then, so crash is not
     * null here.
     */
    private static List<Card.Block> lastCrash(Data d) {
        CrashDoctor.LastCrash crash = d.crash();
        List<Card.Block> out = new ArrayList<>();
        // A red lamp with the crash's main title, then when it happened.
        out.add(new Card.Lamp(Card.LampKind.CRASHED, new Object[]{
            Answer.sentence(crash.main(d.names()).title(), null), Kit.TEXT,
            "\n" + (d.crashFineSince()
                    ? tr("checkengine.health.crash.since",
                        UiText.date(crash.when()))
                    : UiText.date(crash.when())), Kit.MUTED
        }));
        out.add(new Card.Gap(4));
        out.add(new Card.Para(new Object[]{
            tr("checkengine.health.crash.note"), Kit.MUTED
        }));
        return out;
    }

    /**
     * The Health help page.
     */
    private static Screen help(Screen back) {
        // Five paragraphs, help.1 to help.5, with a gap before each one after the first.
        List<Card.Block> body = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            if (i > 1) {
                body.add(new Card.Gap(4));
            }
            // The first paragraph bright, the rest grey.
            body.add(new Card.Para(new Object[]{
                tr("checkengine.health.help." + i),
                i == 1 ? Kit.TEXT : Kit.MUTED
            }));
        }
        // Both the close button and the page's back action return to the given screen.
        return CardScreen.page(Kit.Icon.QUESTION,
            tr("checkengine.health.help.name"),
            tr("checkengine.health.help.sub"),
            Kit.MUTED, body, List.of(),
            false, List.of(new Card.Button("close",
            tr("checkengine.screen.done"))),
            () -> Minecraft.m_91087_().m_91152_(back))
            .on("close", () -> Minecraft.m_91087_().m_91152_(back));
    }

    /**
     * Formats an ISO-style local date-time as day, short English month and 24-hour time; null
     * gives "?".
     */
    static String date(String when) {
        if (when == null) {
            return "?";
        }
        try {
            return java.time.LocalDateTime.parse(when)
                .format(java.time.format.DateTimeFormatter
                    .ofPattern("d MMM HH:mm", java.util.Locale.ENGLISH));
        } catch (RuntimeException e) {
            // Text that doesn't parse is shown as it came, with a T separator turned into a space.
            return when.replace('T', ' ');
        }
    }

    /**
     * Builds a throwaway state with only the time set, just to reuse its time text.
     */
    private static String clock(long ms) {
        // The same time format as the title button.
        return TitleButtonState.of(ms, false, 0, 0, false, false).time();
    }

    /** Localized; strings and numbers are passed as they are, anything else as its string form. */
    private static String tr(String key, Object... args) {
        // Rewrites the varargs array in place before it is handed on.
        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof String) && !(args[i] instanceof Number)) {
                args[i] = String.valueOf(args[i]);
            }
        }
        // Builds a component from the key and arguments and returns its resolved string, so the
        // page gets plain text.
        return Component.m_237110_(key, args).getString();
    }

}
