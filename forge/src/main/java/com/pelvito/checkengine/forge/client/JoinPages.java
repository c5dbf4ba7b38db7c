/*
 * Builds the join rescue's client pages from the card kit: a Card.Spec listing join-mismatch
 * findings, a busy page, and a result page. The result page turns step messages and their change
 * flags into paragraphs and wires its buttons by id: continue returns to the given screen, the
 * pages row passes each URL, parsed with URI.create, to Util, and undo runs the given undo action
 * and then returns. All visible text comes from translation keys through tr.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.ui.CardScreen;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The join rescue screens: the mismatch card, the working page and the fix result. */
final class JoinPages {
    private JoinPages() {
    }

    static String mismatchTitle() {
        return tr("checkengine.join.mismatch.name");
    }

    /** The trouble screen a join mismatch starts from. canFix adds the fix button. */
    static Card.Spec mismatch(List<Finding> findings, boolean canFix) {
        List<Card.Block> body = new ArrayList<>();
        // first suppresses the gap before the opening finding, so gaps of 4 fall only between
        // findings; three findings give two gaps.
        boolean first = true;
        for (Finding f : findings) {
            if (!first) body.add(new Card.Gap(4));
            first = false;
            // A finding with a non-blank fix gets it as a muted second line under its title; a
            // null or blank fix leaves the title alone in the lamp.
            if (f.fix() != null && !f.fix().isBlank()) body.add(new Card.Lamp(
                    Card.LampKind.CRASHED, f.title(), Kit.TEXT, "\n" + f.fix(), Kit.MUTED));
            else body.add(new Card.Lamp(Card.LampKind.CRASHED, f.title(), Kit.TEXT));
        }
        body.add(new Card.Gap(5));
        body.add(new Card.Divider());
        body.add(new Card.Gap(4));
        // The paragraph explaining what fixing does, and its trailing gap, appear only when the
        // fix button does, so both follow canFix.
        if (canFix) {
            body.add(new Card.Para(tr("checkengine.join.fix.what"), Kit.MUTED));
            body.add(new Card.Gap(4));
        }
        body.add(new Card.Row("mods", tr("checkengine.find.open_mods"), null));
        body.add(new Card.Gap(2));
        body.add(new Card.Row("report", tr("checkengine.warnings.report"), tr("checkengine.join.report.summary")));
        body.add(new Card.Gap(2));
        body.add(new Card.Row("details", tr("checkengine.join.details"), tr("checkengine.join.details.summary")));

        // Exactly one finding picks the singular key; any other count, including 0 for an empty
        // list, goes to the plural key with the count as its argument.
        Card.Header header = new Card.Header(Kit.Icon.RED_LAMP, mismatchTitle(),
                findings.size() == 1 ? tr("checkengine.join.mismatch.one")
                                     : tr("checkengine.join.mismatch.many", findings.size()),
                Kit.RED, null, null).withoutHelp();
        // One untitled tab holds the whole body and index 0 selects it; the fix button is in the
        // first button list only with canFix, which is also the bar's second argument, while
        // continue is always offered.
        return new Card.Spec(header, List.of(new Card.Tab(null, body)), 0,
                new Card.Bar(canFix ? List.of(new Card.Button("fix", tr("checkengine.join.fix"))) : List.of(),
                        canFix, List.of(new Card.Button("close", tr("checkengine.screen.continue"))), null));
    }

    /** Shown while the steps run. */
    static Screen working() {
        // No buttons and a close action that does nothing, so this page stays up until other code
        // replaces it.
        return CardScreen.page(Kit.Icon.AMBER_LAMP, tr("checkengine.join.working.name"),
                tr("checkengine.rescue.working.sub"), Kit.AMBER, List.of(
                new Card.Para(tr("checkengine.join.working.1"), Kit.TEXT),
                new Card.Para(tr("checkengine.join.working.2"), Kit.MUTED)), List.of(),
                false, List.of(), () -> {});
    }

    /** The outcome: what each step did, the restart the changes need, and the pages behind the steps that needed a download. */
    static Screen result(List<String> done, List<Boolean> wasChange, List<String> pages, Screen back,
            Runnable undo) {
        // wasChange must be at least as long as done, since entry i colours message i; a single
        // true makes the page count as changed. For done = [A, B] and wasChange = [false, true], A
        // is muted, B is plain, and the page turns green with quit and undo offered.
        boolean changed = wasChange.contains(Boolean.TRUE);
        List<Card.Block> body = new ArrayList<>();
        for (int i = 0; i < done.size(); i++)
            body.add(new Card.Para(done.get(i), wasChange.get(i) ? Kit.TEXT : Kit.MUTED));
        // An empty done list would leave the body with no text, so a nothing-happened paragraph
        // stands in.
        if (done.isEmpty()) body.add(new Card.Para(tr("checkengine.join.result.nothing"), Kit.TEXT));
        if (changed) {
            body.add(new Card.Gap(4));
            body.add(new Card.Lamp(Card.LampKind.WORKED, tr("checkengine.join.result.restart"), Kit.TEXT));
        }
        // The pages row is added only when there is at least one URL to open.
        if (!pages.isEmpty()) {
            body.add(new Card.Gap(5));
            body.add(new Card.Row("pages", tr("checkengine.join.pages"), tr("checkengine.join.pages.summary"))
                    .keepingSummary());
        }
        // Quit and undo are offered only when some message was a change, since with nothing
        // changed there is nothing to undo.
        List<Card.Button> left = new ArrayList<>();
        if (changed) {
            left.add(new Card.Button("quit", tr("checkengine.screen.quit")));
            left.add(new Card.Button("undo", tr("checkengine.join.undo")));
        }
        Runnable close = () -> Minecraft.m_91087_().m_91152_(back);
        return CardScreen.page(changed ? Kit.Icon.GREEN_LAMP : Kit.Icon.AMBER_LAMP,
                tr(changed ? "checkengine.join.result.fixed.name" : "checkengine.join.result.none.name"),
                tr(changed ? "checkengine.join.result.fixed.sub" : "checkengine.join.result.none.sub"),
                changed ? Kit.GREEN : Kit.AMBER, body, left, changed,
                List.of(new Card.Button("close", tr("checkengine.screen.continue"))), close)
                .on("close", close)
                .on("quit", () -> Minecraft.m_91087_().m_91395_())
                .on("pages", () -> pages.forEach(p -> Util.m_137581_().m_137648_(URI.create(p))))
                .on("undo", () -> { undo.run(); close.run(); });
    }

    /**
     * Replaces in place each argument that is neither a String nor a Number with its
     * String.valueOf text, so a null becomes "null", before the translation formats them.
     */
    private static String tr(String key, Object... args) {
        for (int i = 0; i < args.length; i++)
            if (!(args[i] instanceof String) && !(args[i] instanceof Number)) args[i] = String.valueOf(args[i]);
        return Component.m_237110_(key, args).getString();
    }
}
