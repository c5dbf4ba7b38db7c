// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A one-line text field, drawn by nothing here; a changed value is told to its responder. */
public class EditBox extends AbstractWidget {
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** The greyed text shown while the field is empty; nothing is drawn here. */
    public void setHint(Component hint) {}

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String value) {
        if (responder != null) responder.accept(value);
    }
}
