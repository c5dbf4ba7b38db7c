// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.gui.ModListScreen;

/**
 * The main menu, laid out as NeoForge 1.21.1 lays it out, with its branding lines. Without worlds,
 * servers or options in the stand-in, only Mods and Quit Game lead anywhere.
 */
public class TitleScreen extends Screen {

    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int l = height / 4 + 48;
        int x = width / 2 - 100;
        // Singleplayer, Multiplayer, Realms, language, options and accessibility do nothing when
        // pressed in this stub, unlike the game, where each opens its own screen.
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), b -> {})
                .bounds(x, l, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), b -> {})
                .bounds(x, l + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), b -> {})
                .bounds(x, l + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods"),
                b -> minecraft.setScreen(new ModListScreen(this))).bounds(x + 102, l + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("narrator.button.language"), b -> {})
                .bounds(x - 24, l + 84, 20, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {})
                .bounds(x, l + 84, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
                .bounds(x + 102, l + 84, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("narrator.button.accessibility"), b -> {})
                .bounds(x + 204, l + 84, 20, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No panorama, logo or splash text is drawn in this stub, unlike the game's title screen.
        super.render(g, mouseX, mouseY, partialTick);
        String[] brandings = {"NeoForge " + FMLLoader.versionInfo().neoForgeVersion(),
                "Minecraft " + FMLLoader.versionInfo().mcVersion(),
                ModList.get().getMods().size() + " mods loaded"};
        for (int i = 0; i < brandings.length; i++) {
            g.drawString(font, brandings[i], 2, height - 10 * (brandings.length - i), 0xFFFFFF);
        }
        String credits = Component.translatable("title.credits").getString();
        g.drawString(font, credits, width - font.width(credits) - 2, height - 10, 0xFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
