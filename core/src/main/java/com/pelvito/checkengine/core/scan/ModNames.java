package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mod ids to display names, for text shown to people. Lookup order: the name the installed mod gives itself, then a name
 * learned from past changes, then a known library name.
 *
 * <p>Only ids that are known (installed, remembered or a listed library) are ever replaced.
 */
public final class ModNames {

    /** Display names of common library mods, by id. */
    static final Map<String, String> LIBRARIES = Map.ofEntries(
            Map.entry("architectury", "Architectury API"),
            Map.entry("balm", "Balm"),
            Map.entry("cloth_config", "Cloth Config API"),
            Map.entry("geckolib", "GeckoLib"),
            Map.entry("curios", "Curios API"),
            Map.entry("kotlinforforge", "Kotlin for Forge"),
            Map.entry("puzzleslib", "Puzzles Lib"),
            Map.entry("fabric_api", "Forgified Fabric API"),
            Map.entry("bookshelf", "Bookshelf"),
            Map.entry("citadel", "Citadel"),
            Map.entry("moonlight", "Moonlight Lib"),
            Map.entry("terrablender", "TerraBlender"),
            Map.entry("patchouli", "Patchouli"),
            Map.entry("jei", "Just Enough Items"),
            Map.entry("ftblibrary", "FTB Library"),
            Map.entry("ftbteams", "FTB Teams"),
            Map.entry("resourcefullib", "Resourceful Lib"),
            Map.entry("framework", "Framework"),
            Map.entry("collective", "Collective"),
            Map.entry("playeranimator", "playerAnimator"),
            Map.entry("cristellib", "Cristel Lib"),
            Map.entry("yungsapi", "YUNG's API"),
            Map.entry("lithostitched", "Lithostitched"),
            Map.entry("supermartijn642corelib", "SuperMartijn642's Core Lib"),
            Map.entry("supermartijn642configlib", "SuperMartijn642's Config Lib"),
            Map.entry("corgilib", "CorgiLib"),
            Map.entry("zeta", "Zeta"),
            Map.entry("autoreglib", "AutoRegLib"),
            Map.entry("placebo", "Placebo"),
            Map.entry("sophisticatedcore", "Sophisticated Core"),
            Map.entry("glitchcore", "GlitchCore"),
            Map.entry("prickle", "Prickle"),
            Map.entry("azurelib", "AzureLib"),
            Map.entry("creativecore", "CreativeCore"),
            Map.entry("owo", "owo-lib"),
            Map.entry("connector", "Sinytra Connector"),
            Map.entry("iceberg", "Iceberg"),
            Map.entry("configured", "Configured"),
            Map.entry("caelus", "Caelus API"),
            Map.entry("smartbrainlib", "SmartBrainLib"),
            Map.entry("cupboard", "Cupboard"),
            Map.entry("ohthetreesyoullgrow", "Oh The Trees You'll Grow"),
            Map.entry("athena", "Athena"),
            Map.entry("fzzy_config", "Fzzy Config"));

    /**
     * Has no installed or remembered names, so only library ids get a name: shown("jei") still
     * gives "Just Enough Items".
     */
    public static final ModNames NONE = new ModNames(Map.of());

    /**
     * What counts as an id: lowercase, starts with a letter and ends with a letter or digit. Words joined to a colon, slash
     * or @ (minecraft:stone) are not taken as ids.
     */
    private static final Pattern ID_TOKEN =
            Pattern.compile("(?<![A-Za-z0-9_.:/@-])[a-z][a-z0-9_.-]*[a-z0-9](?![A-Za-z0-9_:/@])");

    private static final String MISSING = "Missing mod: ";
    /**
     * Group 1 is the id and group 3 whatever was in the trailing parentheses: "Missing mod: zeta
     * (needed by x)" gives zeta and "needed by x".
     */
    private static final Pattern MISSING_TITLE =
            Pattern.compile("^" + Pattern.quote(MISSING) + "([a-z0-9_.-]+)( \\((.*)\\))?$");

    /** A title like "zeta is missing". */
    private static final Pattern MISSING_EARLY =
            Pattern.compile("^([a-z0-9_.-]+) is missing$");

    /** id -> display name of what is installed. A jar's own mods win over the mods nested in it. */
    private final Map<String, String> installed;

    /** Names learned from change lists or given by the caller, used for ids that are not installed. */
    private final Map<String, String> remembered;

