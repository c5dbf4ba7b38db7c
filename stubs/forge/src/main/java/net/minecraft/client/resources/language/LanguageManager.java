// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.resources.language;

public class LanguageManager {
    /** getSelected: the stand-in game speaks English only. */
    public String m_264236_() {
        return "en_us";
    }
}
