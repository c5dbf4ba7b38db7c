// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package com.mojang.blaze3d.vertex;

/** Nothing is rendered here: the pose calls keep no matrix. */
public class PoseStack {
    /** pushPose */
    public void m_85836_() {}

    /** translate */
    public void m_252880_(float x, float y, float z) {}

    /** scale */
    public void m_85841_(float x, float y, float z) {}

    /** popPose */
    public void m_85849_() {}
}
