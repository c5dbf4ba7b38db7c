// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Where the game lands when a server drops the connection: the reason, and back to the title. */
public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void init() {
        // The reason is a text widget, as in the game's own layout.
        addRenderableWidget(new AbstractWidget(width / 2 - 150, height / 2 - 20, 300, 20, reason) {
            @Override
            protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                g.drawCenteredString(font, getMessage(), getX() + getWidth() / 2, getY(), 0xAAAAAA);
            }
        });
        addRenderableWidget(Button.builder(Component.translatable("gui.toMenu"), b -> minecraft.setScreen(parent))
                .bounds(width / 2 - 100, height / 2 + 10, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, height / 2 - 40, 0xAAAAAA);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
