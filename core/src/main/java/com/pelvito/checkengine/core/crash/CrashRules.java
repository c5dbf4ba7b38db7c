package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.HiddenDependencies;
import com.pelvito.checkengine.core.text.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared mod vocabulary and the refinement passes that turn crash frames into
 * mod names and pick between suspects.
 */
final class CrashRules {

    private CrashRules() {}

    // ===================================================================
    // Mod vocabulary.
    // ===================================================================

    /** The game and loaders. A frame here is never the player's mod. */
    static final Set<String> CORE = Set.of(
            "minecraft", "neoforge", "forge", "fml", "fml_loader", "javafml", "lowcodefml",
            "mclanguage", "mixinextras", "mixinsquared", "notenoughcrashes", "neruina",
            "bus", "eventbus", "miolaunchwrapper", "theseus", "launchwrapper", "java",
            "fabricloader", "fabric_loader", "datafixerupper");

    /** Libraries other mods are built on. A frame here is not named as a suspect on its own. */
    static final Set<String> SHARED = Set.of(
            "architectury", "cloth_config", "cloth-config", "geckolib", "citadel",
            "kotlinforforge", "kotlinfml", "thedarkcolour", "balm", "puzzleslib",
            "curios", "cupboard", "bookshelf", "moonlight", "zeta", "framework",
            "yungsapi", "terrablender", "resourcefulconfig", "resourcefullib", "monolib",
            "lodestone", "playeranimator", "player_animation_lib", "creativecore",
            "fzzy_config", "owo", "connectormod", "connector", "forgified_fabric_api",
            "fabric_api", "configured", "collective", "coroutil", "glitchcore",
            "lionfishapi", "azurelib", "smartbrainlib", "supermartijn642corelib",
            "cristellib", "platform", "prism", "ftblibrary", "rhino", "kotlinlangforge",
            "jamlib", "necronomicon",
            "ctm", "fusion", "iceberg", "ponder", "registrate", "flywheel",
            "insanelib", "veil", "sinytra", "mru", "trender", "placebo", "patchouli",
            "uranus", "konkrete", "fancymenu", "melody", "libipn", "kambrik");

    /** Whether a mod id is the core, a shared library or part of the Fabric API. */
    static boolean isLibrary(String id) {
        // isCore is tested first, so a null id never reaches startsWith. Any id starting with
        // fabric_ or fabric- counts as a library.
        return isCore(id) || SHARED.contains(id)
                || id.startsWith("fabric_") || id.startsWith("fabric-");
    }

    /** Just the game and loaders (or no id at all). */
    static boolean isCore(String id) {
        // Null and empty count as core, so an id that could not be found is treated like game
        // code.
        return id == null || id.isEmpty() || CORE.contains(id);
    }

    // ===================================================================
    // Frame and mod attribution.
    // ===================================================================

    /** {@code at pkg.Class.method(File.java:12) ~[name.jar%23166!/:?]} */
    private static final Pattern FRAME_JAR = Pattern.compile("~\\[([^\\]%!/]+?\\.jar)");

    /** Jar names that belong to the game, loader or their dependencies, never to a player's mod. */
    private static final Pattern GAME_JAR = Pattern.compile(
            "(?i)(client|server|minecraft|forge|neoforge|fmlcore|fmlloader|javafmllanguage|lowcodelanguage|mclanguage|"
            + "modlauncher|securejarhandler|bootstraplauncher|mixin|mixinextras|datafixerupper|authlib|guava|netty|lwjgl|"
            + "jopt|brigadier|fastutil|log4j|gson|commons|slf4j|asm|night-config|eventbus|coremods|accesstransformers|"
            + "unsafe|jarjar|srgutils|spi|loader|events|core|fml|universal)(-[a-z]+)?-\\d[\\w.+-]*\\.jar|[^ ]*-srg\\.jar");

    /** Mod list rows: {@code name.jar | Mod Name | modid | ...} */
    private static final Pattern MOD_ROW = Pattern.compile(
            "^\\s*(\\S+\\.jar)\\s*\\|[^|]*\\|\\s*([a-z0-9_.-]+)\\s*\\|");

    /** jar file name (lowercased) to mod id, from the mod list table. */
    static Map<String, String> jarIds(String[] lines) {
        Map<String, String> out = new HashMap<>();
        for (String l : lines) {
            Matcher m = MOD_ROW.matcher(l);
            // Keys are lowercased to match the lowercased jar in frameMod. A jar listed twice
            // keeps the later id.
            if (m.find()) out.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
        }
        return out;
    }

    /**
     * The mod a stack frame belongs to: first the translator's frame hint, then the
     * jar marker resolved against the mod list table, falling back to the jar name.
     */
    static String frameMod(String line, Map<String, String> jars) {
        if (!line.strip().startsWith("at ")) return null;
        // The frame is stripped and given a single tab, so the translator's pattern sees the same
        // shape whatever indentation the report used.
        Matcher m = CrashTranslator.FRAME_MOD.matcher("\t" + line.strip());
        // A hint containing a dot is not taken as a mod id, so the jar marker decides instead.
        if (m.find() && !m.group(1).contains(".")) return m.group(1);
        // Game, loader and Java packages belong to no mod even when a jar marker would name one,
        // so this test comes before the jar lookup.
        if (GAME_CODE.matcher(line.strip()).find()) return null;
        Matcher j = FRAME_JAR.matcher(line);
        // GAME_JAR must match the whole jar name and needs a version after the name. For example,
        // forge-1.20.1-47.2.0.jar is game code while forgeconfigapiport-8.0.jar is not.
        if (j.find() && !GAME_JAR.matcher(j.group(1)).matches()) {
            String jar = j.group(1).toLowerCase(Locale.ROOT);
            String id = jars.get(jar);
            // jarName can still return null, and then the frame counts as no mod.
            return id != null ? id : jarName(jar);   // a jar missing from the table still names the mod
        }
        return null;
    }

    /** Frames in the game's, loader's or Java's own packages belong to no mod. */
    private static final Pattern GAME_CODE = Pattern.compile(
            "^at (?:[\\w.-]+//)?(?:net\\.minecraft\\.|com\\.mojang\\.|net\\.minecraftforge\\.|net\\.neoforged\\."
            + "|cpw\\.mods\\.|java\\.|javax\\.|jdk\\.|sun\\.)");

