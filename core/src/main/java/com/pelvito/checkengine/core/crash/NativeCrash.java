package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.scan.Finding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Explains crashes outside the JVM ("hs_err_pid*.log").
 *
 * Such a report says little more than which file was running when Java died
 * ("problematic frame") and the signal. The explanation is picked from the
 * name of that file; where the file alone can't tell, the explanation is
 * marked as not sure.
 */
public final class NativeCrash {

    /** Finding code. */
    public static final String CODE = "native-crash";

    /**
     * Kind set only on the finding for an unnamed file or a system library, so other code can tell
     * it apart from the named-file cases.
     */
    static final String OUTSIDE_JAVA = "outside-java";

    /** The phrase every fatal error report opens with. */
    public static final String MARKER = "A fatal error has been detected by the Java Runtime Environment";

    /**
     * A frame line such as "# C [nvoglv64.dll+0x174dc6]"; group 2 is the
     * library named between the brackets.
     */
    private static final Pattern FRAME = Pattern.compile(
            "#\\s+([CJjVv])\\s+(?:\\[([^\\]+]+)[^\\]]*\\]|\\d+ \\S+ (\\S+)|(\\S+))");

    /** The signal line, e.g. "# EXCEPTION_ACCESS_VIOLATION" or "# SIGSEGV"; the group is the signal. */
    private static final Pattern SIGNAL = Pattern.compile(
            "#\\s+(EXCEPTION_\\w+|SIG[A-Z]+)");

    private NativeCrash() {}

    /** Recognizes the report by the one phrase it always carries. */
    public static boolean isNativeCrash(String text) {
        return text.contains(MARKER);
    }

