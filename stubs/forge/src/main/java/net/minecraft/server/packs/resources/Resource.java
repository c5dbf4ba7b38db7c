// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.server.packs.resources;

/** A file of a data pack. The stand-in's server loads no data packs, so none is made here. */
public abstract class Resource {
    /** sourcePackId */
    public abstract String m_215506_();
}
