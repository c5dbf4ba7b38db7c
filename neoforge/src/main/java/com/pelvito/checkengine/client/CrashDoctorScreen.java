package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.crash.CrashHelp;
import com.pelvito.checkengine.core.crash.CrashLines;
import com.pelvito.checkengine.core.crash.CrashTranslator;
import com.pelvito.checkengine.core.crash.NotReady;
import com.pelvito.checkengine.core.crash.WorldRescue;
import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.HelpBundle;
import com.pelvito.checkengine.core.scan.ModNames;
import com.pelvito.checkengine.core.scan.Modules;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.StepAside;
import com.pelvito.checkengine.core.strip.GoBack;
import com.pelvito.checkengine.core.strip.GoBackPlans;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.core.ui.Answer;
import com.pelvito.checkengine.core.ui.Problem;
import com.pelvito.checkengine.core.ui.UiText;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.ui.CardScreen;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The page Check Engine shows after it read the crash of the last game that died, in plain words: what went
 * wrong, the mod behind it, and what to do.
 *
 * <p>The two {@link Card.Tab tabs} are "The fix" (what it thinks is wrong) and "What we found" (the lines and
 * findings behind it, plus the log, help file and report). The button bar offers Rescue world, Go back and the
 * finder on the left, Copy for help and Continue on the right.
 */
public final class CrashDoctorScreen extends CardScreen {
    /** Where to report a wrong reading. */
    private static final String ISSUES = "https://bugs.example/checkengine/issues";

    /** The per-crash choices gathered once, so {@link #spec} and the buttons read from the same place. */
    private record View(ModNames names, Finding main, Finding shown, boolean slim, boolean find, Path world,
            boolean rescuable, GoBack.Plan plan, boolean gone) {
        /** Whether Go back has anything to undo. */
        boolean canGoBack() {
            return plan != null && !plan.isEmpty();
        }
    }

    /** Shows the crash card, going back to {@code next} when closed. */
    CrashDoctorScreen(Screen next, CrashDoctor.LastCrash crash) {
        // The fixed screen is wrapped so both constructors look up the next screen only when
        // leaving.
        this(() -> next, crash);
    }

    /** Shows the crash card, looking up the screen to go back to when leaving. */
    CrashDoctorScreen(Supplier<Screen> next, CrashDoctor.LastCrash crash) {
        this(next, crash, new Screen[1], view(crash));
    }

    /**
     * The View arrives as a parameter so the spec lambda handed to super can capture it, because
     * instance fields can't be read before super returns. The one-slot self array is filled just
     * below, before any click handler can run.
     */
    private CrashDoctorScreen(Supplier<Screen> next, CrashDoctor.LastCrash crash, Screen[] self, View v) {
        super(tr("checkengine.crash.name"), (tab, dropped) -> spec(crash, v, tab, dropped),
                () -> Minecraft.getInstance().setScreen(next.get()));
        self[0] = this;
        on("close", () -> Minecraft.getInstance().setScreen(next.get()));
        on("help", () -> Minecraft.getInstance().setScreen(help(self[0])));
        // This passes whether the headline mod was added or updated, which decides the order of
        // the two Go back buttons.
        on("goback", () -> Minecraft.getInstance().setScreen(goBack(self[0], v.plan(), changeOf(crash) != null)));
        // With nothing to undo, the changes row just lists what changed.
        on("changes", () -> Minecraft.getInstance().setScreen(
                v.canGoBack() ? goBack(self[0], v.plan(), changeOf(crash) != null) : changed(self[0], crash)));
        on("find", () -> Minecraft.getInstance().setScreen(StripMineScreens.confirmStart(self[0], crash)));
        on("rescue", () -> Minecraft.getInstance().setScreen(rescue(self[0], next, crash, v.world())));
        on("copy", () -> copyForHelp(self[0], crash));
        on("report", () -> Util.getPlatform().openFile(crash.file().toFile()));
        on("log", () -> openLog(crash));
        on("helpfile", CrashDoctorScreen::makeHelpFile);
        on("issue", () -> Util.getPlatform().openUri(ISSUES));
        // The copy shortcut is registered only when copy-for-help doesn't step aside, matching the
        // copy button.
        if (!v.slim()) {
            onCopy(() -> copyForHelp(self[0], crash));
        }
    }

