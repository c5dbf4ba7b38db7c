package com.pelvito.checkengine.early;

import com.pelvito.checkengine.core.intercept.LaunchIntercept;
import com.pelvito.checkengine.core.intercept.SetupCheck;
import com.pelvito.checkengine.core.scan.Modules;
import com.pelvito.checkengine.core.scan.PackSnapshot;
import com.pelvito.checkengine.core.text.Lang;

import java.awt.AWTError;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What runs before the game loads: the leftovers of the last session, then the setup check, whose warning
 * opens the window before the loading screen.
 */
public final class EarlyCheck {

    public static final Logger LOGGER = LoggerFactory.getLogger("checkengine");

    private EarlyCheck() {}

    /**
     * Finishes what the last session left to do, then checks the setup.
     */
    public static void run(final Path gameDir) {
        Pending.apply(gameDir);
        checkSetup(gameDir);
    }

    /**
     * With the window switched on (by the player and the pack), shows the setup check's warning and waits for
     * the answer.
     */
    public static void checkSetup(final Path gameDir) {
        final Path ce = gameDir.resolve("checkengine");
        // Like Pending, a failure here is logged and the game goes on loading; so is a screen that can't be
        // reached (an AWTError).
        try {
            if (!LaunchIntercept.popupOn(ce) || !Modules.load(gameDir).on(Modules.Part.IGNITION)) return;
            // The game hasn't read its settings yet, so the language comes from options.txt.
            Lang.use(Lang.languageFromOptions(gameDir));
            final SetupCheck.Warning warning = SetupCheck.first(gameDir, ce, expectedJava(ce));
            if (warning == null) return;
            LOGGER.warn("Check Engine: {}", warning.toText());
            LaunchIntercept.show(gameDir, warning);
        } catch (final RuntimeException | AWTError e) {
            LOGGER.error("Check Engine: couldn't check the setup before loading", e);
        }
    }

    /**
     * The Java the modpack is made for, from the Minecraft version of the last launch that worked: 17 from
     * 1.18, 21 from 1.20.5, 25 from 26.1. 0 (no Java warning) before any launch worked or for other versions.
     */
    public static int expectedJava(final Path ce) {
        final PackSnapshot last = PackSnapshot.load(ce);
        final String[] v = last == null || last.minecraft() == null ? new String[0] : last.minecraft().split("\\.");
        try {
            // Since 26.1 the first number is the year.
            if (v.length >= 2 && Integer.parseInt(v[0]) >= 26) return 25;
            if (v.length < 2 || !v[0].equals("1")) return 0;
            final int minor = Integer.parseInt(v[1]);
            final int patch = v.length > 2 ? Integer.parseInt(v[2]) : 0;
            return minor > 20 || minor == 20 && patch >= 5 ? 21 : minor >= 18 ? 17 : 0;
        } catch (final NumberFormatException e) {
            // Snapshots and other names say nothing.
            return 0;
        }
    }
}
