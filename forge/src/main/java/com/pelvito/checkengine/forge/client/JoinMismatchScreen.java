package com.pelvito.checkengine.forge.client;

import com.mojang.datafixers.util.Pair;
import com.pelvito.checkengine.core.scan.JoinMismatch;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;
import com.pelvito.checkengine.ui.CardScreen;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.ModMismatchDisconnectedScreen;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Takes the place of Forge's mismatch kick screen: what differs from the server, each with its fix,
 * and a button that makes the fixes from here. Forge's own screen stays one row away.
 */
final class JoinMismatchScreen extends CardScreen {
    /** The game's and the loader's own channels; nothing here can change those. */
    private static final List<String> GAME = List.of("minecraft", "forge", "fml");

    private JoinMismatchScreen(ModMismatchDisconnectedScreen kick, Screen parent,
            List<JoinMismatch.Failure> failures) {
        super(JoinPages.mismatchTitle(), (tab, dropped) -> JoinPages.mismatch(JoinMismatch.findings(failures),
                failures.stream().anyMatch(f -> !GAME.contains(f.namespace()))),
                () -> Minecraft.m_91087_().m_91152_(parent));
        on("close", () -> Minecraft.m_91087_().m_91152_(parent));
        on("fix", () -> JoinFixScreens.start(failures, this));
        on("mods", () -> Util.m_137581_().m_137644_(FMLPaths.MODSDIR.get().toFile()));
        on("report", () -> Util.m_137581_().m_137644_(BootCheck.reportFile().toFile()));
        // Forge's screen opened from here is let through by ClientEvents.
        on("details", () -> Minecraft.m_91087_().m_91152_(kick));
    }

    /**
     * Our screen for Forge's kick screen, or null to keep Forge's when its data can't be read or
     * lists nothing. Forge keeps the data in private fields, so they are read by name.
     */
    static Screen replace(ModMismatchDisconnectedScreen kick) {
        try {
            Screen parent = (Screen) field(kick, "parent");
            Map<?, ?> present = (Map<?, ?>) field(kick, "presentModData");
            List<?> missing = (List<?>) field(kick, "missingModData");
            Map<?, ?> mismatched = (Map<?, ?>) field(kick, "mismatchedModData");
            // From the server, the lists are what the server lacks or has at its own version; from
            // this game, what this game lacks or has at another version.
            boolean fromServer = (Boolean) field(kick, "mismatchedDataFromServer");

            Map<String, String> absent = new LinkedHashMap<>();
            missing.forEach(id -> absent.put(id.toString(), null));
            Map<String, String> versions = new LinkedHashMap<>();
            mismatched.forEach((id, version) -> versions.put(id.toString(), fromServer ? (String) version : null));
            // The player's own mods name themselves; Forge's list names the rest.
            Map<String, String> names = new HashMap<>();
            ModList.get().getMods().forEach(m -> names.put(m.getModId(), m.getDisplayName()));
            present.forEach((id, mod) -> names.putIfAbsent(((ResourceLocation) id).m_135827_(),
                    ((Pair<?, ?>) mod).getFirst().toString()));

            List<JoinMismatch.Failure> failures = fromServer
                    ? JoinMismatch.failures(Map.of(), absent.keySet(), versions, names)
                    : JoinMismatch.failures(absent, List.of(), versions, names);
            if (failures.isEmpty()) return null;
            CheckEngine.LOGGER.info("Check Engine: the server's mods don't match, {} to sort out", failures.size());
            return new JoinMismatchScreen(kick, parent, failures);
        } catch (ReflectiveOperationException | RuntimeException e) {
            CheckEngine.LOGGER.warn("Check Engine: couldn't read the mismatch, showing Forge's screen", e);
            return null;
        }
    }

    private static Object field(ModMismatchDisconnectedScreen kick, String name) throws ReflectiveOperationException {
        Field f = ModMismatchDisconnectedScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(kick);
    }
}
