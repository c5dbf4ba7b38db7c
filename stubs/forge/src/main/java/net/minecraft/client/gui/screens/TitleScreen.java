// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.fml.loading.FMLLoader;

/**
 * The main menu, laid out as Forge's 1.20.1 title screen. Only Mods and Quit Game lead anywhere
 * here; the other buttons are there to be laid out around, and are greyed.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237115_("narrator.screen.title"));
    }

    @Override
    protected void m_7856_() {
        int left = f_96543_ / 2 - 100;
        int top = f_96544_ / 4 + 48;
        idle(m_142416_(Button.m_253074_(Component.m_237115_("menu.singleplayer"), b -> {})
                .m_252987_(left, top, 200, 20).m_253136_()));
        idle(m_142416_(Button.m_253074_(Component.m_237115_("menu.multiplayer"), b -> {})
                .m_252987_(left, top + 24, 200, 20).m_253136_()));
        m_142416_(Button.m_253074_(Component.m_237115_("fml.menu.mods"), b -> f_96541_.m_91152_(new ModListScreen(this)))
                .m_252987_(left, top + 48, 98, 20).m_253136_());
        idle(m_142416_(Button.m_253074_(Component.m_237115_("menu.online"), b -> {})
                .m_252987_(left + 102, top + 48, 98, 20).m_253136_()));
        idle(m_142416_(new IconButton(left - 24, top + 84, "narrator.button.language")));
        idle(m_142416_(Button.m_253074_(Component.m_237115_("menu.options"), b -> {})
                .m_252987_(left, top + 84, 98, 20).m_253136_()));
        m_142416_(Button.m_253074_(Component.m_237115_("menu.quit"), b -> f_96541_.m_91395_())
                .m_252987_(left + 102, top + 84, 98, 20).m_253136_());
        idle(m_142416_(new IconButton(left + 204, top + 84, "narrator.button.accessibility")));
    }

    private static void idle(Button button) {
        button.f_93623_ = false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280488_(f_96547_, "Forge " + FMLLoader.versionInfo().forgeVersion(), 2, f_96544_ - 20, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Minecraft " + FMLLoader.versionInfo().mcVersion(), 2, f_96544_ - 10, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /** A 20x20 picture button: its label is only read out, never drawn. */
    private static final class IconButton extends Button {
        IconButton(int x, int y, String key) {
            super(x, y, 20, 20, Component.m_237115_(key), b -> {}, f_252438_);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    }
}
