package com.pelvito.checkengine.core.world;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Counts what of some mods a world holds, read straight from its region files: the blocks in the chunk
 * sections, the block entities (chests, machines) and the entities (mobs, carts, items on the ground).
 *
 * <p>Chunks are read as the game saves them since 1.18 ({@code sections} with {@code block_states}, and
 * {@code block_entities}); entities have their own region files under {@code entities/} since 1.17. Chunks
 * still in an older layout count as empty.
 */
public final class WorldUsage {

    /** How many of the most common blocks a usage names. */
    static final int TOP = 3;

    private WorldUsage() {}

    /**
     * What one mod has in a world. {@code topBlocks} names its most common blocks, most first, without the
     * mod's prefix ("copper_pipe"); it names only blocks that were counted, so it is empty when
     * {@code blocks} is 0.
     */
    public record Usage(long blocks, long blockEntities, long entities, List<String> topBlocks) {}

    /**
     * The usage of each of {@code modIds} in {@code world}, keyed by mod id in id order; a mod the world
     * does not use is left out. Every dimension is counted: the overworld, {@code DIM*} and
     * {@code dimensions/<namespace>/<name>}. A chunk that can't be read is skipped.
     */
    public static Map<String, Usage> count(Path world, Set<String> modIds) throws IOException {
        Map<String, Tally> tallies = new TreeMap<>();
        for (Path dimension : dimensions(world)) {
            for (Path region : regions(dimension.resolve("region")))
                chunks(region, chunk -> blocks(chunk, modIds, tallies));
            for (Path region : regions(dimension.resolve("entities")))
                chunks(region, chunk -> ids(chunk.get("Entities"), modIds, tallies, t -> t.entities++));
        }
        Map<String, Usage> out = new LinkedHashMap<>();
        tallies.forEach((id, t) -> out.put(id, t.usage()));
        return out;
    }

    /** The running counts of one mod. */
    private static final class Tally {
        long blocks;
        long blockEntities;
        long entities;
        final Map<String, Long> byBlock = new HashMap<>();

        Usage usage() {
            // Most common first; equal counts go by name, so the same world always reads the same.
            List<String> top = byBlock.entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                    .limit(TOP).map(Map.Entry::getKey).toList();
            return new Usage(blocks, blockEntities, entities, top);
        }
    }

    /** The world folder itself, then the other dimensions' folders. */
    static List<Path> dimensions(Path world) throws IOException {
        List<Path> out = new ArrayList<>();
        out.add(world);
        // Older dimensions sit in DIM-1, DIM1 and, from some mods, DIM<number>.
        try (Stream<Path> s = Files.list(world)) {
            s.filter(d -> d.getFileName().toString().startsWith("DIM") && Files.isDirectory(d)).sorted().forEach(out::add);
        }
        // Newer ones sit two levels down: dimensions/<namespace>/<name>.
        Path more = world.resolve("dimensions");
        if (Files.isDirectory(more)) {
            try (Stream<Path> s = Files.walk(more, 2)) {
                s.filter(d -> more.relativize(d).getNameCount() == 2 && Files.isDirectory(d)).sorted().forEach(out::add);
            }
        }
        return out;
    }

