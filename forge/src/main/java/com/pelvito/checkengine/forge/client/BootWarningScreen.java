/*
 * Shows a card dialog that lists boot findings, with errors in a problems section and all other
 * severities in a warnings section, and offers hide, help, report and a quiet switch. The
 * constructor wires each button id to a handler and passes a builder that rebuilds the card
 * through spec, so refresh re-reads the quiet switch from the output folder. Leaving always goes
 * to the screen given as next; help opens a page whose back and close actions return to this same
 * screen instance.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.ModNames;
import com.pelvito.checkengine.core.scan.Quiet;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;
import com.pelvito.checkengine.ui.CardScreen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The boot warnings dialog, drawn as a card.
 */
public final class BootWarningScreen extends CardScreen {

    BootWarningScreen(Screen next, List<Finding> all) {
        // The one-slot array is filled with this screen right after super() for the handlers below.
        this(next, all, new Screen[1]);
    }

    private BootWarningScreen(Screen next, List<Finding> all, Screen[] self) {
        // The title is fixed once from the findings, while the card is rebuilt by spec each time;
        // a non-null second builder argument turns on the report row.
        super(title(errors(all)), (s, r) -> spec(all, r != null), () -> leave(next));
        self[0] = this;
        on("close", () -> leave(next));
        // self[0] is passed rather than this so the help page comes back to this exact screen.
        on("help", () -> Minecraft.m_91087_().m_91152_(help(self[0])));
        on("hide", () -> {
            // Hands every shown finding to Quiet.gotIt before leaving, not just errors.
            Quiet.gotIt(BootCheck.outputFolder(), all);
            leave(next);
        });
        on("quiet", () -> {
            try {
                // Flips the stored switch by reading its current value; on failure the value is
                // only logged and the screen still refreshes.
                Quiet.setOnlyWhenItBreaks(BootCheck.outputFolder(), !Quiet.onlyWhenItBreaks(BootCheck.outputFolder()));
            } catch (IOException e) {
                CheckEngine.LOGGER.warn("Check Engine: couldn't save the warnings switch", e);
            }
            ((CardScreen) self[0]).refresh();
        });
        on("report", () -> Util.m_137581_().m_137644_(BootCheck.reportFile().toFile()));
    }

    private static String title(boolean problems) {
        return problems
                ? tr("checkengine.warnings.problems.name")
                : tr("checkengine.warnings.name").toUpperCase(Locale.ROOT);
    }

    private static boolean errors(List<Finding> all) {
        return all.stream().anyMatch(f -> f.severity() == Finding.Severity.ERROR);
    }

    private static Card.Spec spec(List<Finding> all, boolean reportDropped) {
        // Splits by severity: ERROR goes to problems and any other severity to warnings, so every
        // finding lands in exactly one list.
        List<Finding> problems = all.stream().filter(f -> f.severity() == Finding.Severity.ERROR).toList();
        List<Finding> warnings = all.stream().filter(f -> f.severity() != Finding.Severity.ERROR).toList();
        boolean bad = !problems.isEmpty();

        List<String> counts = new ArrayList<>();
        if (bad) {
            // A count of one uses the key without a number; for example 2 errors and 1 warning
            // give a problems label with 2 and a singular warning label, joined with ", " in the
            // header.
            counts.add(problems.size() == 1 ? tr("checkengine.warnings.count.problem")
                    : tr("checkengine.warnings.count.problems", problems.size()));
        }
        if (!warnings.isEmpty()) {
            counts.add(warnings.size() == 1 ? tr("checkengine.warnings.count.warning")
                    : tr("checkengine.warnings.count.warnings", warnings.size()));
        }

        // Any error makes the header red; otherwise it is amber, even with no findings at all.
        Card.Header header = new Card.Header(bad ? Kit.Icon.RED_LAMP : Kit.Icon.AMBER_LAMP,
                title(bad), String.join(", ", counts), bad ? Kit.RED : Kit.AMBER, null, null);

        List<Card.Block> body = new ArrayList<>();
        ModNames names = ModNames.of(BootCheck.ready());

        // Section headings only when both problems and warnings are listed.
        boolean both = bad && !warnings.isEmpty();
        if (both) {
            // When both lists are non-empty, counts holds the problems label at 0 and the warnings
            // label at 1, which is why the headings are tied to both.
            body.add(new Card.Heading(counts.get(0)));
        }
        add(body, problems, Card.LampKind.CRASHED, names);
        if (both) {
            body.add(new Card.Gap(4));
            body.add(new Card.Heading(counts.get(1)));
        }
        add(body, warnings, Card.LampKind.WARNING, names);

        body.add(new Card.Gap(5));
        body.add(new Card.Divider());
        body.add(new Card.Gap(4));
        boolean quiet = Quiet.onlyWhenItBreaks(BootCheck.outputFolder());
        body.add(new Card.Lever("quiet", tr("checkengine.switch.only_problems"),
                tr("checkengine.switch.only_problems.note"), quiet,
                tr(quiet ? "checkengine.screen.on" : "checkengine.screen.off")));
        if (reportDropped) {
            body.add(new Card.Gap(2));
            body.add(new Card.Row("report", tr("checkengine.warnings.report"),
                    tr("checkengine.warnings.report.summary")));
        }

        return new Card.Spec(header, List.of(new Card.Tab(null, body)), 0,
                new Card.Bar(List.of(new Card.Button("hide", tr("checkengine.warnings.hide"))), false,
                        List.of(new Card.Button("report", tr("checkengine.warnings.report")),
                                new Card.Button("close", tr("checkengine.screen.continue"))),
                        "report"));
    }

    /**
     * Adds one lamp per finding with a gap only between entries, not before the first.
     */
    private static void add(List<Card.Block> body, List<Finding> list, Card.LampKind lamp, ModNames names) {
        boolean first = true;
        for (Finding f0 : list) {
            Finding f = names.show(f0, List.of());
            if (!first) {
                body.add(new Card.Gap(4));
            }
            first = false;
            // The title, then the fix on its own line when there is one.
            if (f.fix() == null || f.fix().isBlank()) {
                body.add(new Card.Lamp(lamp, f.title(), Kit.TEXT));
            } else {
                // The leading newline puts the fix on its own line under the title, in the muted
                // colour.
                body.add(new Card.Lamp(lamp, f.title(), Kit.TEXT, "\n" + f.fix(), Kit.MUTED));
            }
        }
    }

    private static Screen help(Screen back) {
        List<Card.Block> body = new ArrayList<>();
        // Builds five paragraphs from keys help.1 to help.5, the first in normal text and the rest
        // muted, with gaps between.
        for (int p = 1; p <= 5; p++) {
            if (p > 1) {
                body.add(new Card.Gap(4));
            }
            body.add(new Card.Para(tr("checkengine.warnings.help." + p), p == 1 ? Kit.TEXT : Kit.MUTED));
        }
        return CardScreen.page(Kit.Icon.QUESTION, tr("checkengine.warnings.help.name"),
                tr("checkengine.warnings.help.sub"), Kit.MUTED, body, List.of(), false,
                List.of(new Card.Button("close", tr("checkengine.screen.done"))),
                () -> Minecraft.m_91087_().m_91152_(back))
                .on("close", () -> Minecraft.m_91087_().m_91152_(back));
    }

    private static void leave(Screen next) {
        Minecraft.m_91087_().m_91152_(next);
    }

    private static String tr(String key, Object... args) {
        // Resolves the key with its arguments into a plain string for the card.
        return Component.m_237110_(key, args).getString();
    }
}
