// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {}

    /** get */
    public static String m_118938_(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }
}
