// Stand-in for the host game: Minecraft, as NeoForge runs it. Nothing is drawn, so blending is a no-op.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}
}
