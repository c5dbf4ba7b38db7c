// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One data file, with the pack it came from. */
public class Resource {
    private final String sourcePackId;
    private final byte[] content;

    public Resource(String sourcePackId, byte[] content) {
        this.sourcePackId = sourcePackId;
        this.content = content;
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    public BufferedReader openAsReader() {
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8));
    }
}
