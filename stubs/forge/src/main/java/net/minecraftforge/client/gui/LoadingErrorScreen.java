// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Forge's box after loading when mods failed (errors) or only warned. Its lists are private, as in
 * Forge, and it has no stored "next screen": continuing just closes it (so the title screen opens).
 */
public class LoadingErrorScreen extends Screen {
    private final List<String> modLoadErrors;
    private final List<String> modLoadWarnings;

    public LoadingErrorScreen(List<String> modLoadErrors, List<String> modLoadWarnings) {
        super(Component.m_237115_(modLoadErrors.isEmpty() ? "fml.loadingerrorscreen.warningheader"
                : "fml.loadingerrorscreen.errorheader"));
        this.modLoadErrors = modLoadErrors;
        this.modLoadWarnings = modLoadWarnings;
    }

    @Override
    protected void m_7856_() {
        if (modLoadErrors.isEmpty()) {
            m_142416_(Button.m_253074_(Component.m_237115_("fml.button.continue.launch"), b -> f_96541_.m_91152_(null))
                    .m_252987_(f_96543_ / 2 - 100, f_96544_ - 30, 200, 20).m_253136_());
        } else {
            m_142416_(Button.m_253074_(Component.m_237115_("menu.quit"), b -> f_96541_.m_91395_())
                    .m_252987_(f_96543_ / 2 - 100, f_96544_ - 30, 200, 20).m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        int y = 30;
        for (String line : modLoadErrors.isEmpty() ? modLoadWarnings : modLoadErrors) {
            graphics.m_280488_(f_96547_, line, 20, y, 0xFFFFFF);
            y += 10;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
