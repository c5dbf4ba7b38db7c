// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.client.gui;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

/** The title screen's Mods list: each mod by name, with a Config button where the mod has one. */
public class ModListScreen extends Screen {
    private final Screen parent;

    public ModListScreen(Screen parent) {
        super(Component.m_237115_("fml.menu.mods.title"));
        this.parent = parent;
    }

    /**
     * Forge's screen shows a scrolling list with search, a details panel and one Config button for
     * the selected mod. This stub lays every mod out in fixed 20-pixel rows, each with its own
     * Config button, and does not scroll.
     */
    @Override
    protected void m_7856_() {
        int y = 30;
        for (IModInfo mod : ModList.get().getMods()) {
            BiFunction<Minecraft, Screen, Screen> config = ConfigScreenHandler.getScreenFactoryFor(mod).orElse(null);
            if (config != null) {
                m_142416_(Button.m_253074_(Component.m_237110_("fml.menu.mods.config.of", mod.getDisplayName()),
                        b -> f_96541_.m_91152_(config.apply(f_96541_, this))).m_252987_(f_96543_ - 130, y - 6, 120, 20).m_253136_());
            }
            y += 20;
        }
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 100, f_96544_ - 30, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        int y = 30;
        for (IModInfo mod : ModList.get().getMods()) {
            graphics.m_280488_(f_96547_, mod.getDisplayName(), 20, y, 0xFFFFFF);
            y += 20;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
