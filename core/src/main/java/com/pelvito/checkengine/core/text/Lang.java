package com.pelvito.checkengine.core.text;

import com.pelvito.checkengine.core.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The text Check Engine shows, looked up by key.
 *
 * <p>Every string comes from a JSON dictionary in the jar's {@code /checkengine/text/} folder. English is the
 * canonical language and always loaded; another language is loaded on request and falls back to English for
 * any key it lacks.</p>
 *
 * <p>The game's own language files are kept too, in {@code game/}, so that a value like
 * {@code "@block.minecraft.stone"} resolves to the name the game shows in the player's language. Keys found
 * nowhere read as the key itself.</p>
 */
public final class Lang {

    /** English, the canonical language that ships in the jar. */
    public static final String ENGLISH = "en_us";

    /**
     * English is read once, when the class loads. A missing or broken file leaves it empty, and
     * every lookup then falls through to the game dictionaries or to the key itself.
     */
    private static final String FOLDER = "/checkengine/text/";
    private static final Map<String, String> EN = load(ENGLISH);
    private static final Map<String, String> GAME_EN = load("game/" + ENGLISH);

    /**
     * These maps are only ever replaced whole and never changed after loading, so a reader on
     * another thread sees a complete dictionary.
     */
    private static volatile Map<String, String> current = EN;
    private static volatile Map<String, String> game = GAME_EN;
    private static volatile String code = ENGLISH;

    private Lang() {}

    /**
     * The lookup every Check Engine string goes through.
     *
     * <p>The current language is tried first, then English, then the game's dictionaries; a key found nowhere
     * is returned as it is. The result is filled with {@code %s} slots in order, or {@code %1$s} slots by
     * number for languages that reorder a sentence.</p>
     *
     * <p>A value of {@code "@some.translation.key"} is looked up again in the game's own dictionary, so the
     * game's translation of that name is shown.</p>
     */
    public static String get(String key, Object... args) {
        String s = current.get(key);
        if (s == null) s = EN.get(key);
        if (s == null) s = game.get(key);
        if (s == null) s = GAME_EN.get(key);
        // A key found nowhere comes back unchanged, so a missing "checkengine.x" shows as
        // "checkengine.x".
        if (s == null) return key;

        // The reference is followed once only. A game value that itself starts with "@" is shown
        // as it is, and an unknown reference shows without its "@".
        if (s.startsWith("@")) {
            String ref = s.substring(1);
            s = game.get(ref);
            if (s == null) s = GAME_EN.get(ref);
            if (s == null) return ref;
        }
        // Filling is skipped only when there are no args and no '%'. With no args, "%%" still
        // becomes "%" and "%s" stays "%s".
        return args.length == 0 && s.indexOf('%') < 0 ? s : fill(s, args);
    }

    /** Whether the English dictionary has this key. */
    public static boolean has(String key) {
        return EN.containsKey(key);
    }

    /**
     * Switches to a language.
     *
     * <p>A bad or unknown setting reads as English rather than failing, so one odd config line can't stop a
     * crash being reported.</p>
     */
    public static void use(String language) {
        String want = clean(language);
        // Asking for the current language again reloads nothing.
        if (want.equals(code)) return;
        Map<String, String> next = want.equals(ENGLISH) ? EN : load(want);
        Map<String, String> nextGame = want.equals(ENGLISH) ? GAME_EN : load("game/" + want);
        // A language with no file or a broken file shows English, but code still records the
        // requested language, so language() reports that one.
        current = next.isEmpty() ? EN : next;
        game = nextGame.isEmpty() ? GAME_EN : nextGame;
        code = want;
    }

    public static String language() {
        return code;
    }

    /**
     * Reads the player's game language from the {@code lang:} line of options.txt, for screens shown before
     * the game has loaded its own settings.
     */
    public static String languageFromOptions(Path gameDir) {
        if (gameDir == null) return ENGLISH;
        try {
            Path options = gameDir.resolve("options.txt");
            if (!Files.isRegularFile(options)) return ENGLISH;
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                // The first "lang:" line wins: "lang:de_de" gives "de_de".
                if (line.startsWith("lang:")) return clean(line.substring(5));
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable file is an English screen, not a crash.
        }
        return ENGLISH;
    }

    public static Map<String, String> english() {
        // This is a read-only view of EN.
        return Collections.unmodifiableMap(EN);
    }

    /** Strips spaces and quotes and lowercases; anything that isn't a plain language code becomes English. */
    static String clean(String language) {
        if (language == null) return ENGLISH;
        String s = language.strip().replace("\"", "").toLowerCase(Locale.ROOT);
        // " \"DE_DE\" " becomes "de_de", while "de-de" becomes English. Only these characters ever
        // reach the resource path built in load.
        return s.matches("[a-z0-9_]{2,16}") ? s : ENGLISH;
    }

    /**
     * Both placeholder styles get filled: {@code %s} in the order they appear, and {@code %1$s} by number,
     * which is how a translation rearranges the arguments. {@code %%} becomes one percent sign, and every
     * other percent is kept as it is.
     */
    static String fill(String s, Object[] args) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        int next = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' as the last character is copied as it is.
            if (c == '%' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == '%') {
                    out.append('%');
                    i++;
                    continue;
                }
                if (n == 's') {
                    // With more %s than args, the extra slots stay "%s".
                    out.append(next < args.length ? String.valueOf(args[next]) : "%s");
                    next++;
                    i++;
                    continue;
                }
                int j = i + 1;
                while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
                // Slots are one-based: "%2$s" with args {a, b} gives "b". "%0$s" and out-of-range
                // numbers stay as written. Digits without "$s", as in "%5d", fall through and are
                // copied character by character.
                if (j > i + 1 && j + 1 < s.length() && s.charAt(j) == '$' && s.charAt(j + 1) == 's') {
                    int at = Integer.parseInt(s.substring(i + 1, j)) - 1;
                    out.append(at >= 0 && at < args.length ? String.valueOf(args[at]) : s.substring(i, j + 2));
                    i = j + 1;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Only string values are kept; a missing or unreadable file gives an empty dictionary. */
    private static Map<String, String> load(String language) {
        Map<String, String> out = new LinkedHashMap<>();
        try (InputStream in = Lang.class.getResourceAsStream(FOLDER + language + ".json")) {
            if (in == null) return out;
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (Map.Entry<String, Object> e : Json.parseObject(text).entrySet()) {
                // Numbers, lists and nested objects are dropped.
                if (e.getValue() instanceof String s) out.put(e.getKey(), s);
            }
        } catch (IOException | RuntimeException e) {
            // A broken file counts as missing.
            out.clear();
        }
        return out;
    }
}
