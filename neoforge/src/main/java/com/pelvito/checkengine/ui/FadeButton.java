package com.pelvito.checkengine.ui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The title-screen button: a plain button whose lamp and caption {@link TitleButton} draws over it.
 * The title screen fades its widgets in, and this one says how far along that is.
 */
public class FadeButton extends Button {

    public FadeButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /**
     * The alpha the title screen last gave its widgets, from 0 to 1; 1 once the menu is in.
     */
    public float fade() {
        return alpha;
    }
}