    /**
     * Digits are cut only when followed by a dot and digit, a separator or the end. Loader words
     * are cut only when followed by a separator or the end, so mod-3dskins and mod-forgeconfig
     * keep their names. Example: jei-1.20.1-forge-15.2.0 becomes jei.
     */
    private static final Pattern JAR_NAME_END = Pattern.compile(
            "(?i)[-_+ .]+(?:v?\\d+(?=\\.\\d|[-_+ .]|$)|mc\\d|(?:forge|neoforge|fabric|quilt|universal|all|common)(?=[-_+ .]|$)).*$");

    /**
     * A mod id guessed from a jar name: cut at the first version segment or loader
     * word, then strip what cannot be an id. Null when too little is left.
     */
    static String jarName(String jar) {
        String s = jar.toLowerCase(Locale.ROOT).replaceFirst("\\.jar$", "");
        // A trailing version without a separator (signet2.0.3) is cut after its
        // last letter. The lookbehind keeps ids that end in a digit whole (h2).
        s = s.replaceFirst("(?<=[a-z])\\d+(?:\\.\\d+)+$", "");
        String name = JAR_NAME_END.matcher(s).replaceFirst("");
        // Drops characters an id can't hold, then trims separators at both ends. Example: h2-2.1
        // is cut to h2 above and stays h2.
        name = name.replaceAll("[^a-z0-9_.+ -]", "").replaceAll("^[-_+ .]+|[-_+ .]+$", "");
        // Fewer than two characters is no usable id, so x-1.0.jar gives null.
        return name.length() < 2 ? null : name;
    }

    /**
     * Mods whose code appears in the stack lines from index {@code from} up to the
     * walkthrough, in order, without the core and, unless {@code withLibraries},
     * without libraries.
     */
    static List<String> stackMods(String[] lines, int from) { return stackMods(lines, from, false); }

    static List<String> stackMods(String[] lines, int from, boolean withLibraries) {
        Map<String, String> jars = jarIds(lines);
        Set<String> out = new LinkedHashSet<>();
        // A negative start reads from the first line. The walkthrough header ends the stack, so
        // frames quoted in later sections don't count.
        for (int i = Math.max(0, from); i < lines.length && !lines[i].startsWith("A detailed walkthrough"); i++) {
            String id = frameMod(lines[i], jars);
            // The core is left out even with withLibraries, because isCore is tested on its own.
            if (id != null && !isCore(id) && (withLibraries || !isLibrary(id))) out.add(id);
        }
        // Mods keep the order they first appear in, each once, so index 0 is the topmost mod
        // frame.
        return new ArrayList<>(out);
    }

    // ===================================================================
    // Mixin ownership. A crash inside a mixin is blamed on the mod that
    // wrote the mixin, not the mod whose class it patched.
    // ===================================================================

    /**
     * {@code -Dcheckengine.study.noMixinRule=true} / {@code -Dcheckengine.study.noLibraryRule=true}
     * switch the mixin and library rules off.
     */
    static boolean MIXIN_RULE = !Boolean.getBoolean("checkengine.study.noMixinRule");
    /**
     * These are not final, so the rules can be switched at run time. The system properties are
     * read once, when the class loads.
     */
    static boolean LIBRARY_RULE = !Boolean.getBoolean("checkengine.study.noLibraryRule");

    /** Mixin handler methods: {@code .handler$abc000$modid$method(}. */
    private static final Pattern MIXIN_METHOD = Pattern.compile(
            "\\.(?:handler|redirect|localvar|modify\\w*|wrapOperation|wrapMethod|wrapWithCondition)"
            + "\\$\\w+?\\$([a-z][a-z0-9_]{1,63})\\$\\w*\\(");

    /** Methods named with a prefix before a {@code $}: {@code .prefix$method(}. */
    private static final Pattern PREFIX_METHOD = Pattern.compile(
            "\\.([A-Za-z][A-Za-z0-9_]{1,63})\\$[A-Za-z]\\w*\\(");

    /** Prefixes that are not mod ids. */
    private static final Set<String> NOT_PREFIX = Set.of(
            "lambda", "access", "mixinextras", "handler", "redirect", "localvar",
            "wrapOperation", "wrapMethod", "wrapWithCondition", "bridge",
            "md5", "static", "init", "clinit");

    /** {@code APP:reforged.mixins.json:a_duck.TridentMixin from mod countered_primitive} (the 'from mod' part is optional). */
    private static final Pattern TAG_MIXIN = Pattern.compile(
            "APP:([\\w.-]+?)\\.mixins?\\.json:[\\w.$]+(?: from mod ([a-z0-9_.-]+))?");

    /**
     * The mod whose mixin a crash happened in, or null when none can be told.
     * Reads up to three top frames and stops at the first frame owned by a mod.
     */
    static String mixinOwner(String[] lines, int from) {
        Map<String, String> jars = jarIds(lines);
        // Known ids are the mod list ids plus every mod in the stack, libraries included.
        Set<String> known = new LinkedHashSet<>(jars.values());
        known.addAll(stackMods(lines, from, true));
        int seen = 0;
        // Only lines starting with "at " count toward the three frames. Other lines are skipped
        // without using one up.
        for (int i = Math.max(0, from); i < lines.length && seen < 3; i++) {
            String l = lines[i].strip();
            if (l.startsWith("A detailed walkthrough")) break;
            if (!l.startsWith("at ")) continue;
            seen++;
            // Only the code part, up to the opening parenthesis.
            String code = l.contains("(") ? l.substring(0, l.indexOf('(') + 1) : l;
            // Matching only the code part keeps a jar or file name after the parenthesis from
            // being read as a method name.
            Matcher m = MIXIN_METHOD.matcher(code);
            // The id in a mixin method need not be installed under that name; modOf maps it. A
            // library id here falls through to the checks below.
            if (m.find() && !isLibrary(m.group(1))) return modOf(m.group(1), known, lines);
            Matcher p = PREFIX_METHOD.matcher(code);
            // NOT_PREFIX holds camelCase entries such as wrapOperation, so it is checked against
            // the prefix as written, before lowercasing.
            if (p.find() && !NOT_PREFIX.contains(p.group(1))) {
                String id = p.group(1).toLowerCase(Locale.ROOT);
                // A plain prefix names an owner only when it is a known, non-library id.
                if (known.contains(id) && !isLibrary(id)) return id;
            }
            String own = frameMod(l, jars);
            // On the top frame the mixin tags decide, but only when exactly one
            // usable mod other than the frame's own is tagged and it is known.
            if (seen == 1) {
                Set<String> mixers = new LinkedHashSet<>();
                Matcher t = TAG_MIXIN.matcher(l);
                while (t.find()) {
                    // Without 'from mod' the config name is used; unknown ones are marked with '?'.
                    String id = t.group(2) != null ? t.group(2)
                            : t.group(1).replaceFirst("[-.](common|forge|neoforge|fabric|client)$", "");
                    // An unknown config name still counts as a tagged mod, so two tags where one
                    // is unknown leave nobody named. The '?' also stops a lone unknown tag from
                    // being returned.
                    if (t.group(2) == null && !known.contains(id)) id = "?" + id;
                    if (!id.equals(own) && usable(id.replace("?", ""))) mixers.add(id);
                }
                if (mixers.size() == 1 && !mixers.iterator().next().startsWith("?")) return mixers.iterator().next();
            }
            // Frames of the game, the loader or no mod let the search go on to the next frame. The
            // first frame a mod owns ends it without an owner.
            if (own != null && !isCore(own)) return null;                     // a mod's own frame: no mixin owner
        }
        return null;
    }

