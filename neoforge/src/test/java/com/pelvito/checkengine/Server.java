package com.pelvito.checkengine;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.gui.ModMismatchDisconnectedScreen;

/**
 * What the stand-in's runner has no line for: typed as a client command in the tests, it opens the
 * screen the game opens at that moment.
 */
@EventBusSubscriber(modid = "checkengine", value = Dist.CLIENT)
public final class Server {

    private Server() {}

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // A join refused: the server lacks jei and has Create 6.0.0, as this game found on joining.
        event.getDispatcher().register(Commands.literal("refuse").executes(c -> {
            mc.execute(() -> mc.setScreen(new ModMismatchDisconnectedScreen(new TitleScreen(),
                    Component.literal("Mod rejections"), List.of(ResourceLocation.parse("jei:main")),
                    Map.of(ResourceLocation.parse("create:main"), "6.0.0"),
                    Map.of(ResourceLocation.parse("jei:main"), Map.entry("Just Enough Items", "19.0.0"),
                            ResourceLocation.parse("create:main"), Map.entry("Create", "0.5.1")), true)));
            return 1;
        }));
    }
}
