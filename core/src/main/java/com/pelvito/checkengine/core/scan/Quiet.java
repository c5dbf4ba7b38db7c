package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.PropertiesFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Warnings the player has hidden, and the player's own choices in {@value #PLAYER}.
 *
 * <p>Hidden warnings are kept by key in {@value #HIDDEN}, each with the shortfall at the time it was
 * hidden. A warning whose shortfall has since grown by {@link #SHORTFALL_GREW_MB} or more shows again.
 * With {@code only_when_it_breaks} set, only problems that stop the game are shown.
 */
public final class Quiet {

  /** The older list of seen warning titles, read once to fill {@value #HIDDEN} when that does not exist. */
  static final String SEEN = "seen-warnings.txt";
  /** Keys of hidden warnings, each with the shortfall when it was hidden. */
  static final String HIDDEN = "hidden-warnings.txt";
  /** How many megabytes more a warning has to find short after it was hidden, to be shown again. */
  static final long SHORTFALL_GREW_MB = 1024;
  /** The player's preferences file. */
  static final String PLAYER = "player.properties";
  private static final String ONLY_WHEN_IT_BREAKS = "only_when_it_breaks";

  private Quiet() {}

  /**
   * The findings worth showing: hides whose warning grew by enough are dropped, then hidden findings and,
   * when only_when_it_breaks is set, everything but problems are left out.
   */
  public static List<Finding> toShow(Path folder, List<Finding> findings) {
    // Reading may also write the file, when it migrates the old seen list.
    Map<String, Long> hidden = hidden(folder, findings);
    // A hide for a warning that has gone away is dropped from the file.
    Set<String> now = new LinkedHashSet<>();
    findings.forEach(finding -> now.add(finding.key()));
    // Hides are kept only for keys in this list, so passing a partial list drops the hides of
    // every finding left out.
    boolean changed = hidden.keySet().retainAll(now);
    // A hide ends when the shortfall grew by SHORTFALL_GREW_MB or more since.
    for (Finding f : findings) {
      Long then = hidden.get(f.key());
      // Hidden at 2048 MB short and now 3072 short, it shows again; at 3000 it stays hidden. A
      // missing number on either side, or a shrinking shortfall, never brings it back.
      if (then != null && f.shortfallMb() != null && f.shortfallMb() - then >= SHORTFALL_GREW_MB) {
        hidden.remove(f.key());
        changed = true;
      }
    }
    // The file is rewritten only when a hide was dropped.
    if (changed) {
      write(folder, hidden);
    }
    boolean onlyProblems = onlyWhenItBreaks(folder);
    var out = new java.util.ArrayList<Finding>();
    for (Finding f : findings) {
      // A hidden problem that stops the game stays hidden; the severity test applies only to
      // findings not hidden.
      if (hidden.containsKey(f.key()) || (onlyProblems && f.severity() != Finding.Severity.ERROR)) {
        continue;
      }
      out.add(f);
    }
    return out;
  }

  /** Hides all the given findings. */
  public static void gotIt(Path folder, List<Finding> findings) {
    Map<String, Long> hidden = hidden(folder, findings);
    // Hiding again stores the current shortfall; a null shortfall is kept as a key with no number.
    findings.forEach(f -> hidden.put(f.key(), f.shortfallMb()));
    write(folder, hidden);
  }

  /**
   * The hidden list with its shortfalls. When the file does not exist yet, it is filled from the old
   * seen titles.
   */
  private static Map<String, Long> hidden(Path folder, List<Finding> findings) {
    Path file = folder.resolve(HIDDEN);
    Map<String, Long> out = new LinkedHashMap<>();
    // Once this file exists, even empty, the old seen list is never read again.
    if (Files.isRegularFile(file)) {
      try {
        for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
          if (l.isBlank()) {
            continue;
          }
          // A line is "key", or "key<tab>megabytes"; a line with no tab, or starting with one, is
          // all key.
          int tab = l.indexOf('\t');
          Long mb = null;
          if (tab > 0) {
            try {
              mb = Long.parseLong(l.substring(tab + 1).strip());
            } catch (NumberFormatException ignored) {
              // no number: this entry never shows again on its own
            }
          }
          // When a key appears twice, the later line wins.
          out.put((tab > 0 ? l.substring(0, tab) : l).strip(), mb);
        }
      } catch (IOException ignored) {
        // unreadable: keeps what was read so far
      }
      return out;
    }
    // One-time migration: the old list carries titles; hide the findings whose old titles match and
    // write the new file.
    Set<String> oldTitles = seen(folder);
    // With no old list nothing is written, so the migration is tried again on each read until
    // hidden-warnings.txt exists.
    if (oldTitles.isEmpty()) {
      return out;
    }
    for (Finding f : findings) {
      // Both sides are in current wording. Old titles with no finding in this list are not carried
      // over.
      if (oldTitles.contains(Wording.now(f.oldTitle()))) {
        out.put(f.key(), f.shortfallMb());
      }
    }
    // Written even when nothing matched, so an empty file ends the migration.
    write(folder, out);
    return out;
  }

  /** The hidden warnings' keys. */
  public static List<String> hiddenKeys(Path folder, List<Finding> findings) {
    return new java.util.ArrayList<>(hidden(folder, findings).keySet());
  }

  /** Brings one hidden warning back. */
  public static void showAgain(Path folder, List<Finding> findings, String key) {
    Map<String, Long> hidden = hidden(folder, findings);
    // The file is written only when the key was hidden.
    if (hidden.containsKey(key)) {
      hidden.remove(key);
      write(folder, hidden);
    }
  }

  /** Brings everything back. */
  public static void showAllAgain(Path folder, List<Finding> findings) {
    Map<String, Long> hidden = hidden(folder, findings);
    if (!hidden.isEmpty()) {
      hidden.clear();
      write(folder, hidden);
    }
  }

  /** Whether the player chose to see only problems that stop the game. */
  public static boolean onlyWhenItBreaks(Path folder) {
    java.util.Properties p = new java.util.Properties();
    try (java.io.Reader in = Files.newBufferedReader(folder.resolve(PLAYER), StandardCharsets.UTF_8)) {
      p.load(in);
    } catch (IOException ignored) {
      // A missing or unreadable file means off.
      return false;
    }
    // Only "true", in any case, turns it on.
    return Boolean.parseBoolean(p.getProperty(ONLY_WHEN_IT_BREAKS, "false").strip());
  }

  /**
   * Whether the Modpack Health button shows on the title screen. The player's own setting answers first;
   * unset, the maker's {@value PackInfo#FILE} default answers.
   */
  public static boolean titleButton(Path folder, Path gameDir) {
    java.util.Properties p = new java.util.Properties();
    try (java.io.Reader in = Files.newBufferedReader(folder.resolve(PLAYER), StandardCharsets.UTF_8)) {
      p.load(in);
    } catch (IOException ignored) {
      // No player file yet: the maker's default answers.
    }
    String v = p.getProperty(TITLE_BUTTON);
    // Any set value but "true" hides the button; a blank or "yes" hides it too.
    return v == null ? PackInfo.titleButtonByDefault(gameDir) : Boolean.parseBoolean(v.strip());
  }

  private static final String TITLE_BUTTON = "title_button";

  /** Writes the title-button setting, keeping the other preferences in the file untouched. */
  public static void setTitleButton(Path folder, boolean shown) throws IOException {
    set(folder, TITLE_BUTTON, Boolean.toString(shown));
  }

  /** Writes their choice, keeping the other preferences in the file untouched. */
  public static void setOnlyWhenItBreaks(Path folder, boolean on) throws IOException {
    set(folder, ONLY_WHEN_IT_BREAKS, Boolean.toString(on));
  }

  private static void set(Path folder, String key, String value) throws IOException {
    java.util.Properties p = new java.util.Properties();
    Path file = folder.resolve(PLAYER);
    // A read failure here is thrown, so an unreadable file is never overwritten with just this one
    // key.
    if (Files.exists(file)) {
      try (java.io.Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
        p.load(in);
      }
    }
    // Other keys loaded above are written back unchanged.
    p.setProperty(key, value);
    Files.createDirectories(folder);
    try (java.io.Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
      PropertiesFile.store(p, out,
          "Check Engine: this player's choices. only_when_it_breaks=true hides warnings; title_button=false"
              + " hides the title screen button; problems that stop the game and crashes still show.");
    }
  }

  /** The titles in the old seen list, in current wording; empty when it cannot be read. */
  private static Set<String> seen(Path folder) {
    try {
      Set<String> out = new LinkedHashSet<>();
      for (String l : Files.readAllLines(folder.resolve(SEEN), StandardCharsets.UTF_8)) {
        if (!l.isBlank()) {
          // Stored in current wording, to match findings' old titles passed through Wording.now.
          out.add(Wording.now(l.strip()));
        }
      }
      return out;
    } catch (IOException ignored) {
      // A missing or unreadable old list is the same as none.
      return new LinkedHashSet<>();
    }
  }

  private static void write(Path folder, Map<String, Long> hidden) {
    try {
      Files.createDirectories(folder);
      List<String> lines = new java.util.ArrayList<>();
      hidden.forEach(
          (key, mb) -> lines.add(mb == null ? key : key + '\t' + mb));
      // The whole file is replaced by exactly these lines; failures are swallowed below.
      Files.write(folder.resolve(HIDDEN), lines, StandardCharsets.UTF_8);
    } catch (IOException ignored) {
      // unwritable: the change is not kept
    }
  }
}
