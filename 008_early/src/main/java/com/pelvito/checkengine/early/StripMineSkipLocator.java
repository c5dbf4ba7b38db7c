/*
 * Runs during mod discovery: applies Strip Mine's pending requests, then reads its switched-off
 * list, resolving each returned jar name under the mods folder and recording it as already located
 * so the launch passes over it.
 */
package com.pelvito.checkengine.early;

import com.pelvito.checkengine.core.strip.StripMine;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

/**
 * Applies Strip Mine's pending requests and marks the affected jars, along with the mods
 * Strip Mine has switched off, as already located so the launch passes over them.
 */
public class StripMineSkipLocator implements IModFileCandidateLocator {

    @Override
    public void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline) {
        try {
            Path mods = FMLPaths.MODSDIR.get();
            List<String> pending = StripMine.applyPending(mods);
            for (String jar : pending) {
                // The boolean that addLocated returns is ignored, so a jar named in both lists is
                // simply recorded twice without error.
                context.addLocated(mods.resolve(jar));
            }
            List<String> skip = StripMine.lockedOn(mods, context.gameDirectory().resolve("checkengine"));
            for (String jar : skip) {
                context.addLocated(mods.resolve(jar));
            }
            // Only the switched-off list is counted here; pending jars are marked but never
            // logged.
            if (!skip.isEmpty()) {
                EarlyCheck.LOGGER.info("Check Engine: Strip Mine round, skipping {} mods", skip.size());
            }
        } catch (RuntimeException e) {
            // A runtime failure is logged, not rethrown, so discovery continues; any jars marked
            // before the failure stay marked.
            EarlyCheck.LOGGER.error("Check Engine: couldn't skip Strip Mine's switched-off mods", e);
        }
    }

    @Override
    public int getPriority() {
        // The loader uses this value to order this locator against the others.
        return 100;
    }
}
