/*
 * Builds the crash screen shown after a recorded crash, along with the pages it leads to: help,
 * change summary, copied text, world rescue, go back and put back. A View is computed once from
 * the LastCrash, the boot check and the game folder. It is then shared by the spec function, which
 * lays out the header, the two tabs and the button bar, and by the handlers registered under each
 * button or row id. Each handler builds the next page and passes it to the client. Rescue, log
 * saving and the help bundle run on daemon threads and come back through the client's execute
 * queue. Going back or putting back refreshes the stored plans afterwards, so later screens read
 * the current state.
 */
package com.pelvito.checkengine.forge.client;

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
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;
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
import net.minecraftforge.fml.loading.FMLPaths;

/** The crash screen: what crashed, what to do about it, and the report's own lines. */
public final class CrashDoctorScreen extends CardScreen {

    /** The issues page, opened from the "report wrong" row. */
    private static final String ISSUES = "https://code.example/checkengine/issues";

    /** Everything the screen shows, read once from the model and the disk. */
    private record View(ModNames names, Finding main, Finding shown, boolean slim, boolean find,
                        Path world, boolean rescuable, GoBack.Plan plan,
                        boolean headlineGone) {
        /** A missing or empty plan offers no way back. */
        boolean canGoBack() { return plan != null && !plan.isEmpty(); }
    }

    /**
     * Wraps a fixed next screen in a supplier; the supplier is only read when the player leaves,
     * through close, continue or the leave action.
     */
    CrashDoctorScreen(Screen next, CrashDoctor.LastCrash crash) { this(() -> next, crash); }

    /**
     * Passes an empty one-slot array, which the private constructor fills with the new instance,
     * so the handlers can name this screen as their back target.
     */
    CrashDoctorScreen(Supplier<Screen> next, CrashDoctor.LastCrash crash) {
        // The view is read once, up front, and shared by the body and the button bar.
        this(next, crash, new Screen[1], view(crash));
    }

    /** The handlers need the screen itself, which cannot be referenced before super(), so it is
     *  reached through an array slot filled in right after. */
    private CrashDoctorScreen(Supplier<Screen> next, CrashDoctor.LastCrash crash,
                              Screen[] self, View v) {
        // The spec lambda builds the card from the same View on every call, using the selected tab
        // index and, when a button was dropped, that button's id; the last argument is the leave
        // action, which goes on to the next screen.
        super(tr("checkengine.crash.name"), (tab, dropped) -> spec(crash, v, tab, dropped),
            () -> Minecraft.m_91087_().m_91152_(next.get()));
        // The handlers below read self[0] when they run, not when they are registered, so filling
        // the slot right after super gives each of them this screen to return to.
        self[0] = this;
        on("close", () -> Minecraft.m_91087_().m_91152_(next.get()));
        on("help", () -> Minecraft.m_91087_().m_91152_(help(self[0])));
        // Go back also passes whether the headline mod was itself added or updated; the go-back
        // page uses that to order its two apply buttons.
        on("goback", () -> Minecraft.m_91087_().m_91152_(goBack(self[0], v.plan(),
            changeOf(crash) != null)));
        // When a plan exists, the changes row opens the go-back page instead of the plain summary,
        // since that page lists what changed and can undo it. The row is only built when the
        // change list is non-null, so changed() has one to read.
        on("changes", () -> Minecraft.m_91087_().m_91152_(v.canGoBack()
            ? CrashDoctorScreen.goBack(self[0], v.plan(), changeOf(crash) != null)
            : changed(self[0], crash)));
        // The find button, added only when View.find is set, leads to a confirmation page before
        // anything starts.
        on("find", () -> Minecraft.m_91087_().m_91152_(StripMineScreens.confirmStart(self[0], crash)));
        // The rescue button is added only when View.rescuable is true, which requires a found
        // world, so v.world() is non-null on this path.
        on("rescue", () -> Minecraft.m_91087_().m_91152_(rescue(self[0], next, crash, v.world())));
        on("copy", () -> copyForHelp(self[0], crash));
        // Opens the crash report file itself, not a copy.
        on("report", () -> Util.m_137581_().m_137644_(crash.file().toFile()));
        on("log", () -> openLog(crash));
        // The help file row needs no screen: it builds the bundle and then opens the output
        // folder.
        on("helpfile", CrashDoctorScreen::makeHelpFile);
        on("issue", () -> Util.m_137581_().m_137646_(ISSUES));
        // The copy shortcut only where copying is offered.
        if (!v.slim()) onCopy(() -> copyForHelp(self[0], crash));
    }

