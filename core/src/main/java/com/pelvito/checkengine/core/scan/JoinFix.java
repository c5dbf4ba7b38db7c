package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.ui.Problem;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Fixes for a {@link JoinMismatch}: switches off mods the server doesn't have, or gives a
 *  link to a page where the right file can be found. Never downloads or installs anything.
 *  Everything switched off is written to {@code join-fix-undo.txt} so it can be undone;
 *  {@code StripMine.removePending} cancels a switch-off that is still waiting for the next start. */
public final class JoinFix {

    /** Lives in Check Engine's own folder. */
    public static final String UNDO_FILE = "join-fix-undo.txt";

    /** The outcome when the file could not be switched off. */
    static final String CANT = "Couldn't switch off %s. Switch it off in your launcher.";

    /** Address of a CurseForge search by name. */
    static final String SEARCH = "https://www.curseforge.com/minecraft/search?class=mc-mods&search=";

    private JoinFix() {
    }

    public enum Action {SWITCH_OFF, /** The right file sits on a page. Never downloaded. */
        OPEN_PAGE}

    /**
     * jar is set only for SWITCH_OFF and url only for OPEN_PAGE; version is only ever set on
     * OPEN_PAGE steps, and may be null there too.
     */
    public record Step(Action action, String modId, String name, String version, Path jar, String url) {

        /** What the player sees for this step. */
        public String describe() {
            return switch (action) {
                case SWITCH_OFF -> "Switch off " + name + " (the server doesn't have it)";
                // Same wording apply gives back for an OPEN_PAGE step, so the player sees the same
                // line before and after.
                case OPEN_PAGE -> "Get " + name
                        + (version != null ? " " + version : "") + " yourself: " + url;
            };
        }
    }

    /** Ending of the line for a jar that is switched off only at the next start. */
    static final String LATER = " is switched off the next time the game starts";

    /**
     * Turns mismatches into at most one step per mod id, in the order ids first appear; a failure
     * can also give no step at all.
     */
    public static List<Step> plan(List<JoinMismatch.Failure> failures, Map<String, Path> jars,
            Map<String, String> names) {
        Map<String, JoinMismatch.Failure> byMod = new LinkedHashMap<>();
        // With several failures for one namespace, the first one decides.
        for (JoinMismatch.Failure f : failures) byMod.putIfAbsent(f.namespace(), f);

        List<Step> steps = new ArrayList<>();
        byMod.forEach((id, failure) -> {
            // An empty namespace and those of the game and the loaders never lead to a step.
            if (id.isEmpty() || List.of("minecraft", "neoforge", "forge", "fml", "c").contains(id)) return;
            Path jar = jars.get(id);
            // The names map wins, then the failure's own mod name if not blank, then the bare id.
            String name = names.getOrDefault(id, failure.modName() != null && !failure.modName().isBlank()
                    ? failure.modName() : id);
            String serverVersion = failure.serverVersion() != null && !failure.serverVersion().isBlank()
                    ? failure.serverVersion() : null;
            // A mod "missing" on the player that is installed is really a different version.
            JoinMismatch.Kind kind = failure.kind() == JoinMismatch.Kind.MISSING_ON_PLAYER && jar != null
                    ? JoinMismatch.Kind.DIFFERENT : failure.kind();

            // A mod the server lacks can only be switched off if its jar is known; otherwise it
            // gives no step.
            if (kind == JoinMismatch.Kind.MISSING_ON_SERVER) {
                if (jar != null) steps.add(new Step(Action.SWITCH_OFF, id, name, null, jar, null));
                return;
            }
            // Any other kind gives no step.
            if (kind != JoinMismatch.Kind.MISSING_ON_PLAYER && kind != JoinMismatch.Kind.DIFFERENT) return;

            // Form encoding, so "Mystical Agriculture" becomes "Mystical+Agriculture" in the
            // search.
            String page = SEARCH + URLEncoder.encode(name, StandardCharsets.UTF_8);
            steps.add(new Step(Action.OPEN_PAGE, id, name, serverVersion, null, page));
        });
        return steps;
    }