    /**
     * Explains a fatal error report from the file it crashed in, the signal
     * and the last non-library Java code on the native stack.
     */
    public static CrashTranslator.Explanation explain(String text) {
        // The memory and shader checks look at the whole report. The library checks below use only
        // the lowercased file name.
        String lower = text.toLowerCase(Locale.ROOT);
        String frame = problematicFile(text);
        String lib = frame == null ? "" : frame.toLowerCase(Locale.ROOT);
        Matcher sig = SIGNAL.matcher(text);
        // Only the first signal line counts. With none, the title reads "The game closed: a native
        // crash".
        String signal = sig.find() ? sig.group(1) : "a native crash";
        String modCode = modFromJavaFrames(text);
        String where = frame == null ? "" : " (it crashed in " + frame + ")";
        String noReport = "The game closed without a normal crash report, because it died outside Java"
                + where + ".";

        List<Finding> out = new ArrayList<>();
        boolean notSure = false;
        // the memory error: Java reported that it couldn't get the memory it asked for.
        if (lower.contains("insufficient memory for the java runtime")
                || lower.contains("native memory allocation") || lower.contains("out of memory error")) {
            out.add(new Finding(
                    Finding.Severity.ERROR, CODE, "The PC ran out of memory",
                    "The computer couldn't give the game the memory it asked for, so it closed. "
                            + "The game's memory setting is higher than this PC can spare right now.",
                    "Lower the game's memory a little (leave at least 3-4 GB for the system) and close other programs. "
                            + "On Windows, also make sure the page file is on (Automatic).", List.of()));
        } else if (gpu(lib) != null) {
            String gpu = gpu(lib);
            out.add(new Finding(Finding.Severity.ERROR, CODE, "Graphics driver crash (" + gpu + ")",
                    noReport + " That file is the " + gpu + " graphics driver." + shaders(lower),
                    driverFix(gpu), List.of()));
        } else if (lib.contains("openglon12")) {
            out.add(new Finding(Finding.Severity.ERROR, CODE, "Crash in Windows' OpenGL compatibility layer",
                    noReport + " That's Microsoft's \"OpenCL and OpenGL Compatibility Pack\", "
                            + "which stands in for a real graphics driver.",
                    "Install the real driver for your graphics card (AMD, NVIDIA, Intel or Qualcomm), "
                            + "and remove the OpenCL and OpenGL Compatibility Pack from Windows' apps.",
                    List.of()));
        } else if (lib.startsWith("lwjgl_stb")) {
            // stb is the image-decoding side of LWJGL: the modpack icon,
            // textures and fonts. A broken or enormous image is enough.
            out.add(new Finding(Finding.Severity.ERROR, CODE, "Crash while loading an image",
                    noReport + " " + frame + " reads images (textures, fonts, the modpack icon), "
                            + "so one of them is probably broken or far too big.",
                    "Try without your resource packs first. If it still happens, a mod's textures "
                            + "are the cause: " + CrashTranslator.findHint(), List.of()));
        } else if (lib.contains("glfw") || lib.startsWith("libx11") || lib.startsWith("libxcb")) {
            // GLFW opens the window and reads the keyboard and mouse; the file
            // alone doesn't show what upset it.
            notSure = true;
            out.add(new Finding(Finding.Severity.ERROR, CODE, "Crash in the game's window layer (" + frame + ")",
                    noReport + " " + frame + " opens the game's window and reads the keyboard and "
                            + "mouse. From this file alone Check Engine can't tell what upset it.",
                    "Things that cause this: an input method or chat mod (typing in other languages), "
                            + "an overlay program (Discord, MSI Afterburner, OBS), Wayland on "
                            + "Linux (try an X11 session), an old Java, or the graphics driver. "
                            + CrashTranslator.findHint(), List.of()));
        } else if (gameLibrary(lib)) {
            // these ship with Minecraft itself, not with a mod: something else
            // handed them bad data, so the cause lies elsewhere.
            notSure = true;
            out.add(new Finding(Finding.Severity.ERROR, CODE,
                    "Crash in a library that comes with Minecraft (" + frame + ")",
                    noReport + " " + frame + " ships with Minecraft itself, not with a mod. Something "
                            + "handed it bad data, often a rendering or performance mod, sometimes the "
                            + "Java version." + (modCode == null ? "" : " The last Java code running was " + modCode + "."),
                    "Try the Java the launcher picks. If it keeps happening: " + CrashTranslator.findHint(), List.of()));
        } else if (lib.startsWith("lwjgl") || lib.startsWith("liblwjgl") || lib.contains("libegl") || lib.contains("libgldispatch")) {
            // the native part of the game's graphics layer: what turns the game's
            // orders into driver orders. A crash here usually means the driver does
            // not like something the game asked of it.
            out.add(new Finding(Finding.Severity.ERROR, CODE, "Crash in the game's window and graphics layer",
                    noReport + " " + frame + " is the part of the game that talks to the graphics "
                            + "driver, so the driver is the usual cause." + shaders(lower),
                    "Update your graphics driver. If it still happens, try without shaders and "
                            + "any overlay programs (Discord, MSI Afterburner, OBS).", List.of()));
        } else if (overlay(lib) != null) {
            // programs that draw on top of the game (overlays, recording hooks)
            out.add(new Finding(Finding.Severity.ERROR, CODE,
                    "An overlay program crashed the game (" + overlay(lib) + ")",
                    noReport + " " + frame + " belongs to " + overlay(lib)
                            + ", which draws on top of games.",
                    "Turn off " + overlay(lib) + "'s in-game overlay for Minecraft, or close it while playing.",
                    List.of()));
        } else if (lib.contains("asyncprofiler")) {
            out.add(new Finding(Finding.Severity.ERROR, CODE, "spark's profiler crashed the game",
                    noReport + " spark (the performance profiler mod) uses a native helper that "
                            + "some PCs don't like.",
                    "In config/spark/config.json set \"backgroundProfiler\" to false, or remove spark.",
                    List.of()));
        } else if (lib.contains("openal")) {
            out.add(new Finding(Finding.Severity.ERROR, CODE, "Sound system crash",
                    noReport + " That file plays the game's sound.",
                    "Update your sound driver, unplug and replug the headset, or change the default "
                            + "audio device. Sound mods (Sound Physics, voice chat) can cause it too.",
                    List.of()));
        } else if (lib.contains("libcef")) {
            // a web-browser engine inside the game (MCEF, WebDisplays and similar)
            out.add(new Finding(Finding.Severity.ERROR, CODE, "A web browser mod crashed the game",
                    noReport + " " + frame + " is a built-in web browser (used by mods like MCEF "
                            + "or WebDisplays).",
                    "Update or remove the mod that shows web pages in game.", List.of()));
        } else if (lib.contains("jvm") || lib.startsWith("msvcr") || lib.startsWith("vcruntime") || lib.startsWith("libzip")
                || lib.startsWith("zip.dll") || lib.startsWith("awt.dll") || lib.startsWith("jdwp") || lib.startsWith("msvcp")) {
            String mod = modCode == null ? "" : " The last code running was " + modCode + ", so that mod may be the cause.";
            out.add(new Finding(Finding.Severity.ERROR, CODE, "Java itself crashed",
                    noReport + " " + frame + " is Java itself." + mod,
                    (modCode == null ? "" : "Update or remove the mod that " + modCode + " belongs to. ")
                            + "Otherwise: lower the game's memory a little, turn off any CPU or RAM overclock, "
                            + "and use the Java the launcher picks.",
                    List.of()));
        } else if (lib.isEmpty() || lib.matches("ntdll.*|kernel.*|ucrtbase.*|libc[.-].*|libc|libpthread.*|libsystem_.*|libdl.*|libm[.-].*|appkit|corefoundation|libobjc.*|libdispatch.*|ld-linux.*|libgtk.*")) {
            // no file named, or only the operating system or C runtime: the report
            // alone can't tell what did it.
            out.add(new Finding(Finding.Severity.ERROR, CODE, "The game crashed outside Java (" + signal + ")",
                    noReport + (modCode == null ? "" : " The last Java code running was " + modCode + "."),
                    "From this file alone Check Engine can't tell what did it: the graphics driver, "
                            + "an overlay program and a mod's native code are the usual causes. "
                            + CrashTranslator.findHint(), List.of())
                    .kind(OUTSIDE_JAVA));
        } else {
            // a file that is neither Minecraft's, Java's nor the system's: most
            // likely native code a mod ships.
            out.add(new Finding(Finding.Severity.ERROR, CODE, "A mod's native code crashed the game (" + frame + ")",
                    noReport + " " + frame + " isn't part of Minecraft or Java, so it's most likely "
                            + "a mod's own native code (physics, video, sound or performance mods "
                            + "ship these)." + (modCode == null ? "" : " The last Java code running was " + modCode + "."),
                    "Update or remove the mod that comes with " + frame + ". "
                            + CrashTranslator.findHint(), List.of()));
        }

        CrashTranslator.Explanation e = new CrashTranslator.Explanation(
                "The game closed: " + signal, frame, out);
        // Only the window-layer and game-library branches set notSure; every other branch keeps
        // the explanation as built.
        return notSure ? e.with(CrashTranslator.Confidence.NOT_SURE, List.of()) : e;
    }

