/*
 * Builds the three card pages shown around a join-time check: a mismatch card listing findings
 * with their fixes and action rows, a "working" page, and a result page summarising what was done.
 * The mismatch method returns a Card.Spec for its caller to display, while working and result
 * return finished screens from CardScreen.page. Only the result page binds its own ids ("close",
 * "quit", "pages", "undo") to actions. The mismatch spec only declares ids such as "fix", "mods",
 * "report" and "details", leaving their handling to whoever shows it. All visible text comes from
 * translation keys through tr.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.ui.CardScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Page builders for the join-check screens: mismatch, working and result.
 */
final class JoinPages {

    private JoinPages() {
    }

    /** The mismatch dialog's name. */
    static String mismatchTitle() {
        return tr("checkengine.join.mismatch.name");
    }

    /**
     * Each finding becomes a CRASHED lamp, and canFix controls both the explanatory paragraph and
     * the fix button. The subtitle uses the singular key only for exactly one finding. Three
     * findings select the "many" key with 3 as its argument. An empty list adds no lamps and
     * yields "many" with 0.
     */
    static Card.Spec mismatch(List<Finding> findings, boolean canFix) {
        // One list: each mismatch with its proposed fix, then the next steps.
        List<Card.Block> body = new ArrayList<>();
        // The flag puts a Gap(4) between findings but never before the first one.
        boolean first = true;
        for (Finding f : findings) {
            if (!first) body.add(new Card.Gap(4));
            first = false;
            String fix = f.fix();
            // A null or blank fix falls through to a one-line lamp with no muted second line.
            if (fix != null && !fix.isBlank()) {
                body.add(new Card.Lamp(Card.LampKind.CRASHED,
                        f.title(), Kit.TEXT,
                        "\n" + fix, Kit.MUTED));
            } else {
                body.add(new Card.Lamp(Card.LampKind.CRASHED, f.title(), Kit.TEXT));
            }
        }
        body.add(new Card.Gap(5));
        body.add(new Card.Divider());
        body.add(new Card.Gap(4));
        if (canFix) {
            body.add(new Card.Para(tr("checkengine.join.fix.what"), Kit.MUTED));
            body.add(new Card.Gap(4));
        }
        body.add(new Card.Row("mods", tr("checkengine.find.open_mods"), null));
        body.add(new Card.Gap(2));
        body.add(new Card.Row("report", tr("checkengine.warnings.report"),
                tr("checkengine.join.report.summary")));
        body.add(new Card.Gap(2));
        body.add(new Card.Row("details", tr("checkengine.join.details"),
                tr("checkengine.join.details.summary")));

        // The mismatch dialog carries no help pill.
        Card.Header header = new Card.Header(Kit.Icon.RED_LAMP, mismatchTitle(),
                findings.size() == 1 ? tr("checkengine.join.mismatch.one")
                        : tr("checkengine.join.mismatch.many", findings.size()),
                Kit.RED, null, null).withoutHelp();
        // The fix button goes in the bar's first button list only when canFix is true. The "close"
        // button, labelled with the continue text, is always present in the second list.
        return new Card.Spec(header, List.of(new Card.Tab(null, body)), 0,
                new Card.Bar(canFix ? List.of(new Card.Button("fix", tr("checkengine.join.fix")))
                        : List.of(), canFix,
                        List.of(new Card.Button("close", tr("checkengine.screen.continue"))), null));
    }

    /**
     * The page has no buttons and an empty close action, so nothing on it dismisses it; the caller
     * has to replace this screen itself.
     */
    static Screen working() {
        return CardScreen.page(Kit.Icon.AMBER_LAMP, tr("checkengine.join.working.name"),
                tr("checkengine.rescue.working.sub"), Kit.AMBER,
                List.of(new Card.Para(tr("checkengine.join.working.1"), Kit.TEXT),
                        new Card.Para(tr("checkengine.join.working.2"), Kit.MUTED)),
                List.of(), false, List.of(), () -> { });
    }

    /**
     * done and wasChange are parallel lists, and wasChange must be at least as long as done or
     * get(i) throws. For example, done [a, b] with wasChange [false, true] shows a muted and b in
     * normal text. Because one entry is TRUE, changed is true, which gives a green lamp, the
     * restart note, and the quit and undo buttons.
     */
    static Screen result(List<String> done, List<Boolean> wasChange,
                         List<String> pages, Screen back, Runnable undo) {
        boolean changed = wasChange.contains(Boolean.TRUE);
        List<Card.Block> body = new ArrayList<>();
        for (int i = 0; i < done.size(); i++) {
            body.add(new Card.Para(done.get(i), wasChange.get(i) ? Kit.TEXT : Kit.MUTED));
        }
        if (done.isEmpty()) {
            body.add(new Card.Para(tr("checkengine.join.result.nothing"), Kit.TEXT));
        }
        if (changed) {
            body.add(new Card.Gap(4));
            body.add(new Card.Lamp(Card.LampKind.WORKED,
                    tr("checkengine.join.result.restart"), Kit.TEXT));
        }
        if (!pages.isEmpty()) {
            body.add(new Card.Gap(5));
            body.add(new Card.Row("pages", tr("checkengine.join.pages"),
                    tr("checkengine.join.pages.summary"))
                    .keepingSummary());
        }
        // Quit and undo are only offered after a change.
        List<Card.Button> left = new ArrayList<>();
        if (changed) {
            left.add(new Card.Button("quit", tr("checkengine.screen.quit")));
            left.add(new Card.Button("undo", tr("checkengine.join.undo")));
        }
        // Closing returns to the screen passed in as back. Both the "close" button and the page's
        // own close action use this.
        Runnable close = () -> Minecraft.getInstance().setScreen(back);
        return CardScreen.page(changed ? Kit.Icon.GREEN_LAMP : Kit.Icon.AMBER_LAMP,
                tr(changed ? "checkengine.join.result.fixed.name" : "checkengine.join.result.none.name"),
                tr(changed ? "checkengine.join.result.fixed.sub" : "checkengine.join.result.none.sub"),
                changed ? Kit.GREEN : Kit.AMBER, body,
                left, changed, List.of(new Card.Button("close", tr("checkengine.screen.continue"))), close)
                .on("close", close)
                .on("quit", () -> Minecraft.getInstance().stop())
                .on("pages", () -> pages.forEach(
                        p -> net.minecraft.Util.getPlatform()
                                .openUri(java.net.URI.create(p))))
                .on("undo", () -> {
                    // Undo runs first and only then returns to back, so the undo has happened
                    // before the previous screen is shown.
                    undo.run();
                    close.run();
                });
    }

    /**
     * Any argument that is neither a String nor a Number is replaced in the varargs array by its
     * String.valueOf text before translation, so a null becomes "null". Counts such as
     * findings.size() are Integers and pass through unchanged.
     */
    private static String tr(String key, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof String) && !(args[i] instanceof Number)) {
                args[i] = String.valueOf(args[i]);
            }
        }
        return Component.translatable(key, args).getString();
    }
}