    /**
     * The installed mod behind an id found in a mixin method name: the id itself
     * when known, else the mod a matching mixin config tag names, else a known
     * part of that config's name, else the id.
     */
    private static String modOf(String id, Set<String> known, String[] lines) {
        if (known.contains(id)) return id;
        // Ids and config names are compared on letters and digits only. For example, my_mod
        // matches a MyMod.mixins.json tag, whose name reads mymodmixins. The id starts with a
        // letter, so n is never empty.
        String n = id.replaceAll("[^a-z0-9]", "");
        Pattern cfg = Pattern.compile("APP:([\\w.-]+?)\\.json:[\\w.$]+(?: from mod ([a-z0-9_.-]+))?");
        for (String l : lines) {
            if (!l.contains("APP:")) continue;
            Matcher t = cfg.matcher(l);
            while (t.find()) {
                if (!t.group(1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "").contains(n)) continue;
                // A "from mod" part names the owner outright. Without one, the first part of the
                // config name that is a known id is taken. For example, create_addon.mixins tries
                // create, addon and mixins in turn.
                if (t.group(2) != null) return t.group(2);
                for (String part : t.group(1).toLowerCase(Locale.ROOT).split("[-._]"))
                    if (known.contains(part)) return part;
            }
        }
        // With no match anywhere, the id from the method name is returned as it is.
        return id;
    }

    // ===================================================================
    // Rendering: Sodium, Iris and their kin run the frames between a mixin
    // and the crash, so caller attribution steps over them.
    // ===================================================================

    /**
     * The mod that called into the top one, or null. Past a render pipeline it is
     * the first non-render mod in the stack; otherwise the next mod, when its id
     * contains the top mod's id (an addon calling its base mod).
     */
    static String callerPast(List<String> stack) {
        // With fewer than two mods there is no caller to step back to.
        if (stack.size() < 2) return null;
        String top = stack.get(0);
        // Every RENDER_PIPE id is also in RENDER, so this loop skips the top mod and returns the
        // first non-render mod below it. It gives null when the stack holds only render mods.
        if (RENDER_PIPE.contains(top)) {
            for (String s : stack) if (!RENDER.contains(s)) return s;
            return null;
        }
        String next = stack.get(1);
        String h = top.replaceAll("[^a-z0-9]", "");
        String n = next.replaceAll("[^a-z0-9]", "");
        // Example: top "create" and next "createaddition" gives createaddition. The length floor
        // keeps very short ids from matching inside most names. The equality check rejects the
        // same id spelled with other separators, such as my_mod and mymod.
        return h.length() >= 3 && !n.equals(h) && n.contains(h) ? next : null;
    }

    /** Whether a mod may be named as a mixin owner: no library and no render mod. */
    private static boolean usable(String id) {
        return !isLibrary(id) && !RENDER.contains(id);
    }

    /** Rendering and performance mods whose code runs under many other mods' code. */
    static final Set<String> RENDER = Set.of(
            "sodium", "embeddium", "rubidium", "iris", "oculus", "optifine",
            "sodium_extra", "sodiumextra", "embeddium_extra", "immediatelyfast",
            "modernfix", "ferritecore", "lithium", "radium", "canary",
            "c2me", "c2me_base", "entityculling", "moreculling", "acceleratedrendering",
            "sodiumdynamiclights", "dynamic_fps", "fpsreducer", "starlight",
            "krypton", "noisium", "scalablelux");

    /** Mods that are themselves a rendering pipeline. */
    static final Set<String> RENDER_PIPE = Set.of(
            "sodium", "embeddium", "rubidium", "iris", "oculus", "optifine",
            "sodium_extra", "sodiumextra", "embeddium_extra", "immediatelyfast",
            "acceleratedrendering");

    // ===================================================================
    // Refinement passes. Each may return the explanation untouched.
    // ===================================================================

    /** Caps SURE at LIKELY. */
    private static CrashTranslator.Confidence atMostLikely(CrashTranslator.Confidence c) {
        // Only SURE is lowered; LIKELY and weaker levels stay as they are.
        return c == CrashTranslator.Confidence.SURE ? CrashTranslator.Confidence.LIKELY : c;
    }

    /**
     * Refines an explanation: {@link #exact} for generic codes, then the client-only
     * check, then the pass for the main finding's code.
     */
    static CrashTranslator.Explanation rate(CrashTranslator.Explanation e, String[] lines, int exceptionLine) {
        // The passes below all read the first finding, so an explanation without findings is
        // returned as it is.
        if (e.findings().isEmpty()) return e;
        Finding main = e.findings().get(0);
        // exact runs before clientOnly so a crash whose text proves a precise cause keeps it. When
        // nothing matches it returns null and the passes below run.
        if (GENERIC.contains(main.code())) {
            CrashTranslator.Explanation exact = exact(e, lines, exceptionLine);
            if (exact != null) return exact;
        }
        CrashTranslator.Explanation server = clientOnly(e, lines, exceptionLine);
        if (server != null) return server;
        if (main.code().equals("ticking-crash")) return ticking(e, lines, exceptionLine);
        if (main.code().equals("crash"))
            return special(linkage(plainCrash(e, lines, exceptionLine), lines, exceptionLine), lines, exceptionLine);
        if (main.is("didnt-load")) return installedTooEarly(e, lines, exceptionLine);
        return e;
    }

    /** Generic codes that {@link #exact} may replace. */
    private static final Set<String> GENERIC = Set.of("crash", "unknown-crash", "loading-issue", "ticking-crash", "mod-crashed", "knock-on-crash");

