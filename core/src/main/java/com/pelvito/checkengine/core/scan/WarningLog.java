package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.PropertiesFile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The running list of every warning Check Engine has shown here: the ones still there and the
 * ones fixed, oldest fixed ones dropped first. Only {@link #update} writes; showing the list
 * writes nothing.
 */
public final class WarningLog {
	static final String FILE = "warning-log.properties";

	/** Keeps the file, and the list, from growing without end. */
	static final int KEEP_FIXED = 30;

	/** One warning Check Engine has shown; still there while {@code fixedAt} is null. */
	public record Entry(String title, Finding.Severity severity, String firstSeen, String fixedAt,
						String key) {
		/** An entry without a key. */
		public Entry(String title, Finding.Severity severity, String firstSeen, String fixedAt) {
			this(title, severity, firstSeen, fixedAt, null);
		}

		public boolean stillThere() {
			return fixedAt == null;
		}
	}

	private WarningLog() {
	}

	/**
	 * Folds the latest results into the log and returns it: entries not in {@code found} are
	 * marked fixed at {@code now}, new ones are added, and a still-there entry whose wording
	 * changed takes the new title. Entries stored without a key are matched by their old title.
	 * Keeps at most {@link #KEEP_FIXED} fixed entries, then saves.
	 */
	public static List<Entry> update(Path folder, List<Finding> found, String now) throws IOException {
		// The first finding per key wins, and the first key per old title wins, so duplicate
		// findings in found are ignored.
		Map<String, Finding> current = new LinkedHashMap<>();
		Map<String, String> keyOfOldTitle = new LinkedHashMap<>();
		for (Finding f : found) {
			current.putIfAbsent(f.key(), f);
			// Old titles go through Wording.now because load does the same to stored titles, so
			// both sides compare in current wording.
			keyOfOldTitle.putIfAbsent(Wording.now(f.oldTitle()), f.key());
		}
		Map<String, Entry> log = new LinkedHashMap<>();
		for (Entry e : load(folder)) {
			// An entry stored without a key is matched to a current finding by its old title.
			String key = e.key() != null ? e.key() : keyOfOldTitle.get(e.title());
			// A stored entry with no key and no matching old title is kept under its title with a
			// "\0" prefix. It never matches a current finding, so it is marked fixed below.
			log.putIfAbsent(key != null ? key : "\0" + e.title(),
					new Entry(e.title(), e.severity(), e.firstSeen(), e.fixedAt(), key));
		}
		// Iterates over a copy because the loop replaces values in log.
		for (Map.Entry<String, Entry> le : List.copyOf(log.entrySet())) {
			Entry e = le.getValue();
			if (!current.containsKey(le.getKey()) && e.stillThere())
				log.put(le.getKey(), new Entry(e.title(), e.severity(), e.firstSeen(), now, e.key()));
		}
		for (Map.Entry<String, Finding> f : current.entrySet()) {
			Entry e = log.get(f.getKey());
			String title = Wording.now(f.getValue().title());
			// A fixed warning that shows up again starts a new entry, first seen at now, in place
			// of the fixed one.
			if (e == null || !e.stillThere())
				log.put(f.getKey(), new Entry(title, f.getValue().severity(), now, null, f.getKey()));
			else if (!title.equals(e.title()))
				log.put(f.getKey(), new Entry(title, e.severity(), e.firstSeen(), null, f.getKey()));
		}
		// fixedAt is compared as a string, so "oldest" holds only if the now strings sort in time
		// order.
		List<Entry> fixed = log.values().stream().filter(e -> !e.stillThere())
				.sorted(Comparator.comparing(Entry::fixedAt)).toList();
		// With 33 fixed entries this removes the 3 earliest, leaving KEEP_FIXED.
		for (int i = 0; i < fixed.size() - KEEP_FIXED; i++) log.values().remove(fixed.get(i)); // oldest gone
		save(folder, new ArrayList<>(log.values()));
		// The log is re-read from disk so the result has the same order as entries().
		return entries(folder);
	}

	/** The stored log, still-there first and newest first seen inside each group. */
	public static List<Entry> entries(Path folder) {
		List<Entry> all = new ArrayList<>(load(folder));
		all.sort(Comparator.comparing((Entry e) -> !e.stillThere())
				.thenComparing(Entry::firstSeen, Comparator.reverseOrder()));
		return all;
	}

	/** Reads the file; a missing or unreadable one is an empty log, which the next scan rebuilds. */
	static List<Entry> load(Path folder) {
		List<Entry> out = new ArrayList<>();
		Path file = folder.resolve(FILE);
		if (!Files.isRegularFile(file)) return out;
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			p.load(in);
		} catch (IOException | IllegalArgumentException e) {
			return out; // garbled; the next scan rewrites it
		}
		// Indices must run from 0 with no gap. Reading stops at the first missing title.
		for (int i = 0; p.containsKey(i + ".title"); i++) {
			Finding.Severity sev;
			try {
				sev = Finding.Severity.valueOf(p.getProperty(i + ".severity", "WARNING"));
			} catch (IllegalArgumentException e) {
				sev = Finding.Severity.WARNING; // an unknown severity
			}
			// Stored titles are brought up to current wording on every read.
			out.add(new Entry(Wording.now(p.getProperty(i + ".title")),
					sev,
					p.getProperty(i + ".first", "?"),
					p.getProperty(i + ".fixed"),
					p.getProperty(i + ".key"))); // a missing key is matched by title in update
		}
		return out;
	}

	private static void save(Path folder, List<Entry> all) throws IOException {
		Properties p = new Properties();
		for (int i = 0; i < all.size(); i++) {
			Entry e = all.get(i);
			p.setProperty(i + ".title", e.title());
			p.setProperty(i + ".severity", e.severity().name());
			p.setProperty(i + ".first", e.firstSeen());
			// Null fields are left out of the file, so they read back as null.
			if (e.fixedAt() != null) p.setProperty(i + ".fixed", e.fixedAt());
			if (e.key() != null) p.setProperty(i + ".key", e.key());
		}
		Files.createDirectories(folder);
		try (Writer out = Files.newBufferedWriter(folder.resolve(FILE), StandardCharsets.UTF_8)) {
			PropertiesFile.store(p, out,
					"Check Engine: warnings it has shown here, still there or fixed");
		}
	}
}
