// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The box the loader shows before the title screen when loading went wrong: with errors the game
 * can only quit; with warnings only, it can go on to the main menu through nextScreenTask.
 */
public class LoadingErrorScreen extends Screen {
    private final List<String> modLoadErrors;
    private final List<String> modLoadWarnings;
    private final Runnable nextScreenTask;

    public LoadingErrorScreen(List<String> modLoadErrors, List<String> modLoadWarnings, Runnable nextScreenTask) {
        super(Component.translatable(modLoadErrors.isEmpty() ? "fml.loadingerrorscreen.warningheader"
                : "fml.loadingerrorscreen.errorheader", modLoadErrors.isEmpty() ? modLoadWarnings.size()
                : modLoadErrors.size()));
        this.modLoadErrors = modLoadErrors;
        this.modLoadWarnings = modLoadWarnings;
        this.nextScreenTask = nextScreenTask;
    }

    @Override
    protected void init() {
        addRenderableWidget(modLoadErrors.isEmpty()
                ? Button.builder(Component.translatable("fml.button.continue.launch"), b -> nextScreenTask.run())
                        .bounds(width / 2 - 100, height - 26, 200, 20).build()
                : Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
                        .bounds(width / 2 - 100, height - 26, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);
        List<String> lines = modLoadErrors.isEmpty() ? modLoadWarnings : modLoadErrors;
        for (int i = 0; i < lines.size(); i++) g.drawString(font, lines.get(i), 10, 30 + i * 10, 0xFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