    private static final Pattern CONFIG_FAILED = Pattern.compile(
            "Failed (?:loading|to load) config file (\\S+?\\.toml) of type (\\w+) for modid ([a-z0-9_.-]+)");
    private static final Pattern INCOMPATIBLE = Pattern.compile(
            "Mod ([a-z0-9_.-]+) is incompatible with ([a-z0-9_.-]+)");
    private static final Pattern LAYER = Pattern.compile(
            "(?:Missing layer definitions: \\[|No model for layer )([a-z0-9_.-]+):([a-z0-9_/.-]+)");
    private static final Pattern PARTICLE = Pattern.compile(
            "Unknown particle(?: type)?: ([a-z0-9_.-]+):([a-z0-9_/.-]+)");
    private static final Pattern GLIBC = Pattern.compile(
            "GLIBC_([0-9.]+)' not found");

    /**
     * Replaces a generic finding with the exact one the crash text proves.
     *
     * @return the exact explanation, or null when nothing in the text proves one.
     */
    static CrashTranslator.Explanation exact(CrashTranslator.Explanation e, String[] lines, int exceptionLine) {
        Finding f = e.findings().get(0);
        String all = String.join("\n", lines);
        // This is checked before the text patterns because this file is not a crash at all,
        // whatever else it contains.
        if ("Loading screen debug info".equals(e.description())) {
            return replace(e, finding("debug-crash",
                    "Not a crash: the loading screen's computer info",
                    "This file is the computer and mod info the loading screen writes on purpose. Its own text says it is not an error.",
                    "Nothing to fix here. If the game did crash, look for a newer file in the crash-reports folder."),
                    CrashTranslator.Confidence.SURE, List.of());
        }
        // The checks run in this order and the first match wins, so a config failure outranks an
        // incompatibility line in the same report.
        Matcher m;
        if ((m = CONFIG_FAILED.matcher(all)).find()) {
            String file = m.group(1), type = m.group(2), mod = m.group(3);
            // Example: a SERVER config create-server.toml points at saves/<your
            // world>/serverconfig/create-server.toml. Any other type points under config/.
            boolean server = type.equalsIgnoreCase("SERVER");
            String where = server
                    ? "saves/<your world>/serverconfig/" + file
                      + " (each world has its own copy; on a server: world/serverconfig/" + file + ")"
                    : "config/" + file;
            return replace(e, finding("config-error",
                    "Broken settings file: " + file,
                    mod + "'s settings file " + file + " couldn't be read, usually because it was cut off or edited by hand. The game stops instead of guessing the settings.",
                    "Rename " + where + " (for example add .broken to the end). " + mod
                    + " makes a fresh one with default settings on the next start. Copy over any setting you changed by hand."),
                    CrashTranslator.Confidence.SURE, List.of(new CrashTranslator.Suspect(
                            mod, null, "its settings file is the broken one")));
        }
        // When the finding is already incompatible-mod, this check is skipped and the later ones
        // still run.
        if ((m = INCOMPATIBLE.matcher(all)).find() && !f.code().equals("incompatible-mod")) {
            String a = m.group(1), b = m.group(2);
            return replace(e, finding("incompatible-mod",
                    a + " doesn't work with " + b,
                    a + " says it can't run together with " + b + ".",
                    "Remove " + a + " or " + b + ". If you need both, check " + a
                    + "'s page for a version that works with " + b + "."),
                    CrashTranslator.Confidence.SURE, List.of(
                    new CrashTranslator.Suspect(a, null, "it says it doesn't work with " + b),
                    new CrashTranslator.Suspect(b, null, a + " says it doesn't work with it")));
        }
        // The particle's namespace counts as missing only when neither the mod list nor any stack
        // frame, libraries included, names it.
        if ((m = PARTICLE.matcher(all)).find()
            && CrashTranslator.modListCount(all, m.group(1)) == 0
            && !stackMods(lines, exceptionLine, true).contains(m.group(1))
            && !m.group(1).equals("minecraft")) {
            String mod = m.group(1);
            return replace(e, finding("missing-dependency", "Missing mod: " + mod,
                    "Something in the world asked for the particle " + mod + ":" + m.group(2)
                    + ", but no mod called " + mod + " is installed. Usually an addon or content pack is missing, or was removed.",
                    "Install " + mod + " (the addon or pack that adds it), or remove what uses it."),
                    CrashTranslator.Confidence.SURE, List.of(
                    new CrashTranslator.Suspect(mod, null, "its particle was asked for, and it isn't installed")));
        }
        // The code stays crash at LIKELY. The missing layer names the mod, but not why its client
        // parts didn't load.
        if ((m = LAYER.matcher(all)).find() && !m.group(1).equals("minecraft")) {
            String mod = m.group(1);
            return replace(e, finding("crash",
                    "Crash, most likely in " + mod + " (its 3D models didn't load)",
                    "The game couldn't find " + mod + "'s 3D model parts (" + mod + ":" + m.group(2)
                    + "). The mod's client parts didn't load: often a Fabric mod running through Connector, or a mod made for another version.",
                    fixFor(mod, CrashTranslator.Confidence.LIKELY)), CrashTranslator.Confidence.LIKELY,
                    List.of(new CrashTranslator.Suspect(mod, null, "its 3D model parts are the missing ones")));
        }
        if (all.contains("GLFW error") && all.contains("Wayland")) {
            return replace(e, finding("window-system",
                    "The game's window can't open under Wayland",
                    "On Linux the game runs under Wayland here, and the window library (GLFW) can't do what Minecraft asks of it there.",
                    "Start the game in an X11 session, or switch on your launcher's option to use the system's GLFW or XWayland."),
                    CrashTranslator.Confidence.SURE, List.of());
        }
        if ((m = GLIBC.matcher(all)).find()) {
            return replace(e, finding("os-library",
                    "This Linux is too old for a mod's native library",
                    "A mod's native library needs GLIBC " + m.group(1) + " or newer, and this system has an older one.",
                    "Update the Linux system (or run the server on a newer one). Or remove the mod that brings the native library."),
                    CrashTranslator.Confidence.SURE, List.of());
        }
        return null;
    }

    /** {@code java.io.FileNotFoundException: xxx.png (Not a directory)}: the path without the reason in parentheses. */
    private static final Pattern MISSING_FILE = Pattern.compile(
            "(?m)(?:FileNotFoundException|NoSuchFileException): (.+?)(?: \\([^)]*\\))?\\s*$");

