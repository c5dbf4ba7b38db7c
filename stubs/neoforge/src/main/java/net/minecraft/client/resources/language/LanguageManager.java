// Stand-in for the host game: Minecraft, as NeoForge runs it. The stand-in runs in English.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
