package com.pelvito.checkengine.forge;

import com.pelvito.checkengine.core.model.Side;
import com.pelvito.checkengine.core.scan.HelpBundle;
import com.pelvito.checkengine.core.scan.Modules;
import com.pelvito.checkengine.forge.client.ClientEvents;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check Engine for Forge. Starts the boot check and the start timer, and adds /checkengine; the screens
 * hang off {@link ClientEvents}. What the last session left is finished earlier, by {@link EarlyLocator}.
 */
@Mod("checkengine")
public final class CheckEngine {

    public static final Logger LOGGER = LoggerFactory.getLogger("checkengine");

    /** Set by /checkengine scan on a game this client hosts: the report opens on the next client tick. */
    public static volatile boolean reportRequested;
    /** Set by /checkengine join: the join screen opens on the next client tick. */
    public static volatile boolean joinRequested;

    public CheckEngine() {
        Path game = FMLPaths.GAMEDIR.get();
        BootCheck.start(game, FMLEnvironment.dist == Dist.CLIENT ? Side.CLIENT : Side.SERVER);
        StartupTimer.start();
        if (FMLEnvironment.dist == Dist.CLIENT) ClientEvents.configScreen();
        MinecraftForge.EVENT_BUS.addListener(CheckEngine::commands);
    }

    private static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("checkengine")
                .then(Commands.m_82127_("scan").requires(CheckEngine::allowed).executes(c -> scan(c.getSource())))
                .then(Commands.m_82127_("join").executes(c -> {
                    joinRequested = true;
                    return 1;
                }))
                .then(Commands.m_82127_("export").requires(CheckEngine::allowed).executes(c -> export(c.getSource()))));
    }

    /** Scan and export are for the host of a local game, or for operators (level 2) on a dedicated server. */
    private static boolean allowed(CommandSourceStack s) {
        return !s.m_81377_().m_6982_() || s.m_6761_(2);
    }

    /** Writes checkengine/scan-report.txt and says where; the chat line opens it on a click. */
    private static int scan(CommandSourceStack source) {
        // The pack's pit_crew switch takes the scan away with the update notes.
        if (!BootCheck.on(Modules.Part.PIT_CREW)) {
            source.m_81352_(Component.m_237113_("Check Engine: this modpack has switched /checkengine scan off."));
            return 0;
        }
        try {
            Path file = DataScan.run(source.m_81377_());
            source.m_288197_(() -> Component.m_237113_("Check Engine: scan written to checkengine/"
                    + file.getFileName() + ". ").m_7220_(Component.m_237113_("[Show the report]")
                    .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/cereport")))),
                    false);
            // On a game this client hosts the report opens by itself.
            if (!source.m_81377_().m_6982_()) reportRequested = true;
            return 1;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Check Engine: the scan failed", e);
            source.m_81352_(Component.m_237113_("Check Engine: the scan failed: " + e.getMessage()));
            return 0;
        }
    }

    /** Makes the help file with the log, for whoever helps with a failed join. */
    private static int export(CommandSourceStack source) {
        try {
            Path file = HelpBundle.create(FMLPaths.GAMEDIR.get(), BootCheck.get(), source.m_81368_());
            source.m_288197_(() -> Component.m_237113_("Check Engine: made checkengine/" + file.getFileName()
                    + ", with the log. Send it to whoever helps you."), false);
            return 1;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Check Engine: couldn't make the file", e);
            source.m_81352_(Component.m_237113_("Check Engine: couldn't make the file: " + e.getMessage()));
            return 0;
        }
    }
}
