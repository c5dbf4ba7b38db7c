package com.pelvito.checkengine.core.scan;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * How much memory this modpack wants: what the last start was measured to use, or else a guess from how many
 * mods it has.
 */
public final class RamAdvisor {

    /** Memory every pack needs before its mods, in MB. */
    static final long BASE_MB = 2048;

    /** What each mod adds to the guess, in MB. */
    static final long PER_MOD_MB = 20;

    /** The guess never asks for more than this, in MB. */
    static final long MOST_MB = 12288;

    /**
     * What the advice rests on. {@code measuredMb} is the memory in use when the last start reached the
     * title screen, 0 when none was measured; {@code systemMb} is this computer's memory, 0 when unknown;
     * {@code modCount} the mod files in the mods folder.
     */
    public record Facts(long measuredMb, long systemMb, int modCount) {}

    private RamAdvisor() {
    }

    /** The facts for this game folder, read now. */
    public static Facts facts(Path gameDir, Path modsFolder) {
        StartupTimes.Data last = StartupTimes.load(gameDir.resolve("checkengine"));
        return new Facts(last == null ? 0 : last.usedMb(), systemMb(), modCount(modsFolder));
    }

    /**
     * The memory to give the game, in MB, rounded up to whole GB. A measured start wants 2 GB of room above
     * what it used: 3000 MB measured gives 5120. Without one, 2 GB plus 20 MB a mod, at most 12 GB: 100 mods
     * give 4096, 300 give 8192.
     */
    public static long recommendedMb(Facts facts) {
        long mb = facts.measuredMb() > 0 ? facts.measuredMb() + 2048
                : Math.min(MOST_MB, BASE_MB + PER_MOD_MB * facts.modCount());
        return (mb + 1023) / 1024 * 1024;
    }

    /** Files ending in .jar; switched-off ones (.jar.disabled) don't load and don't count. */
    static int modCount(Path modsFolder) {
        if (!Files.isDirectory(modsFolder)) return 0;
        try (Stream<Path> s = Files.list(modsFolder)) {
            return (int) s.filter(p -> p.getFileName().toString().endsWith(".jar") && Files.isRegularFile(p)).count();
        } catch (IOException e) {
            return 0;
        }
    }

    /** The computer's memory in MB, or 0 when the Java in use can't tell. */
    private static long systemMb() {
        try {
            return ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os
                    ? os.getTotalMemorySize() / 1048576 : 0;
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }
}
