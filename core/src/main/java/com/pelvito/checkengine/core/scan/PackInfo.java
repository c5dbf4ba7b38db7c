package com.pelvito.checkengine.core.scan;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The modpack makers' settings, read from {@value #FILE} in the game's config folder. Every line is
 * optional.
 *
 * <p>{@value #FILE} is the one the maker keeps and edits. {@value #EXAMPLE_FILE} is a complete copy of the
 * options with their defaults, rewritten when its text differs, so the maker can copy lines out of it into
 * {@value #FILE}. Its settings are never used.
 */
public record PackInfo(String name, String supportLink, long recommendedMb, boolean quiet,
                       List<String> hide) {

  public static final String FILE = "checkengine-pack.properties";
  public static final String EXAMPLE_FILE = "checkengine-pack.example.properties";

  /** Every option, one per line, each explained and set to its default. */
  static final String EXAMPLE = """
      # Check Engine: for modpack makers. Copy this file to checkengine-pack.properties, change what you need and ship
      # it in your modpack's config folder. Check Engine only reads that file and never changes it. This example
      # is rewritten each version. Leave a line out for the default.
      #
      # pack_name: shown on Check Engine's screens ("My Modpack won't start"). Empty = the name in the modpack's manifest, if it has one.
      # support_link: where players get help (Discord invite, GitHub issues, CurseForge page). Empty = no help link.
      # recommended_ram: the memory your modpack needs, e.g. 10G. Players who give it far less get a warning.
      #   Empty = CurseForge's recommended RAM, or Check Engine's own measurement.
      # mode: modpack = players only see what stops the game, crashes and the world backup warnings; no update notes.
      #   All warnings stay in checkengine/boot-report.txt and Check Pack.bat, for you.
      # quiet: true = players only see Check Engine when something stops the game or it crashed. Beats mode.
      # hide_warnings: warnings players don't need, comma-separated: a kind (same-job-mods, duplicate-mod,
      #   downgraded-mod, settings, update-notes) or words from the title (Xaero's Minimap).
      # title_button: show or hide the Modpack Health button on the title screen (players can still change it).
      # title_button_pos: auto (beside Accessibility), bottom_left, bottom_right, top_left, top_right, or x,y.
      #   With FancyMenu you can also move it in FancyMenu's editor.
      # go_back_configs: what Go back offers first. true = mods and configs, false = mods only (your modpack's own
      #   config edits stay). Players can always pick the other one.
      # step_aside: false = Check Engine keeps its crash lines and Copy for help when another crash helper mod is installed.
      #
      # Switches, all on unless set to false. Go back and recording what worked have no switch.
      # ignition: windows before the game loads, startup warnings. Off = the loader's own error screen only.
      # mechanic: the crash screen after a crash.
      # pit_pass: help when a server kicks a player.
      # misfire: the search for the bad mod.
      # scrapyard: warnings before a world loses a removed mod, and the backup offer after a mod goes back a version.
      # pit_crew: /checkengine scan and the update notes screen.
      pack_name=
      support_link=
      recommended_ram=
      mode=normal
      quiet=false
      hide_warnings=
      title_button=show
      title_button_pos=auto
      go_back_configs=true
      step_aside=true
      ignition=true
      mechanic=true
      pit_pass=true
      misfire=true
      scrapyard=true
      pit_crew=true
      """;

  /** The longest pack name still shown as a headline. */
  private static final int MAX_HEADLINE_NAME = 26;

  public PackInfo(String name, String supportLink) {
    this(name, supportLink, 0L);
  }

  public PackInfo(String name, String supportLink, long recommendedMb) {
    this(name, supportLink, recommendedMb, false, List.of());
  }

  /**
   * True when {@code f} is a warning this pack keeps quiet. Problems that stop the game never are.
   */
  public boolean hides(Finding f) {
    // Problems that stop the game are never hidden, not even by quiet or a matching hide_warnings
    // entry.
    if (f.severity() == Finding.Severity.ERROR) {
      return false;
    }
    // Quiet hides every other finding, so hide_warnings is only looked at when quiet is off.
    if (quiet) {
      return true;
    }
    // Titles and entries both go through Wording.now and Locale.ROOT lower-casing, so an entry
    // written against an older wording or in different case still matches.
    String title = Wording.now(f.title()).toLowerCase(Locale.ROOT);
    String old = Wording.now(f.oldTitle()).toLowerCase(Locale.ROOT);
    // A subject like "a+b" is split on the plus, so an entry "a" or "b" matches it. A null subject
    // matches no entry.
    List<String> about = f.subject() == null
        ? List.of() : List.of(f.subject().toLowerCase(Locale.ROOT).split("\\+"));
    // An entry matches the finding's code, key or subject, or words in its current or old title.
    return hide.stream().anyMatch(h -> {
      // Title matching is by substring: an entry "map" hides any finding whose title contains
      // "map". An empty entry would match every title; load drops empty entries.
      String words = Wording.now(h).toLowerCase(Locale.ROOT);
      return f.code().equalsIgnoreCase(h) || f.key().equalsIgnoreCase(h)
          || about.contains(h.toLowerCase(Locale.ROOT))
          || title.contains(words) || old.contains(words);
    });
  }

  /** The findings this pack lets players see. */
  public List<Finding> visible(List<Finding> findings) {
    // Order of the input is kept.
    return findings.stream().filter(f -> !hides(f)).toList();
  }

  /**
   * True when this pack hides the named screen: quiet hides the settings screen, and any screen can be
   * listed in hide_warnings.
   */
  public boolean hidesScreen(String screen) {
    // Screens match whole entries only, ignoring case, not words of a title. screen must not be
    // null.
    return (quiet && screen.equals("settings"))
        || hide.stream().anyMatch(h -> h.equalsIgnoreCase(screen));
  }

  /**
   * The maker's default for what "Go back" offers first: true for mods and configs together, false (or
   * "mods") for mods alone.
   */
  public static boolean goBackConfigsByDefault(Path gameDir) {
    // Without a game folder the answer is the same as an unset option.
    if (gameDir == null) {
      return true;
    }
    String v = settings(gameDir).getProperty("go_back_configs", "true").strip();
    // Every value but "false" or "mods", in any case, means true, so a blank or mistyped value
    // such as "no" keeps configs first.
    return !"false".equalsIgnoreCase(v) && !"mods".equalsIgnoreCase(v);
  }

  /**
   * Whether "Go back" offers mods and configs first. The maker's setting answers when it is set; otherwise
   * configs come first unless the blamed mod changed.
   */
  public static boolean goBackConfigsFirst(Path gameDir, boolean blamedModChanged) {
    // A blank value counts as unset. Unset, a changed blamed mod puts mods alone first; a set
    // value is read again through goBackConfigsByDefault.
    String v = gameDir == null ? "" : settings(gameDir).getProperty("go_back_configs", "").strip();
    return v.isEmpty() ? !blamedModChanged : goBackConfigsByDefault(gameDir);
  }

  /**
   * The maker's default for showing the Modpack Health button on the title screen: {@code title_button},
   * default show.
   */
  public static boolean titleButtonByDefault(Path gameDir) {
    if (gameDir == null) {
      return true;
    }
    String v = settings(gameDir).getProperty("title_button", "show").strip();
    // Every value but "hide" or "false", in any case, shows the button.
    return !"hide".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v);
  }

  /** Where the button goes when it shows: {@code title_button_pos}, default auto. */
  public static String titleButtonPos(Path gameDir) {
    if (gameDir == null) {
      return "auto";
    }
    String v = settings(gameDir).getProperty("title_button_pos", "auto").strip();
    // A blank value is auto; any other text is returned as written, unchecked.
    return v.isEmpty() ? "auto" : v;
  }

  /** Reads the pack's settings from the given game folder. A missing or unreadable file is empty settings. */
  public static PackInfo load(Path gameDir) {
    if (gameDir == null) {
      // No game folder gives a pack with no name, no link, no memory, quiet off and nothing
      // hidden.
      return new PackInfo(null, null, 0L);
    }
    Properties p = settings(gameDir);
    String name = ModpackId.name(gameDir);
    String link = blankToNull(p.getProperty("support_link"));
    // Only plain http(s) links are kept.
    if (link != null && !link.matches("(?i)https?://\\S+")) {
      link = null;
    }
    // A mutable copy, so update-notes can be added below. Empty pieces such as in "a,,b" are left
    // out.
    List<String> hide = new java.util.ArrayList<>(
        Arrays.stream(p.getProperty("hide_warnings", "").split(","))
            .map(String::strip).filter(h -> !h.isEmpty()).toList());
    boolean modpack = Modules.isModpackMode(p);
    if (modpack) {
      // If the maker also listed update-notes, it appears twice; matching is by anyMatch, so that
      // changes nothing.
      hide.add("update-notes");
    }
    // mode=modpack turns quiet on too, unless quiet is set explicitly.
    String q = p.getProperty("quiet");
    // A blank quiet counts as unset and follows the mode; any set value decides on its own, even
    // against mode=modpack.
    boolean quiet = (q == null || q.isBlank()) ? modpack : Modules.isOn(q);
    // List.copyOf leaves the record holding an unmodifiable list.
    return new PackInfo(name, link, memoryMb(p.getProperty("recommended_ram")), quiet, List.copyOf(hide));
  }

  /** Reads a memory value such as "12G", "12Gb", "12288M" or a bare 12 (gigabytes below 100), in megabytes. */
  static long memoryMb(String text) {
    String t = blankToNull(text);
    if (t == null) {
      return 0;
    }
    var m = java.util.regex.Pattern
        .compile("(?i)^([0-9]+(?:[.][0-9]+)?)\\s*(gb?|mb?)?$").matcher(t);
    if (!m.find()) {
      return 0;
    }
    double n = Double.parseDouble(m.group(1));
    // Without a unit, below 100 is gigabytes and 100 or more megabytes: "12" is 12288, "4096" is
    // 4096, "512" is 512 MB.
    boolean gb = m.group(2) != null ? m.group(2).toLowerCase(Locale.ROOT).startsWith("g") : n < 100;
    // "12.5G" gives 12800; "1.5M" rounds to 2.
    return Math.round(gb ? n * 1024 : n);
  }

  /** The modpack's name, or null when there is none or it is too long for a headline. */
  public String headlineName() {
    // Up to 26 characters is still a headline; 27 gives null.
    return name != null && name.length() <= MAX_HEADLINE_NAME ? name : null;
  }

  /** The file's settings, or empty when there is no readable file. */
  static java.util.Properties settings(Path gameDir) {
    Path file = gameDir.resolve("config").resolve(FILE);
    var p = new java.util.Properties();
    // A missing file or a folder of that name gives empty settings.
    if (java.nio.file.Files.isRegularFile(file)) {
      try (var in = java.nio.file.Files.newBufferedReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
        p.load(in);
      } catch (java.io.IOException | IllegalArgumentException e) {
        // Unreadable settings count as empty.
      }
    }
    return p;
  }

  /**
   * Writes {@value #EXAMPLE_FILE} into the game's config folder, when that folder exists. A file that
   * already holds the current text is left alone.
   */
  public static void writeExample(Path gameDir) {
    Path config = gameDir.resolve("config");
    // A missing config folder is not created; nothing is written.
    if (!java.nio.file.Files.isDirectory(config)) {
      return;
    }
    Path file = config.resolve(EXAMPLE_FILE);
    try {
      // Any difference, including a maker's edits to the example, makes it be written again.
      if (java.nio.file.Files.isRegularFile(file)
          && java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8).equals(EXAMPLE)) {
        return;
      }
      try (var out = java.nio.file.Files.newBufferedWriter(file, java.nio.charset.StandardCharsets.UTF_8)) {
        out.write(EXAMPLE);
      }
    } catch (java.io.IOException | RuntimeException e) {
      // The pack works without the example.
    }
  }

  /**
   * A top-level string field of a JSON object, read without a JSON library. Enough for a flat object of
   * strings.
   */
  static String topLevelString(String json, String key) {
    int depth = 0;
    for (int i = 0; i < json.length(); i++) {
      char c = json.charAt(i);
      // Braces and brackets outside strings set the depth, so only strings directly inside the
      // outer object can match the key.
      if (c == '{' || c == '[') {
        depth++;
      } else if (c == '}' || c == ']') {
        depth--;
      } else if (c == '"') {
        int end = stringEnd(json, i);
        String text = json.substring(i + 1, end);
        // Skips the whole string, so braces inside it never change the depth; the loop's i++ steps
        // past the closing quote.
        i = end;
        if (depth == 1 && text.equals(key)) {
          int j = i + 1;
          // Steps over spaces and the colon to the value.
          while (j < json.length() && (Character.isWhitespace(json.charAt(j)) || json.charAt(j) == ':')) {
            j++;
          }
          // Only a string value counts; a number, object or array after the key is passed over and
          // the scan goes on.
          if (j < json.length() && json.charAt(j) == '"') {
            // A blank value gives null, as if the key were absent.
            return blankToNull(unescape(json.substring(j + 1, stringEnd(json, j))));
          }
        }
      }
    }
    return null;
  }

  /** Index of the closing quote of the string opening at {@code open}, honouring escapes. */
  private static int stringEnd(String s, int open) {
    for (int i = open + 1; i < s.length(); i++) {
      if (s.charAt(i) == '\\') {
        // The character after a backslash is skipped, so \" does not end the string.
        i++;
      } else if (s.charAt(i) == '"') {
        return i;
      }
    }
    // An unterminated string runs to the end of the text.
    return s.length();
  }

  /** Decodes JSON string escapes; \n and \t become spaces. */
  private static String unescape(String s) {
    var out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A lone backslash at the very end is kept as it is.
      if (c != '\\' || i + 1 >= s.length()) {
        out.append(c);
        continue;
      }
      char n = s.charAt(++i);
      if (n == 'u' && i + 4 < s.length()) {
        out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
        i += 4;
      } else {
        out.append(switch (n) {
          // Any other escaped character stays itself: \" a quote, \\ a backslash, \/ a slash.
          case 'n', 't' -> ' ';
          default -> n;
        });
      }
    }
    return out.toString();
  }

  private static String blankToNull(String s) {
    return s == null || s.isBlank() ? null : s.strip();
  }
}
