/*
 * Reads the last scan report text from the BootCheck output folder and parses it with
 * ReportSections. Each parsed block becomes a lamp followed by styled paragraphs on a card page.
 * If the file cannot be read, a separate page saying there is no report is returned instead. Any
 * ERROR block makes the icon and accent red; otherwise any WARNING block makes them amber, and
 * otherwise they are green.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.core.scan.ReportSections;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.ui.CardScreen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The startup report as a card: the findings of the last scan, with the worst
 * severity colouring the lamp. A missing report gets a card saying there is
 * nothing to show.
 */
final class ReportScreen {

    private ReportScreen() {
    }

    static Screen open() {
        Path file = BootCheck.outputFolder().resolve("scan-report.txt");
        // Setting a null screen closes the card and returns to the game rather than to an earlier
        // screen.
        Runnable close = () -> Minecraft.getInstance().setScreen(null);
        List<Card.Button> done = List.of(new Card.Button("close", tr("checkengine.screen.done")));

        String text;
        try {
            // Any IOException, including a missing file, leads to the no-report page instead of
            // the parsed view.
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return CardScreen.page(Kit.Icon.OFF_LAMP, tr("checkengine.report.none.name"),
                    tr("checkengine.report.none.sub"), Kit.MUTED,
                    List.of(new Card.Para(tr("checkengine.report.none.1"), Kit.TEXT),
                            new Card.Para(tr("checkengine.report.none.2"), Kit.MUTED)),
                    List.of(), false, done, close).on("close", close);
        }

        ReportSections.Parsed report = ReportSections.parse(text);
        List<Card.Block> body = new ArrayList<>();
        boolean problems = false;
        boolean warnings = false;
        for (ReportSections.Block b : report.blocks()) {
            // The |= keeps each flag true once any block has that severity.
            problems |= b.severity().equals("ERROR");
            warnings |= b.severity().equals("WARNING");
            // The check on body being non-empty puts a gap between blocks but not before the
            // first.
            if (!body.isEmpty()) body.add(new Card.Gap(5));
            // Severities other than ERROR and WARNING get an OFF lamp and leave the page colour
            // unaffected.
            Card.LampKind kind = switch (b.severity()) {
                case "ERROR" -> Card.LampKind.CRASHED;
                case "WARNING" -> Card.LampKind.WARNING;
                default -> Card.LampKind.OFF;
            };
            body.add(new Card.Lamp(kind, b.title(), Kit.TEXT));
            for (ReportSections.Entry e : b.lines()) {
                // ITEM lines get a "- " prefix, MORE lines are indented by three spaces in muted
                // text, and FIX lines are placed into a translated template with the text as its
                // argument.
                body.add(switch (e.kind()) {
                    case ITEM -> new Card.Para("- " + e.text(), Kit.TEXT);
                    case MORE -> new Card.Para("   " + e.text(), Kit.MUTED);
                    case HEADING -> new Card.Para(e.text(), Kit.TEXT);
                    case FIX -> new Card.Para(tr("checkengine.report.fix", e.text()), Kit.TEXT);
                    case TEXT -> new Card.Para(e.text(), Kit.MUTED);
                });
            }
        }
        // A report with no blocks shows a WORKED lamp with the ok message, and both flags stay
        // false, so the page is green.
        if (body.isEmpty()) {
            body.add(new Card.Lamp(Card.LampKind.WORKED, tr("checkengine.report.ok"), Kit.TEXT));
        }
        body.add(new Card.Gap(5));
        body.add(new Card.Row("text", tr("checkengine.report.open_text"),
                tr("checkengine.report.open_text.summary")));

        // The report's own summary becomes the subtitle, without its closing full stop.
        String summary = report.summary().isEmpty() ? null
                : report.summary().replaceAll("\\.$", "");
        // A summary of "Scan found 2 issues." becomes the subtitle "Scan found 2 issues". An empty
        // summary uses the default subtitle key.
        return CardScreen.page(problems ? Kit.Icon.RED_LAMP
                        : warnings ? Kit.Icon.AMBER_LAMP
                        : Kit.Icon.GREEN_LAMP,
                tr("checkengine.report.name"),
                summary == null ? tr("checkengine.report.sub") : summary,
                problems ? Kit.RED : warnings ? Kit.AMBER : Kit.GREEN, body,
                List.of(), false, done, close)
                .on("close", close)
                .on("text", () -> net.minecraft.Util.getPlatform().openFile(file.toFile()));
    }

    /**
     * Unlike the JoinPages helper, this passes the arguments to the translation unchanged.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
