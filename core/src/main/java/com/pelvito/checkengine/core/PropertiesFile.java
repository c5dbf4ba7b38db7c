package com.pelvito.checkengine.core;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Writes properties files with a stable layout: the
 * {@link Properties#store(java.io.Writer, String) store} API always emits a
 * timestamp line.
 *
 * <p>{@link #store(Properties, java.io.Writer, String)} asks the standard
 * implementation to produce output (so escaping of values stays the JDK's,
 * not ours) with a null comment and then discards the leading timestamp line
 * before writing. {@link #withoutDateLine(String)} applies the same stripping
 * to already-written text.
 */
public final class PropertiesFile {

	private PropertiesFile() {
	}

	/**
	 * Writes the properties with an optional header comment and without a date
	 * line. Each line of the header comment is prefixed with '#', and
	 * characters above U+00FF are written as {@code \\uXXXX} escapes; a line
	 * separator inside a comment text splits it into multiple comment lines.
	 */
	public static void store(final Properties p, final Writer out, final String comment) throws IOException {
		StringWriter all = new StringWriter();
		// With a null comment, the JDK writes only its timestamp line before the entries, so that
		// line is always the first line of the output.
		p.store(all, null);
		String s = all.toString();
		// Searching for '\n' also handles "\r\n" separators, because the '\r' stays on the
		// discarded line.
		int nl = s.indexOf('\n');
		String entries = nl < 0 ? "" : s.substring(nl + 1);
		if (comment != null) {
			out.write(comment(comment));
		}
		out.write(entries);
		out.flush();
	}

	private static final Pattern DATE_LINE = Pattern
			.compile("#[A-Z][a-z]{2} [A-Z][a-z]{2} [ 0-9]?[0-9] \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}");

	/**
	 * Removes the first standard date line from the leading comment lines of
	 * the given file text, if present. The first line that does not start with
	 * '#' or '!' ends the comment block, so this never alters entries that
	 * follow. Text without a date line is returned unchanged, preserving its
	 * own line-ending style.
	 */
	public static String withoutDateLine(final String text) {
		int pos = 0;
		// A blank or indented line also ends the comment block.
		while (pos < text.length() && (text.charAt(pos) == '#' || text.charAt(pos) == '!')) {
			int nl = text.indexOf('\n', pos);
			int end = nl < 0 ? text.length() : nl + 1;
			String line = text.substring(pos, nl < 0 ? text.length() : nl);
			// A trailing CR is dropped so that CRLF text still matches the pattern.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (DATE_LINE.matcher(line).matches()) {
				return text.substring(0, pos) + text.substring(end);
			}
			pos = end;
		}
		return text;
	}

	static String comment(final String comment) {
		String nl = System.lineSeparator();
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps trailing empty parts, so "a\n" gives "#a" and then "#". An empty
		// comment still yields one "#" line.
		for (String line : comment.split("\r\n|\r|\n", -1)) {
			sb.append('#');
			for (char c : line.toCharArray()) {
				// Each UTF-16 unit is escaped on its own, so a surrogate pair becomes two escapes.
				if (c > 0xFF) {
					sb.append(String.format("\\u%04X", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append(nl);
		}
		return sb.toString();
	}
}
