package com.pelvito.checkengine;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.client.gui.ModMismatchDisconnectedScreen;

/**
 * What the stand-in has no server or loading for: typed as client commands in the tests, each
 * opens the screen the game opens at that moment.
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
        event.getDispatcher().register(Commands.literal("kick").executes(c -> {
            mc.execute(() -> mc.setScreen(new DisconnectedScreen(new TitleScreen(),
                    Component.translatable("disconnect.lost"),
                    Component.translatable("multiplayer.disconnect.invalid_player_data"))));
            return 1;
        }));
        // The loader's box of warnings, before the title screen.
        event.getDispatcher().register(Commands.literal("loadwarning").executes(c -> {
            mc.execute(() -> mc.setScreen(new LoadingErrorScreen(List.of(), List.of("jei has a warning"),
                    () -> mc.setScreen(new TitleScreen()))));
            return 1;
        }));
    }
}
