// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.client.gui;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Forge's kick screen when the server's mods and the player's don't match. Like Forge's, it keeps
 * what it shows in private fields with no getters: the mods present on this side (id to display
 * name and version), the ones missing, and the ones at another version (id to that version).
 */
public class ModMismatchDisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;
    private final Map<ResourceLocation, Pair<String, String>> presentModData;
    private final List<ResourceLocation> missingModData;
    private final Map<ResourceLocation, String> mismatchedModData;
    private final boolean mismatchedDataFromServer;

    public ModMismatchDisconnectedScreen(Screen parent, Component reason,
                                         Map<ResourceLocation, Pair<String, String>> presentModData,
                                         List<ResourceLocation> missingModData,
                                         Map<ResourceLocation, String> mismatchedModData,
                                         boolean mismatchedDataFromServer) {
        super(Component.m_237115_("disconnect.lost"));
        this.parent = parent;
        this.reason = reason;
        this.presentModData = presentModData;
        this.missingModData = missingModData;
        this.mismatchedModData = mismatchedModData;
        this.mismatchedDataFromServer = mismatchedDataFromServer;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.toMenu"), b -> f_96541_.m_91152_(parent))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ - 30, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 20, 0xAAAAAA);
        graphics.m_280653_(f_96547_, reason, f_96543_ / 2, 36, 0xFFFFFF);
        int y = 56;
        String side = mismatchedDataFromServer ? "the server" : "this game";
        for (ResourceLocation id : missingModData) {
            graphics.m_280488_(f_96547_, "Missing on " + side + ": " + name(id), 20, y, 0xFF5555);
            y += 10;
        }
        for (Map.Entry<ResourceLocation, String> e : mismatchedModData.entrySet()) {
            graphics.m_280488_(f_96547_, "Other version on " + side + ": " + name(e.getKey()) + " (" + e.getValue() + ")", 20, y, 0xFFAA00);
            y += 10;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private String name(ResourceLocation id) {
        Pair<String, String> present = presentModData.get(id);
        return present != null ? present.getFirst() + " " + present.getSecond() : id.toString();
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
