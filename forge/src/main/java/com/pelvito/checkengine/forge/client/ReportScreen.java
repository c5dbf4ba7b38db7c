/*
 * Reads the scan report from the output folder, parses it into sections and builds a card page
 * where each section is a lamp coloured by its severity, followed by its lines. If the file can't
 * be read, a page saying there is no report is returned instead. The header icon and colour follow
 * the worst severity found: red for any error, otherwise amber for any warning, otherwise green. A
 * "text" row on the report page opens the raw file.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.ReportSections;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.ui.CardScreen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The scan report as a page: each section as a lamp with its lines below it —
 *  opening the scan report in full is one press away. */
final class ReportScreen {
    private ReportScreen() {}

    static Screen open() {
        Path file = BootCheck.outputFolder().resolve("scan-report.txt");
        // Closing sets the current screen to null, which returns to the game; both the done button
        // and the page's own close action use it.
        Runnable close = () -> Minecraft.m_91087_().m_91152_(null);
        List<Card.Button> done = List.of(new Card.Button("close", tr("checkengine.screen.done")));

        final String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read failure, including a missing file, lands here and gets a muted page.
            return CardScreen.page(Kit.Icon.OFF_LAMP, tr("checkengine.report.none.name"),
                    tr("checkengine.report.none.sub"), Kit.MUTED,
                    List.of(new Card.Para(new Object[]{tr("checkengine.report.none.1"), Kit.TEXT}),
                            new Card.Para(new Object[]{tr("checkengine.report.none.2"), Kit.MUTED})),
                    List.of(), false, done, close).on("close", close);
        }

        ReportSections.Parsed r = ReportSections.parse(text);
        List<Card.Block> body = new ArrayList<>();
        // These flags build up across all blocks, so one ERROR block anywhere makes the header red
        // even if later blocks are milder.
        boolean problems = false, warnings = false;
        for (ReportSections.Block b : r.blocks()) {
            problems |= b.severity().equals("ERROR");
            warnings |= b.severity().equals("WARNING");
            // The gap goes only between sections, never before the first one.
            if (!body.isEmpty()) body.add(new Card.Gap(5));
            Card.LampKind k = switch (b.severity()) {
                case "ERROR" -> Card.LampKind.CRASHED;
                case "WARNING" -> Card.LampKind.WARNING;
                // Any severity other than ERROR or WARNING gets an off lamp.
                default -> Card.LampKind.OFF;
            };
            body.add(new Card.Lamp(k, new Object[]{b.title(), Kit.TEXT}));
            for (ReportSections.Entry e : b.lines()) {
                body.add(switch (e.kind()) {
                    case ITEM -> new Card.Para(new Object[]{"- " + e.text(), Kit.TEXT});
                    case MORE -> new Card.Para(new Object[]{"   " + e.text(), Kit.MUTED});
                    case HEADING -> new Card.Para(new Object[]{e.text(), Kit.TEXT});
                    case FIX -> new Card.Para(new Object[]{tr("checkengine.report.fix", e.text()), Kit.TEXT});
                    case TEXT -> new Card.Para(new Object[]{e.text(), Kit.MUTED});
                });
            }
        }
        // With no sections at all, a single worked lamp takes their place.
        if (body.isEmpty())
            body.add(new Card.Lamp(Card.LampKind.WORKED, new Object[]{tr("checkengine.report.ok"), Kit.TEXT}));
        body.add(new Card.Gap(5));
        body.add(new Card.Row("text", tr("checkengine.report.open_text"), tr("checkengine.report.open_text.summary")));

        // The report's summary sentence in the header, minus its trailing period if it has one.
        String summary = r.summary().isEmpty() ? null : r.summary().replaceAll("\\.$", "");
        // Errors take precedence over warnings: a report with one ERROR block and two WARNING
        // blocks shows RED_LAMP and Kit.RED.
        return CardScreen.page(problems ? Kit.Icon.RED_LAMP : warnings ? Kit.Icon.AMBER_LAMP : Kit.Icon.GREEN_LAMP,
                tr("checkengine.report.name"), summary != null ? summary : tr("checkengine.report.sub"),
                problems ? Kit.RED : warnings ? Kit.AMBER : Kit.GREEN,
                body, List.of(), false, done, close)
                .on("close", close)
                .on("text", () -> Util.m_137581_().m_137644_(file.toFile()));
    }

    /**
     * Resolves the key with its arguments to a plain string at once.
     */
    private static String tr(String key, Object... args) { return Component.m_237110_(key, args).getString(); }
}