    /**
     * Special crash shapes: server watchdog stops, stack overflows and missing files.
     *
     * @return the refined explanation, or {@code e} unchanged when no rule applies.
     */
    static CrashTranslator.Explanation special(CrashTranslator.Explanation e, String[] lines, int exceptionLine) {
        Finding f = e.findings().get(0);
        String all = String.join("\n", lines);
        CrashTranslator.Confidence c = e.confidence();
        String who = e.suspects().isEmpty() ? null : e.suspects().get(0).label();
        // The else below belongs to the inner StackOverflowError test, not to this one. Without
        // watchdog text, a stack overflow or a missing file is checked and anything else returns e
        // untouched. Only watchdog text or a "Watching Server" description reaches the watchdog
        // finding at the end.
        if (!all.contains("A single server tick took") && !"Watching Server".equals(e.description()))
            if (all.contains("StackOverflowError")) {
                // The top suspect, or else the mod with the most frames in the stack.
                String loop = e.suspects().isEmpty() ? loopMod(lines, exceptionLine)
                        : e.suspects().get(0).id();
                // With no suspect and no non-library frame there is nothing to name, so the
                // explanation stays as it is.
                if (loop == null) return e;
                // SURE is kept only when the looping mod is the existing top suspect. A mod picked
                // by frame count, or one that differs from the top suspect, is at most LIKELY.
                CrashTranslator.Confidence lc = c == CrashTranslator.Confidence.SURE
                        && e.suspects().get(0).id().equals(loop) ? c
                        : CrashTranslator.Confidence.LIKELY;
                List<CrashTranslator.Suspect> s = new ArrayList<>(List.of(new CrashTranslator.Suspect(
                        loop, null, "its code repeats over and over in the crash")));
                // The earlier suspects follow the looping mod, three in all at most.
                for (CrashTranslator.Suspect x : e.suspects())
                    if (!x.id().equals(loop) && s.size() < 3) s.add(x);
                return replace(e, finding("crash",
                        "Endless loop in " + loop + " (stack overflow)",
                        "The game ran out of room for nested calls: code kept calling itself. "
                        + loop + "'s code is the part that repeats, often because of another mod it hooks into.",
                        fixFor(loop, lc)), lc, s);
            } else {
                Matcher m = MISSING_FILE.matcher(all);
                // Without a suspect there is no mod to tie the missing file to, so the explanation
                // stays as it is.
                if (m.find() && who != null) {
                    String path = m.group(1);
                    // The path is cut at the last / or \, so both kinds of path give the file
                    // name. A bare name with neither is kept whole.
                    String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
                    return replace(e, new Finding(f.severity(), "missing-file",
                            who + " couldn't find a file: " + name,
                            f.detail() + "\nThe missing file: " + path,
                            "If the file belongs to " + who + ", reinstall or update it. "
                            + "If it's a file you removed or renamed (a config, a resource pack), put it back.",
                            f.files()), c, e.suspects());
                }
                return e;
            }
        return replace(e, finding("watchdog",
                who == null ? "The server froze"
                : "The server froze, " + (c == CrashTranslator.Confidence.SURE ? "in "
                  : c == CrashTranslator.Confidence.LIKELY ? "most likely in " : "maybe in ") + who,
                "One server tick took far too long, so the server's watchdog stopped it on purpose."
                + " Something got stuck: a mod in a loop, or a huge job (a big machine, explosion or chunk generation)."
                + (who == null ? "" : " " + who + "'s code was running when it was stopped."),
                (who == null ? "Remove the mods added or updated since it last worked, one at a time. "
                 : "Update " + who + ", or remove it if it keeps happening. ")
                + "While you look, max-tick-time=-1 in server.properties stops the watchdog from closing the server (set it back afterwards)."),
                c, e.suspects());
    }

    /** The non-library mod owning the most stack frames, or null. */
    static String loopMod(String[] lines, int from) {
        Map<String, String> jars = jarIds(lines);
        Map<String, Integer> count = new HashMap<>();
        for (int i = Math.max(0, from); i < lines.length && !lines[i].startsWith("A detailed walkthrough"); i++) {
            String id = frameMod(lines[i], jars);
            // isLibrary includes the core, so game and loader frames are never counted.
            if (id != null && !isLibrary(id)) count.merge(id, 1, Integer::sum);
        }
        return count.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(null);
    }

    /** Client code loaded on a dedicated server. */
    static final Pattern INVALID_DIST = Pattern.compile("for invalid dist DEDICATED_SERVER");
    private static final Pattern CLIENT_CLASS = Pattern.compile(
            "(?:NoClassDefFoundError|ClassNotFoundException|Attempted to load class):? net[/.]minecraft[/.]client[/.]");

    /** The loader's line naming a failed mod: {@code Mod Name (modid) has failed to load correctly}. */
    private static final Pattern REPORTER = Pattern.compile(
            "^(?:Failure message: )?(.+?) \\(([a-z0-9_.-]+)\\) (?:has failed to load correctly|encountered an error|has class loading errors)");

    /** The title ending for a mod that is installed but was used too early. */
    static final String INSTALLED_NOT_READY = " is installed, but wasn't ready when a mod asked for it";

    /** The finding kind for a mod that is installed but was used too early. */
    public static final String NOT_READY = "not-ready";

    /**
     * A mod that loaded the game's client code on a dedicated server.
     *
     * @return the refined explanation, or null when the crash isn't one.
     */
    static CrashTranslator.Explanation clientOnly(CrashTranslator.Explanation e, String[] lines, int exceptionLine) {
        Finding f = e.findings().get(0);
        String all = String.join("\n", lines);
        boolean invalidDist = INVALID_DIST.matcher(all).find();
        // Already classified as client-only from the invalid-dist text, so this returns null and
        // rate goes on to the pass for that code.
        if (f.code().equals("client-only-on-server") && invalidDist) return null;
        // This pass applies only when the report mentions the invalid dist or a failed load of a
        // net.minecraft.client class.
        if (!invalidDist && !CLIENT_CLASS.matcher(all).find()) return null;
        // The mod the loader names first; the stack is the fallback.
        String id = null, name = null;
        for (String l : lines) {
            Matcher r = REPORTER.matcher(l.strip());
            // The first loader line naming a non-library mod wins, and its display name is kept
            // for the label.
            if (r.find() && !isLibrary(r.group(2))) { name = r.group(1).strip(); id = r.group(2); break; }
        }
        if (id == null) {
            List<String> stack = stackMods(lines, exceptionLine);
            // With neither a loader line nor a mod frame, this pass does not apply.
            if (stack.isEmpty()) return null;
            id = stack.get(0);
        }
        CrashTranslator.Suspect s = new CrashTranslator.Suspect(id, name,
                "it tried to load the game's screen or rendering code, which a server doesn't have");
        String who = s.label();
        Finding out = new Finding(f.severity(), "client-only-on-server",
                "Client-only mod on the server, likely: " + who,
                who + " tried to use screen or rendering code while running on a dedicated server,"
                + " which doesn't have it. Usually that means " + who + " is only meant for players'"
                + " games; sometimes it's a bug in a mod that should work on servers.",
                "Remove " + who + " from the server (players keep it). If its page says it's needed on"
                + " servers, update it instead.", f.files());
        // This is always LIKELY, because the fix text allows that the mod may be meant to run on
        // servers.
        return replace(e, out, CrashTranslator.Confidence.LIKELY, List.of(s));
    }

