// Stand-in for the host game: Minecraft, as NeoForge runs it.
package com.mojang.blaze3d.pipeline;

/** A named way of drawing; only its name is kept. */
public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