    /**
     * Reads everything the screen depends on in one pass, so the tabs and the button bar agree
     * with each other for as long as the screen is open, even if files change on disk.
     */
    private static View view(CrashDoctor.LastCrash crash) {
        Finding main = crash.main();
        // Display names come from the boot check's ready state, given the names recorded in the
        // crash report as well.
        ModNames names = ModNames.of(BootCheck.ready()).rememberingNames(crash.reportNames());
        // slim is true when the copy-for-help feature steps aside for this game folder; it hides
        // the copy button and shortcut, the report lines and the bar's default action, and adds
        // the other-helper note.
        boolean slim = StepAside.quiet(StepAside.Feature.COPY_FOR_HELP,
            FMLPaths.GAMEDIR.get(), BootCheck.ready());
        // A debug crash is recognised only by its finding code; it turns off both the find button
        // and the go-back plan.
        boolean debug = "debug-crash".equals(main.code());
        // The find button needs the misfire part switched on, and a deliberate debug crash has
        // nothing to find.
        boolean find = BootCheck.on(Modules.Part.MISFIRE) && !debug;
        // The newest world save, offered for rescue when the crash fits.
        Path world = WorldRescue.newestWorld(FMLPaths.GAMEDIR.get());
        // Both conditions are needed: a crash that fits a rescue but has no world save gets no
        // rescue button.
        boolean rescuable = WorldRescue.fits(main) && world != null;
        // No go-back plan for a crash from before install or a debug crash.
        GoBack.Plan plan = crash.beforeInstall() || debug ? null : GoBackPlans.now();
        // main stays the raw finding and is what NotReady and the rescue text read; shown is the
        // finding taken with the display names and is what the fix tab prints.
        return new View(names, main, crash.main(names), slim, find, world, rescuable, plan,
            crash.headlineGone(BootCheck.ready()));
    }

    /**
     * Lays out the card: a red header with the crash time, the fix and lines tabs, and the bar.
     * The left buttons come in rescue, go back, find order, each only when its View flag allows
     * it.
     */
    private static Card.Spec spec(CrashDoctor.LastCrash crash, View v, int tab, String dropped) {
        Card.Header header = new Card.Header(Kit.Icon.RED_LAMP, tr("checkengine.crash.name"),
            tr(crash.beforeInstall() ? "checkengine.crash.before_install"
                                     : "checkengine.crash.title"),
            Kit.RED, "CE-11", UiText.date(crash.when()));
        List<Card.Tab> tabs = List.of(
            new Card.Tab(new Kit.TabLabel(tr("checkengine.crash.tab.fix")), fix(crash, v)),
            // When the copy button was dropped, the lines tab offers a copy row instead.
            new Card.Tab(new Kit.TabLabel(tr("checkengine.crash.tab.lines")),
                lines(crash, v, dropped != null)));
        List<Card.Button> left = new ArrayList<>();
        if (v.rescuable()) left.add(new Card.Button("rescue", tr("checkengine.crash.rescue")));
        if (v.canGoBack()) left.add(new Card.Button("goback", tr("checkengine.crash.go_back")));
        // notSure only feeds the recommended mark below; the find button itself depends on
        // View.find alone.
        boolean notSure = crash.confidence() == CrashTranslator.Confidence.NOT_SURE;
        if (v.find()) left.add(new Card.Button("find", tr("checkengine.crash.find")));
        // The left group is marked recommended when there is a concrete way out. Example: with
        // find available, a sure answer, no plan and no rescue, find is shown without the mark;
        // the same crash with a not-sure answer gets the mark.
        boolean recommended = v.rescuable() || v.canGoBack()
            || (v.find() && notSure);
        List<Card.Button> right = new ArrayList<>();
        if (!v.slim()) right.add(new Card.Button("copy", tr("checkengine.crash.copy")));
        // Continue is added unconditionally, so the right side is never empty even when a slim
        // pack drops copy.
        right.add(new Card.Button("close", tr("checkengine.screen.continue")));
        // A slim pack has no default action.
        return new Card.Spec(header, tabs, tab,
            new Card.Bar(left, recommended, right, v.slim() ? null : "copy"));
    }

