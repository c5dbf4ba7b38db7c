package com.pelvito.checkengine;

import com.pelvito.checkengine.client.ClientEvents;
import com.pelvito.checkengine.core.model.Side;
import com.pelvito.checkengine.core.scan.HelpBundle;
import com.pelvito.checkengine.core.scan.Modules;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check Engine for NeoForge. Starts the boot check and the start timer, and adds /checkengine; the
 * screens hang off {@link ClientEvents}. What the last session left is finished earlier, by the early
 * locator.
 */
@Mod("checkengine")
public final class CheckEngine {

    public static final Logger LOGGER = LoggerFactory.getLogger("checkengine");

    /** Set by /checkengine scan on a game this client hosts: the report opens on the next client tick. */
    public static volatile boolean reportRequested;
    /** Set by /checkengine join: the join screen opens on the next client tick. */
    public static volatile boolean joinRequested;

    public CheckEngine(ModContainer container, Dist dist) {
        Path game = FMLPaths.GAMEDIR.get();
        BootCheck.start(game, dist == Dist.CLIENT ? Side.CLIENT : Side.SERVER);
        StartupTimer.start();
        if (dist == Dist.CLIENT) ClientEvents.configScreen(container);
        NeoForge.EVENT_BUS.addListener(CheckEngine::commands);
    }

    private static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("checkengine")
                .then(Commands.literal("scan").requires(CheckEngine::allowed).executes(c -> scan(c.getSource())))
                .then(Commands.literal("join").executes(c -> {
                    joinRequested = true;
                    return 1;
                }))
                .then(Commands.literal("export").requires(CheckEngine::allowed).executes(c -> export(c.getSource()))));
    }

    /** Scan and export are for the host of a local game, or for operators on a dedicated server. */
    private static boolean allowed(CommandSourceStack s) {
        return !s.getServer().isDedicatedServer() || Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(s);
    }

    /** Writes checkengine/scan-report.txt and says where; the chat line opens it on a click. */
    private static int scan(CommandSourceStack source) {
        // The pack's pit_crew switch takes the scan away with the update notes.
        if (!BootCheck.on(Modules.Part.PIT_CREW)) {
            source.sendFailure(Component.literal("Check Engine: this modpack has switched /checkengine scan off."));
            return 0;
        }
        try {
            Path file = DataScan.run(source.getServer());
            source.sendSuccess(() -> Component.literal("Check Engine: scan written to checkengine/"
                    + file.getFileName() + ". ").append(Component.literal("[Show the report]")
                    .withStyle(s -> s.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/cereport")))),
                    false);
            // On a game this client hosts the report opens by itself.
            if (!source.getServer().isDedicatedServer()) reportRequested = true;
            return 1;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Check Engine: the scan failed", e);
            source.sendFailure(Component.literal("Check Engine: the scan failed: " + e.getMessage()));
            return 0;
        }
    }

    /** Makes the help file with the log, for whoever helps with a failed join. */
    private static int export(CommandSourceStack source) {
        try {
            Path file = HelpBundle.create(FMLPaths.GAMEDIR.get(), BootCheck.get(), source.getTextName());
            source.sendSuccess(() -> Component.literal("Check Engine: made checkengine/" + file.getFileName()
                    + ", with the log. Send it to whoever helps you."), false);
            return 1;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Check Engine: couldn't make the file", e);
            source.sendFailure(Component.literal("Check Engine: couldn't make the file: " + e.getMessage()));
            return 0;
        }
    }
}
