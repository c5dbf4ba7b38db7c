package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.scan.JoinMismatch;
import com.pelvito.checkengine.ui.CardScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.ModMismatchDisconnectedScreen;

/**
 * Stands in for the loader's mod mismatch screen: each mod the server and the player disagree on,
 * with what to do about it, and a button that fixes what it can.
 */
final class JoinMismatchScreen extends CardScreen {

    /** Namespaces of the game and the loaders: the join fix never changes those. */
    private static final List<String> NOT_MODS = List.of("minecraft", "neoforge", "forge", "fml", "c");

    private JoinMismatchScreen(ModMismatchDisconnectedScreen game, Screen parent, List<JoinMismatch.Failure> failures) {
        super(JoinPages.mismatchTitle(), (tab, dropped) -> JoinPages.mismatch(JoinMismatch.findings(failures),
                failures.stream().anyMatch(f -> !NOT_MODS.contains(f.namespace()))),
                () -> Minecraft.getInstance().setScreen(parent));
        on("close", () -> Minecraft.getInstance().setScreen(parent));
        on("fix", () -> JoinFixScreens.start(failures, this));
        on("mods", () -> Util.getPlatform().openFile(FMLPaths.MODSDIR.get().toFile()));
        on("report", () -> Util.getPlatform().openFile(BootCheck.reportFile().toFile()));
        // The loader's own list; opened from here, it is not replaced again.
        on("details", () -> Minecraft.getInstance().setScreen(game));
    }

    /**
     * Ours in place of the loader's screen, or null to leave the loader's up: when its data can't
     * be read, or names no mod.
     */
    static Screen replace(ModMismatchDisconnectedScreen mismatch) {
        try {
            // The loader keeps the data in private fields, by the mods' network ids ("create:main").
            Screen parent = (Screen) field(mismatch, "parent");
            List<?> missing = (List<?>) field(mismatch, "missingModData");
            Map<?, ?> mismatched = (Map<?, ?>) field(mismatch, "mismatchedModData");
            Map<?, ?> present = (Map<?, ?>) field(mismatch, "presentModData");
            // From the server, the missing mods are the ones the server lacks, and the versions given are
            // the server's; else the player lacks them, and the versions given are the player's own.
            boolean fromServer = (Boolean) field(mismatch, "mismatchedDataFromServer");

            Map<String, String> missingOnPlayer = new HashMap<>();
            List<String> missingOnServer = new ArrayList<>();
            for (Object id : missing) {
                if (fromServer) missingOnServer.add(id.toString());
                else missingOnPlayer.put(id.toString(), null);
            }
            Map<String, String> different = new HashMap<>();
            mismatched.forEach((id, version) -> different.put(id.toString(),
                    fromServer && version != null ? version.toString() : null));
            // The player's own mods among them: display name, then version.
            Map<String, String> names = new HashMap<>();
            present.forEach((id, mod) -> names.put(id.toString().split(":", 2)[0],
                    String.valueOf(((Map.Entry<?, ?>) mod).getKey())));

            List<JoinMismatch.Failure> failures = JoinMismatch.failures(missingOnPlayer, missingOnServer, different, names);
            if (failures.isEmpty()) return null;
            CheckEngine.LOGGER.info("Check Engine: the server refused the join over {} mods, explaining it", failures.size());
            return new JoinMismatchScreen(mismatch, parent, failures);
        } catch (ReflectiveOperationException | RuntimeException e) {
            CheckEngine.LOGGER.warn("Check Engine: couldn't read the mod mismatch, leaving the game's screen", e);
            return null;
        }
    }

    private static Object field(ModMismatchDisconnectedScreen screen, String name) throws ReflectiveOperationException {
        Field f = ModMismatchDisconnectedScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }
}