    /**
     * The file that was being run when the game died, or null.
     *
     * Taken from the bracketed library in "Problematic frame"; when that frame
     * names none, the first C frame under "Native frames" that isn't a system
     * library (ntdll, kernel, C runtime). Null when there is no problematic frame.
     */
    static String problematicFile(String text) {
        int i = text.indexOf("Problematic frame:");
        if (i < 0) return null;
        String rest = text.substring(i + "Problematic frame:".length()).strip();
        // Only the first line after the heading is parsed, so a frame wrapped onto a later line is
        // not seen.
        String line = rest.lines().findFirst().orElse("");
        Matcher m = FRAME.matcher(line);
        // A Java or VM frame gives no bracketed library, so the first non-system C frame on the
        // native stack is used instead.
        if (m.find() && m.group(2) != null) {
            return m.group(2).strip();
        }
        int stack = text.indexOf("Native frames:");
        if (stack < 0) return null;
        // The '#' prefix is optional, and the name stops at '+' or ']' as in FRAME.
        Matcher c = Pattern.compile("(?m)^\\s*#?\\s*C\\s+\\[([^\\]+]+)").matcher(text.substring(stack));
        while (c.find()) {
            String lib = c.group(1).strip();
            // Fewer names than in explain(): C runtime and kernel files are skipped here so that a
            // frame of interest further down the stack can be found.
            if (!lib.toLowerCase(Locale.ROOT).matches("ntdll.*|kernel.*|ucrtbase.*|libc[.-].*|libpthread.*")) {
                return lib;
            }
        }
        return null;
    }

    /** A Java frame in the native stack: "j  com.example.mod.Thing.method(...)". */
    private static final Pattern JAVA_FRAME = Pattern.compile("^[Jj]\\s+(?:\\d+\\s+\\S+\\s+)?([a-zA-Z_$][\\w$]*(?:\\.[\\w$]+)+)\\.[\\w$<>]+\\(");