    /** Gather the per-crash choices once - the mod names, the shown Finding, whether copy-for-help steps aside,
     *  the finder's availability, the world to rescue, Go back's plan - so the tabs and the buttons agree. */
    private static View view(CrashDoctor.LastCrash crash) {
        Finding main = crash.main();
        // The names cover the mods loaded now plus the names the crash report listed, so a mod
        // removed since the crash can still be named.
        ModNames names = ModNames.of(BootCheck.ready()).rememberingNames(crash.reportNames());
        boolean slim = StepAside.quiet(StepAside.Feature.COPY_FOR_HELP, FMLPaths.GAMEDIR.get(), BootCheck.ready());
        // The finder is offered only with the misfire part on, and never for a debug crash.
        boolean debug = "debug-crash".equals(main.code());
        // The finder is offered only with the misfire part on, and never for a debug crash.
        boolean find = BootCheck.on(Modules.Part.MISFIRE) && !debug;
        Path world = WorldRescue.newestWorld(FMLPaths.GAMEDIR.get());
        boolean rescuable = WorldRescue.fits(main) && world != null;
        // There is no plan before Check Engine was installed or for a debug crash, and canGoBack
        // treats a null plan as nothing to undo. The || binds before ?:, so either condition gives
        // null.
        GoBack.Plan plan = crash.beforeInstall() || debug ? null : GoBackPlans.now();
        // main is the crash's raw main finding, used for the rescue test and the not-ready line.
        // shown is the same finding read with the gathered names, used for the title and the fix.
        return new View(names, main, crash.main(names), slim, find, world, rescuable, plan,
                crash.headlineGone(BootCheck.ready()));
    }

    /** Builds the card: header, the two tabs and the button bar. */
    private static Card.Spec spec(CrashDoctor.LastCrash crash, View v, int tab, String dropped) {
        Card.Header header = new Card.Header(Kit.Icon.RED_LAMP, tr("checkengine.crash.name"),
                tr(crash.beforeInstall() ? "checkengine.crash.before_install" : "checkengine.crash.title"),
                Kit.RED, "CE-11", UiText.date(crash.when()));
        List<Card.Tab> tabs = List.of(
                new Card.Tab(new Kit.TabLabel(tr("checkengine.crash.tab.fix")), fix(crash, v)),
                new Card.Tab(new Kit.TabLabel(tr("checkengine.crash.tab.lines")), lines(crash, v, dropped != null)));

        List<Card.Button> left = new ArrayList<>();
        if (v.rescuable()) left.add(new Card.Button("rescue", tr("checkengine.crash.rescue")));
        if (v.canGoBack()) left.add(new Card.Button("goback", tr("checkengine.crash.go_back")));
        // The left buttons are recommended when one of them fits: rescue, go back, or the finder for an unsure
        // answer.
        boolean notSure = crash.confidence() == CrashTranslator.Confidence.NOT_SURE;
        // The left buttons stay in the order rescue, Go back, finder.
        if (v.find()) left.add(new Card.Button("find", tr("checkengine.crash.find")));
        // The left side is marked recommended when rescue or Go back is there, or when the finder
        // is there and the answer is not sure.
        boolean recommended = v.rescuable() || v.canGoBack() || (v.find() && notSure);
        List<Card.Button> right = new ArrayList<>();
        if (!v.slim()) right.add(new Card.Button("copy", tr("checkengine.crash.copy")));
        right.add(new Card.Button("close", tr("checkengine.screen.continue")));
        // The last argument names the copy button only when it is shown.
        return new Card.Spec(header, tabs, tab, new Card.Bar(left, recommended, right, v.slim() ? null : "copy"));
    }

