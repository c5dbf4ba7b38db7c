package com.pelvito.checkengine.core.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the text report at its {@code [SEVERITY] title} section headers, so
 * each section can be shown as its own item instead of one wall of text.
 * Lines are classified only as much as is needed to place them.
 */
public final class ReportSections {
	/** How a body line should be shown. */
	public enum Kind {
		ITEM,   // a "- ..." bullet
		MORE,   // indented continuation or "...and N more"
		TEXT,   // plain paragraph line
		HEADING, // a short group heading ending with ':'
		FIX,    // a "Fix: ..." suggestion, stripped of the prefix
	}

	public record Entry(Kind kind, String text) {
	}

	public record Block(String severity, String title, List<Entry> lines) {
	}

	public record Parsed(String summary, List<Block> blocks) {
	}

	private ReportSections() {
	}

	/**
	 * Parse a report into an optional summary line and ordered sections. A line
	 * like {@code 2 problems, 10 warnings} that appears before any section is the
	 * summary; {@code No problems found.} is a summary, not a section.
	 */
	public static Parsed parse(String report) {
		String summary = "";
		List<Block> blocks = new ArrayList<>();
		Block current = null;
		for (String raw : report.replace("\r\n", "\n").split("\n")) {
			String line = raw.stripTrailing();
			// "] " after index 1 means the severity between the brackets is non-empty. Only the
			// first ']' ends it.
			if (line.startsWith("[") && line.indexOf("] ") > 1) {
				current = new Block(
						line.substring(1, line.indexOf(']')),
						line.substring(line.indexOf("] ") + 2),
						new ArrayList<>());
				blocks.add(current);
			} else if (current == null) {
				if (line.matches("\\d+ problems?, \\d+ warnings?") || line.equals("No problems found.")) {
					summary = line;
				}
			} else if (!line.isBlank() && line.startsWith("  ")) {
				String t = line.substring(2);
				if (t.startsWith("Fix: ")) {
					current.lines().add(new Entry(Kind.FIX, t.substring("Fix: ".length())));
				} else if (t.startsWith("- ")) {
					current.lines().add(new Entry(Kind.ITEM, t.substring(2)));
				} else if (t.startsWith("  ")) {
					current.lines().add(new Entry(Kind.MORE, t.strip()));
				} else if (t.startsWith("...and ")) {
					current.lines().add(new Entry(Kind.MORE, t));
				} else if (t.endsWith(":") && t.length() < 60) {
					current.lines().add(new Entry(Kind.HEADING, t));
				} else {
					current.lines().add(new Entry(Kind.TEXT, t));
				}
			}
		}
		return new Parsed(summary, blocks);
	}
}
