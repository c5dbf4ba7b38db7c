// Stand-in for the host game: Minecraft, as NeoForge runs it.
package com.mojang.blaze3d.pipeline;

/** A way of drawing; nothing is drawn here. */
public final class RenderPipeline {
}