    /** "The fix" tab: the verdict, what to do, and the notes around it. */
    private static List<Card.Block> fix(CrashDoctor.LastCrash crash, View v) {
        List<Card.Block> out = new ArrayList<>();
        Finding shown = v.shown();
        String head = crash.headline();
        // The crashing mod's name, looked up in what's loaded now or the names its own crash report listed:
        String name = head == null ? null : v.names().text(head, List.of(head), false);
        String inside = crash.culprit(v.names());
        // Without the finder, misfire wording is taken out of the advice.
        UnaryOperator<String> words = t -> v.find() ? t : CrashTranslator.withoutMisfire(t);
        // A removed mod gets its own line; otherwise the finding's fix, without the rescue step when no world
        // can be rescued.
        String fix = v.gone() && name != null
                ? tr(crash.sure() ? "checkengine.crash.fix.removed" : "checkengine.crash.fix.removed_maybe", name)
                : shown.fix() == null ? null
                : itNotName(words.apply(v.rescuable() ? shown.fix() : WorldRescue.fixWithoutRescue(shown.fix())),
                        name, head);
        // The verdict lamp says how sure Check Engine is:
        out.add(Answer.lamp(crash.confidence(), tr(Answer.key(crash.confidence())), name));
        out.add(new Card.Gap(6));

        // When not sure, neither the sentence nor the fix is shown, only where the crash was and
        // the finder hint.
        if (crash.confidence() == CrashTranslator.Confidence.NOT_SURE) {
            // Not sure: name the code the crash was inside, if known, then point to the finder.
            if (inside != null) {
                out.add(new Card.Para(tr("checkengine.crash.inside", inside), Kit.TEXT));
                out.add(new Card.Gap(1));
            }
            out.add(new Card.Para(words.apply(CrashTranslator.findHint()), Kit.MUTED));
        } else {
            out.add(new Card.Para(Answer.sentence(shown.title(), name), Kit.TEXT));
            out.add(new Card.Gap(1));
            // When the blamed mod was just added or updated, say so and offer going back first.
            Changes.Change change = changeOf(crash);
            // The go-back line only leads when the mod changed and there is a plan to undo it.
            // With a change but no plan, only the reason line is shown.
            boolean goBack = change != null && v.canGoBack();
            if (change != null) {
                out.add(new Card.Para(tr(change.type() == Changes.Type.ADDED
                        ? "checkengine.crash.reason.added" : "checkengine.crash.reason.updated"), Kit.MUTED));
                out.add(new Card.Gap(1));
            }
            if (goBack) {
                // An update with a known older version names that version. An added mod, or an
                // update with no "from", uses the added wording.
                out.add(new Card.Para(change.type() != Changes.Type.ADDED && change.from() != null
                        ? tr("checkengine.crash.fix.go_back", change.name(), change.from())
                        : tr("checkengine.crash.fix.go_back_added", change.name()), Kit.TEXT));
                // Under a leading go-back line the fix follows in the quieter colour.
                if (fix != null) {
                    out.add(new Card.Gap(1));
                    out.add(new Card.Para(fix, Kit.MUTED));
                }
            } else if (fix != null) {
                out.add(new Card.Para(fix, Kit.TEXT));
            }
            // Only for a sure reading, and at most the first three lines. For example, a detail
            // "a\nb\nc\nd" shows as "a\nb\nc".
            if (crash.sure() && shown.detail() != null) {
                out.add(new Card.Gap(1));
                out.add(new Card.Para(String.join("\n",
                        List.of(shown.detail().split("\n")).stream().limit(3).toList()), Kit.MUTED));
            }
        }
        String needing = NotReady.line(v.main(), BootCheck.ready(), v.names());
        if (needing != null) {
            out.add(new Card.Gap(1));
            out.add(new Card.Para(needing, Kit.MUTED));
        }
        if (crash.beforeInstall()) {
            out.add(new Card.Gap(1));
            out.add(new Card.Para(tr("checkengine.crash.before_install_note"), Kit.MUTED));
        }

        // What changed since the last start, as one row counting each kind:
        if (!crash.beforeInstall() && crash.changes() != null && !crash.changes().isEmpty()) {
            out.add(new Card.Gap(4));
            // n counts every change, configs included, so the title count can exceed the new and
            // updated total.
            int n = crash.changes().changes().size();
            out.add(new Card.Row("changes",
                    n == 1 ? tr("checkengine.crash.changes.one")
                            : tr("checkengine.crash.changes.many", n), changeCounts(crash.changes())));
        }
        for (CrashTranslator.Suspect s : crash.otherSuspects(v.names())) {
            out.add(new Card.Gap(5));
            // A suspect without a reason gets no trailing clause.
            out.add(new Card.Lamp(Card.LampKind.OFF, tr("checkengine.confidence.maybe") + ": ", Kit.MUTED,
                    v.names().text(s.id(), List.of(s.id()), false), Kit.TEXT,
                    s.reason() == null ? "" : ", " + s.reason() + ".", Kit.MUTED));
        }
        // When copy-for-help steps aside, point to the other helper instead.
        if (v.slim()) {
            out.add(new Card.Gap(5));
            out.add(new Card.Divider());
            out.add(new Card.Gap(4));
            out.add(new Card.Heading(tr("checkengine.crash.other_helper")));
            out.add(new Card.Para(tr("checkengine.crash.other_helper.note"), Kit.MUTED));
        }
        return out;
    }

    /** Says "remove it" in the fix instead of repeating the mod's name or id. */
    private static String itNotName(String fix, String name, String id) {
        // Only the exact, case-sensitive phrase "remove <n> or send" is replaced, trying the name
        // first, then the id. For example, "remove foomod or send logs" becomes "remove it or send
        // logs".
        if (fix == null) return null;
        for (String n : new String[]{name, id}) {
            if (n != null) fix = fix.replace("remove " + n + " or send", "remove it or send");
        }
        return fix;
    }

