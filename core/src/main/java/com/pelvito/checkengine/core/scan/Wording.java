package com.pelvito.checkengine.core.scan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brings older wording up to date: the old feature names become the current ones and a lone
 * "pack" becomes "modpack", so text saved before a rename reads like new text.
 */
public final class Wording {
	/** A lone "pack", not part of a longer word, a file name, or a name such as "Resource Pack". */
	private static final Pattern PACK = Pattern.compile(
			"(?<![\\w-])(?<!Check )(?<!(?:[Rr]esource|[Ss]hader|[Tt]exture|[Dd]ata|[Gg]un|Compatibility) )(pack|Pack|PACK)(s?)(?![\\w-]|\\.\\w)");

	private Wording() {}

	/** {@code old} with the current names and "modpack" for a lone "pack", or null for null. */
	public static String now(String old) {
		if (old == null) return null;
		// Plain, case-sensitive replacements: only these exact spellings change.
		String t = old.replace("Crash Doctor", "Mechanic").replace("CRASH DOCTOR", "MECHANIC")
				.replace("Strip Mine", "Misfire").replace("STRIP MINE", "MISFIRE");
		// "Packs" becomes "Modpacks". "pack.png", "modpack" and "Resource Pack" stay as they are.
		Matcher m = PACK.matcher(t);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String word = switch (m.group(1)) {
				case "Pack" -> "Modpack";
				case "PACK" -> "MODPACK";
				default -> "modpack";
			};
			// group(2) keeps a trailing plural "s".
			m.appendReplacement(out, word + m.group(2));
		}
		return m.appendTail(out).toString();
	}
}