    /** What happened and what to do: the confidence lamp, the verdict and the fix. */
    private static List<Card.Block> fix(CrashDoctor.LastCrash crash, View v) {
        List<Card.Block> out = new ArrayList<>();
        // The fix tab prints from the shown finding; only the needing line further down uses the
        // raw main finding.
        Finding shown = v.shown();
        // headline is the id of the blamed mod and may be null, in which case name is null too and
        // the lamp and sentence go without a mod name.
        String head = crash.headline();
        // The mod's display name rather than its id.
        String name = head == null ? null : v.names().text(head, List.of(head), false);
        // Where the crash happened, shown when the answer is unsure.
        String inside = crash.culprit(v.names());
        // Without the find button, misfire wording is stripped from the text.
        UnaryOperator<String> words = t -> !v.find()
            ? CrashTranslator.withoutMisfire(t) : t;
        // A mod gone since the crash gets a removed note instead of the finding's fix.
        String fix = v.headlineGone() && name != null
            ? tr(crash.sure() ? "checkengine.crash.fix.removed"
                              : "checkengine.crash.fix.removed_maybe", name)
            : shown.fix() == null ? null
                : itNotName(words.apply(v.rescuable() ? shown.fix()
                    : WorldRescue.fixWithoutRescue(shown.fix())),
                    name, head);
        // The lamp carries the display name, which is why itNotName can refer to the mod as it in
        // the fix below.
        out.add(Answer.lamp(crash.confidence(),
            tr(Answer.key(crash.confidence())), name));
        // Gap sizes are in the card's own units; larger numbers separate sections and 1 only
        // separates paragraphs.
        out.add(new Card.Gap(6));
        // Unsure: say where the crash happened and how to find the culprit.
        if (crash.confidence() == CrashTranslator.Confidence.NOT_SURE) {
            // culprit can be null, and then only the find hint is shown.
            if (inside != null) {
                out.add(new Card.Para(new Object[]{tr("checkengine.crash.inside", inside),
                    Kit.TEXT}));
                out.add(new Card.Gap(1));
            }
            // The find hint goes through words as well, so its misfire wording is dropped when
            // find is off.
            out.add(new Card.Para(new Object[]{words.apply(CrashTranslator.findHint()),
                Kit.MUTED}));
        } else {
            // Sure or maybe answer: the finding's title as a sentence about the named mod.
            out.add(new Card.Para(new Object[]{Answer.sentence(shown.title(), name),
                Kit.TEXT}));
            out.add(new Card.Gap(1));
            // The headline mod's own add or update, shown as the likely reason.
            Changes.Change change = changeOf(crash);
            // The go-back paragraph needs both a changed headline mod and a plan; a change without
            // a plan still gets its reason line, followed by the ordinary fix.
            boolean goBack = change != null && v.canGoBack();
            // The reason line says whether the headline mod was added or updated since the last
            // launch.
            if (change != null) {
                out.add(new Card.Para(new Object[]{tr(change.type() == Changes.Type.ADDED
                    ? "checkengine.crash.reason.added"
                    : "checkengine.crash.reason.updated"), Kit.MUTED}));
                out.add(new Card.Gap(1));
            }
            if (goBack) {
                // An added mod, or an update whose earlier version is unknown, has no version to
                // name, so the added wording is used; otherwise the earlier version from
                // change.from() is named.
                out.add(new Card.Para(new Object[]{change.type() == Changes.Type.ADDED
                    || change.from() == null
                        ? tr("checkengine.crash.fix.go_back_added", change.name())
                        : tr("checkengine.crash.fix.go_back", change.name(), change.from()),
                    Kit.TEXT}));
                // When going back leads, the finding's own fix is demoted to a muted follow-up
                // instead of the main text.
                if (fix != null) {
                    out.add(new Card.Gap(1));
                    out.add(new Card.Para(new Object[]{fix, Kit.MUTED}));
                }
            } else if (fix != null) {
                // Without a go-back option the fix is the main text; when it is null nothing is
                // added here.
                out.add(new Card.Para(new Object[]{fix, Kit.TEXT}));
            }
            // Detail only on a sure answer, capped at three lines.
            if (crash.sure() && shown.detail() != null) {
                out.add(new Card.Gap(1));
                // The detail is split on newlines, cut to its first three lines and joined back;
                // five lines of detail show as three.
                out.add(new Card.Para(new Object[]{String.join("\n",
                    List.of(shown.detail().split("\n")).stream().limit(3).toList()),
                    Kit.MUTED}));
            }
        }
        // A required mod that is missing or too old.
        String needing = NotReady.line(v.main(), BootCheck.ready(), v.names());
        if (needing != null) {
            out.add(new Card.Gap(1));
            out.add(new Card.Para(new Object[]{needing, Kit.MUTED}));
        }
        // A crash from before install gets a note, and it also skips the changes row below.
        if (crash.beforeInstall()) {
            out.add(new Card.Gap(1));
            out.add(new Card.Para(new Object[]{tr("checkengine.crash.before_install_note"),
                Kit.MUTED}));
        }
        // A row that opens what changed since the last launch.
        if (!crash.beforeInstall() && crash.changes() != null && !crash.changes().isEmpty()) {
            out.add(new Card.Gap(4));
            // n counts every change, config changes included; exactly one change uses the singular
            // wording, and the row summary gives the breakdown.
            int n = crash.changes().changes().size();
            out.add(new Card.Row("changes", n == 1 ? tr("checkengine.crash.changes.one")
                : tr("checkengine.crash.changes.many", n), changeCounts(crash.changes())));
        }
        // Other suspects the report named, shown as maybes.
        for (CrashTranslator.Suspect s : crash.otherSuspects(v.names())) {
            // Each other suspect gets an unlit lamp with a maybe label; a null reason leaves only
            // the name.
            out.add(new Card.Gap(5));
            out.add(new Card.Lamp(Card.LampKind.OFF, new Object[]{
                tr("checkengine.confidence.maybe") + ": ", Kit.MUTED,
                v.names().text(s.id(), List.of(s.id()), false), Kit.TEXT,
                s.reason() == null ? "" : ", " + s.reason() + ".", Kit.MUTED}));
        }
        // Slim pack: say that another helper takes care of this.
        if (v.slim()) {
            // The note closes the tab under a divider, after everything else.
            out.add(new Card.Gap(5));
            out.add(new Card.Divider());
            out.add(new Card.Gap(4));
            out.add(new Card.Heading(tr("checkengine.crash.other_helper")));
            out.add(new Card.Para(new Object[]{tr("checkengine.crash.other_helper.note"),
                Kit.MUTED}));
        }
        // Block order is the display order, so new blocks must be inserted where they should
        // appear.
        return out;
    }