    /** The headline mod's change, if it was added or updated. */
    private static Changes.Change changeOf(CrashDoctor.LastCrash crash) {
        String head = crash.headline();
        // This returns null with no headline or no change list. A removed or other change never
        // counts, and the first matching id wins.
        if (head == null || crash.changes() == null) return null;
        for (Changes.Change c : crash.changes().changes())
            if (head.equals(c.id())
                    && (c.type() == Changes.Type.ADDED || c.type() == Changes.Type.UPDATED)) return c;
        return null;
    }

    /** "N new, N updated, N went back, N removed, N config files" - one clause per kind present. */
    private static String changeCounts(Changes changes) {
        // The slots are 0 added, 1 updated to a newer version, 2 updated to an older one, 3
        // removed, and 4 any other type, counted as config files.
        var count = new int[5];
        for (Changes.Change c : changes.changes()) switch (c.type()) {
            case ADDED -> count[0]++;
            case UPDATED -> { if (c.downgrade()) count[2]++; else count[1]++; }
            case REMOVED -> count[3]++;
            default -> count[4]++;
        }
        // Clauses come in a fixed order and only for kinds present. For example, 2 added, 1
        // downgrade and 3 other give three clauses in that order. No changes gives an empty
        // string.
        List<String> parts = new ArrayList<>();
        if (count[0] > 0) parts.add(tr("checkengine.changes.new", count[0]));
        if (count[1] > 0) parts.add(tr("checkengine.changes.updated", count[1]));
        if (count[2] > 0) parts.add(tr("checkengine.changes.went_back", count[2]));
        if (count[3] > 0) parts.add(tr("checkengine.changes.removed", count[3]));
        int configs = count[4];
        // A single config file uses the key without a count.
        if (configs > 0) parts.add(configs == 1
                ? tr("checkengine.changes.config")
                : tr("checkengine.changes.configs", configs));
        return String.join(", ", parts);
    }

    /** "What we found" tab: the key lines, the other findings, then the files and links. */
    private static List<Card.Block> lines(CrashDoctor.LastCrash crash, View v, boolean copyDropped) {
        List<Card.Block> out = new ArrayList<>();
        boolean any = false;
        // When copy-for-help steps aside, report lines and other findings are hidden, and the
        // fallback below points to the other helper's logs.
        if (!v.slim() && !crash.keyLines().isEmpty()) {
            out.add(new Card.Heading(tr("checkengine.crash.lines.from_report")));
            for (CrashLines.KeyLine k : crash.keyLines())
                out.add(new Card.Para(k.text(), k.culprit() ? Kit.AMBER : Kit.MUTED));
            any = true;
        }
        // The other findings from the crash, besides the main one:
        List<Finding> others = crash.others(v.names());
        if (!v.slim() && !others.isEmpty()) {
            if (any) out.add(new Card.Gap(4));
            out.add(new Card.Heading(tr("checkengine.crash.lines.also")));
            for (Finding f : others) out.add(new Card.Para("- " + f.title(), Kit.TEXT));
            any = true;
        }
        if (!any) {
            out.add(new Card.Para(
                    tr(v.slim() ? "checkengine.crash.other_helper.logs" : "checkengine.crash.lines.none"),
                    Kit.MUTED));
        }
        // The game log and the help file, both written off the game thread when clicked.
        out.add(new Card.Gap(5));
        out.add(new Card.Row("log", tr("checkengine.crash.open_log"),
                tr("checkengine.crash.open_log.summary")));
        out.add(new Card.Gap(2));
        out.add(new Card.Row("helpfile", tr("checkengine.crash.help"),
                tr("checkengine.crash.help.summary")));
        // Whenever the card passes a non-null dropped value, copy is offered here as a row.
        if (copyDropped) {
            out.add(new Card.Gap(2));
            out.add(new Card.Row("copy", tr("checkengine.crash.copy"), null));
        }
        out.add(new Card.Gap(3));
        out.add(new Card.Para(tr("checkengine.crash.privacy"), Kit.MUTED));
        out.add(new Card.Gap(5));
        out.add(new Card.Row("report", tr("checkengine.crash.open_crash"),
                tr("checkengine.crash.open_crash.summary")).keepingSummary());
        out.add(new Card.Gap(2));
        out.add(new Card.Row("issue", tr("checkengine.crash.report_wrong"),
                tr("checkengine.crash.report_wrong.summary")));
        return out;
    }

    private static Card.Button button(String id, String key) {
        return new Card.Button(id, tr(key));
    }

