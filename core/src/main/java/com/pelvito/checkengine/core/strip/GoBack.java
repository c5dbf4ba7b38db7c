package com.pelvito.checkengine.core.strip;

import com.pelvito.checkengine.core.PropertiesFile;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.model.Side;
import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.ConfigCheckpoint;
import com.pelvito.checkengine.core.scan.GoodLaunch;
import com.pelvito.checkengine.core.scan.KeptJars;
import com.pelvito.checkengine.core.scan.PackSnapshot;
import com.pelvito.checkengine.core.scan.ScanOptions;
import com.pelvito.checkengine.core.ui.UiText;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Go back to the last good launch: switch off mods that are new since then, put back the
 * versions that worked (from Check Engine's kept copies, or by turning a switched-off jar
 * back on) and undo config changes. What was done is recorded in {@link #FILE}, and
 * {@link #putBack} reverses it from that record.
 */
public final class GoBack {

    /**
     * One mod to put back: its name, the old file that worked, and the newer file to turn
     * off (null when the mod was removed).
     */
    public record Restore(String name, String oldJar, String newJar) {}

    /**
     * What Go back would do, to show before it runs. {@code notKept} are mods whose old
     * version cannot be put back; {@code since} is the time of the last good launch;
     * {@code jarNames} maps new jars to their display names, and the shorter constructor
     * leaves it empty.
     */
    public record Plan(
            List<String> turnOff, List<Restore> restore, List<String> notKept,
            List<ConfigCheckpoint.Change> configs, String note, String since,
            Map<String, String> jarNames) {

        public Plan(List<String> turnOff, List<Restore> restore, List<String> notKept,
                    List<ConfigCheckpoint.Change> configs, String note, String since) {
            this(turnOff, restore, notKept, configs, note, since, Map.of());
        }

        /** The mod's display name when one was read, else the jar's name. */
        public String nameOf(String jar) {
            // jarNames may be null when the full constructor is given null.
            String n = jarNames == null ? null : jarNames.get(jar);
            return n != null && !n.isBlank() ? n : jar;
        }

        /** True when there is any mod to turn off or put back. */
        public boolean hasMods() {
            return !turnOff.isEmpty() || !restore.isEmpty();
        }

        /** {@link #lastWorked} without its "Last worked: " prefix, or null. */
        public String lastWorkedShort() {
            String s = lastWorked();
            // This cannot fail: a non-null lastWorked always starts with the prefix.
            return s == null ? null : s.substring("Last worked: ".length());
        }

        /** "Last worked: <when>", or null when there was no good launch. */
        public String lastWorked() {
            if (since == null) {
                return null;
            }
            try {
                // since is expected as an ISO local date-time. The year and seconds are left out
                // of what is shown.
                return "Last worked: "
                        + java.time.LocalDateTime.parse(since).format(
                        java.time.format.DateTimeFormatter.ofPattern("d MMM HH:mm", java.util.Locale.ENGLISH));
            } catch (RuntimeException ex) {
                // Not a parsable time: show it as stored.
                return "Last worked: " + since.replace('T', ' ');
            }
        }

        /** True when there is literally nothing to do. */
        public boolean isEmpty() {
            return turnOff.isEmpty() && restore.isEmpty() && configs.isEmpty();
        }

        /** The plan in a sentence. */
        public String summary() {
            List<String> parts = new ArrayList<>();
            if (!turnOff.isEmpty()) {
                parts.add("turn off " + count(turnOff.size(), "new mod"));
            }
            // A restore with no new jar is a mod that was removed, not one that was updated.
            long updated = restore.stream().filter(r -> r.newJar() != null).count();
            long removed = restore.size() - updated;
            if (updated > 0) {
                parts.add("switch " + count((int) updated, "mod") + " back to the version"
                        + (updated == 1 ? "" : "s") + " that worked");
            }
            if (removed > 0) {
                parts.add("put back " + count((int) removed, "removed mod"));
            }
            long added = configs.stream()
                    .filter(c -> c.kind() == ConfigCheckpoint.Kind.ADDED).count();
            // CHANGED and REMOVED configs are both put back. Only ADDED ones are moved away.
            if (configs.size() > added) {
                parts.add("put back " + count((int) (configs.size() - added), "config file"));
            }
            if (added > 0) {
                parts.add("move away " + count((int) added, "new config file"));
            }
            if (parts.isEmpty()) {
                return "Nothing to go back to.";
            }
            String s = String.join(", ", parts);
            // parts is not empty here, so s has a first character.
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }

        /** The plan as lines, one per change. */
        public List<String> lines() {
            List<String> out = new ArrayList<>();
            for (String j : turnOff) {
                out.add("Turn off " + nameOf(j));
            }
            for (Restore r : restore) {
                out.add(r.newJar() != null
                        ? "Switch " + r.name() + " back to the version that worked (" + r.oldJar() + ")"
                        : "Put back " + r.name() + " (" + r.oldJar() + ")");
            }
            for (String n : notKept) {
                out.add(n + ": old version not kept, can't put it back");
            }
            for (ConfigCheckpoint.Change c : configs) {
                String verb = switch (c.kind()) {
                    case CHANGED -> "Put back " + c.path();
                    case REMOVED -> "Bring back " + c.path();
                    case ADDED -> "Move away " + c.path() + " (new since it worked)";
                };
                out.add(verb);
            }
            return out;
        }
    }

    /** The record of what Go back did, read by Put it back. */
    public static final String FILE = "go-back.properties";
    /**
     * Old jars that could not be put in yet because a file of that name was still in mods,
     * one per line; {@link #applyPending} puts them in later.
     */
    static final String PENDING_FILE = "go-back-pending.txt";
    /** The {@code FILE} key prefix carrying one placed file's expected SHA-256 (key is the file name). */
    private static final String HASH = "placed.";

    /** Folder in the Check Engine folder that Put it back moves placed old jars into. */
    public static final String KEPT_OLD = "kept-old-versions";

    private GoBack() {
    }

    /**
     * Work out what to do, without changing anything. Without a last good launch or a mods
     * folder the plan is empty.
     */
    public static Plan plan(Path gameDir, Path checkEngineFolder) throws IOException {
        Path mods = gameDir.resolve("mods");
        PackSnapshot last = PackSnapshot.load(checkEngineFolder);
        String note = KeptJars.note(checkEngineFolder);
        if (last == null || !Files.isDirectory(mods)) {
            // Even an empty plan carries the note, and the time of the last good launch when there
            // is one.
            return new Plan(List.of(), List.of(), List.of(), List.of(), note, last == null ? null : last.time());
        }

        List<String> turnOff = UndoNewMods.plan(mods, checkEngineFolder);

        Map<String, ModJar> jars = StripMine.readJars(mods, List.of());
        // The current mods are snapshotted with the last launch's Minecraft and loader versions,
        // so the comparison reflects the jars themselves.
        PackSnapshot now = PackSnapshot.of(new ArrayList<>(jars.values()),
                new ScanOptions(Side.CLIENT, last.minecraft(), last.loader(), java.util.Set.of()));

        List<Restore> restore = new ArrayList<>();
        List<String> notKept = new ArrayList<>();
        java.util.Set<String> seenOld = new java.util.LinkedHashSet<>();
        // Only updated and removed mods are considered here. Mods added since the last good launch
        // are covered by UndoNewMods.plan above.
        for (Changes.Change c : last.changesTo(now).changes()) {
            if (c.type() != Changes.Type.UPDATED && c.type() != Changes.Type.REMOVED) {
                continue;
            }
            PackSnapshot.Entry old = last.mods().get(c.id());
            // Check Engine itself is never put back, by id or by file name.
            if (old == null || c.id().equals("checkengine")
                    || old.file().toLowerCase(java.util.Locale.ROOT).startsWith("checkengine")) {
                continue;
            }
            // Another id claiming an old file already handled.
            if (!seenOld.add(old.file())) {
                continue;
            }

            // An update under the same file name whose bytes match the kept copy is no change.
            String newJar = c.type() == Changes.Type.UPDATED ? c.file() : null;
            // This applies only when the update kept the old file name. A different name is always
            // a real change.
            if (old.file().equals(newJar)
                    && unchanged(checkEngineFolder, mods.resolve(newJar),
                    old.version(), c.to())) {
                continue;
            }
            // Without a kept copy only a removed mod whose .disabled file is still there can
            // come back; anything else is reported as not kept.
            if (KeptJars.usable(checkEngineFolder, old.file()) == null
                    && (newJar != null
                    || !java.nio.file.Files.isRegularFile(mods.resolve(old.file() + ".disabled")))) {
                notKept.add(old.name() + " " + old.version());
                continue;
            }
            restore.add(new Restore(old.name(), old.file(), newJar));
        }

        List<ConfigCheckpoint.Change> configs = ConfigCheckpoint.changes(gameDir, checkEngineFolder);
        // Display names of the new mods, read from their own jars.
        Map<String, String> names = new java.util.HashMap<>();
        for (String j : turnOff) {
            ModJar jar = jars.get(j);
            String n = jar == null || jar.mods().isEmpty()
                    ? null : jar.mods().get(0).displayName();
            // Display names containing "$" are skipped, and nameOf then shows the jar name.
            if (n != null && !n.isBlank() && !n.contains("$")) {
                names.put(j, n.strip());
            }
        }
        // Map.copyOf takes no null keys or values. The loop above only adds non-null, non-blank
        // names.
        return new Plan(turnOff, restore, notKept, configs, note, last.time(), Map.copyOf(names));
    }

    /**
     * Is this jar the same as the kept copy of that name? Versions with an unresolved
     * {@code ${...}} placeholder count as unchanged; otherwise the bytes decide.
     */
    private static boolean unchanged(Path checkEngineFolder, Path live, String oldVersion, String newVersion) {
        // String.valueOf turns a null version into "null", so a missing version never counts as a
        // placeholder.
        if (String.valueOf(oldVersion).contains("${") || String.valueOf(newVersion).contains("${")) {
            return true; // an unresolved version placeholder
        }
        Path a = KeptJars.usable(checkEngineFolder, live.getFileName().toString());
        try {
            // isSameFile catches a jar hard-linked from the kept copy by putIn without reading it.
            // The size check avoids a full byte comparison when sizes differ.
            return a != null && Files.isRegularFile(live)
                    && (Files.isSameFile(a, live)
                    || Files.size(a) == Files.size(live) && Files.mismatch(a, live) == -1);
        } catch (IOException e) {
            return false;
        }
    }

    /** Carry out the plan, putting configs back now. Returns the jars that could not be switched off yet. */
    public static List<String> apply(Path gameDir, Path checkEngineFolder, Plan plan) throws IOException {
        return apply(gameDir, checkEngineFolder, plan, true, false);
    }

    /**
     * Carry out the plan.
     *
     * @param configs whether to put configs back as well
     * @param configsLater leave the config restore to {@link #applyPendingConfigs} instead of
     *     doing it now
     * @return the jars that could not be switched off yet
     */
    public static List<String> apply(Path gameDir, Path checkEngineFolder, Plan plan,
                                     boolean configs, boolean configsLater)
            throws IOException {
        Path mods = gameDir.resolve("mods");
        List<String> off = new ArrayList<>(plan.turnOff());
        for (Restore r : plan.restore()) {
            // A new jar that is already in turnOff is listed only once.
            if (r.newJar() != null && !off.contains(r.newJar())) {
                off.add(r.newJar());
            }
        }
        // A removed mod that is only switched off comes back by renaming; the rest come from
        // their kept copies.
        List<String> putIn = new ArrayList<>();
        List<String> on = new ArrayList<>();
        for (Restore r : plan.restore()) {
            // Turned back on by renaming only when the .disabled file exists and nothing holds the
            // live name. Otherwise the kept copy is used, and with neither the mod is left out.
            boolean switchedOff = r.newJar() == null && Files.isRegularFile(mods.resolve(r.oldJar() + ".disabled"))
                    && !Files.exists(mods.resolve(r.oldJar()));
            if (switchedOff) {
                on.add(r.oldJar());
            } else if (KeptJars.usable(checkEngineFolder, r.oldJar()) != null) {
                putIn.add(r.oldJar());
            }
        }
        Properties earlier = load(checkEngineFolder.resolve(FILE));
        boolean earlierConfigs = earlier != null && earlier.getProperty("configs") != null;
        // A second Go back keeps the configs set aside by the first instead of setting them aside
        // again, so the first run's originals are not overwritten; the earlierConfigs block below
        // carries those keys over.
        boolean withConfigs = configs && !plan.configs().isEmpty() && !earlierConfigs;
        Path undo = withConfigs ? ConfigCheckpoint.undoFolder(checkEngineFolder) : null;
        Properties p = new Properties();
        p.setProperty("time", java.time.LocalDateTime.now().withNano(0).toString());
        // Lists from an earlier run are kept, with this run's names added.
        p.setProperty("off", joined(earlier, "off", off));
        p.setProperty("in", joined(earlier, "in", putIn));
        p.setProperty("on", joined(earlier, "on", on));
        if (earlier != null) {
            for (String k : earlier.stringPropertyNames()) {
                if (k.startsWith(HASH)) {
                    p.setProperty(k, earlier.getProperty(k));
                }
            }
        }
        for (String f : putIn) {
            Path kept = KeptJars.usable(checkEngineFolder, f);
            if (kept != null) {
                // The hash is of the kept copy as placed. putBack moves a jar out of mods only
                // while it still has this hash.
                p.setProperty(HASH + f, sha256(kept));
            }
        }
        if (earlierConfigs) {
            // Configs set aside by an earlier run are kept as recorded.
            for (String k : List.of("configs", "added_configs", "configs_pending")) {
                if (earlier.getProperty(k) != null) {
                    p.setProperty(k, earlier.getProperty(k));
                }
            }
        }
        if (undo != null) {
            // Stored relative to the game folder with forward slashes, so inside() resolves it the
            // same way on any OS and refuses paths outside the game folder.
            p.setProperty("configs", gameDir.relativize(undo).toString().replace('\\', '/'));
            // Configs of kind REMOVED are the files Go back brings back, so putBack has to move
            // them aside again. They are stored relative to the game folder and joined with "|".
            p.setProperty("added_configs", String.join("|",
                    plan.configs().stream().filter(c -> c.kind() == ConfigCheckpoint.Kind.REMOVED)
                            .map(ConfigCheckpoint.Change::path).toList()));
            // With this flag set, ConfigCheckpoint.restore is not called here. Only
            // applyPendingConfigs runs it, and it clears the flag afterwards.
            if (configsLater) {
                p.setProperty("configs_pending", "true");
            }
        }
        // The record is written before anything on disk is moved.
        store(checkEngineFolder.resolve(FILE), p);
        GoodLaunch.discardPending(checkEngineFolder);
        List<String> locked = StripMine.switchOff(mods, off);
        // Old jars whose name is still taken in mods, left for applyPending.
        List<String> later = new ArrayList<>();
        for (String f : on) {
            StripMine.rename(mods.resolve(f + ".disabled"), mods.resolve(f));
        }
        for (String f : putIn) {
            Path kept = KeptJars.usable(checkEngineFolder, f);
            if (kept == null) {
                continue;
            }
            // The name can still be taken, for example by a new jar of the same name that
            // switchOff could not move. The old jar is then not placed over it, and is queued for
            // applyPending.
            if (Files.exists(mods.resolve(f))) {
                later.add(f);
            } else {
                putIn(kept, mods.resolve(f));
            }
        }
        if (!later.isEmpty()) {
            Files.createDirectories(checkEngineFolder);
            Files.write(checkEngineFolder.resolve(PENDING_FILE), later, StandardCharsets.UTF_8);
        }
        if (undo != null && !configsLater) {
            ConfigCheckpoint.restore(gameDir, checkEngineFolder, undo);
        }
        return locked;
    }

    /** The earlier record's list under {@code key} with this run's names added, without duplicates, {@code |}-joined. */
    private static String joined(Properties earlier, String key, List<String> now) {
        java.util.Set<String> all = new java.util.LinkedHashSet<>(
                earlier == null ? List.of() : split(earlier.getProperty(key)));
        all.addAll(now);
        return String.join("|", all);
    }

    /** True when {@code plan} would do something the recorded Go back has not already done. */
    public static boolean newSince(Path checkEngineFolder, Plan plan) {
        // An empty plan never counts as new.
        if (plan == null || plan.isEmpty()) {
            return false;
        }
        Properties p = load(checkEngineFolder.resolve(FILE));
        if (p == null) {
            return true;
        }
        java.util.Set<String> off = new java.util.HashSet<>(split(p.getProperty("off")));
        // Put in from a kept copy or turned back on: either counts as put back.
        java.util.Set<String> back = new java.util.HashSet<>(split(p.getProperty("in")));
        back.addAll(split(p.getProperty("on")));
        for (String j : plan.turnOff()) {
            if (!off.contains(j)) {
                return true;
            }
        }
        for (Restore r : plan.restore()) {
            // A restore counts as new when its old jar is not recorded as put back, or its new jar
            // is not recorded as switched off.
            if (!back.contains(r.oldJar())
                    || r.newJar() != null && !off.contains(r.newJar())) {
                return true;
            }
        }
        // New configs count only when no earlier Go back set configs aside.
        return !plan.configs().isEmpty() && p.getProperty("configs") == null;
    }

    /** True when the recorded Go back put old jars in or turned mods back on, so Put it back turns mods off. */
    public static boolean putBackTurnsOff(Path checkEngineFolder) {
        Properties p = load(checkEngineFolder.resolve(FILE));
        return p != null && (!split(p.getProperty("in")).isEmpty() || !split(p.getProperty("on")).isEmpty());
    }

    /** Writes the record through a .tmp file and an atomic move. */
    static void store(Path file, Properties p) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            PropertiesFile.store(p, out, "Check Engine: what Go back did (Put it back undoes it)");
        }
        // The .tmp file sits next to the record so the atomic move stays on one file system.
        // Readers see either the old record or the new one, never a partly written one.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Puts the kept jar at {@code target}: a hard link, else a copy moved into place. */
    private static void putIn(Path kept, Path target) throws IOException {
        try {
            // createLink takes the new link first and the existing file second.
            Files.createLink(target, kept); // the copy stays under its old name either way
        } catch (IOException | UnsupportedOperationException e) {
            // Used where links fail or are not supported. The copy goes to a .part file and is
            // moved into place atomically, so mods never holds a half-written jar under its real
            // name.
            Path part = target.resolveSibling(target.getFileName() + ".part");
            Files.copy(kept, part, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Files.move(part, target, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /**
     * Finishes what {@link #apply} left for later: deferred configs, and old jars whose name
     * was still taken in mods. Jars whose name is still taken stay on the list; errors are
     * ignored.
     */
    public static void applyPending(Path modsFolder, Path checkEngineFolder) {
        // The game folder is taken to be the parent of mods, matching gameDir.resolve("mods") in
        // apply.
        applyPendingConfigs(modsFolder.getParent(), checkEngineFolder);
        Path file = checkEngineFolder.resolve(PENDING_FILE);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            List<String> still = new ArrayList<>();
            for (String f : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (f.isBlank()) {
                    continue;
                }
                Path kept = KeptJars.usable(checkEngineFolder, f);
                if (kept == null) { // kept copy gone: nothing to put in
                    continue;
                }
                if (Files.exists(modsFolder.resolve(f))) {
                    still.add(f);
                } else {
                    putIn(kept, modsFolder.resolve(f));
                }
            }
            if (still.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                // Only the names still blocked are written back. Names whose kept copy has gone
                // are dropped.
                Files.write(file, still, StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
            // The list stays for the next run.
        }
    }

    /** Puts configs back when the recorded Go back left that for later. */
    public static void applyPendingConfigs(Path gameDir, Path checkEngineFolder) {
        Path file = checkEngineFolder.resolve(FILE);
        Properties p = load(file);
        // Only the exact value "true" counts as pending.
        if (p == null || !"true".equals(p.getProperty("configs_pending"))) {
            return;
        }
        try {
            // When the recorded path is missing or outside the game folder, nothing is restored
            // but the flag is still cleared.
            Path undo = inside(gameDir, p.getProperty("configs"));
            if (undo != null) {
                ConfigCheckpoint.restore(gameDir, checkEngineFolder, undo);
            }
            p.remove("configs_pending");
            store(file, p);
        } catch (IOException | RuntimeException ignored) {
            // configs_pending stays set, so the next run retries.
            return;
        }
    }

    /** The go back record, or null. */
    private static Properties load(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties p = new Properties();
        try (java.io.Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
            return p;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** {@code dir/name}, or null when {@code name} is empty, is {@code dir} itself, or would step outside {@code dir}. */
    static Path inside(Path dir, String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        Path base = dir.toAbsolutePath().normalize();
        Path p = base.resolve(name).normalize();
        // For example, dir "g" with name "../x" normalizes outside g and gives null. Name "."
        // normalizes to g itself and also gives null.
        return p.startsWith(base) && !p.equals(base) ? p : null;
    }

    /** Has Go back run, and so is {@link #putBack} worth offering? */
    public static boolean done(Path checkEngineFolder) {
        return Files.isRegularFile(checkEngineFolder.resolve(FILE));
    }

    /** What Put it back would do, in a sentence, or null when there is nothing or no readable record. */
    public static String undoSummary(Path checkEngineFolder) {
        Properties p = new Properties();
        // A missing record makes this throw, so the method returns null.
        try (java.io.Reader in = Files.newBufferedReader(checkEngineFolder.resolve(FILE), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        // Jars Go back switched off are the ones Put it back switches on, so "on" counts the "off"
        // list. Jars put in or turned back on are counted together as "old".
        int on = split(p.getProperty("off")).size();
        int old = split(p.getProperty("in")).size() + split(p.getProperty("on")).size();
        if (on > 0) {
            parts.add("switch " + count(on, "mod") + " back on");
        }
        if (old > 0) {
            parts.add("switch off the " + count(old, "mod") + " Go back brought back");
        }
        if (p.getProperty("configs") != null) {
            parts.add("put back your configs");
        }
        if (parts.isEmpty()) {
            return null;
        }
        String s = String.join(", ", parts);
        return Character.toUpperCase(s.charAt(0)) + s.substring(1)
                + " (Go back ran " + UiText.date(p.getProperty("time", "?")) + ")";
    }

    /**
     * Undo the recorded Go back. What could not be undone stays in the record for another
     * press. Returns a line for each thing done.
     */
    public static List<String> putBack(Path gameDir, Path checkEngineFolder) throws IOException {
        Path mods = gameDir.resolve("mods");
        Path file = checkEngineFolder.resolve(FILE);
        Properties p = load(file);
        if (p == null) {
            return List.of();
        }
        GoodLaunch.changedOnDisk(checkEngineFolder);
        List<String> out = new ArrayList<>();
        // Dropping the pending list first stops applyPending from putting old jars into mods after
        // they have been put back.
        Files.deleteIfExists(checkEngineFolder.resolve(PENDING_FILE));
        List<String> off = names(mods, p.getProperty("off"));
        StripMine.removePending(mods, off);
        List<String> leftIn = new ArrayList<>();
        List<String> leftOn = new ArrayList<>();
        List<String> leftOff = new ArrayList<>();

        // Old jars put in: moved to the kept copies when their hash was recorded, else turned off.
        for (String f : names(mods, p.getProperty("in"))) {
            // Without a recorded hash, the jar cannot be shown to be the one Go back placed, so it
            // is only turned off and not moved.
            String hash = p.getProperty(HASH + f);
            boolean done = hash == null
                    ? offAgain(mods, checkEngineFolder, f, "Turned off the old " + f, out)
                    : putAway(mods, checkEngineFolder, f, hash, out);
            if (!done) {
                leftIn.add(f);
            }
        }
        // Jars turned back on: turned off again.
        for (String f : names(mods, p.getProperty("on"))) {
            if (offAgain(mods, checkEngineFolder, f, "Turned " + f + " off again", out)) {
                continue;
            }
            leftOn.add(f);
        }
        // Jars switched off: back on, unless a different file now has that name.
        for (String f : off) {
            Path offJar = mods.resolve(f + ".disabled");
            Path live = mods.resolve(f);
            try {
                // When there is no .disabled file, there is nothing to turn back on, so the jar
                // counts as done.
                if (!Files.isRegularFile(offJar)) {
                    continue;
                } else if (!Files.exists(live)) {
                    Files.move(offJar, live);
                    out.add("Turned " + f + " back on");
                } else if (!same(offJar, live)) {
                    leftOff.add(f);
                }
            } catch (IOException e) {
                leftOff.add(f);
            }
        }
        // Configs: files Go back brought back and current versions of the restored files are
        // moved aside, then the set-aside originals are moved home one by one.
        boolean configsLeft = false;
        Path undo = inside(gameDir, p.getProperty("configs"));
        // While configs_pending is set, restore has not run for this record, so there is nothing
        // of it to undo.
        if (undo != null && !"true".equals(p.getProperty("configs_pending"))) {
            // Files being replaced go to a sibling of the undo folder named with
            // "-before-put-back", so nothing is overwritten.
            Path replaced = ConfigCheckpoint.undoFolder(checkEngineFolder)
                    .resolveSibling(ConfigCheckpoint.undoFolder(checkEngineFolder).getFileName()
                            + "-before-put-back");
            for (String c : split(p.getProperty("added_configs"))) {
                Path live = inside(gameDir, c);
                if (live != null && Files.isRegularFile(live)) {
                    moveAside(live, replaced.resolve(c));
                }
            }
            if (Files.isDirectory(undo)) {
                try (Stream<Path> s = Files.walk(undo)) {
                    // The list is collected before any moves, so moving files does not disturb the
                    // walk.
                    for (Path f : s.filter(Files::isRegularFile).toList()) {
                        // Forward slashes keep the relative path in the same form as the recorded
                        // config paths.
                        String rel = undo.relativize(f).toString().replace('\\', '/');
                        Path live = inside(gameDir, rel);
                        if (live == null) {
                            continue;
                        }
                        try {
                            if (Files.isRegularFile(live)) {
                                moveAside(live, replaced.resolve(rel));
                            }
                            Files.createDirectories(live.getParent());
                            Files.move(f, live);
                            out.add("Put back your " + rel);
                        } catch (IOException e) {
                            // Files already moved have left the undo folder. Keeping "configs" in
                            // the record lets the next press retry only the rest.
                            configsLeft = true;
                        }
                    }
                }
            }
        }

        // Keep in the record what could not be undone.
        // When everything is undone, the record is deleted, so done() turns false.
        if (leftIn.isEmpty() && leftOn.isEmpty() && leftOff.isEmpty() && !configsLeft) {
            Files.deleteIfExists(file);
        } else {
            p.setProperty("in", String.join("|", leftIn));
            p.setProperty("on", String.join("|", leftOn));
            p.setProperty("off", String.join("|", leftOff));
            // Once the configs are fully back, the key is dropped, so a later Go back may set
            // configs aside again.
            if (!configsLeft) {
                p.remove("configs");
            }
            store(file, p);
        }
        return out;
    }

    /**
     * Turns {@code f} off again: renamed to .disabled, deleted when that file or the kept copy
     * already has the same bytes, else moved to a free .go-back-N.disabled name. False when a
     * move failed.
     */
    private static boolean offAgain(Path mods, Path checkEngineFolder, String f, String said, List<String> out) {
        Path jar = mods.resolve(f);
        Path disabled = mods.resolve(f + ".disabled");
        try {
            // A jar that is already gone counts as done.
            if (!Files.isRegularFile(jar)) {
                return true;
            } else if (!Files.exists(disabled)) {
                Files.move(jar, disabled);
            } else if (same(jar, disabled) || keptCopy(checkEngineFolder, f, jar)) {
                Files.delete(jar);
            } else {
                // The .disabled name holds a different file, so both are kept.
                Files.move(jar, unique(mods, f));
            }
            out.add(said);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Moves an old jar Go back placed into {@link #KEPT_OLD}, but only while it still has the
     * hash it was placed with. A different file already there under that name is kept beside
     * it as {@code .go-back-N}.
     */
    private static boolean putAway(Path mods, Path checkEngineFolder, String f, String hash, List<String> out) {
        Path jar = mods.resolve(f);
        try {
            if (!Files.isRegularFile(jar)) {
                return true;
            } else if (!hash.equals(sha256(jar))) {
                return false; // not the file Go back placed
            }
            Path store = checkEngineFolder.resolve(KEPT_OLD);
            Path to = store.resolve(f);
            Files.createDirectories(store);
            if (!Files.exists(to)) {
                Files.move(jar, to);
                out.add("Moved the old " + f + " to Check Engine's kept copies");
            } else if (same(to, jar)) {
                Files.delete(jar);
                out.add("Moved the old " + f + " to Check Engine's kept copies");
            } else {
                // The loop picks the first free suffix: .go-back-1, then 2, and so on.
                Path both = store.resolve(f + ".go-back-1");
                for (int i = 2; Files.exists(both); i++) {
                    both = store.resolve(f + ".go-back-" + i);
                }
                Files.move(jar, both);
                out.add("Moved the old " + f + " to Check Engine's kept copies as " + both.getFileName()
                        + ": a different file of that name was already there, both are kept");
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A file's SHA-256 as lowercase hex. */
    static String sha256(Path file) throws IOException {
        try (java.io.InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            // read returns -1 at the end of the stream. It returns 0 only for an empty buffer,
            // which this one never is.
            for (int n; (n = in.read(b)) > 0;) {
                md.update(b, 0, n);
            }
            return java.util.HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e); // every JVM has SHA-256
        }
    }

    /** Whether the kept copy of {@code f} has the same bytes as {@code jar}. A missing kept copy is never a match. */
    private static boolean keptCopy(Path checkEngineFolder, String f, Path jar) throws IOException {
        Path kept = KeptJars.usable(checkEngineFolder, f);
        return kept != null && same(kept, jar);
    }

    /** The same file, or the same size and bytes. */
    static boolean same(Path a, Path b) throws IOException {
        // && binds tighter than ||, so isSameFile alone is enough, and the size check comes before
        // the byte comparison.
        return Files.isSameFile(a, b) || Files.size(a) == Files.size(b) && Files.mismatch(a, b) == -1;
    }

    /** The first free {@code f.go-back-N.disabled} in mods. */
    private static Path unique(Path mods, String f) {
        // The loop has no upper bound. It stops at the first N with no file of that name.
        for (int i = 1;; i++) {
            Path p = mods.resolve(f + ".go-back-" + i + ".disabled");
            if (!Files.exists(p)) {
                return p;
            }
        }
    }

    /** Moves {@code live} to {@code aside}, or to {@code aside.2}, {@code aside.3}... when that is taken. */
    private static void moveAside(Path live, Path aside) throws IOException {
        Files.createDirectories(aside.getParent());
        Path to = aside;
        // The first retry is aside.2, so the plain name counts as the first slot.
        for (int i = 2; Files.exists(to); i++) {
            to = aside.resolveSibling(aside.getFileName() + "." + i);
        }
        Files.move(live, to);
    }

    /** The recorded names that name a file directly in {@code mods}. */
    private static List<String> names(Path mods, String s) {
        // Names with a path separator, or ones that resolve outside mods, are dropped, so the
        // record can only touch files directly in mods.
        return split(s).stream().filter(n -> inside(mods, n) != null
                && !n.contains("/") && !n.contains("\\")).toList();
    }

    private static List<String> split(String s) {
        // The pipe is escaped because split takes a regex. Trailing empty entries are dropped, and
        // a blank or null value gives an empty list.
        return s == null || s.isBlank() ? List.of() : Arrays.asList(s.split("\\|"));
    }

    /**
     * The plural adds an "s": 1 gives "1 mod" and 2 gives "2 mods".
     */
    private static String count(int n, String what) {
        return n + " " + what + (n == 1 ? "" : "s");
    }

}