    /** Speaks of the mod as "it" in the fix's "remove ... or send" phrase, since the name is
     *  already shown above it. */
    private static String itNotName(String fix, String name, String id) {
        // Tries the display name, then the id, so either spelling in the fix is replaced. Example:
        // with name Foo Mod and id foo, remove foo or send becomes remove it or send; a fix
        // without that phrase comes back unchanged.
        if (fix == null) return null;
        for (String n : new String[]{name, id})
            if (n != null) fix = fix.replace("remove " + n + " or send", "remove it or send");
        return fix;
    }

    /** The headline mod's own Added or Updated change, or null when there is none. */
    private static Changes.Change changeOf(CrashDoctor.LastCrash crash) {
        // Only an entry for the headline mod counts, and only if it is Added or Updated; a removal
        // or config change of that mod gives null. The first matching entry wins.
        String head = crash.headline();
        if (head == null || crash.changes() == null) return null;
        for (Changes.Change c : crash.changes().changes())
            if (head.equals(c.id()) && (c.type() == Changes.Type.ADDED
                    || c.type() == Changes.Type.UPDATED)) return c;
        return null;
    }

    /** The change list's counts as "2 new, 1 updated, ...": downgrades count as went back and
     *  anything else as config changes. */
    private static String changeCounts(Changes changes) {
        // Example: two added, one updated downgrade, one removed and one other change give added
        // 2, back 1, removed 1, configs 1, printed in that order, with the singular config text.
        int added = 0, updated = 0, back = 0, removed = 0, configs = 0;
        for (Changes.Change c : changes.changes()) switch (c.type()) {
            case ADDED -> added++;
            // A downgrade counts as went back and is kept out of updated.
            case UPDATED -> { if (c.downgrade()) back++; else updated++; }
            case REMOVED -> removed++;
            // Every other change type falls to configs.
            default -> configs++;
        }
        List<String> parts = new ArrayList<>();
        if (added > 0) parts.add(tr("checkengine.changes.new", added));
        if (updated > 0) parts.add(tr("checkengine.changes.updated", updated));
        if (back > 0) parts.add(tr("checkengine.changes.went_back", back));
        if (removed > 0) parts.add(tr("checkengine.changes.removed", removed));
        if (configs > 0) parts.add(configs == 1 ? tr("checkengine.changes.config")
            : tr("checkengine.changes.configs", configs));
        // With no counted changes the result is an empty string.
        return String.join(", ", parts);
    }

    /** The report's key lines and the other findings, then rows to open the log, make a help file,
     *  open the report and say the answer was wrong. */
    private static List<Card.Block> lines(CrashDoctor.LastCrash crash, View v, boolean copyDropped) {
        // any records whether report lines or other findings were printed, so an empty tab still
        // gets a line of text.
        List<Card.Block> out = new ArrayList<>();
        boolean any = false;
        // Slim packs skip the report lines and the other findings entirely.
        if (!v.slim() && !crash.keyLines().isEmpty()) {
            out.add(new Card.Heading(tr("checkengine.crash.lines.from_report")));
            for (CrashLines.KeyLine k : crash.keyLines()) out.add(new Card.Para(new Object[]{
                k.text(),
                // The line that names the culprit is highlighted.
                k.culprit() ? Kit.AMBER : Kit.MUTED}));
            // A gap separates the two sections only when both are present.
            any = true;
        }
        List<Finding> others = crash.others(v.names());
        if (!v.slim() && !others.isEmpty()) {
            if (any) out.add(new Card.Gap(4));
            out.add(new Card.Heading(tr("checkengine.crash.lines.also")));
            for (Finding f : others) out.add(new Card.Para(new Object[]{"- " + f.title(),
                Kit.TEXT}));
            any = true;
        }
        // With nothing printed, slim packs point to the other helper's logs and others say there
        // are no lines.
        if (!any) out.add(new Card.Para(new Object[]{
            tr(v.slim() ? "checkengine.crash.other_helper.logs" : "checkengine.crash.lines.none"),
            Kit.MUTED}));
        // The rows below are always built; their ids match the handlers registered in the
        // constructor.
        out.add(new Card.Gap(5));
        out.add(new Card.Row("log", tr("checkengine.crash.open_log"),
            tr("checkengine.crash.open_log.summary")));
        out.add(new Card.Gap(2));
        out.add(new Card.Row("helpfile", tr("checkengine.crash.help"),
            tr("checkengine.crash.help.summary")));
        // Stands in for the dropped copy button.
        if (copyDropped) {
            // The row shares the copy id, so it runs the same handler as the copy button it
            // replaces.
            out.add(new Card.Gap(2));
            out.add(new Card.Row("copy", tr("checkengine.crash.copy"), null));
        }
        out.add(new Card.Gap(3));
        out.add(new Card.Para(new Object[]{tr("checkengine.crash.privacy"), Kit.MUTED}));
        out.add(new Card.Gap(5));
        // The report row is the one row that calls keepingSummary.
        out.add(new Card.Row("report", tr("checkengine.crash.open_crash"),
            tr("checkengine.crash.open_crash.summary")).keepingSummary());
        out.add(new Card.Gap(2));
        out.add(new Card.Row("issue", tr("checkengine.crash.report_wrong"),
            tr("checkengine.crash.report_wrong.summary")));
        return out;
    }

    /**
     * Builds a bar button whose label is the translated key.
     */
    private static Card.Button button(String id, String key) {
        return new Card.Button(id, tr(key));
    }