    /** Five short answers about why the game crashed. */
    private static Screen help(Screen back) {
        List<Card.Block> body = new ArrayList<>();
        // These are keys help.1 to help.5, with the first in the brighter colour.
        for (int i = 1; i <= 5; i++) {
            if (i > 1) body.add(new Card.Gap(4));
            body.add(new Card.Para(tr("checkengine.crash.help." + i), i == 1 ? Kit.TEXT : Kit.MUTED));
        }
        return page(Kit.Icon.QUESTION, tr("checkengine.crash.help.name"), tr("checkengine.crash.help.sub"),
                        Kit.MUTED, body, List.of(), false, List.of(button("close", "checkengine.screen.done")),
                        () -> Minecraft.getInstance().setScreen(back))
                .on("close", () -> Minecraft.getInstance().setScreen(back));
    }

    /** Lists what changed before the crash. */
    private static Screen changed(Screen back, CrashDoctor.LastCrash crash) {
        List<Card.Block> body = new ArrayList<>();
        body.add(new Card.Para(crash.changes().summary(), Kit.TEXT));
        return page(Kit.Icon.AMBER_LAMP, tr("checkengine.crash.changed.name"),
                        tr("checkengine.crash.changed.since"), Kit.MUTED, body, List.of(),
                        false, List.of(button("close", "checkengine.screen.done")),
                        () -> Minecraft.getInstance().setScreen(back))
                .on("close", () -> Minecraft.getInstance().setScreen(back));
    }

    /** Puts the help message on the clipboard, then shows what was copied. */
    private static void copyForHelp(Screen back, CrashDoctor.LastCrash crash) {
        // The message includes the player's user name and the output folder.
        String text = CrashHelp.message(crash, BootCheck.get(), Minecraft.getInstance().getUser().getName(),
                BootCheck.outputFolder());
        Minecraft.getInstance().keyboardHandler.setClipboard(text);
        Minecraft.getInstance().setScreen(copied(back, text));
    }

    /**
     * Just after the clipboard was filled: says it was copied, how to use it, and shows the copied text.
     */
    static Screen copied(Screen back, String text) {
        List<Card.Block> body = new ArrayList<>();
        body.add(new Card.Para(tr("checkengine.copied.how"), Kit.TEXT));
        body.add(new Card.Gap(1));
        body.add(new Card.Para(tr("checkengine.copied.privacy"), Kit.MUTED));
        body.add(new Card.Gap(5));
        body.add(new Card.Divider());
        body.add(new Card.Gap(4));
        body.add(new Card.Heading(tr("checkengine.copied.what")));
        body.add(new Card.Para(text, Kit.MUTED));
        return page(Kit.Icon.GREEN_LAMP, tr("checkengine.copied.name"), tr("checkengine.copied.sub"), Kit.GREEN,
                        body, List.of(), false, List.of(button("close", "checkengine.screen.done")),
                        () -> Minecraft.getInstance().setScreen(back)).on("close",
                () -> Minecraft.getInstance().setScreen(back));
    }

