package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.crash.GameLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Who floods the recent logs with warnings and errors, and which logs are unusually big.
 */
public final class LogSpam {

	/** How many recent launch logs are read. */
	public static final int LAUNCHES = 5;

	/** A mod writing at least this many warning and error lines per launch is reported. */
	static final int NOISY_PER_LAUNCH = 50;

	/** A latest.log above this size is reported as big. */
	static final long BIG_LOG_BYTES = 50L * 1024 * 1024;

	// [time] [thread/LEVEL] [logger/]: message
	private static final Pattern LINE = Pattern.compile(
			"^\\[[^\\]]+\\] \\[[^\\]]*/(WARN|ERROR|FATAL)\\](?: \\[([^\\]]*)\\])?: (.*)$");

	private static final Pattern FROM_MOD = Pattern.compile("from mod ([a-z0-9_.-]+)");

	/** The namespace of a resource the message names. */
	private static final Pattern RESOURCE = Pattern.compile(
			"(?<![A-Za-z0-9_.-])([a-z0-9_.-]{2,}):[a-z0-9_./-]+");

	/** A mod list entry: name, version and the mod id in brackets. */
	static final Pattern MOD_LIST = Pattern.compile(
			"(?m)^\\t\\t(.+?) \\S+ \\(([a-z0-9_.-]+)\\)\\s*$");

	/** Namespaces that name a file or the platform, not a mod. */
	private static final List<String> NOT_A_MOD = List.of("minecraft", "neoforge", "forge", "c",
			"java", "http", "https", "file", "jar", "union");

	/** One reporter: total lines and errors, and its most repeated message, blanked. */
	public record Source(String mod, String name, int lines, int errors, String top, int topCount) {

		/** Lines per launch, over the launches read (at least 1). */
		public int perLaunch(int launches) {
			// Integer division: 249 lines over 5 launches is 49, just under NOISY_PER_LAUNCH. Zero
			// launches counts as one.
			return Math.max(1, lines / Math.max(1, launches));
		}
	}

	public record Result(int launches, int lines, List<Source> sources, List<String> bigLogs,
			List<String> normal, String when) {

		public Result(int launches, int lines, List<Source> sources, List<String> bigLogs) {
			this(launches, lines, sources, bigLogs, List.of(), "");
		}

		/** The loudest mods that aren't normal for this modpack, at most five. */
		public List<Source> noisy() {
			return loud().filter(s -> !normal.contains(s.name())).limit(5).toList();
		}

		private Stream<Source> loud() {
			return sources.stream().filter(s -> !s.mod().equals("minecraft")
					&& s.perLaunch(launches) >= NOISY_PER_LAUNCH);
		}

		/** Mark the noise the baseline already has as normal. */
		public Result onlyNew(LogBaseline.Normal before) {
			// The baseline is keyed by mod id and holds one launch's count, so it is compared with
			// the per-launch figure; normal then holds display names, as noisy() expects.
			List<String> same = loud()
					.filter(s -> !LogBaseline.isNew(before.spam().get(s.mod()), s.perLaunch(launches)))
					.map(Source::name)
					.toList();
			return new Result(launches, lines, sources, bigLogs, same, before.when());
		}

		public boolean isEmpty() {
			return noisy().isEmpty() && bigLogs.isEmpty();
		}

		public String toText() {
			StringBuilder sb = new StringBuilder("Log check: the last " + launches
					+ " launch" + (launches == 1 ? "" : "es") + " ("
					+ String.format(Locale.ROOT, "%,d", lines) + " warnings and errors)\n");
			bigLogs.forEach(b -> sb.append("Big log: ").append(b).append(". Normal is under 20 MB.\n"));
			List<Source> noisy = noisy();
			if (!normal.isEmpty()) {
				sb.append("Noisy, but just as noisy " + when + " (normal for this modpack, left out): ")
						.append(String.join(", ", normal.subList(0, Math.min(8, normal.size()))))
						.append(normal.size() > 8 ? " and " + (normal.size() - 8) + " more" : "")
						.append('\n');
			}
			if (noisy.isEmpty()) {
				sb.append(normal.isEmpty() ? "No mod floods the log.\n" : "No new log noise.\n");
				return sb.toString();
			}
			// With one log, forPack has no earlier launch to build a baseline from.
			if (launches == 1) {
				sb.append("Only one launch to read: can't tell yet what's normal for this modpack.\n");
			}
			sb.append(normal.isEmpty() ? "Mods writing the most warnings and errors (per launch):\n"
					: "New noise (per launch):\n");
			for (Source s : noisy) {
				sb.append(String.format(Locale.ROOT, "  %s: about %,d", s.name(), s.perLaunch(launches)));
				if (s.errors() > 0) {
					sb.append(String.format(Locale.ROOT, " (%,d errors in all)", s.errors()));
				}
				sb.append("\n    Most often: ").append(s.top());
				if (s.topCount() > 1) {
					sb.append(String.format(Locale.ROOT, " (x%,d)", s.topCount()));
				}
				sb.append('\n');
			}
			sb.append("Fix: update those mods, or ask their authors. "
					+ "Missing models and textures usually mean an addon doesn't match its main mod's version.\n");
			return sb.toString();
		}
	}

	private LogSpam() {
	}

