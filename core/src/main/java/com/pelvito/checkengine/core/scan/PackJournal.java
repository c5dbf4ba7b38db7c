package com.pelvito.checkengine.core.scan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The modpack journal: what changed between launches that worked, newest first, kept in {@value #FILE}.
 */
public final class PackJournal {

  public static final String FILE = "pack-journal.txt";
  /** The journal is cut to about this many characters, dropping the oldest entries. */
  static final int MAX_CHARS = 200_000;

  private static final String OLD_HEAD =
      "Check Engine pack journal: what changed between launches that worked, newest first.\n";

  private static final String HEAD =
      "Check Engine modpack journal: what changed between launches that worked, newest first.\n";

  private PackJournal() {}

  /**
   * Adds {@code changes} as the newest entry; config changes only when {@code configs} is true. Launches
   * with nothing left to record add nothing.
   */
  public static void record(Path checkEngineFolder, Changes changes, boolean configs)
      throws IOException {
    // No changes object records nothing and leaves the file as it is.
    if (changes == null) {
      return;
    }
    List<Changes.Change> list = changes.changes().stream()
        .filter(c -> configs || c.type() != Changes.Type.CONFIG).toList();
    if (list.isEmpty()) {
      return;
    }
    // LocalDateTime prints no seconds when they are zero, so the stamp reads "yyyy-MM-dd HH:mm".
    String when = LocalDateTime.now().withSecond(0).withNano(0).toString().replace('T', ' ');
    // The entry keeps the original since, but lists only the changes that passed the filter.
    String entry = "== " + when + " ==\n"
        + new Changes(changes.since(), list).summary() + "\n\n";
    Path file = checkEngineFolder.resolve(FILE);
    String old = Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
    // Drop the current or the older head; the current one is written again above the new entry.
    if (old.startsWith(HEAD)) {
      old = old.substring(HEAD.length()).stripLeading();
    } else if (old.startsWith(OLD_HEAD)) {
      old = old.substring(OLD_HEAD.length()).stripLeading();
    }
    String text = HEAD + "\n" + entry + old;
    if (text.length() > MAX_CHARS) {
      // Cuts at the last entry start at or before MAX_CHARS, so at most MAX_CHARS + 1 characters
      // stay, ending on a newline. Only when no entry boundary is found, as with one entry over
      // the limit, is the text cut at MAX_CHARS, mid-entry.
      int cut = text.lastIndexOf("\n== ", MAX_CHARS);
      text = text.substring(0, cut > HEAD.length() ? cut + 1 : MAX_CHARS);
    }
    // Created only now, since a missing folder simply read as no journal.
    Files.createDirectories(checkEngineFolder);
    Files.writeString(file, text, StandardCharsets.UTF_8);
  }

  /** The journal's text, or null when there is no journal file. */
  public static String read(Path checkEngineFolder) throws IOException {
    Path file = checkEngineFolder.resolve(FILE);
    // Null means no file; an empty file gives "".
    return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
  }
}