    /** Confirm the world rescue: say what it does and what is lost. The start button runs the backup on a
     *  background thread and shows a "working" card meanwhile. */
    private static Screen rescue(Screen back, Supplier<Screen> next, CrashDoctor.LastCrash crash, Path world) {
        // world is non-null here, since the rescue button exists only when the View found a world.
        String name = world.getFileName().toString();
        List<Card.Block> body = new ArrayList<>();
        body.add(new Card.Heading(tr("checkengine.rescue.what_happens")));
        body.add(new Card.Para(tr("checkengine.rescue.step1", name), Kit.TEXT));
        body.add(new Card.Para(tr("checkengine.rescue.step2", WorldRescue.what(crash.main())), Kit.TEXT));
        body.add(new Card.Para(tr("checkengine.rescue.step3"), Kit.TEXT));
        body.add(new Card.Gap(5));
        body.add(new Card.Divider());
        body.add(new Card.Gap(4));
        body.add(new Card.Heading(tr("checkengine.rescue.good_to_know")));
        body.add(new Card.Lamp(Card.LampKind.WARNING, tr("checkengine.rescue.gone"), Kit.TEXT));
        body.add(new Card.Gap(3));
        body.add(new Card.Para(tr("checkengine.rescue.also"), Kit.MUTED));
        return page(Kit.Icon.AMBER_LAMP, tr("checkengine.crash.rescue").toUpperCase(Locale.ROOT),
                        tr("checkengine.rescue.sub", name), Kit.MUTED, body,
                        List.of(button("start", "checkengine.rescue.start")), true,
                        List.of(button("close", "checkengine.screen.cancel")),
                        () -> Minecraft.getInstance().setScreen(back)).on("close",
                () -> Minecraft.getInstance().setScreen(back))
                .on("start", () -> {
                    // The holding card goes up first, then the backup runs on its own thread. The
                    // result card is handed back to the game thread through execute, and leaving
                    // it goes to next, not back to this card.
                    Minecraft.getInstance().setScreen(working());
                    Thread t = new Thread(() -> {
                        String text;
                        boolean ok;
                        try {
                            Path backup = WorldRescue.start(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder(), world);
                            text = tr("checkengine.rescue.ready", backup.getFileName(), name);
                            ok = true;
                        } catch (IOException | RuntimeException e) {
                            // The full error goes to the log; the screen gets a plain message:
                            CheckEngine.LOGGER.warn("Check Engine: world rescue failed", e);
                            Path where = FMLPaths.GAMEDIR.get().resolve("checkengine");
                            text = tr("checkengine.rescue.failed", Problem.say(where, "rescue world", e));
                            ok = false;
                        }
                        // These are effectively-final copies of text and ok, which the lambda
                        // below needs.
                        String msg = text;
                        boolean done = ok;
                        Minecraft.getInstance().execute(() ->
                                Minecraft.getInstance().setScreen(page(done ? Kit.Icon.GREEN_LAMP : Kit.Icon.RED_LAMP,
                                                tr(done ? "checkengine.rescue.ready.name"
                                                        : "checkengine.rescue.failed.name"),
                                                tr(done ? "checkengine.rescue.ready.sub"
                                                        : "checkengine.rescue.failed.sub"),
                                                done ? Kit.GREEN : Kit.RED,
                                                List.of(new Card.Para(msg, Kit.TEXT)), List.of(), false,
                                                List.of(button("close", "checkengine.screen.continue")),
                                                () -> Minecraft.getInstance().setScreen(next.get()))
                                        .on("close", () -> Minecraft.getInstance().setScreen(next.get()))));
                    }, "Check Engine world rescue");
                    // As a daemon the thread doesn't keep the game open at exit, so a quit during
                    // the backup cuts it off.
                    t.setDaemon(true);
                    t.start();
                });
    }

    /** A holding card shown while the save copies; closing it does nothing. */
    private static Screen working() {
        // There are no buttons and the close action is empty, so the card stays until the backup
        // thread replaces it.
        return page(Kit.Icon.AMBER_LAMP, tr("checkengine.rescue.working.name"),
                tr("checkengine.rescue.working.sub"), Kit.AMBER,
                List.of(new Card.Para(tr("checkengine.rescue.working"), Kit.TEXT)), List.of(), false, List.of(),
                () -> {});
    }

    /** Confirm Go back, without knowing whether the blamed mod changed. */
    static Screen goBack(Screen back, GoBack.Plan plan) {
        // Passing false here means the blamed mod is treated as unchanged when the two buttons are
        // ordered.
        return goBack(back, plan, false);
    }

