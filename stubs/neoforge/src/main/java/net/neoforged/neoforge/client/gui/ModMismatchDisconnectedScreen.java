// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The loader's screen for a join refused over mods the two sides don't share. Like the loader's own,
 * it keeps the mod data in private fields, keyed by the mods' network ids, with no getters.
 */
public class ModMismatchDisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;
    /** Mods one side lacks: the player, when the data came from the server, else the server. */
    private final List<ResourceLocation> missingModData;
    /** Mods both sides have in different versions, with the other side's version. */
    private final Map<ResourceLocation, String> mismatchedModData;
    /** The player's own mods among those named: display name and version. */
    private final Map<ResourceLocation, Map.Entry<String, String>> presentModData;
    private final boolean mismatchedDataFromServer;

    public ModMismatchDisconnectedScreen(Screen parent, Component reason, List<ResourceLocation> missingModData,
            Map<ResourceLocation, String> mismatchedModData,
            Map<ResourceLocation, Map.Entry<String, String>> presentModData, boolean mismatchedDataFromServer) {
        super(Component.translatable("disconnect.lost"));
        this.parent = parent;
        this.reason = reason;
        this.missingModData = missingModData;
        this.mismatchedModData = mismatchedModData;
        this.presentModData = presentModData;
        this.mismatchedDataFromServer = mismatchedDataFromServer;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("fml.button.open.mods.folder"),
                b -> Util.getPlatform().openFile(FMLPaths.MODSDIR.get().toFile()))
                .bounds(width / 2 - 154, height - 26, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.toMenu"), b -> minecraft.setScreen(parent))
                .bounds(width / 2 + 4, height - 26, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 10, 0xAAAAAA);
        g.drawCenteredString(font, reason, width / 2, 24, 0xFFFFFF);
        int y = 44;
        for (ResourceLocation id : missingModData) {
            g.drawString(font, id + ": " + Component.translatable(mismatchedDataFromServer
                    ? "fml.modmismatchscreen.missingmods.server" : "fml.modmismatchscreen.missingmods.client")
                    .getString(), 20, y, 0xFFFFFF);
            y += 12;
        }
        for (Map.Entry<ResourceLocation, String> e : mismatchedModData.entrySet()) {
            Map.Entry<String, String> mine = presentModData.get(e.getKey());
            g.drawString(font, e.getKey() + ": " + (mine == null ? "?" : mine.getValue()) + " / " + e.getValue(),
                    20, y, 0xFFFFFF);
            y += 12;
        }
    }
}
