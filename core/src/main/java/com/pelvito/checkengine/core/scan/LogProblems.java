package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.crash.GameLog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small problems in the last launches: config values the game reset to defaults, config files it
 * could not read at all, and models and textures missing per mod.
 */
public final class LogProblems {

	public record Reset(String file, String key, String was, String reset) {
	}

	public record Result(List<Reset> resets, List<String> broken, Map<String, Integer> missingAssets,
			List<String> normal, String when) {

		public Result(List<Reset> resets, List<String> broken, Map<String, Integer> missingAssets) {
			this(resets, broken, missingAssets, List.of(), "");
		}

		/** Move every missing-asset mod the baseline says is normal for this modpack to normal. */
		public Result onlyNew(LogBaseline.Normal before) {
			Map<String, Integer> fresh = new TreeMap<>();
			List<String> same = new ArrayList<>();
			missingAssets.forEach((mod, n) -> {
				// Both maps are keyed by the names analyze shows, and the baseline only has mods
				// that reached MIN_MISSING in some log.
				if (LogBaseline.isNew(before.assets().get(mod), n)) fresh.put(mod, n);
				else same.add(mod);
			});
			return new Result(resets, broken, fresh, same, before.when());
		}

		public boolean isEmpty() {
			return resets.isEmpty() && broken.isEmpty() && missingAssets.isEmpty();
		}

		public String toText() {
			StringBuilder sb = new StringBuilder();
			if (!broken.isEmpty()) {
				sb.append("Config files the game couldn't read (it used defaults):\n");
				broken.forEach(b -> sb.append("  ").append(b).append('\n'));
			}
			if (!resets.isEmpty()) {
				sb.append("Config values the game threw away (a typo or a value it doesn't allow), now back to default:\n");
				resets.stream().limit(20).forEach(r -> sb.append("  ").append(r.file()).append(": ")
						.append(r.key()).append(" was ").append(r.was()).append(", now ")
						.append(r.reset()).append('\n'));
				// Only the first 20 are listed; the rest are counted.
				if (resets.size() > 20) sb.append("  ...and ").append(resets.size() - 20).append(" more\n");
				sb.append("  Set them again with a value the mod allows (the config file's comments say which).\n");
			}
			if (!missingAssets.isEmpty()) {
				sb.append("Missing textures and models (purple-black blocks, invisible items), by mod:\n");
				// Largest count first, so the 10 shown are the worst.
				missingAssets.entrySet().stream()
						.sorted((a, b) -> b.getValue() - a.getValue())
						.limit(10)
						.forEach(e -> sb.append("  ").append(e.getKey()).append(": ")
								.append(e.getValue()).append('\n'));
				sb.append("  Usually an addon that doesn't match its main mod's version, or a resource pack that overrides it.\n");
			}
			if (!normal.isEmpty()) {
				sb.append("Missing textures that were already missing " + when + " (left out): ")
						.append(normal.size()).append(normal.size() == 1 ? " mod\n" : " mods\n");
			}
			return sb.toString();
		}
	}

	private LogProblems() {
	}

	/** Missing textures are shown only at this many lines or more in one log. */
	static final int MIN_MISSING = 3;

	private static final Pattern CONFIG_FILE = Pattern.compile(
			"Configuration file (.+?) is not correct\\. Correcting");
	private static final Pattern CORRECTED = Pattern.compile(
			"Incorrect key (.+?) was corrected from (.*?) to its default, (.*?)\\.? *$");
	private static final Pattern BROKEN_CONFIG = Pattern.compile(
			"(?:Failed loading config file|Failed to (?:load|parse|read) config(?: file)?) "
					+ "(\\S+?\\.(?:toml|json5?|cfg|properties|ya?ml))\\b");
	private static final Pattern MISSING_ASSET = Pattern.compile(
			"(?:Missing textures in model"
					+ "|Using missing texture, unable to load"
					+ "|missing model for variant: '"
					+ "|Unable to load model: '"
					+ "|Exception loading blockstate definition: ')\\s*'?([a-z0-9_.-]+):");

