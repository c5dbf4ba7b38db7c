package com.pelvito.checkengine.core.world;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the game's binary tag format, the one chunks are saved in: a named root compound of nested tags.
 * Compounds come back as maps, lists as lists, the three array tags as Java arrays and the rest boxed.
 */
final class Nbt {

    private Nbt() {}

    /** The root compound of one whole, already decompressed tag file. */
    static Map<String, Object> read(DataInputStream in) throws IOException {
        // The root is a compound with a name, which nothing here needs.
        if (in.readByte() != 10) throw new IOException("not a tag compound");
        in.readUTF();
        return compound(in);
    }

    private static Map<String, Object> compound(DataInputStream in) throws IOException {
        Map<String, Object> out = new HashMap<>();
        // Tag type 0 ends the compound.
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String name = in.readUTF();
            out.put(name, value(in, type));
        }
        return out;
    }

    private static Object value(DataInputStream in, byte type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> {
                byte[] a = new byte[length(in, 1)];
                in.readFully(a);
                yield a;
            }
            // Strings are modified UTF-8 behind an unsigned short length, as readUTF expects.
            case 8 -> in.readUTF();
            case 9 -> {
                byte of = in.readByte();
                int n = length(in, 1);
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(value(in, of));
                yield list;
            }
            case 10 -> compound(in);
            case 11 -> {
                int[] a = new int[length(in, 4)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield a;
            }
            case 12 -> {
                long[] a = new long[length(in, 8)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                yield a;
            }
            // An empty list is typed 0; a list of n > 0 end tags is broken data.
            default -> throw new IOException("unknown tag type " + type);
        };
    }

    /**
     * A count read before n items of {@code unit} bytes each. The whole file is in memory, so a count that
     * would run past its end is broken data, refused before anything is allocated for it.
     */
    private static int length(DataInputStream in, int unit) throws IOException {
        int n = in.readInt();
        if (n < 0 || (long) n * unit > in.available()) throw new IOException("bad tag length " + n);
        return n;
    }
}