    /** Runs the fixes. Returns what happened, already in words for the player.
     *  Throws only over Check Engine's own files; a mod file that would not move is
     *  recorded as a problem instead. */
    public static List<String> apply(List<Step> steps, Path modsDir, Path checkEngineFolder)
            throws IOException {
        // Only called when there is something to do, and before any file is moved.
        if (!steps.isEmpty()) GoodLaunch.changedOnDisk(checkEngineFolder);
        List<String> done = new ArrayList<>();
        List<String> undo = new ArrayList<>();

        for (Step s : steps) {
            try {
                switch (s.action()) {
                    case SWITCH_OFF -> {
                        String file = s.jar().getFileName().toString();
                        Path folder = s.jar().getParent();
                        // A jar the game still holds open is switched off at the next start instead.
                        List<String> locked = com.pelvito.checkengine.core.strip.StripMine
                                .switchOff(folder, List.of(file));
                        // A non-empty list means the jar was held open; it is written as pending
                        // so undo can cancel the waiting switch-off.
                        if (!locked.isEmpty()) {
                            undo.add("pending\t" + file);
                            done.add(s.name() + LATER);
                            continue;
                        }
                        // Nothing was reported locked, so a jar still under its own name was not
                        // moved.
                        if (Files.exists(s.jar())) {
                            // The jar is still there: a switched-off copy was in the way.
                            Problem.record(checkEngineFolder,
                                    "join fix", new IllegalStateException(file
                                            + ": a switched-off copy is already there"));
                            done.add(String.format(CANT, s.name()));
                            continue;
                        }
                        // Recorded under the switched-off name; undo drops the ".disabled" ending
                        // to move it back.
                        undo.add("enable\t" + file + ".disabled");
                        done.add("Switched off " + s.name());
                    }
                    case OPEN_PAGE ->
                            done.add("Get " + s.name() + (s.version() != null ? " " + s.version() : "")
                                    + " yourself: " + s.url());
                }
            } catch (RuntimeException e) {
                Problem.record(checkEngineFolder,
                        "join fix " + s.name(), e);
                done.add(String.format(CANT, s.name()));
            }
        }

        // The undo file is replaced, not added to, so only the last apply that changed something
        // can be undone; an apply with nothing to undo leaves the earlier file as it is.
        if (!undo.isEmpty()) {
            java.nio.file.Files.createDirectories(checkEngineFolder);
            java.nio.file.Files.write(checkEngineFolder.resolve(UNDO_FILE), undo,
                    java.nio.charset.StandardCharsets.UTF_8);
        }
        return done;
    }

    /**
     * True for the lines apply gives for a change on disk; the CANT and OPEN_PAGE lines don't
     * count.
     */
    public static boolean isChange(String line) {
        return line.startsWith("Installed") || line.startsWith("Switched off")
                || line.endsWith(LATER);
    }

    // ---------------------------------------------------------------- the way back

    /** Undoes the last fix. @return how many changes were put back. */
    public static int undo(Path modsDir, Path checkEngineFolder) throws IOException {
        Path file = checkEngineFolder.resolve(UNDO_FILE);
        // No undo file: nothing is touched and 0 is returned.
        if (!java.nio.file.Files.isRegularFile(file)) return 0;
        GoodLaunch.changedOnDisk(checkEngineFolder);
        int n = 0;
        for (String line : java.nio.file.Files.readAllLines(file,
                java.nio.charset.StandardCharsets.UTF_8)) {
            // Each line is "kind<TAB>file name"; a line without a tab is skipped.
            String[] p = line.split("\t", 2);
            if (p.length < 2) continue;
            Path jar = modsDir.resolve(p[1]);
            // A pending line counts as put back even when no file had to move.
            if (p[0].equals("pending")) {
                // Cancel the waiting switch-off, and switch the jar back on if it already happened.
                com.pelvito.checkengine.core.strip.StripMine.removePending(modsDir, List.of(p[1]));
                Path off = modsDir.resolve(p[1] + ".disabled");
                // Only moved back when the original name is free; an existing jar is never
                // overwritten here.
                if (java.nio.file.Files.isRegularFile(off)
                        && !java.nio.file.Files.exists(modsDir.resolve(p[1]))) {
                    java.nio.file.Files.move(off, modsDir.resolve(p[1]));
                }
                n++;
            } else if (p[0].equals("enable") && java.nio.file.Files.isRegularFile(jar)) {
                String name = p[1].endsWith(".disabled")
                        ? p[1].substring(0, p[1].length() - ".disabled".length()) : p[1];
                java.nio.file.Files.move(jar, modsDir.resolve(name),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                n++;
            } else if (p[0].equals("remove") && java.nio.file.Files.isRegularFile(jar)) {
                switchOff(jar);
                n++;
            }
        }
        // Deleted only after every line is handled; if a move throws, the file stays.
        java.nio.file.Files.delete(file);
        return n;
    }

    /**
     * Replaces an existing switched-off copy of the same name.
     */
    private static Path switchOff(Path jar) throws IOException {
        Path off = jar.resolveSibling(jar.getFileName() + ".disabled");
        return java.nio.file.Files.move(jar, off,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
