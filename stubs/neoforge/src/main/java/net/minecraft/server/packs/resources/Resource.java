// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.server.packs.resources;

/** One data file, with the pack it came from. */
public class Resource {
    private final String sourcePackId;

    public Resource(String sourcePackId) {
        this.sourcePackId = sourcePackId;
    }

    public String sourcePackId() {
        return sourcePackId;
    }
}
