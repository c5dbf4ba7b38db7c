package com.pelvito.checkengine.early;

import com.pelvito.checkengine.core.strip.GoBack;
import com.pelvito.checkengine.core.strip.StripMine;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

/** Keeps Misfire's switched-off mods out of loading by marking their jars as
 *  already located, so no other locator picks them up. Also applies pending
 *  StripMine and GoBack changes to the mods folder first, and after them runs
 *  the setup check, whose window opens before the game loads. */
public class StripMineSkipLocator implements IModFileCandidateLocator {

    @Override
    public void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline) {
        try {
            Path mods = FMLPaths.MODSDIR.get();
            // Jars returned by applyPending are marked located too, keeping them out of this round
            // like the switched-off ones.
            List<String> pending = StripMine.applyPending(mods);
            for (String jar : pending) {
                context.addLocated(mods.resolve(jar));
            }
            // Apply pending removals before jars are read.
            GoBack.applyPending(mods, context.gameDirectory().resolve("checkengine"));
            // Jars returned here are marked as located so they stay out of this round.
            List<String> skip = StripMine.lockedOn(mods, context.gameDirectory().resolve("checkengine"));
            // Runs after both pending steps, so it sees the mods folder already changed.
            for (String jar : skip) {
                context.addLocated(mods.resolve(jar));
            }
            if (!skip.isEmpty()) {
                EarlyCheck.LOGGER.info("Check Engine: Misfire round, skipping {} mods", skip.size());
            }
        } catch (RuntimeException e) {
            // A failure is logged rather than thrown, so loading continues; jars already marked
            // stay skipped, and any not yet marked are left to other locators.
            EarlyCheck.LOGGER.error("Check Engine: couldn't skip Misfire's switched-off mods", e);
        }
        EarlyCheck.checkSetup(context.gameDirectory());
    }

    @Override
    public int getPriority() {
        return 100;
    }
}
