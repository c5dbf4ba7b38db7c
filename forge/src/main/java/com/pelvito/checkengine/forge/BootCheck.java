package com.pelvito.checkengine.forge;

import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.model.Side;
import com.pelvito.checkengine.core.scan.Boot;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.Modules;
import com.pelvito.checkengine.core.scan.PackScan;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.scan.ScanOptions;
import com.pelvito.checkengine.core.world.SafeRemove;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;

/**
 * What this start found: the scan of the pack and the start bookkeeping, begun as the mod is
 * built and read by the screens once the title screen is up.
 */
public final class BootCheck {

    private static Boot boot;

    private BootCheck() {}

    /** Starts the scan off-thread, with the startup bookkeeping, for the side the game runs as. */
    static void start(Path gameDir, Side side) {
        boot = Boot.start(gameDir, options(side));
    }

    /** The scan's options for this game: the versions Forge runs and the given side. */
    static ScanOptions options(Side side) {
        return new ScanOptions(side, FMLLoader.versionInfo().mcVersion(),
                FMLLoader.versionInfo().forgeVersion(), Set.of());
    }

    /** The game folder's checkengine folder; its parent is the game folder. */
    public static Path outputFolder() {
        return boot.outputFolder();
    }

    /** Whether the pack left this part of Check Engine switched on. */
    public static boolean on(Modules.Part part) {
        return boot.on(part);
    }

    /** The scan, waiting for it when it is still running. */
    public static Report get() {
        return boot.get();
    }

    /** The scan, or null while it is still running. */
    public static Report ready() {
        return boot.ready();
    }

    /** The report's findings a player should see. */
    public static List<Finding> worthShowing(Report report) {
        return PackScan.worthShowing(report, outputFolder().getParent());
    }

    /** The crash to explain at this start, or null. */
    public static CrashDoctor.LastCrash crashToShow() {
        return boot.crashToShow();
    }

    /** Worlds that still hold blocks or items of mods removed since the last launch. */
    public static List<SafeRemove.WorldHit> worldsUsingRemovedMods() {
        return boot.worldsUsingRemovedMods();
    }

    /** The title screen is up: this start worked. */
    public static void launchSucceeded() {
        boot.launchSucceeded();
    }

    /** The boot scan's report as text. */
    public static Path reportFile() {
        return boot.reportFile();
    }
}
