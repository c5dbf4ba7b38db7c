/*
 * Drives Forge's ModMismatchDisconnectedScreen through one Game that is built once over a
 * temporary folder holding two mods. Each test hands its own kick screen to game.mc.m_91152_ and
 * then reads the shown text or the current screen. Both tests share that game, so neither depends
 * on what the other left open.
 */
package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.ModMismatchDisconnectedScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Forge's mismatch kick screen, as a join to a server with other mods meets it. */
class JoinMismatchTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        Game.mod(dir, "skyhooks-0.9.1.jar", "skyhooks", "0.9.1");
        Game.mod(dir, "gearworks-1.4.2.jar", "gearworks", "1.4.2");
        game = new Game(dir);
    }

    /**
     * Every kick built here carries Cloud Lib 1.2 under cloudlib:net as the only entry of its
     * first map and takes the given ids as its missing list; fromServer tells which side the list
     * was seen from.
     */
    private static ModMismatchDisconnectedScreen kick(List<ResourceLocation> missing, boolean fromServer) {
        return new ModMismatchDisconnectedScreen(new TitleScreen(), Component.m_237113_("Mod rejections"),
                Map.of(new ResourceLocation("cloudlib:net"), Pair.of("Cloud Lib", "1.2")), missing, Map.of(), fromServer);
    }

    @Test
    void fixSwitchesOffTheModTheServerLacks() throws Exception {
        game.mc.m_91152_(kick(List.of(new ResourceLocation("skyhooks:main")), true));
        assertTrue(game.shown().contains("The server doesn't have Skyhooks"), game.shown());

        game.click("Fix my mods");
        // Polls at most 300 times, 100 ms apart, which is about 30 seconds, and settles the game
        // each round until the fixed state shows.
        for (int i = 0; i < 300 && !game.shown().contains("MODS FIXED"); i++) {
            Thread.sleep(100);
            game.settle();
        }
        assertTrue(game.shown().contains("MODS FIXED"), game.shown());
        // The switch-off is checked by the jar appearing in mods/ under its .disabled name.
        assertTrue(Files.exists(dir.resolve("mods/skyhooks-0.9.1.jar.disabled")));
    }

    @Test
    void forgesScreenStaysWhenItListsNothingAndOneRowAway() {
        // With an empty missing list, f_91080_ must still hold the very object passed in.
        ModMismatchDisconnectedScreen empty = kick(List.of(), true);
        game.mc.m_91152_(empty);
        assertSame(empty, game.mc.f_91080_);

        // From this game's side: what the server has and this game lacks, named by Forge's list.
        ModMismatchDisconnectedScreen kick = kick(List.of(new ResourceLocation("cloudlib:net")), false);
        game.mc.m_91152_(kick);
        assertTrue(game.shown().contains("The server has Cloud Lib, you don't"), game.shown());
        // Clicking Details must leave the same screen object in f_91080_, not a replacement.
        game.click("Details");
        assertSame(kick, game.mc.f_91080_);
    }
}