    private ModNames(Map<String, String> installed) {
        this(installed, Map.of());
    }

    private ModNames(Map<String, String> installed, Map<String, String> remembered) {
        this.installed = installed;
        this.remembered = remembered;
    }

    /** Adds the mod names from a change list to the remembered names; names already remembered are kept. */
    public ModNames remembering(Changes changes) {
        // A null list changes nothing and returns this same instance.
        if (changes == null) {
            return this;
        }
        // Copied so this instance is never changed; each call returns a new ModNames.
        Map<String, String> out = new LinkedHashMap<>(remembered);
        for (Changes.Change c : changes.changes()) {
            // Config changes are skipped, and a name equal to its id adds nothing. putIfAbsent
            // keeps the first name for an id, over names already remembered and over later changes
            // in the list.
            if (c.type() != Changes.Type.CONFIG && c.id() != null && c.name() != null
                    && !c.name().isBlank() && !c.name().equals(c.id())) {
                out.putIfAbsent(c.id(), c.name().strip());
            }
        }
        return new ModNames(installed, out);
    }

    public ModNames rememberingNames(Map<String, String> names) {
        // Same rules as remembering: null ids or names, blank names and names equal to their id
        // are skipped, and the first name kept wins.
        if (names == null || names.isEmpty()) {
            return this;
        }
        Map<String, String> out = new LinkedHashMap<>(remembered);
        names.forEach((id, n) -> {
            if (id != null && n != null && !n.isBlank() && !n.equals(id)) {
                out.putIfAbsent(id, n.strip());
            }
        });
        return new ModNames(installed, out);
    }

    private String missingName(String id) {
        String n = remembered.get(id);
        // A remembered name wins over the library name for the same id.
        return n != null ? n : LIBRARIES.get(id);
    }