    /**
     * Builds five paragraphs from help keys 1 to 5, with a gap before each one after the first, so
     * four gaps in all. Both done and leave return to the given screen.
     */
    private static Screen help(Screen back) {
        List<Card.Block> body = new ArrayList<>();
        int i = 1;
        while (i <= 5) {
            if (i > 1) body.add(new Card.Gap(4));
            // The first paragraph is highlighted.
            body.add(new Card.Para(new Object[]{tr("checkengine.crash.help." + i),
                i == 1 ? Kit.TEXT : Kit.MUTED}));
            i = i + 1;
        }
        return page(Kit.Icon.QUESTION, tr("checkengine.crash.help.name"),
            tr("checkengine.crash.help.sub"), Kit.MUTED, body, List.of(),
            false, List.of(button("close", "checkengine.screen.done")),
            () -> Minecraft.m_91087_().m_91152_(back))
            .on("close", () -> Minecraft.m_91087_().m_91152_(back));
    }

    /** What changed since the last launch, as the change list sums it up. */
    private static Screen changed(Screen back, CrashDoctor.LastCrash crash) {
        List<Card.Block> body = new ArrayList<>();
        // Uses crash.changes() without a null check; the changes row, which is built only for a
        // non-null change list, is the only way here.
        body.add(new Card.Para(new Object[]{crash.changes().summary(), Kit.TEXT}));
        return page(Kit.Icon.AMBER_LAMP, tr("checkengine.crash.changed.name"),
            tr("checkengine.crash.changed.since"), Kit.MUTED, body, List.of(),
            false, List.of(button("close", "checkengine.screen.done")),
            () -> Minecraft.m_91087_().m_91152_(back))
            .on("close", () -> Minecraft.m_91087_().m_91152_(back));
    }

    /** Copies the help message to the clipboard and shows what was copied. */
    private static void copyForHelp(Screen back, CrashDoctor.LastCrash crash) {
        // Builds the message from the crash, the boot check state and the output folder, copies it
        // to the clipboard, then shows that same text, so the page matches what was copied.
        String text = CrashHelp.message(crash, BootCheck.get(),
            Minecraft.m_91087_().m_91094_().m_92546_(), BootCheck.outputFolder());
        Minecraft.m_91087_().f_91068_.m_90911_(text);
        Minecraft.m_91087_().m_91152_(copied(back, text));
    }

    /** Confirms the copy, with the privacy note and the copied text itself. */
    static Screen copied(Screen back, String text) {
        // The copied page has only a done button, and leaving it returns to the given screen.
        List<Card.Block> body = new ArrayList<>();
        body.add(new Card.Para(new Object[]{tr("checkengine.copied.how"), Kit.TEXT}));
        body.add(new Card.Gap(1));
        body.add(new Card.Para(new Object[]{tr("checkengine.copied.privacy"), Kit.MUTED}));
        body.add(new Card.Gap(5));
        // The copied text, verbatim.
        body.add(new Card.Divider());
        body.add(new Card.Gap(4));
        body.add(new Card.Heading(tr("checkengine.copied.what")));
        body.add(new Card.Para(new Object[]{text, Kit.MUTED}));
        return page(Kit.Icon.GREEN_LAMP, tr("checkengine.copied.name"),
            tr("checkengine.copied.sub"), Kit.GREEN, body, List.of(),
            false, List.of(button("close", "checkengine.screen.done")),
            () -> Minecraft.m_91087_().m_91152_(back))
            .on("close", () -> Minecraft.m_91087_().m_91152_(back));
    }

