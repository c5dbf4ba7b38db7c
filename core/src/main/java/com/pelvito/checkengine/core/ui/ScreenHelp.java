/*
 * Maps a screen's headline to a named place by the first phrase in PLACES it contains, then builds
 * the Explain text for that place and tab plus the meaning of a CE code. place and explain share
 * only the place names: a place from place() is looked up in SCREENS, first as "place/tab", then
 * as the place alone. misfire() sets a flag that explain reads to swap in MISFIRE_OFF. Every table
 * is filled once in static blocks and only read afterwards.
 */
package com.pelvito.checkengine.core.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The text behind the Explain button: what the current screen is for, and what a CE code means.
 */
public final class ScreenHelp {

    /** Words in a screen's headline, in the order they are tried, and the place they name. */
    private static final Map<String, String> PLACES = new LinkedHashMap<>();

    static {
        // Only the first phrase that matches counts, so longer phrases must come before the
        // shorter ones they contain. For example, "PROBABLY CRASH" maps to Ignition before the
        // general "CRASH" entry can map it to Mechanic.
        PLACES.put("MISFIRE", "Misfire");
        PLACES.put("WON'T START", "Ignition");
        PLACES.put("STARTUP WILL", "Ignition");
        PLACES.put("PROBABLY CRASH", "Ignition");
        PLACES.put("WHAT IS THIS", "What is this?");
        PLACES.put("CRASH", "Mechanic");
        PLACES.put("GO BACK", "Go back");
        PLACES.put("BACK TO WHEN", "Go back");
        PLACES.put("PUT IT BACK", "Put it back");
        PLACES.put("PUT BACK", "Put it back");
        PLACES.put("RESCUE", "Rescue world");
        PLACES.put("BACKING UP THE WORLD", "Rescue world");
        PLACES.put("BACK UP YOUR WORLDS", "World backup");
        PLACES.put("BACKING UP WORLDS", "World backup");
        PLACES.put("WORLDS BACKED UP", "World backup");
        PLACES.put("SOME BACKUPS", "World backup");
        PLACES.put("WORLDS STILL USE", "Removed mods");
        PLACES.put("COPIED", "Copied");
        PLACES.put("PIT STOP", "Pit Stop");
        // Placed before "WARNING" so a headline containing "WARNINGS O" goes to Settings rather
        // than Report.
        PLACES.put("WARNINGS O", "Settings");
        PLACES.put("SETTINGS", "Settings");
        // Placed before the general "PROBLEM" entry below, so a headline with "PROBLEMS FOUND"
        // gives Heads-up and not Report.
        PLACES.put("PROBLEMS FOUND", "Heads-up");
        PLACES.put("HEADS-UP", "Heads-up");
        PLACES.put("CAN'T JOIN", "Join");
        PLACES.put("FIXING YOUR MODS", "Join");
        PLACES.put("MODS FIXED", "Join");
        PLACES.put("NOTHING TO FIX", "Join");
        PLACES.put("COULDN'T LOAD YOU", "Join");
        PLACES.put("JOIN", "Join");
        PLACES.put("WAS UPDATED", "What's new");
        // These three broad words come last and catch any headline that none of the more specific
        // phrases above matched.
        PLACES.put("REPORT", "Report");
        PLACES.put("PROBLEM", "Report");
        PLACES.put("WARNING", "Report");
    }

    /**
     * Values are the Explain texts; keys are the place names that PLACES produces, optionally
     * followed by "/" and a tab name.
     */
    private static final Map<String, String> SCREENS = new LinkedHashMap<>();

    static {
        // Keyed place/tab for the tabs of tabbed screens, keyed place for the screen as a whole.
        SCREENS.put("Mechanic", "Your last game crashed. This screen says why, as far as Check Engine can tell, and what you can do about it.");
        SCREENS.put("Mechanic/Fix", "The cause of the crash and the fix. The buttons below do the fix for you when they can. Nothing happens until you press one.");
        SCREENS.put("Mechanic/Crash lines", "The few lines from the crash report that matter. The line in amber names the mod that was running when it crashed. That mod isn't always the cause.");
        SCREENS.put("Mechanic/Changed", "What's different since the modpack last started and closed normally. A crash right after a change is usually caused by that change.");
        SCREENS.put("Mechanic/Get help", "How to ask someone for help. The buttons below make a message to paste or a zip with the logs. Names, addresses and logins are removed from the copy, and nothing is sent anywhere.");
        SCREENS.put("Pit Stop", "Check Engine's own screen: how your modpack is doing, even when nothing is wrong.");
        // A tab named like its screen has its own entry; the bare "Pit Stop" text shows only for a
        // tab with no entry of its own.
        SCREENS.put("Pit Stop/Pit Stop", "How long the game took to start, and your last launches. If a start gets much slower, it shows what changed before it.");
        SCREENS.put("Pit Stop/Mods", "Every mod in the modpack with its blocks, items and file size. Type to search.");
        SCREENS.put("Pit Stop/Go back", "What changed since the modpack last worked. Go back puts the modpack as it was then. Nothing is deleted, and Put it back undoes it.");
        SCREENS.put("Pit Stop/Warnings", "Everything Check Engine warned about: still there, or fixed. A warning counts as fixed once a launch no longer finds it.");
        SCREENS.put("Pit Stop/Last crash", "The last crash Check Engine explained. It stays here until a newer crash replaces it.");
        // This text is replaced by MISFIRE_OFF in explain whenever misfire(false) has been called.
        SCREENS.put("Misfire", "Finds the mod behind a crash by testing. Half of the mods are switched off each launch, so it takes a few launches. Nothing is deleted, and every mod comes back at the end.");
        SCREENS.put("Go back", "Puts the modpack back to the last time it started and closed normally. Newer mods are renamed to .disabled, not deleted. Put it back undoes it.");
        SCREENS.put("Put it back", "Undoes Go back: your mods return to how they were before Go back, including whatever made the modpack crash.");
        SCREENS.put("Rescue world", "For a world that crashes as soon as it opens. Check Engine copies the world first, then the broken mob or machine is removed the next time the world loads.");
        SCREENS.put("World backup", "You went back to an older version of a mod or of Minecraft. Worlds saved on the newer one can break, so this offers a copy of them first.");
        SCREENS.put("Removed mods", "A mod that's gone had blocks or items in these worlds. They disappear from the world when you open it. A backup first keeps them safe.");
        SCREENS.put("Copied", "The message is on your clipboard. Press Ctrl+V where you ask for help. This screen shows exactly what was copied.");
        SCREENS.put("Settings", "How often Check Engine speaks up, whether its button shows on the title screen, and whether a window opens before the loading screen.");
        SCREENS.put("Heads-up", "Check Engine found something when the game started. The game still runs. Each line says what it found and how to fix it. Got it hides a warning until it's fixed and comes back.");
        SCREENS.put("Join", "A server refused you, or your mods don't match it. This says what's different and what can be fixed from here.");
        SCREENS.put("What's new", "Your modpack got a new version. This lists the mods that came, went or changed.");
        SCREENS.put("Report", "The results of /checkengine scan: recipes, loot tables and quests that point at something that isn't there. These are items to check, not always real problems.");
        SCREENS.put("Ignition", "Check Engine looked at the modpack before the long load started, so you don't wait minutes for an error. You choose what happens next.");
    }