    public static ModNames of(Report report) {
        // A null report gives NONE, which still knows the library names.
        if (report == null) {
            return NONE;
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (ModJar jar : report.jars()) {
            for (ModInfo m : jar.mods()) {
                put(out, m);
            }
            for (ModInfo m : jar.nestedMods()) {
                // A nested mod only fills an id still free at this point; a later jar's own mod
                // replaces it, and among own mods the last jar wins.
                if (!out.containsKey(m.modId())) {
                    put(out, m);
                }
            }
        }
        return new ModNames(out);
    }

    public static ModNames of(Map<String, String> installed) {
        // Map.copyOf throws on a null map, key or value.
        return new ModNames(Map.copyOf(installed));
    }

    private static void put(Map<String, String> out, ModInfo m) {
        String n = m.displayName();
        // Blank names, names with '$' and names over 48 characters are not used. The id is then
        // left out of installed, and a nested copy may still fill it.
        if (n == null || n.isBlank() || n.contains("$") || n.length() > 48) {
            return;
        }
        out.put(m.modId(), n.strip());
    }

    /** The human name, or null when it adds nothing (the name is the id itself). */
    String name(String id) {
        String n = installed.get(id);
        // A name that differs from the id only in case counts as none: installed "JEI" for jei
        // falls back to "Just Enough Items".
        if (n == null || n.equalsIgnoreCase(id)) {
            // Not installed under a real name: fall back to a remembered or library name.
            String other = missingName(id);
            if (other != null) {
                n = other;
            }
        }
        // Remembered and library names are dropped too when they only repeat the id.
        return (n == null || n.equalsIgnoreCase(id)) ? null : n;
    }

    /** The display name for an id, or the id itself when there is none. */
    public String shown(String id) {
        // A null id gives null; an id with no name is returned unchanged.
        String n = id == null ? null : name(id);
        return n == null ? id : n;
    }

    /** Any id we can speak of: in the mods folder, learned from a past report, or a known library. */
    private boolean known(String id) {
        return installed.containsKey(id) || remembered.containsKey(id) || LIBRARIES.containsKey(id);
    }

    /**
     * Known ids this finding mentions: in its title, in its mods, and among the extra ids given. Naming only what the finding
     * already involves means a name can never point at an unrelated mod.
     */
    public Set<String> named(Finding f, Collection<String> also) {
        // Insertion order is kept: ids from the title first, then the finding's mods, then the
        // extra ids, each once.
        Set<String> out = new LinkedHashSet<>();
        if (f == null) {
            return out;
        }
        Matcher m = ID_TOKEN.matcher(f.title());
        while (m.find()) {
            if (known(m.group())) {
                out.add(m.group());
            }
        }
        for (String id : f.mods()) {
            if (known(id)) {
                out.add(id);
            }
        }
        if (also != null) {
            for (String id : also) {
                if (id != null && known(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** How a finding is shown on screen: ids in the title, detail and fix replaced by names alone. */
    public Finding show(Finding f, Collection<String> also) {
        return swap(f, also, false);
    }

    /** A title with its known ids replaced by names. */
    public String title(String title) {
        if (title == null) {
            return null;
        }
        // The finding built here lets the title go through the same missing-mod rewording as show;
        // only its title is read back.
        Finding f = new Finding(Finding.Severity.WARNING, "", title, null, null, List.of());
        return show(f, List.of()).title();
    }

    /** A text with the ids named in the given title replaced by names. */
    public String with(String title, String text) {
        return with(title, text, List.of());
    }

    /** A text with the ids named in the given title, or among builtWith, replaced by names. */
    public String with(String title, String text, Collection<String> builtWith) {
        if (title == null || text == null) {
            return text;
        }
        Finding f = new Finding(Finding.Severity.WARNING, "", title, null, null, List.of());
        // This finding has no mods, so ids come only from the title and builtWith, and the
        // missing-mod rewording is not applied to text.
        return text(text, named(f, builtWith), false);
    }

    /**
     * The same finding with each known id written as "Name (id)" in the title, detail and fix, so both the name and the id
     * are at hand.
     */
    public Finding help(Finding f, Collection<String> also) {
        return swap(f, also, true);
    }

    private Finding swap(Finding f, Collection<String> also, boolean withIds) {
        if (f == null) {
            return null;
        }
        Set<String> ids = named(f, also);
        String title = f.title();
        Matcher m = MISSING_TITLE.matcher(title);
        Matcher early = MISSING_EARLY.matcher(title);
        // A missing-mod title is rewritten only when the id is not installed and has a remembered
        // or library name: "Missing mod: zeta (needed by x)" becomes "Missing mod: Zeta (zeta,
        // needed by x)".
        String lib = m.find() && !installed.containsKey(m.group(1)) ? missingName(m.group(1)) : null;
        // Tried only when the first form gave nothing; the short-circuit means early.group(1) is
        // read only after a successful find.
        String earlyLib =
                lib == null && early.find() && !installed.containsKey(early.group(1))
                        ? missingName(early.group(1))
                        : null;
        if (lib != null) {
            // These two rewrites always keep the id, whatever withIds says.
            title = MISSING + lib + " (" + m.group(1) + (m.group(3) != null ? ", " + m.group(3) : "") + ")";
        } else if (earlyLib != null) {
            title = earlyLib + " (" + early.group(1) + ") is missing";
        } else {
            title = text(title, ids, withIds);
        }
        // An unchanged title and no nameable id mean detail and fix would not change either, so
        // the same finding is returned.
        if (title.equals(f.title()) && ids.stream().allMatch(id -> name(id) == null)) {
            return f;
        }
        return f.reworded(title, text(f.detail(), ids, withIds), text(f.fix(), ids, withIds));
    }

    /**
     * In text, replace each of the given ids by its name, written as "Name (id)" when withIds is set. Only ids the caller
     * vouched for are touched; everything else is left exactly as written.
     */
    public String text(String text, Collection<String> ids, boolean withIds) {
        // Nothing to replace: the same text is returned.
        if (text == null || ids == null || ids.isEmpty()) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        Matcher m = ID_TOKEN.matcher(text);
        // Manual appending, not appendReplacement: a display name may itself contain '$' or '\', which the replacement syntax treats as group references.
        int last = 0;
        while (m.find()) {
            String id = m.group();
            // Ids outside the given set, or without a name, stay as written.
            String name = ids.contains(id) ? name(id) : null;
            if (name == null) {
                continue;
            }
            // An id already in parentheses, as in "Name (id)" or "(id, ...)", is left alone.
            boolean bracketed =
                    m.start() > 0
                            && text.charAt(m.start() - 1) == '('
                            && m.end() < text.length()
                            && (text.charAt(m.end()) == ')' || text.charAt(m.end()) == ',');
            if (bracketed) {
                continue;
            }
            out.append(text, last, m.start()).append(withIds ? name + " (" + id + ")" : name);
            last = m.end();
        }
        // A match is at least two characters long, so last stays 0 only when nothing was replaced.
        return last == 0 ? text : out.append(text.substring(last)).toString();
    }
}