    // Asks before rescuing the world, then runs the rescue off the client thread.
    private static Screen rescue(Screen back, Supplier<Screen> next,
                                 CrashDoctor.LastCrash crash, Path world) {
        // The folder name of the world, used in the steps and in the result text.
        String name = world.getFileName().toString();
        List<Card.Block> body = new ArrayList<>();
        body.add(new Card.Heading(tr("checkengine.rescue.what_happens")));
        body.add(new Card.Para(new Object[]{tr("checkengine.rescue.step1", name),
            Kit.TEXT}));
        // Step two describes the rescue for the crash's raw main finding.
        body.add(new Card.Para(new Object[]{tr("checkengine.rescue.step2",
            WorldRescue.what(crash.main())), Kit.TEXT}));
        body.add(new Card.Para(new Object[]{tr("checkengine.rescue.step3"), Kit.TEXT}));
        body.add(new Card.Gap(5));
        body.add(new Card.Divider());
        body.add(new Card.Gap(4));
        body.add(new Card.Heading(tr("checkengine.rescue.good_to_know")));
        body.add(new Card.Lamp(Card.LampKind.WARNING,
            new Object[]{tr("checkengine.rescue.gone"), Kit.TEXT}));
        body.add(new Card.Gap(3));
        body.add(new Card.Para(new Object[]{tr("checkengine.rescue.also"), Kit.MUTED}));
        // The title is uppercased with Locale.ROOT, so the result does not depend on the default
        // locale's casing rules.
        return page(Kit.Icon.AMBER_LAMP,
            tr("checkengine.crash.rescue").toUpperCase(Locale.ROOT),
            tr("checkengine.rescue.sub", name), Kit.MUTED, body,
            List.of(button("start", "checkengine.rescue.start")), true,
            List.of(button("close", "checkengine.screen.cancel")),
            () -> Minecraft.m_91087_().m_91152_(back))
            .on("close", () -> Minecraft.m_91087_().m_91152_(back))
            .on("start", () -> {
                // The working page goes up before the thread starts, so the player sees progress
                // while the rescue runs.
                Minecraft.m_91087_().m_91152_(working());
                Thread t = new Thread(() -> {
                    String text;
                    boolean ok;
                    // Both outcomes produce text and a flag, and the thread builds the result page
                    // from them.
                    try {
                        Path backup = WorldRescue.start(FMLPaths.GAMEDIR.get(),
                            BootCheck.outputFolder(), world);
                        text = tr("checkengine.rescue.ready", backup.getFileName(), name);
                        ok = true;
                    } catch (IOException | RuntimeException e) {
                        CheckEngine.LOGGER.warn("Check Engine: world rescue failed", e);
                        text = tr("checkengine.rescue.failed",
                            Problem.say(FMLPaths.GAMEDIR.get()
                                .resolve("checkengine"), "rescue world", e));
                        ok = false;
                    }
                    // Effectively final copies for the lambda below.
                    final String msg = text;
                    final boolean done = ok;
                    // The result page is handed to the client's execute queue so it is built and
                    // shown on the client thread, not this worker.
                    Minecraft.m_91087_().execute(() ->
                        Minecraft.m_91087_().m_91152_(page(
                            done ? Kit.Icon.GREEN_LAMP : Kit.Icon.RED_LAMP,
                            tr(done ? "checkengine.rescue.ready.name"
                                : "checkengine.rescue.failed.name"),
                            tr(done ? "checkengine.rescue.ready.sub"
                                : "checkengine.rescue.failed.sub"),
                            done ? Kit.GREEN : Kit.RED,
                            List.of(new Card.Para(new Object[]{msg, Kit.TEXT})),
                            List.of(), false,
                            List.of(button("close", "checkengine.screen.continue")),
                            () -> Minecraft.m_91087_().m_91152_(next.get()))
                            .on("close", () -> Minecraft.m_91087_().m_91152_(next.get()))));
                }, "Check Engine world rescue");
                // A daemon thread does not keep the JVM running if the game exits mid-rescue.
                t.setDaemon(true);
                t.start();
            });
    }

    /**
     * The in-progress page has no buttons, and its leave action does nothing; only the rescue
     * thread moves on from it.
     */
    private static Screen working() {
        return page(Kit.Icon.AMBER_LAMP, tr("checkengine.rescue.working.name"),
            tr("checkengine.rescue.working.sub"), Kit.AMBER,
            List.of(new Card.Para(new Object[]{tr("checkengine.rescue.working"), Kit.TEXT})),
            List.of(), false, List.of(), () -> { });
    }

    /** The go-back page for a crash whose blamed mod did not change. */
    static Screen goBack(Screen back, GoBack.Plan plan) { return goBack(back, plan, false); }