    /**
     * The package of the first Java code on the native stack that isn't
     * Java/Minecraft/loader or common library code, or null.
     */
    static String modFromJavaFrames(String text) {
        for (String raw : text.split("\n")) {
            // Frame lines in the report may begin with "#", which is removed before matching.
            Matcher m = JAVA_FRAME.matcher(raw.replaceFirst("^#\\s*", "").strip());
            if (!m.find()) continue;
            String cls = m.group(1);
            // Only the first frame outside these runtime, game, loader and common-library packages
            // is used.
            if (cls.matches("(java|javax|jdk|sun|com\\.sun|org\\.lwjgl|net\\.minecraft|com\\.mojang|net\\.neoforged|net\\.minecraftforge|cpw|org\\.spongepowered|it\\.unimi|com\\.google|io\\.netty)\\..*")) continue;
            String[] parts = cls.split("\\.");
            // package-ish leading segments (drop the class name)
            return String.join(".", java.util.Arrays.copyOf(parts, Math.min(3, parts.length - 1)));
        }
        return null;
    }

    /** file -> name of the graphics chip that ships it, or null. */
    private static String gpu(String lib) {
        // Names here are lowercased by the caller, so all patterns are lowercase.
        if (lib.matches("ati[ogc].*|amd.*|radeon.*|.*amdgpu.*|aticfx.*|libvulkan_radeon.*")) return "AMD";
        if (lib.matches("nv.*|.*nvidia.*")) return "NVIDIA";
        if (lib.matches("ig[0-9a-z]*icd(32|64)\\.dll|igc(32|64)\\.dll|igvk(32|64)\\.dll|iris_dri.*|i965_dri.*|igd.*|libvulkan_intel.*")) return "Intel";
        // Mesa: the open-source graphics drivers on Linux
        if (lib.matches(".*(mesa|osmesa|_dri\\.so|libgallium|libllvm).*")) return "Linux (Mesa)";
        if (lib.contains("moltenvk") || lib.contains("applegpu") || lib.equals("glengine")
                || lib.startsWith("libgl.dylib") || lib.startsWith("libglprogrammability")) return "macOS";
        // mobile GPU drivers and OpenGL ES translation layers
        if (lib.matches(".*(gl4es|mobileglues|mali|adreno|libgles).*")) return "phone or tablet";
        return null;
    }

    /** Libraries that ship with the game rather than with a mod. */
    static boolean gameLibrary(String lib) {
        return lib.matches("(lib)?jemalloc.*|twitchsdk.*|avutil.*|avformat.*|avcodec.*"
                + "|swresample.*|libmp3lame.*|lwjgl_tinyfd.*");
    }

    /** Programs that draw ON TOP of the game. Matched by file name. */
    private static String overlay(String lib) {
        if (lib.startsWith("rtsshooks")) return "RivaTuner / MSI Afterburner";
        if (lib.startsWith("discordhook")) return "Discord";
        if (lib.startsWith("gameoverlayrenderer")) return "Steam";
        if (lib.startsWith("nvspcap")) return "NVIDIA's overlay (ShadowPlay)";
        if (lib.startsWith("graphics-hook") || lib.contains("obs")) return "OBS";
        if (lib.startsWith("renderdoc")) return "RenderDoc";
        return null;
    }

    /** Note added when shaders were running - same note everywhere. */
    private static String shaders(String lower) {
        return lower.contains("iris") || lower.contains("oculus") || lower.contains("optifine")
                ? " Shaders were running, and they push the driver hardest." : "";
    }

    private static String driverFix(String vendor) {
        return switch (vendor) {
            case "AMD" -> "Update the AMD driver from amd.com (choose a clean install). "
                    + "If it keeps happening, try without shaders, or an older AMD driver: some versions crash Minecraft.";
            case "NVIDIA" -> "Update the NVIDIA driver from nvidia.com (choose \"clean installation\"). "
                    + "If it keeps happening, try without shaders and turn off NVIDIA's overlay.";
            case "Intel" -> "Update the Intel graphics driver from intel.com. "
                    + "Laptops with two graphics chips: make Java use the stronger one (Windows Settings > Display > Graphics).";
            // Names from gpu() with no case of their own ("Linux (Mesa)", "macOS", "phone or
            // tablet") get this general advice.
            default -> "Update your graphics driver. If it keeps happening, try without shaders.";
        };
    }
}
