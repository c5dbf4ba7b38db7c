// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.server.packs.resources;

/** A file of a data pack; here only which pack it came from. */
public class Resource {
    private final String sourcePackId;

    public Resource(String sourcePackId) {
        this.sourcePackId = sourcePackId;
    }

    /** sourcePackId */
    public String m_215506_() {
        return sourcePackId;
    }
}