    /** What goes back, what stays, and the buttons to apply it; {@code blamedModChanged} helps
     *  decide which button comes first. */
    static Screen goBack(Screen back, GoBack.Plan plan, boolean blamedModChanged) {
        // Lists what the plan changes and what stays, then offers one or two apply buttons.
        Path game = FMLPaths.GAMEDIR.get();
        List<Card.Block> body = new ArrayList<>();
        // A profile locked in the CurseForge app has to be unlocked first.
        if (StripMine.lockedByCurseForge(game)) {
            // When the profile is locked by the launcher, a warning and the unlock steps come
            // before the plan under a divider, because the changes can't apply until it is
            // unlocked.
            body.add(new Card.Lamp(Card.LampKind.CRASHED, new Object[]{
                tr("checkengine.goback.unlock"), Kit.RED}));
            body.add(new Card.Gap(2));
            body.add(new Card.Para(new Object[]{
                "In the CurseForge app, click the three dots next to Play, open Profile options and turn on \"Allow content management\".",
                Kit.TEXT}));
            body.add(new Card.Gap(5));
            body.add(new Card.Divider());
            body.add(new Card.Gap(4));
        }
        body.add(new Card.Heading(tr("checkengine.goback.what_changes")));
        // The plan's summary gets a full stop added, so it should not end with one.
        body.add(new Card.Para(new Object[]{plan.summary() + ".", Kit.TEXT}));
        // Lines about what can't be put back are left out of the list.
        List<String> changes = plan.lines().stream()
            .filter(l -> !l.contains("can't put it back")).toList();
        // At most ten change lines; with thirteen, ten are listed and the more line reports 3.
        for (String l : changes.stream().limit(10).toList()) {
            body.add(new Card.Para(new Object[]{"- " + l, Kit.MUTED}));
        }
        if (changes.size() > 10) {
            body.add(new Card.Para(new Object[]{tr("checkengine.goback.more", changes.size() - 10),
                Kit.MUTED}));
        }
        // The stays section appears if there is anything not kept or a note.
        if (!plan.notKept().isEmpty() || plan.note() != null) {
            body.add(new Card.Gap(5));
            body.add(new Card.Divider());
            body.add(new Card.Gap(4));
            body.add(new Card.Heading(tr("checkengine.goback.stays")));
            // At most five entries; with seven, five are listed and the more line reports 2.
            for (String n : plan.notKept().stream().limit(5).toList()) {
                body.add(new Card.Para(new Object[]{tr("checkengine.goback.not_kept", n), Kit.TEXT}));
            }
            if (plan.notKept().size() > 5) {
                body.add(new Card.Para(new Object[]{tr("checkengine.goback.more",
                    plan.notKept().size() - 5), Kit.MUTED}));
            }
            if (plan.note() != null) {
                body.add(new Card.Para(new Object[]{plan.note(), Kit.MUTED}));
            }
        }
        body.add(new Card.Gap(5));
        // The closing lamp is shown on every go-back page, whether or not the plan has configs.
        body.add(new Card.Lamp(Card.LampKind.WORKED,
            new Object[]{tr("checkengine.goback.safe"), Kit.TEXT}));
        // Two choices only make sense when the plan has both mods and configs; otherwise a single
        // go-back button applies everything.
        boolean choice = plan.hasMods() && !plan.configs().isEmpty();
        // With both mods and configs to restore, both choices are offered, in the order PackInfo picks.
        List<Card.Button> left = new ArrayList<>();
        if (choice) {
            // configsFirst decides which of both or mods only leads the left group; the two notes
            // are shown either way.
            boolean configsFirst = PackInfo.goBackConfigsFirst(game, blamedModChanged);
            Card.Button all = button("all", "checkengine.goback.both");
            Card.Button mods = button("mods", "checkengine.goback.mods_only");
            left.add(configsFirst ? all : mods);
            left.add(configsFirst ? mods : all);
            body.add(new Card.Gap(3));
            body.add(new Card.Para(new Object[]{
                tr("checkengine.goback.both.note") + "\n" + tr("checkengine.goback.mods_only.note"),
                Kit.MUTED}));
        } else {
            // The single button uses the all id, so it applies configs too whenever the plan has
            // them.
            left.add(button("all", "checkengine.crash.go_back"));
        }
        // The subtitle names when the pack last worked if the plan knows it.
        String sub = plan.lastWorkedShort() == null ? tr("checkengine.goback.sub")
            : tr("checkengine.goback.last_worked", plan.lastWorkedShort());
        return page(Kit.Icon.AMBER_LAMP, tr("checkengine.goback.name"), sub,
            Kit.MUTED, body, left, true,
            List.of(button("close", "checkengine.screen.cancel")),
            () -> Minecraft.m_91087_().m_91152_(back))
            .on("close", () -> Minecraft.m_91087_().m_91152_(back))
            .on("all", () -> applyGoBack(plan, game, true))
            .on("mods", () -> applyGoBack(plan, game, false));
    }

