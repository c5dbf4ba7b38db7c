package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.PropertiesFile;
import com.pelvito.checkengine.core.crash.GameLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * What the log usually says with this modpack: per-mod log noise and missing models and textures
 * seen while the modpack worked. Checks report only what goes clearly beyond that.
 *
 * The baseline lives in log-baseline.properties in the given folder.
 */
public final class LogBaseline {

	static final String FILE = "log-baseline.properties";

	/** More than this many times the recorded amount counts as new. */
	static final int GREW = 2;

	private LogBaseline() {
	}

	/** Usual log noise and missing assets per mod, and a label saying where they came from. */
	public record Normal(Map<String, Integer> spam, Map<String, Integer> assets, String when) {

		public static final Normal NONE = new Normal(Map.of(), Map.of(), "");

		public boolean isEmpty() {
			return spam.isEmpty() && assets.isEmpty();
		}
	}

	/** New: no baseline for it, or more than double the baseline. */
	public static boolean isNew(Integer normal, int now) {
		// Up to double is still normal: with a baseline of 40, a count of 80 is not new and 81 is.
		// A baseline of 0 makes any count above 0 new.
		return normal == null || now > normal * GREW;
	}

	// save / load

	/** Record the latest log as the modpack's normal, merged with what was saved before. */
	public static void save(Path folder, Path gameDir) throws IOException {
		String log = GameLog.read(gameDir.resolve("logs").resolve("latest.log"));
		// With no readable latest.log the saved file is left unchanged.
		if (log == null) return;
		Normal now = of(List.of(log));
		Normal old = load(folder);

		Properties p = new Properties();
		// Each save widens the baseline: per mod, the larger of the old and the new count is kept.
		merge(old.spam(), now.spam()).forEach((k, v) -> p.setProperty("spam." + k, Integer.toString(v)));
		merge(old.assets(), now.assets()).forEach((k, v) -> p.setProperty("assets." + k, Integer.toString(v)));

		Files.createDirectories(folder);
		try (var out = Files.newBufferedWriter(folder.resolve(FILE), StandardCharsets.UTF_8)) {
			PropertiesFile.store(p, out,
					"Check Engine: log noise while the modpack worked (normal for this modpack)");
		}
	}

	/** The saved baseline, or NONE when the file is missing or can't be read. */
	public static Normal load(Path folder) {
		Properties p = new Properties();
		try (var in = Files.newBufferedReader(folder.resolve(FILE), StandardCharsets.UTF_8)) {
			p.load(in);
		} catch (IOException e) {
			// NONE is empty, so forPack then falls back to the earlier logs.
			return Normal.NONE;
		}

		Map<String, Integer> spam = new TreeMap<>();
		Map<String, Integer> assets = new TreeMap<>();
		for (String k : p.stringPropertyNames()) {
			try {
				int v = Integer.parseInt(p.getProperty(k).strip());
				if (k.startsWith("spam.")) {
					// The prefix is cut off: "spam.foo" becomes "foo". Keys with any other prefix
					// are ignored.
					spam.put(k.substring(5), v);
				} else if (k.startsWith("assets.")) {
					assets.put(k.substring(7), v);
				}
			} catch (NumberFormatException ignored) {
				// a bad value is skipped, the rest of the file is kept
			}
		}
		return new Normal(spam, assets, "when the modpack worked");
	}

	/**
	 * The baseline for a modpack: the saved one, or, when none is saved and there are at least two
	 * logs, one read from all logs but the newest.
	 */
	public static Normal forPack(Path gameDir, List<String> logsNewestFirst) {
		Normal saved = gameDir == null ? Normal.NONE : load(gameDir.resolve("checkengine"));
		if (saved.isEmpty() && logsNewestFirst.size() >= 2) {
			// The newest log is the launch being checked, so it is left out of its own baseline.
			Normal earlier = of(logsNewestFirst.subList(1, logsNewestFirst.size()));
			return new Normal(earlier.spam(), earlier.assets(), "in earlier launches");
		}
		return saved;
	}

	// what the logs say

	static Normal of(List<String> logs) {
		Map<String, Integer> spam = new TreeMap<>();
		Map<String, Integer> assets = new TreeMap<>();
		for (String log : logs) {
			// The largest count from any single log is kept, not the sum, so the baseline stays a
			// per-launch figure like the counts it is compared with.
			LogSpam.analyze(List.of(log)).sources().forEach(s -> spam.merge(s.mod(), s.lines(), Math::max));
			LogProblems.analyze(List.of(log), null).missingAssets().forEach((k, v) -> assets.merge(k, v, Math::max));
		}
		return new Normal(spam, assets, "when the modpack worked");
	}

	private static Map<String, Integer> merge(Map<String, Integer> a, Map<String, Integer> b) {
		// Mods only in the old map stay, so a save never drops or lowers an entry.
		Map<String, Integer> out = new TreeMap<>(a);
		b.forEach((k, v) -> out.merge(k, v, Math::max));
		return out;
	}
}