    /**
     * A "didn't load" finding about a mod that is installed: another mod used it
     * before it was ready. Blames the first other mod from the stack or the
     * report's suspect list.
     */
    static CrashTranslator.Explanation installedTooEarly(CrashTranslator.Explanation e, String[] lines, int exceptionLine) {
        Finding f = e.findings().get(0);
        String mod = f.subject().strip();
        // A mod in neither the mod list nor the stack is really missing, and the finding stands
        // unchanged.
        boolean installed = CrashTranslator.modListCount(String.join("\n", lines), mod) > 0
                || stackMods(lines, exceptionLine, true).contains(mod);
        if (!installed) return e;
        // Stack mods come before the report's suspects, so the first caller is the topmost mod
        // frame when there is one.
        Set<String> found = new LinkedHashSet<>(stackMods(lines, exceptionLine));
        found.addAll(suspectedMods(lines).keySet());
        // The mod that wasn't ready is the one used, not a caller.
        found.remove(mod);
        List<String> callers = new ArrayList<>(found);
        String title = mod + INSTALLED_NOT_READY;
        String detail = mod + " is in the modpack, but another mod used it while the game was"
                + " starting, before " + mod + " was ready (or loading had already gone wrong earlier)."
                + " Installing it again won't help."
                + f.detail().replaceFirst("^[^\n]*", "");
        if (callers.isEmpty())
            return replace(e, new Finding(f.severity(), f.code(), title,
                    detail + " The crash doesn't show which mod asked.",
                    "Remove the mods added or updated since the modpack last worked, one at a time. "
                    + CrashTranslator.findHint(), f.files()).kind(NOT_READY).about(mod),
                    CrashTranslator.Confidence.NOT_SURE, List.of());
        String caller = callers.get(0);
        return replace(e, new Finding(f.severity(), f.code(), title + " (likely " + caller + ")",
                detail, "Update " + caller + ", or remove it if that doesn't help.", f.files())
                .kind(NOT_READY).about(mod),
                CrashTranslator.Confidence.LIKELY,
                List.of(new CrashTranslator.Suspect(caller, null,
                        "it shows up in the crash next to " + mod)));
    }

    /** Linkage errors and the class they name. */
    private static final Pattern LINKAGE = Pattern.compile(
            "(NoSuchMethodError|NoSuchFieldError|NoClassDefFoundError|AbstractMethodError|IncompatibleClassChangeError|ClassNotFoundException)(?::\\s*'?(?:[\\w$.\\[\\]<>]+ )?([\\w$/.]+))?");

    /**
     * A linkage error in the exception or its causes: the top suspect was built for
     * a different version of the game or loader, or of the mod the missing code
     * belongs to, which is added as a co-suspect.
     */
    static CrashTranslator.Explanation linkage(CrashTranslator.Explanation e, String[] lines, int exceptionLine) {
        // This pass needs a suspect to blame and a known exception line to start the head from.
        if (e.suspects().isEmpty() || exceptionLine < 0) return e;
        StringBuilder head = new StringBuilder();
        for (int i = exceptionLine; i < lines.length && !lines[i].startsWith("A detailed walkthrough"); i++) {
            String l = lines[i].strip();
            // Only the exception line and its "Caused by:" lines are searched, so frame lines
            // can't produce a match.
            if (i == exceptionLine || l.startsWith("Caused by:")) head.append(l).append('\n');
        }
        Matcher m = LINKAGE.matcher(head);
        if (!m.find()) return e;
        // Example: NoSuchMethodError: 'void net.minecraft.world.Foo.bar()' captures
        // net.minecraft.world.Foo.bar, read here as net/minecraft/world/Foo/bar.
        String cls = m.group(2) == null ? "" : m.group(2).replace('.', '/');
        Finding f = e.findings().get(0);
        CrashTranslator.Suspect caller = e.suspects().get(0);
        String who = caller.label();
        // Missing game or loader code means the suspect was built for another game or loader
        // version. Suspects and confidence stay as they were.
        if (cls.startsWith("net/minecraft/") || cls.startsWith("net/neoforged/")
                || cls.startsWith("net/minecraftforge/") || cls.startsWith("com/mojang/"))
            return replace(e, new Finding(f.severity(), "wrong-version",
                    who + " is made for a different Minecraft or loader version",
                    f.detail() + "\n" + who + " uses game code that isn't there in this version ("
                    + m.group(1) + ").",
                    "Get the version of " + who + " made for your exact Minecraft and loader version, or remove it.",
                    f.files()), e.confidence(), e.suspects());
        List<CrashTranslator.Suspect> suspects = new ArrayList<>(e.suspects());
        String other = cls.isEmpty() ? null : HiddenDependencies.modForClass(cls);
        // suspects is never empty here, so the owner of the missing code always goes second, right
        // after the caller.
        if (other != null && suspects.stream().noneMatch(s -> s.id().equals(other)))
            suspects.add(Math.min(1, suspects.size()), new CrashTranslator.Suspect(
                    other, null, "the code " + caller.id() + " looked for belongs to it"));
        String with = other != null ? other : "another mod";
        return replace(e, new Finding(f.severity(), "wrong-version",
                who + " doesn't match the version of " + with,
                f.detail() + "\n" + who + " looked for code that isn't there (" + m.group(1)
                + "): it was built for a different version of " + with + ".",
                "Update " + who + (other != null ? " and " + other : "")
                + " so they match (check " + caller.id() + "'s page for the version it needs), or remove " + who + ".",
                f.files()), e.confidence(), suspects.subList(0, Math.min(3, suspects.size())));
    }

    /** {@code Suspected Mods: Artifacts Delight (artifactsdelight)} */
    private static final Pattern SUSPECT = Pattern.compile(
            "([^,]+?) \\(([a-z0-9_.-]+)\\)");

    /** One suspect per line: {@code Mod Name (modid), Version: 1.0} */
    private static final Pattern SUSPECT_ROW = Pattern.compile(
            "^\\s*(.+?) \\(([a-z0-9_.-]+)\\), Version:");