	public static Result check(Path gameDir) {
		List<String> logs = new ArrayList<>();
		List<String> big = new ArrayList<>();
		for (Path p : GameLog.recent(gameDir, LAUNCHES)) {
			try {
				// Only latest.log is checked for size; older logs are still read.
				if (p.getFileName().toString().equals("latest.log")
						&& Files.size(p) > BIG_LOG_BYTES) {
					// Whole megabytes, rounded down.
					big.add(p.getFileName() + " (" + Files.size(p) / (1024 * 1024) + " MB)");
				}
			} catch (IOException ignored) {
				// not reported
			}
			String text = GameLog.read(p);
			if (text != null) logs.add(text);
		}
		Result r = analyze(logs);
		// analyze sees only text, so the size findings are attached here.
		return new Result(r.launches(), r.lines(), r.sources(), big)
				.onlyNew(LogBaseline.forPack(gameDir, logs));
	}

	public static Result analyze(List<String> logs) {
		Map<String, String> names = new HashMap<>();
		Map<String, int[]> counts = new LinkedHashMap<>();
		Map<String, Map<String, Integer>> messages = new HashMap<>();
		int total = 0;
		for (String log : logs) {
			var n = MOD_LIST.matcher(log);
			while (n.find()) names.putIfAbsent(n.group(2), n.group(1).strip());
			for (String line : log.split("\r?\n")) {
				// Lines not starting with '[', such as stack trace lines, are skipped before the
				// regex runs.
				if (line.isEmpty() || line.charAt(0) != '[') continue;
				var m = LINE.matcher(line);
				if (!m.matches()) continue;
				// lines known to be harmless are not counted
				if (KnownHarmless.logLine(line)) continue;
				String message = m.group(3);
				String mod = source(m.group(2), message, names);
				total++;

				int[] c = counts.computeIfAbsent(mod, k -> new int[2]);
				c[0]++;
				// ERROR and FATAL both count as errors.
				if (!m.group(1).equals("WARN")) c[1]++;
				messages.computeIfAbsent(mod, k -> new HashMap<>()).merge(blank(message), 1, Integer::sum);
			}
		}

		List<Source> sources = new ArrayList<>();
		counts.forEach((mod, c) -> {
			// Never throws: every mod in counts got a message in the same step.
			var top = messages.get(mod).entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow();
			sources.add(new Source(mod, names.getOrDefault(mod, mod), c[0], c[1], top.getKey(), top.getValue()));
		});
		// Most lines first; noisy() takes its top five from this order.
		sources.sort((a, b) -> Integer.compare(b.lines(), a.lines()));
		// launches is the number of logs that could be read, not LAUNCHES.
		return new Result(logs.size(), total, sources, List.of());
	}

	/** The reporting mod: a "from mod" credit first, then the message's namespace, then the logger. */
	static String source(String logger, String message, Map<String, String> names) {
		var m = FROM_MOD.matcher(message);
		// A "from mod" credit wins over any namespace or logger.
		if (m.find()) return m.group(1);

		// Most warnings say what they are about: "could not read resource:foo/textures/...". With
		// the mod list in hand only real namespaces count.
		m = RESOURCE.matcher(message);
		while (m.find()) {
			String ns = m.group(1);
			if (ns.endsWith(".json")) {
				ns = ns.split("[.-]")[0]; // foo.json -> foo
			}
			// Without a mod list any namespace outside NOT_A_MOD counts.
			if (!NOT_A_MOD.contains(ns) && (names.isEmpty() || names.containsKey(ns))) {
				return ns;
			}
		}

		String l = logger == null ? "" : logger.replaceAll("/.*$", ""); // SLF4J "logger/instance"
		if (l.isEmpty() || l.startsWith("net.minecraft") || l.startsWith("com.mojang")
				|| l.startsWith("net.neoforged") || l.startsWith("net.minecraftforge")
				|| l.equals("mixin") || l.startsWith("cpw.")
				|| l.equals("STDOUT") || l.equals("STDERR")) {
			return "minecraft"; // the game or its libraries
		}
		// A logger like "org.example.somemod.client.Renderer" can have the mod id as one of its parts.
		for (String part : l.toLowerCase(Locale.ROOT).split("\\.")) {
			if (names.containsKey(part) && !NOT_A_MOD.contains(part)) return part;
		}
		for (var e : names.entrySet()) {
			if (e.getValue().equalsIgnoreCase(l)) return e.getKey();
		}
		// An unknown logger stays its own source, under its full name.
		return l;
	}

	/** Erase what differs between repeats of the same warning, so they count as one. */
	static String blank(String message) {
		// Order matters: quoted text and resource ids are blanked before numbers, so digits inside
		// them leave no partial marks. The apostrophe rule skips words like "don't". The last step
		// turns any hex-digit word with a digit, such as 42 or 3f2a, into #; "face" stays.
		String s = message
				.replaceAll("(?<![A-Za-z])'[^']*'", "'*'")
				.replaceAll("\"[^\"]*\"", "\"*\"")
				.replaceAll("[a-z0-9_.-]+:[a-z0-9_./-]+", "*")
				.replaceAll("@[0-9a-f]+\\b", "")
				.replaceAll("\\b[0-9a-f]*\\d[0-9a-f]*\\b", "#");
		// A 200-character message keeps its first 140 and gets "...".
		return s.length() > 140 ? s.substring(0, 140) + "..." : s;
	}
}
