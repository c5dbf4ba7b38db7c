// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** A file of a data pack: the pack it came from and what it holds. */
public class Resource {
    private final String packId;
    private final byte[] content;

    public Resource(String packId, byte[] content) {
        this.packId = packId;
        this.content = content;
    }

    /** sourcePackId */
    public String m_215506_() {
        return packId;
    }

    public BufferedReader openAsReader() {
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8));
    }
}
