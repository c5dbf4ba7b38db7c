/*
 * Builds a small world save by hand, in the platform's region file layout and tag format, then
 * checks how removed mods are counted across its dimensions. The helpers pack palette indices into
 * longs and write maps, lists, strings, ints and long arrays as tags. Each chunk is compressed the
 * chosen way and laid out in 4 KiB sectors behind a header. SafeRemove.check scans the save, and
 * the test reads each mod's blocks, block entities and mobs, and the text describe makes of them.
 */
package com.pelvito.checkengine.core.world;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class WorldUsageTest {

    @TempDir
    Path game;

    @Test
    void removedModsAreCountedInEveryDimensionOfASave() throws IOException {
        Path world = game.resolve("saves/New World");
        Files.createDirectories(world);
        Files.writeString(world.resolve("level.dat"), "");

        // 100 cogwheels and 50 steel casings in a 3-state section (4 bits an index), 96 shafts as
        // state 16 of a 17-state one (5 bits, 12 to a long, never split across longs).
        int[] mixed = new int[4096];
        int[] wide = new int[4096];
        // Indices 1 and 2 point at the second and third palette entries, giving 100 cogwheels and
        // 50 steel casings; the rest stay 0, air.
        for (int i = 0; i < 150; i++) mixed[i] = i < 100 ? 1 : 2;
        // The last 96 positions use index 16, the seventeenth palette entry, which is why this
        // section needs 5 bits.
        for (int i = 4000; i < 4096; i++) wide[i] = 16;
        List<Object> widePalette = new ArrayList<>();
        for (int i = 0; i < 16; i++) widePalette.add(Map.of("Name", "minecraft:block_" + i));
        widePalette.add(Map.of("Name", "create:shaft", "Properties", Map.of("axis", "y")));
        // Of the two block entities only create:kinetic belongs to a removed mod, giving the 1
        // counted for that mod.
        Map<String, Object> chunk = Map.of(
                "sections", List.of(
                        section(List.of(Map.of("Name", "minecraft:air"), Map.of("Name", "create:cogwheel"),
                                Map.of("Name", "mekanism:steel_casing")), pack(mixed, 4)),
                        section(widePalette, pack(wide, 5))),
                "block_entities", List.of(Map.of("id", "create:kinetic"), Map.of("id", "minecraft:chest")));
        // The second chunk is damaged and is skipped.
        region(world.resolve("region/r.0.0.mca"), chunk(2, chunk), new byte[] { 2, 1, 2, 3 });
        // A one-state section stores no data: 4096 of it, here in a mod's own dimension, uncompressed.
        region(world.resolve("dimensions/create/space/region/r.0.0.mca"), chunk(3, Map.of("sections",
                List.of(Map.of("block_states", Map.of("palette", List.of(Map.of("Name", "create:andesite_casing"))))))));
        // Mobs live under an entities folder. The cow's namespace isn't in removed, so it is not
        // counted.
        region(world.resolve("DIM-1/entities/r.-1.0.mca"), chunk(1, Map.of("Entities", List.of(
                Map.of("id", "mekanism:robit"), Map.of("id", "ae2:wisp"), Map.of("id", "minecraft:cow")))));

        Map<String, String> removed = new LinkedHashMap<>();
        removed.put("create", "Create");
        removed.put("mekanism", "Mekanism");
        removed.put("ae2", "AE2");
        removed.put("jei", "JEI");
        List<SafeRemove.WorldHit> hits = SafeRemove.check(game, removed);
        // One hit for the one save, its per-mod map merging all three dimensions.
        assertEquals(1, hits.size());
        Map<String, WorldUsage.Usage> byMod = hits.get(0).byMod();
        // A mod the world doesn't use is left out.
        assertEquals(List.of("AE2", "Create", "Mekanism"), List.copyOf(byMod.keySet()));
        // 4292 = 100 cogwheels + 96 shafts + 4096 andesite casings. There is one block entity and
        // no mob, and the block names are sorted without their namespace.
        assertEquals(new WorldUsage.Usage(4292, 1, 0, List.of("andesite_casing", "cogwheel", "shaft")), byMod.get("Create"));
        // The block count gets a thousands separator, and underscores in block names become
        // spaces.
        assertEquals("4,292 blocks (1 chests or machines), mostly andesite casing, cogwheel, shaft",
                SafeRemove.describe(byMod.get("Create")));
        // Mekanism's 50 steel casings plus its one mob; with no block entity, the brackets are
        // left out.
        assertEquals("50 blocks, mostly steel casing, 1 mob", SafeRemove.describe(byMod.get("Mekanism")));
        // Only a mob: no blocks, so no block names either, and the description holds.
        assertEquals(new WorldUsage.Usage(0, 0, 1, List.of()), byMod.get("AE2"));
        assertEquals("1 mob", SafeRemove.describe(byMod.get("AE2")));
    }

    private static Map<String, Object> section(List<Object> palette, long[] data) {
        // Both sections sit at Y 0; only the palette and the packed data are given.
        return Map.of("Y", 0, "block_states", Map.of("palette", palette, "data", data));
    }

    private static long[] pack(int[] indices, int bits) {
        // An index never straddles two longs, so 5 bits fit 12 to a long and 4096 entries take 342
        // longs. At 4 bits it is 16 to a long, so 256 longs.
        int perLong = 64 / bits;
        long[] out = new long[(4096 + perLong - 1) / perLong];
        // Entry i goes to long i / perLong, shifted by (i % perLong) * bits. The cast to long
        // keeps the shift from wrapping at 32 bits.
        for (int i = 0; i < 4096; i++) out[i / perLong] |= (long) indices[i] << (i % perLong * bits);
        return out;
    }

    /** A chunk as a region file stores it: compression byte (1 gzip, 2 zlib, 3 none), then the tags. */
    private static byte[] chunk(int compression, Map<String, Object> root) throws IOException {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(tags);
        // The root is written as tag type 10 with an empty name, then its payload.
        out.writeByte(10);
        out.writeUTF("");
        payload(out, root);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        stored.write(compression);
        // Compression byte 3 writes the tags straight into stored, so closing z just closes that
        // in-memory stream.
        try (OutputStream z = compression == 1 ? new GZIPOutputStream(stored)
                : compression == 2 ? new DeflaterOutputStream(stored) : stored) {
            z.write(tags.toByteArray());
        }
        return stored.toByteArray();
    }

    private static byte type(Object v) {
        // Tag ids the payload uses: 8 string, 3 int, 12 long array, 9 list, and 10 for anything
        // else, which covers maps.
        return v instanceof String ? 8 : v instanceof Integer ? 3 : v instanceof long[] ? 12 : v instanceof List ? 9 : (byte) 10;
    }

    private static void payload(DataOutputStream out, Object v) throws IOException {
        if (v instanceof String s) out.writeUTF(s);
        else if (v instanceof Integer i) out.writeInt(i);
        else if (v instanceof long[] a) {
            out.writeInt(a.length);
            for (long l : a) out.writeLong(l);
        } else if (v instanceof List<?> list) {
            // An empty list gets element type 0; otherwise the first element's type stands for all
            // of them.
            out.writeByte(list.isEmpty() ? 0 : type(list.get(0)));
            out.writeInt(list.size());
            for (Object o : list) payload(out, o);
        } else {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.writeByte(type(e.getValue()));
                // Map keys are cast to String, so every map in the data must have string keys.
                out.writeUTF((String) e.getKey());
                payload(out, e.getValue());
            }
            // A 0 byte ends each compound.
            out.writeByte(0);
        }
    }

    /** A region file with the chunks at the first indices, each from its own run of 4 KiB sectors. */
    private static void region(Path file, byte[]... chunks) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(8192);
        // Sectors 0 and 1 are the 8192-byte header, so the first chunk starts at sector 2.
        int sector = 2;
        for (int i = 0; i < chunks.length; i++) {
            // A 4-byte length goes before each chunk, and the total rounds up to whole 4096-byte
            // sectors.
            int sectors = (chunks[i].length + 4 + 4095) / 4096;
            // Header entry i holds the start sector above the low byte and the sector count in it.
            // Only the first half, the location table, is filled; the rest stays zeros.
            header.putInt(i * 4, sector << 8 | sectors);
            byte[] padded = new byte[sectors * 4096];
            // Length, then chunk bytes, and the rest of the last sector stays zero.
            ByteBuffer.wrap(padded).putInt(chunks[i].length).put(chunks[i]);
            body.write(padded);
            sector += sectors;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, header.array());
        // Header first, then the appended sectors, so file offsets agree with the sector numbers
        // in the header.
        Files.write(file, body.toByteArray(), java.nio.file.StandardOpenOption.APPEND);
    }
}