    /** Confirm Go back: what changes, what stays, and the buttons to do it. Whether the blamed mod changed
     *  decides which of the two buttons comes first. */
    static Screen goBack(Screen back, GoBack.Plan plan, boolean blamedModChanged) {
        Path game = FMLPaths.GAMEDIR.get();
        List<Card.Block> body = new ArrayList<>();
        // When CurseForge locks the mods folder, say how to unlock it first.
        if (StripMine.lockedByCurseForge(game)) {
            body.add(new Card.Lamp(Card.LampKind.CRASHED, tr("checkengine.goback.unlock"), Kit.RED));
            body.add(new Card.Gap(2));
            body.add(new Card.Para("In the CurseForge app, click the three dots next to Play, open Profile options and turn on \"Allow content management\".", Kit.TEXT));
            body.add(new Card.Gap(5));
            body.add(new Card.Divider());
            body.add(new Card.Gap(4));
        }
        body.add(new Card.Heading(tr("checkengine.goback.what_changes")));
        body.add(new Card.Para(plan.summary() + ".", Kit.TEXT));
        // The list is capped at ten lines and leaves out files that can't be put back.
        List<String> changes = plan.lines().stream().filter(l -> !l.contains("can't put it back")).toList();
        for (String l : changes.stream().limit(10).toList()) {
            body.add(new Card.Para("- " + l, Kit.MUTED));
        }
        if (changes.size() > 10) {
            body.add(new Card.Para(tr("checkengine.goback.more", changes.size() - 10), Kit.MUTED));
        }
        // What Go back leaves as it is:
        if (!plan.notKept().isEmpty() || plan.note() != null) {
            body.add(new Card.Gap(5));
            body.add(new Card.Divider());
            body.add(new Card.Gap(4));
            body.add(new Card.Heading(tr("checkengine.goback.stays")));
            // Kept items are capped at five the same way, with the rest counted.
            for (String n : plan.notKept().stream().limit(5).toList()) {
                body.add(new Card.Para(tr("checkengine.goback.not_kept", n), Kit.TEXT));
            }
            if (plan.notKept().size() > 5) {
                body.add(new Card.Para(tr("checkengine.goback.more", plan.notKept().size() - 5), Kit.MUTED));
            }
            if (plan.note() != null) {
                body.add(new Card.Para(plan.note(), Kit.MUTED));
            }
        }
        body.add(new Card.Gap(5));
        body.add(new Card.Lamp(Card.LampKind.WORKED, tr("checkengine.goback.safe"), Kit.TEXT));

        // Both choices only make sense when there are mods and configs to undo. Otherwise the
        // single "all" button undoes everything the plan holds.
        boolean choice = plan.hasMods() && !plan.configs().isEmpty();
        List<Card.Button> left = new ArrayList<>();
        if (choice) {
            // Both buttons are offered, and what each undoes is named on the card.
            boolean configsFirst = PackInfo.goBackConfigsFirst(game, blamedModChanged);
            Card.Button all = button("all", "checkengine.goback.both");
            Card.Button mods = button("mods", "checkengine.goback.mods_only");
            left.add(configsFirst ? all : mods);
            left.add(configsFirst ? mods : all);
            body.add(new Card.Gap(3));
            body.add(new Card.Para(tr("checkengine.goback.both.note") + "\n"
                    + tr("checkengine.goback.mods_only.note"), Kit.MUTED));
        } else {
            left.add(button("all", "checkengine.crash.go_back"));
        }
        String sub = plan.lastWorkedShort() == null
                ? tr("checkengine.goback.sub")
                : tr("checkengine.goback.last_worked", plan.lastWorkedShort());
        return page(Kit.Icon.AMBER_LAMP, tr("checkengine.goback.name"), sub, Kit.MUTED, body, left, true,
                        List.of(button("close", "checkengine.screen.cancel")),
                        () -> Minecraft.getInstance().setScreen(back))
                .on("close", () -> Minecraft.getInstance().setScreen(back))
                .on("all", () -> applyGoBack(plan, game, true))
                .on("mods", () -> applyGoBack(plan, game, false));
    }