    private static List<Path> regions(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".mca")).sorted().toList();
        }
    }

    /**
     * Hands every readable chunk of one region file to {@code each}, as its root compound. The file starts
     * with 1024 four-byte locations (3 bytes of 4 KiB sector offset, 1 byte of sector count), one per chunk;
     * a chunk is a 4-byte length, a compression byte and the compressed tags.
     */
    static void chunks(Path region, Consumer<Map<String, Object>> each) throws IOException {
        byte[] all = Files.readAllBytes(region);
        // Under two header sectors there is no chunk: a region file that was made but never written.
        if (all.length < 8192) return;
        ByteBuffer buf = ByteBuffer.wrap(all);
        for (int i = 0; i < 1024; i++) {
            int location = buf.getInt(i * 4);
            long offset = (location >>> 8) * 4096L;
            if (offset == 0 || offset + 5 > all.length) continue;
            int length = buf.getInt((int) offset);
            int compression = all[(int) offset + 4] & 0xFF;
            try {
                InputStream raw;
                if ((compression & 128) != 0) {
                    // Too big for the region file: the chunk lies in c.<x>.<z>.mcc beside it.
                    raw = new ByteArrayInputStream(Files.readAllBytes(region.resolveSibling(external(region, i))));
                } else {
                    if (length < 1 || offset + 4 + length > all.length) continue;
                    raw = new ByteArrayInputStream(all, (int) offset + 5, length - 1);
                }
                // 1 is gzip, 2 zlib (the default), 3 none. Others (LZ4, custom) are not read.
                InputStream in = switch (compression & 127) {
                    case 1 -> new GZIPInputStream(raw);
                    case 2 -> new InflaterInputStream(raw);
                    case 3 -> raw;
                    default -> null;
                };
                if (in == null) continue;
                byte[] tags;
                try (in) {
                    tags = in.readAllBytes();
                }
                each.accept(Nbt.read(new DataInputStream(new ByteArrayInputStream(tags))));
            } catch (IOException e) {
                // A damaged chunk (or a missing .mcc) is skipped; the rest of the world still counts.
            }
        }
    }

    /** The name of the outside file of chunk {@code index} of a region file named r.<x>.<z>.mca. */
    private static String external(Path region, int index) throws IOException {
        String[] parts = region.getFileName().toString().split("\\.");
        try {
            // Region 1,-1 index 33 is chunk 32 + 1, -32 + 1.
            int x = Integer.parseInt(parts[1]) * 32 + (index & 31);
            int z = Integer.parseInt(parts[2]) * 32 + (index >> 5);
            return "c." + x + "." + z + ".mcc";
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IOException("not a region file name: " + region.getFileName());
        }
    }

    /** Adds a chunk's blocks and block entities. */
    private static void blocks(Map<String, Object> chunk, Set<String> modIds, Map<String, Tally> tallies) {
        if (chunk.get("sections") instanceof List<?> sections) {
            for (Object s : sections) {
                if (s instanceof Map<?, ?> section && section.get("block_states") instanceof Map<?, ?> states)
                    section(states, modIds, tallies);
            }
        }
        ids(chunk.get("block_entities"), modIds, tallies, t -> t.blockEntities++);
    }

    /**
     * Adds one 16x16x16 section. Its palette lists the block states it uses; {@code data} packs 4096
     * palette indices into longs, each index {@code bits} wide and never split across two longs.
     */
    private static void section(Map<?, ?> states, Set<String> modIds, Map<String, Tally> tallies) {
        if (!(states.get("palette") instanceof List<?> palette) || palette.isEmpty()) return;
        String[] names = new String[palette.size()];
        boolean any = false;
        for (int i = 0; i < names.length; i++) {
            if (palette.get(i) instanceof Map<?, ?> state && state.get("Name") instanceof String name
                    && modIds.contains(mod(name))) {
                names[i] = name;
                any = true;
            }
        }
        // Most sections hold no block of these mods, and are not unpacked.
        if (!any) return;
        long[] counts = new long[names.length];
        if (names.length == 1) {
            // A one-state section stores no data: all 4096 are that state.
            counts[0] = 4096;
        } else {
            if (!(states.get("data") instanceof long[] data)) return;
            // At least 4 bits; 5 states need 3 bits of index but take 4, 17 states take 5.
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(names.length - 1));
            int perLong = 64 / bits;
            if (data.length < (4096 + perLong - 1) / perLong) return;
            long mask = (1L << bits) - 1;
            for (int i = 0; i < 4096; i++) {
                int index = (int) ((data[i / perLong] >>> (i % perLong * bits)) & mask);
                if (index < counts.length) counts[index]++;
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null || counts[i] == 0) continue;
            Tally t = tallies.computeIfAbsent(mod(names[i]), k -> new Tally());
            t.blocks += counts[i];
            t.byBlock.merge(names[i].substring(names[i].indexOf(':') + 1), counts[i], Long::sum);
        }
    }

    /** Counts the compounds of {@code list} whose {@code id} belongs to one of the mods. */
    private static void ids(Object list, Set<String> modIds, Map<String, Tally> tallies, Consumer<Tally> add) {
        if (!(list instanceof List<?> items)) return;
        for (Object o : items) {
            if (o instanceof Map<?, ?> item && item.get("id") instanceof String id && modIds.contains(mod(id)))
                add.accept(tallies.computeIfAbsent(mod(id), k -> new Tally()));
        }
    }

    /** The mod of a namespaced id: "create:cogwheel" is create's, a bare "stone" the game's. */
    private static String mod(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? "minecraft" : id.substring(0, colon);
    }
}
