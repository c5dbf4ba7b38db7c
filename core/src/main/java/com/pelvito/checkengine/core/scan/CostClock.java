package com.pelvito.checkengine.core.scan;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Notes on how long Check Engine takes and the CPU time behind it. Two totals, kept side by side in
 * one report: time the game waited for and time that ran in the background. Each phase is named,
 * so a slow launch shows which part spent it. Phases are added up per name, also when they ran at
 * the same time on different threads, so the totals can exceed the real elapsed time.
 */
public final class CostClock implements AutoCloseable {

    public static final String FILE = "startup-cost.txt";

    private record Sum(boolean holds, long wallNanos, long cpuNanos) {
        Sum plus(Sum o) {
            // The first close for a name sets holds. A name used once as holding and once as
            // background is summed under that first kind.
            return new Sum(holds, wallNanos + o.wallNanos, cpuNanos + o.cpuNanos);
        }
    }

    private static final Map<String, Sum> SUMS = new ConcurrentHashMap<>();

    private final String name;
    private final boolean holds;
    private final long startWall = System.nanoTime();
    /**
     * This is CPU time of the current thread, so close must run on the creating thread, as with
     * try-with-resources. Otherwise the difference mixes two threads' counters.
     */
    private final long startCpu = cpu();

    private CostClock(String name, boolean holds) {
        this.name = name;
        this.holds = holds;
    }

    /** A phase the game waited for; it adds to the game-waited total. */
    public static CostClock holding(String name) {
        return new CostClock(name, true);
    }

    /** A phase that ran in the background. */
    public static CostClock background(String name) {
        return new CostClock(name, false);
    }

    @Override
    public void close() {
        // merge is atomic on ConcurrentHashMap, so closes on several threads add up without losing
        // any.
        SUMS.merge(name, new Sum(holds,
                System.nanoTime() - startWall,
                cpu() - startCpu), Sum::plus);
    }

    private static long cpu() {
        try {
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            // Without thread CPU timing every CPU figure reads 0.
            return bean.isCurrentThreadCpuTimeSupported() ? bean.getCurrentThreadCpuTime() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** One line: how long the game waited, then how much ran in the background. */
    public static String summary() {
        // Only wall time goes into the summary. Nanoseconds are cut to whole milliseconds, so
        // 1,999,999 ns shows as 1 ms.
        long held = 0, background = 0;
        for (Sum s : SUMS.values()) {
            if (s.holds()) held += s.wallNanos();
            else background += s.wallNanos();
        }
        return "Check Engine's own cost: game waited "
                + StartupTimes.time(held / 1_000_000)
                + ", background " + StartupTimes.time(background / 1_000_000);
    }

    /** The summary line, then per-phase lines for each of the two totals. */
    public static String report() {
        StringBuilder sb = new StringBuilder(summary()).append("\n\n");
        sb.append("Game waited for (time, CPU time):\n");
        append(sb, true);
        sb.append("\nIn the background (time, CPU time):\n");
        append(sb, false);
        return sb.toString();
    }

    private static void append(StringBuilder sb, boolean holds) {
        // The copy sorts phases by name and takes a snapshot against concurrent closes.
        new TreeMap<>(SUMS).forEach((name, s) -> {
            if (s.holds() != holds) return;
            sb.append(String.format(Locale.ROOT, "  %-28s %s, %s%n", name,
                    StartupTimes.time(s.wallNanos() / 1_000_000),
                    StartupTimes.time(s.cpuNanos() / 1_000_000)));
        });
    }

    /** Writes the report to the check-engine folder, overwriting the last run's. Best effort. */
    public static void save(Path checkEngineFolder) {
        try {
            Files.createDirectories(checkEngineFolder);
            Files.writeString(checkEngineFolder.resolve(FILE), report(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
            // the report is extra information; never fails a scan.
        }
    }

    /** The one-line summary from the last saved report; null if none. */
    public static String lastSummary(Path checkEngineFolder) {
        try {
            // The first line is what summary() wrote. An empty file throws, and that gives null.
            return Files.readAllLines(checkEngineFolder.resolve(FILE), StandardCharsets.UTF_8).get(0);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Drops everything counted so far. */
    static void reset() {
        SUMS.clear();
    }
}
