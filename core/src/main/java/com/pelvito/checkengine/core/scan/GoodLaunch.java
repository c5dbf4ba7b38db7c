package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.crash.CrashDoctor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A launch counts as good once it reached the title screen, its session ended
 * normally, it left no newer crash files and the instance didn't change on disk
 * meanwhile. Then its pending copies become the last good ones.
 */
public final class GoodLaunch {
    public static final String PENDING = "pending-good-launch";
    public static final String CRASHED = "crashed-launch.properties";
    public static final String UNFINISHED = "unfinished-launch.properties";
    /** Marker written when the game reaches the title screen. */
    public static final String TITLE = "title-reached.txt";
    public static final String SESSION_END = "session-end.txt";
    public static final String CHANGED = "changed-on-disk.txt";

    private GoodLaunch() { }

    public static Path pending(Path checkEngineFolder) {
        return checkEngineFolder.resolve(PENDING);
    }

    /** Notes that the game reached the title screen. */
    public static void reachedTitle(Path checkEngineFolder) throws IOException {
        Files.createDirectories(checkEngineFolder);
        // Local time as text, unlike the millisecond stamps in the other markers.
        Files.writeString(checkEngineFolder.resolve(TITLE),
            LocalDateTime.now().withNano(0).toString());
    }

    /** Notes that the game session ended normally. */
    public static void sessionEnded(Path checkEngineFolder) {
        try {
            // Milliseconds, compared with the launch stamp in settle().
            Files.writeString(checkEngineFolder.resolve(SESSION_END),
                Long.toString(System.currentTimeMillis()));
        } catch (IOException | RuntimeException ignored) {
            // Without the marker the launch counts as unfinished.
        }
    }

    /**
     * Saves the pending copies of this launch: configs, kept mod jars and the
     * pack snapshot, stamped with the current time. Returns the note from keeping the jars.
     */
    public static String save(Path gameDir, Path checkEngineFolder,
                              PackSnapshot snapshot) throws IOException {
        // One stamp for the whole launch: written into the snapshot and set as its modified time.
        long title = System.currentTimeMillis();
        Path pending = pending(checkEngineFolder);
        clear(pending); // Drop whatever an earlier launch left pending.
        // Snapshot of the configs at the title screen.
        ConfigCheckpoint.save(gameDir, checkEngineFolder, pending);
        String note = KeptJars.keep(gameDir.resolve("mods"), checkEngineFolder, pending);
        snapshot.save(pending, "last-good-launch.properties", title);
        Files.setLastModifiedTime(pending.resolve("last-good-launch.properties"),
            FileTime.fromMillis(title));
        return note;
    }

    /** Promotes the pending launch to the last good one, or records why it can't be. */
    public static Result settle(Path gameDir, Path checkEngineFolder) {
        Path pending = pending(checkEngineFolder);
        Path snapshot = pending.resolve("last-good-launch.properties");
        // Read before the marker is deleted below.
        long changed = changedAt(checkEngineFolder);
        if (!Files.isRegularFile(snapshot)) {
            // The change marker only counts for one launch, so it goes either way.
            forgetChange(checkEngineFolder);
            return Result.NOTHING; // no pending launch recorded
        }
        try {
            long saved = PackSnapshot.startedAt(snapshot);
            forgetChange(checkEngineFolder);

            // An absent marker reads as -1 and never blocks. A change in the same millisecond as
            // the save does block.
            if (changed >= saved) {
                // The instance changed on disk after this launch was saved,
                // so it can't count as good.
                clear(pending);
                return Result.CHANGED_ON_DISK;
            }

            // Crash files written at or after the launch mean it crashed.
            boolean crashed = CrashDoctor.crashFiles(gameDir).stream()
                .anyMatch(f -> modified(f) >= saved);
            if (crashed) {
                // The snapshot is moved out before clearing, so it remains as the record of this
                // launch. Only the latest one is kept.
                Files.move(snapshot, checkEngineFolder.resolve(CRASHED),
                    StandardCopyOption.REPLACE_EXISTING);
                clear(pending);
                return Result.CRASHED;
            }

            long end = sessionEnd(checkEngineFolder);
            // A missing or unreadable marker reads as -1. A marker from an earlier session is
            // older than saved. Crashes are checked first, so a launch with crash files and no end
            // marker is CRASHED.
            if (end < saved) {
                // No session-end marker since the launch: it didn't end normally.
                Files.move(snapshot, checkEngineFolder.resolve(UNFINISHED),
                    StandardCopyOption.REPLACE_EXISTING);
                clear(pending);
                return Result.UNFINISHED;
            }

            // The configs, then the kept jars become the last good ones.
            ConfigCheckpoint.promote(pending, checkEngineFolder);
            ConfigCheckpoint.refresh(gameDir, checkEngineFolder, saved, end);
            KeptJars.promote(pending, checkEngineFolder);

            // Moved last, so the last-good snapshot is replaced only after configs and jars were
            // promoted. If a step throws, the old one stays and the result is NOTHING.
            Files.move(snapshot, checkEngineFolder.resolve("last-good-launch.properties"),
                StandardCopyOption.REPLACE_EXISTING);
            clear(pending);
            return Result.WORKED;
        } catch (IOException | RuntimeException e) {
            return Result.NOTHING;
        }
    }

    private static long sessionEnd(Path checkEngineFolder) {
        try {
            return Long.parseLong(Files.readString(checkEngineFolder.resolve(SESSION_END)).strip());
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Drops the pending launch and keeps it from being promoted. */
    public static void discardPending(Path checkEngineFolder) throws IOException {
        // Writing the change marker also clears pending. A later settle() therefore finds no
        // snapshot, and changedSince() reports the change.
        changedOnDisk(checkEngineFolder);
    }

    /**
     * Notes that the instance changed on disk and clears the pending launch,
     * so it isn't promoted.
     */
    public static void changedOnDisk(Path checkEngineFolder) {
        try {
            Files.createDirectories(checkEngineFolder);
            // Written before clearing, so if the clear fails, a surviving snapshot still fails the
            // changed >= saved test.
            Files.writeString(checkEngineFolder.resolve(CHANGED),
                Long.toString(System.currentTimeMillis()));
            clear(pending(checkEngineFolder));
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /** Whether the instance changed on disk at or after the given time; false without a readable marker. */
    public static boolean changedSince(Path checkEngineFolder, long sinceMillis) {
        long at = changedAt(checkEngineFolder);
        // Guards against a missing marker when sinceMillis is negative.
        return at >= 0 && at >= sinceMillis;
    }

    /** -1 when the marker is absent or unreadable, the change time in millis otherwise. */
    private static long changedAt(Path checkEngineFolder) {
        try {
            return Long.parseLong(Files.readString(checkEngineFolder.resolve(CHANGED)).strip());
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Deletes the change marker. */
    private static void forgetChange(Path checkEngineFolder) {
        // A leftover marker is harmless for the next launch, which is saved later and so has a
        // newer stamp.
        try {
            Files.deleteIfExists(checkEngineFolder.resolve(CHANGED));
        } catch (IOException ignored) {
        }
    }

    public enum Result { NOTHING, WORKED, CRASHED, UNFINISHED, CHANGED_ON_DISK }

    /** Deletes the pending folder and everything in it. */
    static void clear(Path pending) throws IOException {
        if (!Files.exists(pending)) return;
        try (Stream<Path> s = Files.walk(pending)) {
            // Deepest paths first: a directory can only be deleted once it's empty.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }
}
