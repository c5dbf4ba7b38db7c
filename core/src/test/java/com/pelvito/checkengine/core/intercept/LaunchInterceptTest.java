/*
 * Tests the window shown before launch: SetupCheck builds a warning, LaunchIntercept.page turns it
 * into a Page whose buttons hand an Answer to a callback, fit lays it out with Letters, and image
 * paints the laid card so the test can count colours. A click is simulated by finding a hit by its
 * label and running the page action that PageCard.index maps its id to. Other tests check that
 * warning texts come out fully looked up and that the popup setting lives beside the ignore flags.
 */
package com.pelvito.checkengine.core.intercept;

import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LaunchInterceptTest {

    @TempDir
    Path game;

    @Test
    void aMemoryWarningIsDrawnAsThePreLaunchWindowShowsIt() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        // 150 empty jars; only how many there are matters.
        for (int i = 0; i < 150; i++) Files.writeString(mods.resolve("mod" + i + ".jar"), "");
        // 150 mods are guessed to want 5 GB; a 1 GB heap is far below that.
        SetupCheck.Warning w = SetupCheck.memory(game, 1024);
        assertEquals("Startup will probably crash", w.headline());
        assertEquals("1 GB of memory, 5 GB needed", w.codeLabel());

        List<LaunchIntercept.Answer> answers = new ArrayList<>();
        // answers::add records each answer in click order.
        Page page = LaunchIntercept.page(w, false, answers::add);
        // Letters.plain(2) and the scale passed to image give 2 pixels per cell.
        Letters letters = Letters.plain(2);
        Card.Laid laid = LaunchIntercept.fit(page, letters, 0);
        BufferedImage image = LaunchIntercept.image(laid, letters, 2, null);
        // The card and 4 cells around it, 2 pixels a cell; all of it fits without scrolling.
        assertEquals((Kit.CARD + 8) * 2, image.getWidth());
        assertEquals((laid.card().h() + 8) * 2, image.getHeight());
        assertFalse(laid.body().scrolls());
        // Painted: the card's copper stripe, the amber lamp of the problem, its light text.
        assertTrue(pixels(image, Kit.COPPER) > 400);
        assertTrue(pixels(image, Kit.AMBER) > 20);
        assertTrue(pixels(image, Kit.TEXT) > 200);

        // For memory, quitting to fix it is the highlighted answer.
        Kit.BarButton first = laid.bar().buttons().get(0);
        assertEquals("Quit and fix it", first.label());
        assertTrue(first.recommended());
        click(page, laid, "Quit and fix it");
        click(page, laid, "Start anyway");
        // The answers arrive in the order of the two clicks.
        assertEquals(List.of(LaunchIntercept.Answer.QUIT, LaunchIntercept.Answer.START), answers);
    }

    @Test
    void everyTextTheWarningsUseIsInTheDictionary() {
        SetupCheck.Warning java = SetupCheck.java(22, 17, game);
        assertEquals("Startup will likely fail on Java 22", java.headline());
        for (String text : List.of(java.toText(), SetupCheck.memory(game, 512).toText()))
            assertFalse(text.contains("launch.") || text.contains("%s"), text);
    }

    @Test
    void theWindowSettingDefaultsOnAndKeepsTheOtherSettings() throws IOException {
        Path ce = game.resolve("checkengine");
        // With no settings written yet, the popup is on.
        assertTrue(LaunchIntercept.popupOn(ce));
        SetupCheck.ignore(ce, "ignore_java");
        LaunchIntercept.setPopup(ce, false);
        assertFalse(LaunchIntercept.popupOn(ce));
        // Turning the popup off left the ignore_java flag written before it in place.
        assertTrue(SetupCheck.ignored(ce, "ignore_java"));
    }

    private static void click(Page page, Card.Laid laid, String label) {
        // orElseThrow fails the test if no laid hit carries that label.
        Card.Hit hit = laid.hits().stream().filter(h -> label.equals(h.says())).findFirst().orElseThrow();
        // The action's run() gives back the handler, and the second run() invokes it.
        page.actions().get(PageCard.index(hit.id())).run().run();
    }

    private static int pixels(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }
}
