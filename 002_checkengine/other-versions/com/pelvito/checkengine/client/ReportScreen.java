/*
 * Turns the saved scan report into a dashboard screen. It reads the text file from the output
 * folder and parses it with ReportSections. Each parsed block becomes a section toned by its
 * severity, and each entry becomes a line styled by its kind. The screen's overall tone follows
 * the worst severity seen, and its heading comes from the report summary. If the file can't be
 * read, a short screen explains where the report lives instead.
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

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Renders scan-report.txt as a screen, one section per report block. The text file can
    still be opened from here. */
final class ReportScreen {

    private ReportScreen() {}

    static Screen open() {
        Path file = BootCheck.outputFolder().resolve("scan-report.txt");
        // Shared by the Close button and the screen's own close handler, so both leave to no
        // screen at all.
        Runnable close = () -> Minecraft.getInstance().setScreen(null);
        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new DashScreen(0xFF3B82F6, "NO REPORT HERE YET", null, null,
                    List.of(new DashScreen.Section("WHERE IS IT", 0xFF3B82F6, "i",
                            List.of(DashScreen.Line.text("Run /checkengine scan first."),
                                    DashScreen.Line.dim("On a server the report is saved on the server, in checkengine/scan-report.txt.")))),
                    List.of(new DashScreen.Btn("Close", close, true)), close);
        }

        var report = ReportSections.parse(text);
        List<DashScreen.Section> sections = new ArrayList<>();
        boolean problems = false;
        boolean warnings = false;
        for (var block : report.blocks()) {
            // Severities other than ERROR and WARNING, unknown ones included, take the default
            // tone, and only that tone gets the "i" icon below; the other two get "!".
            int tone = switch (block.severity()) {
                case "ERROR" -> 0xFFFF4B3E;
                case "WARNING" -> 0xFFFF9A1F;
                default -> 0xFF3B82F6;
            };
            // The flags only ever turn on, so a single ERROR block anywhere gives the whole screen
            // the error tone, whatever the later blocks say.
            problems |= block.severity().equals("ERROR");
            warnings |= block.severity().equals("WARNING");
            List<DashScreen.Line> lines = new ArrayList<>();
            for (var e : block.lines()) {
                lines.add(switch (e.kind()) {
                    case ITEM -> DashScreen.Line.text("- " + e.text());
                    case MORE -> DashScreen.Line.dim("   " + e.text());
                    case HEADING -> DashScreen.Line.strong(e.text());
                    case FIX -> DashScreen.Line.strong("Fix: " + e.text());
                    case TEXT -> DashScreen.Line.dim(e.text());
                });
            }
            sections.add(new DashScreen.Section(block.title().toUpperCase(java.util.Locale.ROOT),
                    tone, tone == 0xFF3B82F6 ? "i" : "!", lines));
        }
        // No blocks means nothing was reported, so one ALL GOOD section is shown instead of an
        // empty page.
        if (sections.isEmpty()) {
            sections.add(new DashScreen.Section("ALL GOOD", 0xFF3DDC4A, "✔",
                    List.of(DashScreen.Line.text("No problems found."))));
        }

        int tone = problems ? 0xFFFF4B3E
                : warnings ? 0xFFFF9A1F : 0xFF3DDC4A;
        // One trailing full stop is dropped before upper-casing, so "3 problems found." becomes "3
        // PROBLEMS FOUND". An empty summary falls back to SCAN REPORT.
        String title = report.summary().isEmpty() ? "SCAN REPORT"
                : report.summary().replaceAll("\\.$", "").toUpperCase(java.util.Locale.ROOT);
        return new DashScreen(tone, title, null, null, sections,
                List.of(new DashScreen.Btn("Close", close, true),
                        new DashScreen.Btn("Open as text", () -> Util.getPlatform().openFile(file.toFile()), false,
                                "The same report in a text file, to copy from or send.")),
                close);
    }
}
