/*
 * Turns the latest scan report into a readable in-game screen by reading the text file from the
 * output folder, parsing it with ReportSections.parse and mapping each block and entry to styled
 * DashScreen sections and lines. If the file cannot be read, a placeholder screen takes its place.
 * The header tone reflects the worst severity found. One close action clears the current screen
 * and is shared by the Close button and the screen itself.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.core.scan.ReportSections;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;

/**
 * A friendly screen for the most recent scan report: every problem in plain
 * words with the fix, instead of the raw file. An in-game "open as text"
 * button is kept for copying or sending the whole report.
 */
final class ReportScreen {

    private ReportScreen() {}

    static Screen open() {
        // The same Path is later handed to the "Open as text" button, so both views show one file.
        final Path file = BootCheck.outputFolder().resolve("scan-report.txt");
        // Used both for the Close button and as the screen's own close action.
        final Runnable close = () -> Minecraft.getInstance().setScreen(null);
        final String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any IOException, such as a missing or unreadable file, ends here with a hint screen
            // instead of propagating.
            return new DashScreen(-12877066, "NO REPORT HERE YET", null, null,
                    List.of(new DashScreen.Section("WHERE IS IT", -12877066, "i", List.of(
                            DashScreen.Line.text("Run /checkengine scan first."),
                            DashScreen.Line.dim("On a server the report is saved on the server, "
                                    + "in checkengine/scan-report.txt."))))
                    , List.of(new DashScreen.Btn("Close", close, true)), close);
        }

        ReportSections.Parsed report = ReportSections.parse(text);
        List<DashScreen.Section> sections = new ArrayList<>();
        boolean problems = false;
        boolean warnings = false;
        for (ReportSections.Block b : report.blocks()) {
            // ARGB colours: red for errors, orange for warnings, blue-grey otherwise
            int tone = switch (b.severity()) {
                case "ERROR" -> -46274;
                case "WARNING" -> -26081;
                default -> -12877066;
            };
            // These flags accumulate with |=, so one ERROR block anywhere sets the error tone even
            // if later blocks are milder.
            problems |= b.severity().equals("ERROR");
            warnings |= b.severity().equals("WARNING");
            List<DashScreen.Line> lines = new ArrayList<>();
            for (ReportSections.Entry e : b.lines()) {
                // This switch expression over the kind enum has no default, so it must cover every
                // kind to compile.
                lines.add(switch (e.kind()) {
                    case HEADING -> DashScreen.Line.strong(e.text());
                    case ITEM -> DashScreen.Line.text("- " + e.text());
                    case FIX -> DashScreen.Line.strong("Fix: " + e.text());
                    case MORE -> DashScreen.Line.dim("   " + e.text());
                    case TEXT -> DashScreen.Line.dim(e.text());
                });
            }
            // The "i" icon marks only blocks with the neutral tone, meaning severity is neither
            // ERROR nor WARNING.
            sections.add(new DashScreen.Section(b.title().toUpperCase(Locale.ROOT), tone,
                    tone == -12877066 ? "i" : "!", lines));
        }
        // A report with no blocks still yields one section, so the screen is never empty.
        if (sections.isEmpty()) {
            sections.add(new DashScreen.Section("ALL GOOD", -12723126, "\u2714",
                    List.of(DashScreen.Line.text("No problems found."))));
        }
        // Errors outrank warnings: blocks with WARNING then ERROR give the error tone.
        int tone = problems ? -46274 : warnings ? -26081 : -12723126;
        String summary = report.summary().isEmpty()
                ? "SCAN REPORT" : report.summary().replaceAll("\\.$", "").toUpperCase(Locale.ROOT);
        return new DashScreen(tone, summary, null, null, sections,
                List.of(new DashScreen.Btn("Close", close, true),
                        new DashScreen.Btn("Open as text",
                                () -> Util.getPlatform().openFile(file.toFile()), false,
                                "The same report in a text file, to copy from or send.")),
                close);
    }
}
