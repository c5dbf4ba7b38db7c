// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforge.client.gui;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/** The Mods list: pick a mod; Config opens its settings screen when it registered one. */
public class ModListScreen extends Screen {
    private final Screen parent;
    private IModInfo selected;

    public ModListScreen(Screen parent) {
        super(Component.translatable("fml.menu.mods.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The mods show here as a plain column of buttons sorted by display name, with no search
        // box or sort choices, unlike NeoForge's Mods list, which has both.
        List<IModInfo> mods = ModList.get().getMods().stream()
                .sorted(Comparator.comparing(IModInfo::getDisplayName)).toList();
        for (int i = 0; i < mods.size(); i++) {
            IModInfo mod = mods.get(i);
            addRenderableWidget(Button.builder(Component.literal(mod.getDisplayName()), b -> {
                selected = mod;
                rebuildWidgets();
            }).bounds(6, 20 + i * 22, 140, 20).build());
        }
        Optional<IConfigScreenFactory> config = selected == null ? Optional.empty()
                : ModList.get().getModContainerById(selected.getModId())
                        .flatMap(c -> c.getCustomExtension(IConfigScreenFactory.class));
        Button open = addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods.config"),
                b -> minecraft.setScreen(config.get().createScreen(container(), this)))
                .bounds(width / 2 - 50, height - 26, 98, 20).build());
        open.active = config.isPresent();
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 + 52, height - 26, 98, 20).build());
    }

    private ModContainer container() {
        return ModList.get().getModContainerById(selected.getModId()).orElseThrow();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        if (selected != null) {
            g.drawString(font, selected.getDisplayName() + " (" + selected.getModId() + ")", 156, 20, 0xFFFFFF);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
