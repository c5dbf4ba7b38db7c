package com.pelvito.checkengine;

import com.pelvito.checkengine.core.scan.StartupTimes;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * How long this start takes, from Java starting to the first title screen, with the part that
 * passed before the mods began loading.
 */
public final class StartupTimer {

    /** When the mod was built, that is when the mods began loading; 0 until then. */
    private static long modsStart;
    private static boolean finished;

    private StartupTimer() {}

    static void start() {
        modsStart = System.currentTimeMillis();
    }

    /**
     * Records this start for the health page and the title button. A launch records once; again
     * records it even when it already has.
     */
    public static void finish(boolean again) {
        if (finished && !again) return;
        finished = true;
        // Epoch milliseconds, the same clock as modsStart.
        long jvmStart = ManagementFactory.getRuntimeMXBean().getStartTime();
        long now = System.currentTimeMillis();
        Runtime rt = Runtime.getRuntime();
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        // Without a start mark the loader's part was not measured (0).
        long loaderMs = modsStart > 0 ? Math.max(0, modsStart - jvmStart) : 0;
        try {
            StartupTimes.save(BootCheck.outputFolder(),
                    new StartupTimes.Data(now - jvmStart, loaderMs, usedMb));
        } catch (IOException | RuntimeException e) {
            CheckEngine.LOGGER.warn("Check Engine: couldn't save the start time", e);
        }
    }
}
