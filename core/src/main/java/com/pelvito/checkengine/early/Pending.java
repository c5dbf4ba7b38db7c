/*
 * Applies work queued by the previous session to the game's mods folder, first through StripMine
 * and then through GoBack, logging any runtime failure instead of throwing it.
 */
package com.pelvito.checkengine.early;

import com.pelvito.checkengine.core.strip.GoBack;
import com.pelvito.checkengine.core.strip.StripMine;

import java.nio.file.Path;

final class Pending {

    private Pending() {}

    /**
     * Run the leftovers of the previous session.
     */
    static void apply(final Path gameDir) {
        try {
            final Path mods = gameDir.resolve("mods");
            StripMine.applyPending(mods);
            // Skipped when the StripMine step throws, since both steps share one try block.
            GoBack.applyPending(mods, gameDir.resolve("checkengine"));
        } catch (final RuntimeException e) {
            EarlyCheck.LOGGER.error("Check Engine: couldn't finish what the last session left to do", e);
        }
    }
}