    /** Shown instead of the Misfire text when the modpack has Misfire switched off. */
    static final String MISFIRE_OFF = "This modpack has the search for the bad mod switched off. A search that was already running still finishes. For help with a crash, send Copy for help or the help file to the modpack's author.";

    /**
     * Volatile, so a value set by misfire on one thread is seen by a later explain on another. It
     * starts true, so the normal Misfire text shows until it is switched off.
     */
    private static volatile boolean misfireOn = true;

    public static void misfire(boolean on) {
        misfireOn = on;
    }

    /**
     * The place a screen headline is about, matched case-blindly against the words in {@code PLACES};
     * {@code null} when none matches.
     */
    public static String place(String headline) {
        // A null headline gives null, the same result as a headline that matches no phrase.
        if (headline == null) return null;
        // Uppercased with Locale.ROOT so the phrases match the same way in every system locale.
        // For example, "Your game will probably crash" becomes "YOUR GAME WILL PROBABLY CRASH",
        // which hits "PROBABLY CRASH" and gives Ignition.
        String up = headline.toUpperCase(Locale.ROOT);
        for (var e : PLACES.entrySet()) {
            if (up.contains(e.getKey())) return e.getValue();
        }
        return null;
    }

    /**
     * What the Explain button writes: what the screen or tab is for, and what the given code means.
     */
    public static List<String> explain(String place, String tab, String code) {
        List<String> out = new ArrayList<>();
        // A null tab builds a key such as "Mechanic/null", which no entry has, so the lookup falls
        // through to the screen's own text. An unlisted tab falls through the same way.
        String text = SCREENS.get(place + "/" + tab);
        if (text == null) text = SCREENS.get(place);
        // Checked after both lookups, so it overrides the text for any tab of the Misfire screen.
        if (!misfireOn && "Misfire".equals(place)) text = MISFIRE_OFF;
        // The first line is always present; a place with no entry, including null, gets the
        // generic sentence.
        out.add(text != null ? text : "This is a Check Engine screen. It says what Check Engine found and what you can do about it.");
        // A null or unknown code adds nothing, so the list has one line, or two when the code is
        // known.
        String meaning = code == null ? null : CODES.get(code);
        if (meaning != null) out.add(meaning);
        return out;
    }

    /** Every known code, in order. */
    public static List<String> codes() {
        // The keys come back in insertion order, CE-01 through CE-11, as an unmodifiable copy that
        // callers cannot change.
        return List.copyOf(CODES.keySet());
    }

    /**
     * Declared after the methods that read it. Static fields and blocks still run in textual order
     * when the class is first loaded, before any static method can be called, so the table is full
     * by then.
     */
    private static final Map<String, String> CODES = new LinkedHashMap<>();

    static {
        CODES.put("CE-01", "CE-01, missing mod: a mod needs another mod that isn't in the modpack.");
        CODES.put("CE-02", "CE-02, wrong build: a mod made for another loader or Minecraft version is in the modpack.");
        CODES.put("CE-03", "CE-03, broken file: a mod file can't be read, usually a download that went wrong.");
        CODES.put("CE-04", "CE-04, mod switched off: a mod that others need is switched off.");
        CODES.put("CE-05", "CE-05, wrong version: a mod needs a newer or older version of another mod.");
        CODES.put("CE-06", "CE-06, incompatible: two mods say they don't work together.");
        CODES.put("CE-07", "CE-07, Java version: the game runs on a Java version that may break some mods.");
        CODES.put("CE-08", "CE-08, low memory: the modpack was given less memory than it needs.");
        CODES.put("CE-09", "CE-09, repeat crash: the last launch crashed and nothing changed, so it will very likely crash the same way.");
        CODES.put("CE-10", "CE-10, Misfire result: the search has finished.");
        // CRASH_CODE below holds this same key, so explain with CRASH_CODE returns this line.
        CODES.put("CE-11", "CE-11, crash: the game crashed during the last launch.");
    }

    /** The code for a crash during the last launch. */
    public static final String CRASH_CODE = "CE-11";

    /**
     * The class holds only static tables and methods, so it is never instantiated.
     */
    private ScreenHelp() {}
}