    /**
     * Runs on the thread that presses the button, so it must finish before the result page
     * appears. configs selects whether configs are restored along with mods.
     */
    private static void applyGoBack(GoBack.Plan plan, Path game, boolean configs) {
        String text;
        boolean ok;
        try {
            // Mods that couldn't be switched off now are switched off at shutdown, once going back is done.
            List<String> locked = GoBack.apply(game, BootCheck.outputFolder(), plan, configs, true);
            // Read once here so the shutdown hook captures a fixed folder.
            Path ce = BootCheck.outputFolder();
            // Mods that couldn't be switched off now are switched off only if GoBack.done still
            // reports the go-back finished when the JVM shuts down; an empty locked list registers
            // no hook.
            if (!locked.isEmpty()) Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (GoBack.done(ce)) StripMine.switchOff(game.resolve("mods"), locked);
            }));
            // The configs sentence is added only when configs were both asked for and present in
            // the plan.
            text = tr("checkengine.goback.done.restart")
                + (configs && !plan.configs().isEmpty() ? " " + tr("checkengine.goback.done.configs") : "");
            ok = true;
        } catch (IOException | RuntimeException e) {
            CheckEngine.LOGGER.warn("Check Engine: couldn't go back", e);
            text = tr("checkengine.goback.failed",
                Problem.say(FMLPaths.GAMEDIR.get()
                    .resolve("checkengine"), "go back", e));
            ok = false;
        }
        // Refreshed after success and failure alike, so later go-back pages read what is now on
        // disk.
        GoBackPlans.refresh(game, BootCheck.outputFolder());
        Minecraft.m_91087_().m_91152_(wentBack(ok, text));
    }

    /**
     * Quit and put back are offered whether going back worked or failed; the recommended mark
     * follows ok, and leaving quits the game.
     */
    private static Screen wentBack(boolean ok, String text) {
        List<Card.Block> body = new ArrayList<>();
        body.add(new Card.Para(new Object[]{text, Kit.TEXT}));
        // The extra launcher note is shown only after a successful go back.
        if (ok) {
            body.add(new Card.Gap(1));
            body.add(new Card.Para(new Object[]{tr("checkengine.goback.done.curseforge"),
                Kit.MUTED}));
        }
        body.add(new Card.Gap(4));
        body.add(new Card.Para(new Object[]{tr("checkengine.goback.put_back.note"), Kit.MUTED}));
        return page(ok ? Kit.Icon.GREEN_LAMP : Kit.Icon.RED_LAMP,
            tr(ok ? "checkengine.goback.done.name" : "checkengine.goback.failed.name"),
            tr(ok ? "checkengine.goback.done.sub" : "checkengine.goback.failed.sub"),
            ok ? Kit.GREEN : Kit.RED, body,
            List.of(button("quit", "checkengine.screen.quit"),
                button("putback", "checkengine.goback.put_back")),
            ok, List.of(),
            () -> Minecraft.m_91087_().m_91395_())
            .on("quit", () -> Minecraft.m_91087_().m_91395_())
            .on("putback", () -> {
                // Put back runs on the thread that presses the button and refreshes the plans only
                // when it succeeds.
                boolean putOk = true;
                String done;
                try {
                    List<String> back = GoBack.putBack(FMLPaths.GAMEDIR.get(),
                        BootCheck.outputFolder());
                    GoBackPlans.refresh(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder());
                    // An empty list means nothing was counted and gives plain done text; otherwise
                    // one or many is chosen by the list size.
                    done = back.isEmpty() ? tr("checkengine.putback.done")
                        : back.size() == 1 ? tr("checkengine.putback.done_count.one")
                            : tr("checkengine.putback.done_count.many", back.size());
                } catch (IOException | RuntimeException e) {
                    CheckEngine.LOGGER.warn("Check Engine: couldn't put it back", e);
                    done = tr("checkengine.putback.failed",
                        Problem.say(FMLPaths.GAMEDIR.get()
                            .resolve("checkengine"), "put it back", e));
                    putOk = false;
                }
                Minecraft.m_91087_().m_91152_(page(putOk ? Kit.Icon.GREEN_LAMP : Kit.Icon.RED_LAMP,
                    tr("checkengine.putback.name"), tr("checkengine.putback.sub"),
                    putOk ? Kit.GREEN : Kit.RED, List.of(
                        new Card.Para(new Object[]{done, Kit.TEXT}),
                        new Card.Gap(1),
                        new Card.Para(new Object[]{tr("checkengine.putback.restart"), Kit.MUTED})),
                    List.of(button("quit", "checkengine.screen.quit")), true, List.of(),
                    () -> Minecraft.m_91087_().m_91395_())
                    .on("quit", () -> Minecraft.m_91087_().m_91395_()));
            });
    }

    /** Saves the crash's game log, or failing that a copy of the crash report, and opens it. */
    private static void openLog(CrashDoctor.LastCrash crash) {
        // Off the client thread.
        Thread t = new Thread(() -> {
            // First tries to save the crash's own game log; an exception is logged and treated
            // like a null result.
            Path log;
            try {
                log = CrashDoctor.saveLog(
                    FMLPaths.GAMEDIR.get(), crash, BootCheck.outputFolder(),
                    Minecraft.m_91087_().m_91094_().m_92546_());
            } catch (IOException | RuntimeException e) {
                CheckEngine.LOGGER.warn("Check Engine: couldn't save the crash's game log", e);
                log = null;
            }
            // Falls back to a copy of the crash report when no log was saved.
            if (log == null) {
                try {
                    log = CrashDoctor.saveReportCopy(crash, BootCheck.outputFolder(),
                        Minecraft.m_91087_().m_91094_().m_92546_());
                } catch (IOException | RuntimeException e) {
                    CheckEngine.LOGGER.warn("Check Engine: couldn't save a copy of the crash report", e);
                    // When both saves fail, nothing is opened; the warnings in the log are the
                    // only trace.
                    return;
                }
            }
            // An effectively final copy so the client-thread lambda can use the saved path.
            Path opened = log;
            Minecraft.m_91087_().execute(() -> Util.m_137581_().m_137644_(opened.toFile()));
        }, "Check Engine crash log");
        // A daemon thread does not hold the game open while the file is saved.
        t.setDaemon(true);
        t.start();
    }

    /** Makes the help bundle off the client thread, then opens the output folder. */
    private static void makeHelpFile() {
        // The output folder is opened only after the bundle was created; a failure is only logged,
        // and nothing opens.
        Thread t = new Thread(() -> {
            try {
                HelpBundle.create(FMLPaths.GAMEDIR.get(), BootCheck.get(),
                    Minecraft.m_91087_().m_91094_().m_92546_());
                Minecraft.m_91087_().execute(
                    () -> Util.m_137581_().m_137644_(BootCheck.outputFolder().toFile()));
            } catch (IOException | RuntimeException e) {
                CheckEngine.LOGGER.warn("Check Engine: couldn't make the help file", e);
            }
        }, "Check Engine help file");
        t.setDaemon(true);
        t.start();
    }

    /** Translates the key; arguments that are neither strings nor numbers go in as their string form. */
    private static String tr(String key, Object... args) {
        // Changes the varargs array in place. Example: a Path argument becomes its string form,
        // while 3 stays an Integer and "foo" stays as it is.
        for (int i = 0; i < args.length; i++)
            if (!(args[i] instanceof String) && !(args[i] instanceof Number))
                args[i] = String.valueOf(args[i]);
        return Component.m_237110_(key, args).getString();
    }
}
