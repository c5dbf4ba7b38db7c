package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.crash.WorldRescue;
import com.pelvito.checkengine.core.intercept.SetupCheck;
import com.pelvito.checkengine.core.strip.GoBackPlans;
import com.pelvito.checkengine.core.strip.StripMine;
import com.pelvito.checkengine.core.strip.StripMineHelper;
import com.pelvito.checkengine.core.ui.ScreenHelp;
import com.pelvito.checkengine.core.world.SafeRemove;
import com.pelvito.checkengine.early.EarlyCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The start of a launch, whichever loader runs it. {@link #start} settles what the last launch
 * left, looks up the crash to explain and scans the pack, all off the game's thread, and writes
 * {@value #REPORT}. {@link #launchSucceeded} does the title-screen part: the launch history, and
 * the copies that become the last good launch once the game closes normally.
 */
public final class Boot {

    /** The boot scan's report, in Check Engine's folder. */
    public static final String REPORT = "boot-report.txt";

    private static final Logger LOGGER = LoggerFactory.getLogger(Boot.class);

    private final Path gameDir;
    private final Path ce;
    private final ScanOptions options;
    private final Modules modules;
    private final CompletableFuture<CrashDoctor.LastCrash> crash = new CompletableFuture<>();
    private final CompletableFuture<Report> report = new CompletableFuture<>();
    private final CompletableFuture<List<SafeRemove.WorldHit>> worlds = new CompletableFuture<>();
    private boolean succeeded;

    private Boot(Path gameDir, ScanOptions options) {
        this.gameDir = gameDir;
        this.ce = gameDir.resolve("checkengine");
        this.options = options;
        this.modules = Modules.load(gameDir);
    }

    /** Starts the work of this start on its own thread and returns at once. */
    public static Boot start(Path gameDir, ScanOptions options) {
        Boot b = new Boot(gameDir, options);
        // The explain text follows the pack's misfire switch.
        ScreenHelp.misfire(b.modules.on(Modules.Part.MISFIRE));
        // During a Find the bad mod search each launch is a round: closing the game sets up the next.
        if (StripMine.running(b.ce) != null) StripMineHelper.launch(gameDir, gameDir.resolve("mods"), b.ce);
        Thread t = new Thread(b::run, "Check Engine boot check");
        t.setDaemon(true);
        t.start();
        return b;
    }

    private void run() {
        Report r = null;
        try {
            try (CostClock c = CostClock.background("last launch")) {
                settle();
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Check Engine: couldn't settle the last launch", e);
            }
            // Settled first: whether it crashed since it worked depends on the last good launch.
            crash.complete(lookUpCrash());
            try (CostClock c = CostClock.background("scan")) {
                r = withSetup(PackScan.scan(gameDir, options));
            } catch (RuntimeException e) {
                LOGGER.warn("Check Engine: couldn't scan the modpack", e);
            }
            if (r != null) {
                try {
                    PackScan.write(r, reportFile());
                } catch (IOException e) {
                    LOGGER.warn("Check Engine: couldn't write " + REPORT, e);
                }
            }
            report.complete(r);
            worlds.complete(worldsUsing(r));
        } finally {
            // Whatever failed, nothing waits for ever: what is missing reads as nothing found.
            crash.complete(null);
            report.complete(r);
            worlds.complete(List.of());
        }
    }

    /**
     * What the last launch left: a world rescue to end, and whether it worked, which makes it the
     * last good launch and adds what changed to the journal.
     */
    private void settle() throws IOException {
        String rescue = WorldRescue.finish(ce);
        if (rescue != null) LOGGER.info("Check Engine: {}", rescue);
        PackInfo.writeExample(gameDir);
        PackSnapshot before = PackSnapshot.load(ce);
        // The configs against the checkpoint settle replaces, read only when there is a launch to settle.
        boolean pending = Files.isRegularFile(GoodLaunch.pending(ce).resolve(PackSnapshot.FILE));
        List<Changes.Change> configs = before != null && pending ? PackScan.configChanges(gameDir, ce) : List.of();
        if (GoodLaunch.settle(gameDir, ce) == GoodLaunch.Result.WORKED) {
            PackSnapshot now = PackSnapshot.load(ce);
            if (before != null && now != null) {
                List<Changes.Change> all = new ArrayList<>(before.changesTo(now).changes());
                all.addAll(configs);
                PackJournal.record(ce, new Changes(before.time(), all), true);
            }
            if (modules.on(Modules.Part.PIT_CREW)) {
                // Null until the maker marks a release to compare with.
                String notes = UpdateNotes.write(ce);
                if (notes != null) UpdateNotes.save(ce, notes);
            }
        }
        GoBackPlans.refresh(gameDir, ce);
    }

    /**
     * The scan with the setup check's warning (low memory, then Java) as the window before loading finds
     * it, so it is heard of with the window switched off too; a "Don't warn again" there holds here.
     */
    private Report withSetup(Report r) {
        SetupCheck.Warning w = SetupCheck.first(gameDir, ce, EarlyCheck.expectedJava(ce));
        if (w == null) return r;
        List<Finding> found = new ArrayList<>(r.findings());
        found.add(w.finding());
        // Problems first, as the scan sorts them.
        found.sort(Comparator.comparing(Finding::severity));
        return new Report(r.jars(), r.options(), r.changes(), List.copyOf(found));
    }

    /** The latest crash, when the game crashed since it last worked and the pack leaves Mechanic on. */
    private CrashDoctor.LastCrash lookUpCrash() {
        if (!modules.on(Modules.Part.MECHANIC)) return null;
        try (CostClock c = CostClock.background("last crash")) {
            return CrashDoctor.crashedSinceItWorked(gameDir, ce) ? CrashDoctor.latest(gameDir) : null;
        } catch (RuntimeException e) {
            LOGGER.warn("Check Engine: couldn't read the last crash", e);
            return null;
        }
    }

    /** Worlds that still hold things of the mods removed since the last good launch. */
    private List<SafeRemove.WorldHit> worldsUsing(Report r) {
        if (r == null || !modules.on(Modules.Part.SCRAPYARD)) return List.of();
        try (CostClock c = CostClock.background("worlds")) {
            return SafeRemove.check(gameDir, SafeRemove.removed(r.changes()));
        }
    }

    /** The scan, waiting for it when it is still running; null when it failed. */
    public Report get() {
        return report.join();
    }

    /** The scan, or null while it is still running. */
    public Report ready() {
        return report.getNow(null);
    }

    /** The crash to explain at this start, or null. */
    public CrashDoctor.LastCrash crashToShow() {
        return crash.join();
    }

    /** Never null. */
    public List<SafeRemove.WorldHit> worldsUsingRemovedMods() {
        return worlds.join();
    }

    /** Check Engine's folder in the game folder. */
    public Path outputFolder() {
        return ce;
    }

    public Path reportFile() {
        return ce.resolve(REPORT);
    }

    /** Whether the pack leaves this part on. */
    public boolean on(Modules.Part part) {
        return modules.on(part);
    }

    /**
     * The game reached the title screen. Notes it and the start time now; the copies of this
     * launch are saved in the background, and a normal close marks the session ended.
     */
    public synchronized void launchSucceeded() {
        if (succeeded) return;
        succeeded = true;
        Report r = get();
        try (CostClock c = CostClock.holding("title screen")) {
            GoodLaunch.reachedTitle(ce);
            // Java's uptime: the same span as the start times, from Java starting to the title screen.
            if (r != null) {
                LaunchHistory.record(ce, PackSnapshot.of(r.jars(), options),
                        ManagementFactory.getRuntimeMXBean().getUptime(), LocalDateTime.now().withNano(0).toString());
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Check Engine: couldn't record this launch", e);
        }
        Thread keep = new Thread(() -> keep(r), "Check Engine good launch");
        keep.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // The session only ends once its copies are complete.
                keep.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The log becomes normal for the modpack only once its session is over: a scan during
            // the session checks that log, which must not be part of its own baseline.
            if (r != null && StripMine.running(ce) == null) {
                try {
                    LogBaseline.save(ce, gameDir);
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Check Engine: couldn't keep this launch's log noise as normal", e);
                }
            }
            GoodLaunch.sessionEnded(ce);
        }, "Check Engine session end"));
    }

    /** The copies that become the last good launch. */
    private void keep(Report r) {
        // A launch with mods switched off by Misfire isn't the pack that works.
        if (r != null && StripMine.running(ce) == null) {
            try (CostClock c = CostClock.background("last good launch")) {
                String note = GoodLaunch.save(gameDir, ce, PackSnapshot.of(r.jars(), options));
                if (note != null) LOGGER.info("Check Engine: {}", note);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Check Engine: couldn't keep this launch as the last good one", e);
            }
        }
        CostClock.save(ce);
    }
}
