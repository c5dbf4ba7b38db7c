package com.pelvito.checkengine.core.ui;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/** Text cleaning: keep tool names intact, shorten timestamps, turn links into labels. */
public final class UiText {

	/** Names that must keep their spelling. */
	private static final List<String> NAMES = List.of(
		"Find the Bad Mod", "Find the Bad Config", "Crash Help", "Modpack Health",
		"Misfire", "Mechanic", "Check Engine", "CurseForge", "Pit Stop");

	/**
	 * Month names are in English whatever the system locale is.
	 */
	private static final DateTimeFormatter DATE =
		DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH);
	private static final DateTimeFormatter READ =
		DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	/** Labels of buttons that just close the open tool. */
	private static final List<String> CLOSE = List.of("Continue", "Cancel", "Quit");

	private UiText() {
	}

	/** Turn text written all in capitals into a sentence, keeping the names in NAMES as written. */
	public static String sentence(String text) {
		// Only text with no lowercase letters is recased; anything else is returned as given.
		if (text == null || text.isEmpty() || !text.equals(text.toUpperCase(Locale.ROOT))) {
			return text;
		}
		String lower = text.toLowerCase(Locale.ROOT);
		String fixed = Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
		for (String name : NAMES) {
			// Each name is used as a regular expression, so it must hold no pattern characters.
			// Matches inside longer words are recased too: "FIND THE BAD MOD FAILED" becomes "Find
			// the Bad Mod failed".
			fixed = fixed.replaceAll("(?i)" + name, name);
		}
		return fixed;
	}

	/**
	 * Like {@link #sentence}, but for text that follows other words: the first letter is
	 * lowercased, unless the text starts with one of the names, so "FIND THE BAD MOD THIS NAME"
	 * reads "Find the Bad Mod this name". Text not all in capitals is returned untouched.
	 */
	public static String afterName(String text) {
		if (text == null || text.isEmpty() || !text.equals(text.toUpperCase(Locale.ROOT))) {
			return text;
		}
		String fixed = sentence(text);
		for (String name : NAMES) {
			if (fixed.startsWith(name)) {
				return fixed;
			}
		}
		return Character.toLowerCase(fixed.charAt(0)) + fixed.substring(1);
	}

	/** Read an ISO timestamp as a short, friendly date. */
	public static String date(String when) {
		if (when == null || when.length() < 16) {
			return when;
		}
		try {
			// Only the first 16 characters, "yyyy-MM-ddTHH:mm", are read, so seconds and any zone
			// are dropped rather than converted. A space in place of the 'T' reads the same.
			return LocalDateTime.parse(when.substring(0, 16).replace('T', ' '), READ).format(DATE);
		} catch (RuntimeException e) {
			return when;
		}
	}

	/** Today's date and time, in the same short form used elsewhere. */
	public static String now() {
		return LocalDateTime.now().format(DATE);
	}

	/** Shorten "Go back to Find the Bad Mod" and similar to "Go back". */
	public static String shorter(String label) {
		return label.startsWith("Go back to") ? "Go back" : label;
	}

	/** Name a pack's help link without showing a raw address: "The modpack's Discord". */
	public static String helpLinkLabel(String packName, String link) {
		String owner = packName == null ? "The modpack" : packName;
		// Any link containing "discord", in any case, is named Discord. The link must not be null.
		String what = link.toLowerCase(Locale.ROOT).contains("discord") ? "Discord" : "help page";
		return owner + "'s " + what;
	}

	/** Is this label just a close-the-tool command? */
	public static boolean closes(String label) {
		return CLOSE.stream().anyMatch(c -> c.equalsIgnoreCase(label));
	}
}