	public static Result check(Path gameDir) {
		List<String> logs = new ArrayList<>();
		for (Path p : GameLog.recent(gameDir, LogSpam.LAUNCHES)) {
			String text = GameLog.read(p);
			if (text != null) logs.add(text);
		}
		// The baseline fallback reads these same logs, minus the newest.
		return analyze(logs, gameDir).onlyNew(LogBaseline.forPack(gameDir, logs));
	}

	public static Result analyze(List<String> logs, Path gameDir) {
		Map<String, Reset> resets = new LinkedHashMap<>();
		Set<String> broken = new LinkedHashSet<>();
		Map<String, Integer> missing = new TreeMap<>();

		Map<String, String> names = new HashMap<>();
		Map<String, Integer> thisLog = new HashMap<>();

		// Missing-asset lines are counted per log; the largest count over all logs is kept.
		for (String log : logs) {
			var n = LogSpam.MOD_LIST.matcher(log);
			while (n.find()) names.putIfAbsent(n.group(2), n.group(1).strip());

			// A file name carries over to the "Incorrect key" lines that follow it in the same
			// log; each log starts again from this placeholder.
			String file = "a config file";
			for (String line : log.split("\r?\n")) {
				Matcher m;
				if ((m = CONFIG_FILE.matcher(line)).find()) {
					file = shorten(m.group(1), gameDir);
				} else if ((m = CORRECTED.matcher(line)).find()) {
					String was = m.group(2).strip();
					String reset = m.group(3).strip();
					if (was.equals("null") || reset.equals("null") || was.isEmpty() || was.equals(reset)) {
						continue;
					}
					// "3" is the same value as the default "3.0": nothing was really reset.
					if (same(was, reset)) continue;
					// Only the first reset per file and key is kept, so a value reset in every
					// launch is listed once.
					resets.putIfAbsent(file + "|" + m.group(1),
							new Reset(file, m.group(1), was, reset));
				} else if ((m = BROKEN_CONFIG.matcher(line)).find()) {
					broken.add(shorten(m.group(1), gameDir));
				} else if ((m = MISSING_ASSET.matcher(line)).find()
						&& !m.group(1).equals("minecraft")
						// lines known to be harmless are skipped
						&& !KnownHarmless.logLine(line)) {
					thisLog.merge(m.group(1), 1, Integer::sum);
				}
			}

			thisLog.forEach((id, c) -> missing.merge(id, c, Math::max));
			// Clearing here keeps each log's count separate; without it counts would add up across
			// logs.
			thisLog.clear();
		}

		Map<String, Integer> shown = new TreeMap<>();
		missing.forEach((id, count) -> {
			// The threshold applies to one log: two lines in each of five logs shows nothing. Keys
			// become mod names where the mod list has them.
			if (count >= MIN_MISSING) shown.put(names.getOrDefault(id, id), count);
		});
		return new Result(List.copyOf(resets.values()), List.copyOf(broken), shown);
	}

	/** Two numbers that are the same value, whatever their spelling ("3" vs "3.0", "1e3" vs "1000.0"). */
	private static boolean same(String a, String b) {
		try {
			// A value that isn't a number, like "true", is never the same, so such resets are
			// still listed.
			return Double.parseDouble(a) == Double.parseDouble(b);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A short config path: from config/, serverconfig/ or defaultconfigs/ on, else relative to the
	 * game dir, else just the file name.
	 */
	static String shorten(String path, Path gameDir) {
		// Backslashes become slashes first so Windows paths match the markers below.
		String p = path.replace('\\', '/').replace("/config/../", "/");
		// Of the markers found, the one that starts latest in the path wins.
		int at = Math.max(p.indexOf("/config/"),
				Math.max(p.indexOf("/serverconfig/"), p.indexOf("/defaultconfigs/")));
		if (at >= 0) {
			String rest = p.substring(at + 1);
			// A serverconfig/ file inside a save keeps its saves/<world>/ part.
			int saves = p.lastIndexOf("/saves/", at);
			return saves >= 0 && rest.startsWith("serverconfig/") ? p.substring(saves + 1) : rest;
		}
		if (gameDir != null) {
			String root = gameDir.toAbsolutePath().toString().replace('\\', '/') + "/";
			if (p.startsWith(root)) return p.substring(root.length());
		}
		// A path with no slash comes back whole.
		return p.substring(p.lastIndexOf('/') + 1);
	}
}
