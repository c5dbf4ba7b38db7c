package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.JoinFix;
import com.pelvito.checkengine.core.scan.JoinMismatch;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The running and result screens of a join rescue, and the work behind them:
 * plan the steps, apply them, and offer to undo them.
 */
final class JoinFixScreens {
    private JoinFixScreens() {
    }

    /** Runs the steps on a worker thread behind a screen that says something is happening. */
    static void start(List<JoinMismatch.Failure> failures, Screen back) {
        Minecraft mc = Minecraft.m_91087_();
        // The working page goes up on the calling thread before the worker starts, so the player
        // sees it at once.
        mc.m_91152_(JoinPages.working());
        Thread t = new Thread(() -> {
            // Starts empty, so when planning throws no page links are offered.
            List<JoinFix.Step> steps = List.of();
            List<String> done;
            try {
                Path mods = FMLPaths.MODSDIR.get();
                // Keyed by mod id; only jars lying directly in the mods folder count
                Map<String, Path> jars = new HashMap<>();
                Map<String, String> names = new HashMap<>();
                ModList.get().getMods().forEach(m -> {
                    names.put(m.getModId(), m.getDisplayName());
                    Path file = m.getOwningFile().getFile().getFilePath();
                    // Mods whose file is missing, not a regular file, or outside the mods folder
                    // itself get no entry, and the plan cannot act on their jars.
                    if (file != null && mods.equals(file.getParent()) && Files.isRegularFile(file))
                        jars.put(m.getModId(), file);
                });
                steps = JoinFix.plan(failures, jars, names);
                done = JoinFix.apply(steps, mods, BootCheck.outputFolder());
            } catch (Exception e) {
                CheckEngine.LOGGER.warn("Check Engine: join fix failed", e);
                // A single message stands in for every step when planning or applying throws.
                done = List.of("Couldn't fix the mods. The game log has the details.");
            }
            // done is assigned in two branches, so it is not effectively final. The lambda below
            // needs this copy.
            List<String> result = done;
            // The steps that point the player at a web page
            List<JoinFix.Step> pages = steps.stream()
                    .filter(s -> s.action() == JoinFix.Action.OPEN_PAGE).toList();
            // The result screen is set on the client thread through execute. The worker never
            // touches screens itself.
            mc.execute(() -> mc.m_91152_(result(result, pages, back)));
        }, "Check Engine join fix");
        // Daemon, so an unfinished fix never keeps the game process alive after quitting.
        t.setDaemon(true);
        t.start();
    }

    private static Screen result(List<String> done, List<JoinFix.Step> pages, Screen back) {
        // Which messages describe a real change
        List<Boolean> changes = done.stream()
                .map(JoinFix::isChange).toList();
        return JoinPages.result(done, changes, pages.stream().map(JoinFix.Step::url).toList(), back,
                () -> {
                    try {
                        // Runs on whichever thread presses undo. A failure is only logged, and the
                        // page still closes afterwards.
                        JoinFix.undo(FMLPaths.MODSDIR.get(), BootCheck.outputFolder());
                    } catch (Exception e) {
                        CheckEngine.LOGGER.warn("Check Engine: join fix undo failed", e);
                    }
                });
    }
}
