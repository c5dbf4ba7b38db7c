// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package com.mojang.blaze3d.systems;

/** Nothing is rendered here, so the render state calls do nothing. */
public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}
}