    /** Applies the confirmed plan and shows the result. Mods that are still locked are switched off at shutdown,
     *  once Go back is done. */
    private static void applyGoBack(GoBack.Plan plan, Path game, boolean configs) {
        String text;
        boolean ok;
        try {
            // GoBack.apply returns the mods it couldn't move now. A shutdown hook switches them
            // off in the mods folder, but only if GoBack.done still holds for the output folder
            // when the game exits.
            List<String> locked = GoBack.apply(game, BootCheck.outputFolder(), plan, configs, true);
            Path ce = BootCheck.outputFolder();
            if (!locked.isEmpty()) Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (GoBack.done(ce)) StripMine.switchOff(game.resolve("mods"), locked);
            }));
            // The configs note is added only when configs were both asked for and present in the
            // plan.
            text = tr("checkengine.goback.done.restart")
                    + (configs && !plan.configs().isEmpty()
                    ? " " + tr("checkengine.goback.done.configs") : "");
            ok = true;
        } catch (IOException | RuntimeException e) {
            // The full error goes to the log; the card gets a plain message:
            CheckEngine.LOGGER.warn("Check Engine: couldn't go back", e);
            Path where = FMLPaths.GAMEDIR.get().resolve("checkengine");
            text = tr("checkengine.goback.failed", Problem.say(where, "go back", e));
            ok = false;
        }
        // This refresh runs after both success and failure, so the next plan is drawn from the
        // folders as they now stand.
        GoBackPlans.refresh(game, BootCheck.outputFolder());
        Minecraft.getInstance().setScreen(wentBack(ok, text));
    }

    /** What Go back did, with Quit and Put it back. */
    private static Screen wentBack(boolean ok, String text) {
        List<Card.Block> body = new ArrayList<>();
        body.add(new Card.Para(text, Kit.TEXT));
        if (ok) {
            body.add(new Card.Gap(1));
            body.add(new Card.Para(tr("checkengine.goback.done.curseforge"), Kit.MUTED));
        }
        body.add(new Card.Gap(4));
        body.add(new Card.Para(tr("checkengine.goback.put_back.note"), Kit.MUTED));
        // Closing this card quits the game, like Quit. Put it back stays available after a
        // failure.
        return page(ok ? Kit.Icon.GREEN_LAMP : Kit.Icon.RED_LAMP,
                        tr(ok ? "checkengine.goback.done.name" : "checkengine.goback.failed.name"),
                        tr(ok ? "checkengine.goback.done.sub" : "checkengine.goback.failed.sub"),
                        ok ? Kit.GREEN : Kit.RED, body,
                        List.of(button("quit", "checkengine.screen.quit"),
                                button("putback", "checkengine.goback.put_back")), ok, List.of(),
                        () -> Minecraft.getInstance().stop())
                .on("quit", () -> Minecraft.getInstance().stop())
                .on("putback", () -> {
                    boolean putOk = true;
                    String done;
                    try {
                        List<String> back = GoBack.putBack(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder());
                        // Redraw the plan against the folders as they stand now.
                        GoBackPlans.refresh(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder());
                        // An empty list gets the plain done message. One item and several items
                        // use their own counted keys.
                        done = back.isEmpty()
                                ? tr("checkengine.putback.done")
                                : back.size() == 1
                                ? tr("checkengine.putback.done_count.one")
                                : tr("checkengine.putback.done_count.many", back.size());
                    } catch (IOException | RuntimeException e) {
                        // The full error goes to the log; the card gets a plain message:
                        CheckEngine.LOGGER.warn("Check Engine: couldn't put it back", e);
                        Path where = FMLPaths.GAMEDIR.get().resolve("checkengine");
                        done = tr("checkengine.putback.failed", Problem.say(where, "put it back", e));
                        putOk = false;
                    }
                    Minecraft.getInstance().setScreen(page(putOk ? Kit.Icon.GREEN_LAMP : Kit.Icon.RED_LAMP,
                            tr("checkengine.putback.name"), tr("checkengine.putback.sub"),
                            putOk ? Kit.GREEN : Kit.RED,
                            List.of(new Card.Para(done, Kit.TEXT), new Card.Gap(1),
                                    new Card.Para(tr("checkengine.putback.restart"), Kit.MUTED)),
                            List.of(button("quit", "checkengine.screen.quit")), true, List.of(),
                            () -> Minecraft.getInstance().stop())
                            .on("quit", () -> Minecraft.getInstance().stop()));
                });
    }

    /**
     * Saves the crash's game log, or else a copy of the crash report, off the game thread and opens it.
     * If neither can be written, nothing is opened and the failure is logged.
     */
    private static void openLog(CrashDoctor.LastCrash crash) {
        Thread t = new Thread(() -> {
            Path log;
            try {
                log = CrashDoctor.saveLog(
                        FMLPaths.GAMEDIR.get(), crash, BootCheck.outputFolder(),
                        Minecraft.getInstance().getUser().getName());
            } catch (IOException | RuntimeException e) {
                CheckEngine.LOGGER.warn("Check Engine: couldn't save the crash's game log", e);
                log = null;
            }
            // A null result, or a failure saving the game log, falls back to a copy of the crash
            // report. If that also fails, nothing opens.
            if (log == null) {
                try {
                    log = CrashDoctor.saveReportCopy(
                            crash, BootCheck.outputFolder(), Minecraft.getInstance().getUser().getName());
                } catch (IOException | RuntimeException e) {
                    CheckEngine.LOGGER.warn("Check Engine: couldn't save a copy of the crash report", e);
                    return;
                }
            }
            Path open = log;
            // The file is opened on the game thread.
            Minecraft.getInstance().execute(() -> Util.getPlatform().openFile(open.toFile()));
        }, "Check Engine crash log");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Writes the help file off the game thread and, once written, opens the output folder it lands in.
     * A failure is only logged.
     */
    private static void makeHelpFile() {
        Thread t = new Thread(() -> {
            try {
                HelpBundle.create(FMLPaths.GAMEDIR.get(), BootCheck.get(),
                        Minecraft.getInstance().getUser().getName());
                // This opens the output folder rather than the help file itself, and only after it
                // was written.
                Minecraft.getInstance().execute(() -> Util.getPlatform().openFile(BootCheck.outputFolder().toFile()));
            } catch (IOException | RuntimeException e) {
                CheckEngine.LOGGER.warn("Check Engine: couldn't make the help file", e);
            }
        }, "Check Engine help file");
        t.setDaemon(true);
        t.start();
    }

    /** Translates a key to flat text; arguments other than strings and numbers are turned into strings first. */
    private static String tr(String key, Object... args) {
        // Arguments that are neither strings nor numbers are turned into text with String.valueOf,
        // so a Path shows its path text and a null shows as "null". The caller's varargs array is
        // overwritten in place.
        for (int i = 0; i < args.length; i++) if (!(args[i] instanceof String) && !(args[i] instanceof Number)) args[i] = String.valueOf(args[i]);
        return Component.translatable(key, args).getString();
    }
}