    /**
     * The crash report's own suspect list, id to name, without libraries: from the
     * first {@code Suspected Mods:} line and the rows below it.
     */
    static Map<String, String> suspectedMods(String[] lines) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = 0;
        while (i < lines.length) {
            String s = lines[i].strip();
            // Only the first Suspected Mods block is read, and the method returns once it is done.
            if (!s.startsWith("Suspected Mods:") && !s.startsWith("Suspected Mod:")) { i++; continue; }
            Matcher m = SUSPECT.matcher(s.substring(s.indexOf(':') + 1));
            while (m.find()) if (!isLibrary(m.group(2))) out.putIfAbsent(m.group(2), m.group(1).strip());
            // The rows below, until a blank line or the next section.
            for (int j = i + 1; j < lines.length && j < i + 40; j++) {
                String l = lines[j].strip();
                if (l.isEmpty() || l.startsWith("Stacktrace:") || l.startsWith("-- ") || l.startsWith("Details:"))
                    return out;
                Matcher r = SUSPECT_ROW.matcher(l);
                if (r.find() && !isLibrary(r.group(2)))
                    out.putIfAbsent(r.group(2), r.group(1).strip());
            }
            return out;
        }
        return out;
    }

    /**
     * Suspects for a plain crash from the mods in the stack, the report's suspect
     * list, the mixin owner and the caller past a library. SURE when the top stack
     * mod is also a suspect of the report; a mixin owner or caller caps it at LIKELY.
     */
    static CrashTranslator.Explanation plainCrash(CrashTranslator.Explanation e, String[] lines, int exceptionLine) {
        Finding f = e.findings().get(0);
        List<String> stack = stackMods(lines, exceptionLine);
        Map<String, String> suspected = suspectedMods(lines);
        String first = stack.isEmpty() ? null : stack.get(0);
        String mixer = MIXIN_RULE ? mixinOwner(lines, exceptionLine) : null;
        // With only libraries in the stack, or nothing at all, the top library is blamed at MAYBE,
        // or no one is.
        if (first == null && suspected.isEmpty() && mixer == null) {
            // Only libraries in the stack: name the top one, as a maybe.
            List<String> libs = stackMods(lines, exceptionLine, true);
            if (libs.isEmpty()) return e.with(CrashTranslator.Confidence.NOT_SURE, List.of());
            String lib = libs.get(0);
            return replace(e, new Finding(f.severity(), f.code(),
                    "Crash, maybe in " + lib,
                    f.detail().replaceAll("\nThe crash happened inside [^\n]*", ""),
                    "The crash happened inside " + lib + ", a library other mods build on, so the cause is often another mod that uses it. "
                    + "Update " + lib + " first. " + CrashTranslator.findHint(), f.files()),
                    CrashTranslator.Confidence.MAYBE,
                    List.of(new CrashTranslator.Suspect(lib, null,
                            "a library other mods use; its code is on top of the crash")));
        }
        List<CrashTranslator.Suspect> out = new ArrayList<>();
        CrashTranslator.Confidence c;
        if (first != null && suspected.containsKey(first)) {
            c = CrashTranslator.Confidence.SURE;
            out.add(new CrashTranslator.Suspect(first, suspected.get(first),
                    "its code is on top of the crash, and the report suspects it too"));
        } else if (first != null) {
            // When the report lists suspects but not the top stack mod, the two disagree and the
            // result drops to MAYBE. With no report suspects, the stack alone gives LIKELY.
            c = suspected.isEmpty() ? CrashTranslator.Confidence.LIKELY : CrashTranslator.Confidence.MAYBE;
            out.add(new CrashTranslator.Suspect(first, suspected.get(first),
                    "its code is on top of the crash"));
        } else {                                // suspects only, no frame
            c = CrashTranslator.Confidence.LIKELY;
        }
        // Report suspects come before the rest of the stack, and the list stops at three.
        for (Map.Entry<String, String> s : suspected.entrySet())
            if (out.size() < 3 && out.stream().noneMatch(x -> x.id().equals(s.getKey())))
                out.add(new CrashTranslator.Suspect(s.getKey(), s.getValue(),
                        "the crash report lists it as a suspect"));
        for (String s : stack)
            if (out.size() < 3 && out.stream().noneMatch(x -> x.id().equals(s)))
                out.add(new CrashTranslator.Suspect(s, null, "its code is further down the crash"));
        // The mixin owner goes ahead of the top frame, but confidence is capped because the patch
        // runs inside another mod's code.
        if (mixer != null && (out.isEmpty() || !out.get(0).id().equals(mixer))) {
            // The mixin owner goes first.
            out.removeIf(x -> x.id().equals(mixer));
            out.add(0, new CrashTranslator.Suspect(mixer, suspected.get(mixer),
                    "its mixin (a patch into other code) is where it crashed"));
            while (out.size() > 3) out.remove(3);
            c = atMostLikely(c);
        }
        // The caller rule is tried only when no mixin owner was found.
        String caller = mixer == null && LIBRARY_RULE ? callerPast(stack) : null;
        if (caller != null && !out.get(0).id().equals(caller)) {
            // The mod that called into the top one goes first.
            String top = stack.get(0);
            out.removeIf(x -> x.id().equals(caller));
            out.add(0, new CrashTranslator.Suspect(caller, suspected.get(caller),
                    "it called into " + top + ", where it crashed"));
            while (out.size() > 3) out.remove(3);
            c = atMostLikely(c);
        }
        // out is never empty here. A top stack mod is always added, and without one the report's
        // suspects are. The early return above covers the case with no stack mod, no suspects and
        // no mixin owner.
        String who = out.get(0).label();
        String title = c == CrashTranslator.Confidence.SURE ? "Crash in " + who :
                "Crash, " + (c == CrashTranslator.Confidence.LIKELY ? "most likely" : "maybe") + " in " + who;
        // The title now names the suspect, so the translator's own lines about where it crashed
        // and which mods were involved are removed.
        String detail = f.detail().replaceAll("\nThe crash happened inside [^\n]*", "")
                .replaceAll("\nMods involved: [^\n]*", "");
        return replace(e, new Finding(f.severity(), f.code(),
                title, detail, fixFor(out.get(0).id(), c), f.files()), c, out);
    }

    /**
     * A ticking entity or block entity crash: weighs the mod whose code ran (or whose
     * mixin, or the caller past a library) against the mod that adds the thing.
     */
    static CrashTranslator.Explanation ticking(CrashTranslator.Explanation e, String[] lines, int exceptionLine) {
        Finding f = e.findings().get(0);
        // detail returns the first line starting with either key, in line order.
        String what = detail(lines, "Entity Type:", "Name:");
        // This drops a trailing class name in parentheses or a // comment. For example,
        // "create:mechanical_press // x" becomes create:mechanical_press.
        if (what != null) what = what.replaceAll("\\s*\\([\\w.$]+\\)$", "").replaceAll("\\s*//.*$", "").strip();
        // Only a namespaced id names an owning mod.
        String owner = what != null && what.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                ? what.substring(0, what.indexOf(':')) : null;
        if ("minecraft".equals(owner)) owner = null;    // vanilla thing: no mod owns it
        List<String> stack = stackMods(lines, exceptionLine);
        String coder = stack.isEmpty() ? null : stack.get(0);
        String mixer = MIXIN_RULE ? mixinOwner(lines, exceptionLine) : null;
        // A mixin owner that is also the top stack mod changes nothing.
        boolean mixed = mixer != null && !mixer.equals(coder);
        if (mixed) coder = mixer;
        String caller = !mixed && LIBRARY_RULE ? callerPast(stack) : null;
        boolean walked = caller != null;
        if (walked) coder = caller;
        // nice needs an id with a colon and at least one character after it.
        String thing = what != null && what.contains(":") ? nice(what) : null;
        String rescue = " " + Lang.get("crash.world.rescue_how");
        if (coder == null && owner == null)
            return replace(e, new Finding(f.severity(), f.code(),
                    thing != null ? thing + " keeps crashing the world" : f.title(),
                    f.detail().replaceAll("\nThe crash happened inside [^\n]*", "")
                    + "\nNo mod shows up in the crash, so Check Engine can't tell which one broke it.",
                    "Remove the mods added or updated since the world last loaded, one at a time." + rescue, f.files()),
                    CrashTranslator.Confidence.NOT_SURE, List.of());
        // There are two candidates when the running code and the thing belong to different mods,
        // or when no mod owns the thing.
        if (coder != null && !coder.equals(owner)) {
            List<CrashTranslator.Suspect> suspects = new ArrayList<>();
            suspects.add(new CrashTranslator.Suspect(coder, null,
                    mixed ? "its mixin (a patch into other code) is where it crashed"
                    : walked ? "it called into " + stack.get(0) + ", where it crashed"
                    : "its code is where it crashed"));
            if (owner != null) suspects.add(new CrashTranslator.Suspect(owner, null, "it adds the thing that crashed"));
            // With an owner as well there are two rival mods, so the result is MAYBE. Otherwise
            // the coder alone is LIKELY.
            CrashTranslator.Confidence c = owner == null ? CrashTranslator.Confidence.LIKELY
                    : CrashTranslator.Confidence.MAYBE;
            String plain = what != null && what.contains(":") ? nice(what).replaceAll(" \\([^)]*\\)$", "") : null;
            String title = (plain != null ? plain : "A " + kind(e))
                    + " keeps crashing the world ("
                    + c.word().toLowerCase(Locale.ROOT) + " " + coder
                    + (owner != null ? ", or " + owner + " that adds it" : "") + ")";
            String detail = f.detail().replaceAll("\nThe crash happened inside [^\n]*", "")
                    + "\n" + coder + "'s code was running when it crashed"
                    + (owner != null ? ", while " + owner + " adds the thing" : "") + ".";
            return replace(e, new Finding(f.severity(), f.code(), title, detail,
                    fixFor(coder, c) + rescue, f.files()), c, suspects);
        }
        // At least one of coder and owner is set here, because of the return above.
        String mod = coder != null ? coder : owner;
        // SURE only when the mod that adds the thing also has its own frame on top. A mixin owner,
        // a caller past a library, or no coder gives LIKELY.
        CrashTranslator.Confidence c = coder != null && !mixed && !walked
                ? CrashTranslator.Confidence.SURE : CrashTranslator.Confidence.LIKELY;
        return replace(e, f.reworded(f.title(), f.detail(),
                fixFor(mod, c) + rescue), c,
                List.of(new CrashTranslator.Suspect(mod, null, coder != null
                        ? "it adds the thing that crashed, and its code is where it crashed"
                        : "it adds the thing that crashed; no mod's code shows up in the crash")));
    }

    /** The fix sentence: SURE points at a newer version or the author, anything weaker hedges. */
    static String fixFor(String mod, CrashTranslator.Confidence c) {
        if (c == CrashTranslator.Confidence.SURE)
            return "If there's a newer version of " + mod + ", update it. If you already have the newest one, remove "
                    + mod + " or send this crash report to its author.";
        return "Try updating " + mod + " first. If it still crashes, "
                + Lang.get("crash.find.real_one", Lang.get("crash.find.rounds"));
    }

    private static String kind(CrashTranslator.Explanation e) {
        // Any description containing "block" is treated as a block or machine; everything else as
        // a mob or entity.
        return e.description() != null && e.description().toLowerCase(Locale.ROOT).contains("block")
                ? "block or machine" : "mob or entity";
    }

    /** mmmcl:machine_source -> "Machine source (mmmcl)". */
    static String nice(String what) {
        int c = what.indexOf(':');
        return Character.toUpperCase(what.charAt(c + 1)) + what.substring(c + 2).replace('_', ' ')
               + " (" + what.substring(0, c) + ")";
    }

    /** Replaces the lead finding, naming the given suspects in it. */
    static CrashTranslator.Explanation replace(CrashTranslator.Explanation e, Finding main,
            CrashTranslator.Confidence c, List<CrashTranslator.Suspect> suspects) {
        List<Finding> findings = new ArrayList<>(e.findings());
        // Only the lead finding is replaced; later findings, the description and the exception
        // stay. A null suspect list names no one.
        findings.set(0, main.naming(suspects == null ? new String[0]
                : suspects.stream().map(CrashTranslator.Suspect::id).toArray(String[]::new)));
        return new CrashTranslator.Explanation(e.description(), e.exception(),
                findings, c, suspects);
    }

    /**
     * Returns the text after the first key found, in line order rather than key order. It returns
     * null when no line starts with any key.
     */
    static String detail(String[] lines, String... keys) {
        for (String l : lines) {
            String s = l.strip();
            for (String k : keys) if (s.startsWith(k)) return s.substring(k.length()).strip();
        }
        return null;
    }

    static Finding finding(String code, String title, String detail, String fix) {
        return new Finding(Finding.Severity.ERROR, code, title, detail, fix, List.of());
    }
}
