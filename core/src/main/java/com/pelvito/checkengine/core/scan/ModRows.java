package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.version.ModVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The per-mod table: one line per mod with its startup time (when there is one to show), the blocks and items it
 * registers, the size of its jar, and whether a change touched it.
 *
 * <p>When a mod id appears more than once, the copy with the highest version gets the row.
 */
public record ModRows(String id, String name, long ms, int blocks, int items, double mb, String tag) {

    /** Blocks plus items this mod registered. */
    public int blocksAndItems() {
        return blocks + items;
    }

    /** Registry ids counted per namespace; ids without a namespace count as "minecraft". */
    public static Map<String, Integer> byNamespace(Iterable<String> ids) {
        Map<String, Integer> out = new HashMap<>();
        for (String id : ids) {
            // Only the first colon splits: "create:cogwheel" counts for create, "stone" for
            // minecraft.
            int colon = id.indexOf(':');
            out.merge(colon < 0 ? "minecraft" : id.substring(0, colon), 1, Integer::sum);
        }
        return out;
    }

    /** The table, built from the jars, startup times, registry counts per id, and the change list (for the tag). */
    public static List<ModRows> of(
            List<ModJar> jars,
            Map<String, Long> times,
            Map<String, Integer> blocks,
            Map<String, Integer> items,
            Changes changes) {
        // Only ADDED and UPDATED give a tag; a later change for the same id replaces an earlier
        // tag.
        Map<String, String> tags = new HashMap<>();
        if (changes != null) {
            for (Changes.Change c : changes.changes()) {
                if (c.type() == Changes.Type.ADDED) {
                    tags.put(c.id(), "New");
                } else if (c.type() == Changes.Type.UPDATED) {
                    tags.put(c.id(), "Updated");
                }
            }
        }
        Map<String, ModRows> out = new LinkedHashMap<>();
        Map<String, String> versions = new HashMap<>();
        for (ModJar jar : jars) {
            // Bytes to MiB: 3,145,728 bytes gives 3.0. An unreadable jar counts as 0.
            double mb = size(jar) / (1024.0 * 1024.0);
            boolean first = true;
            for (ModInfo m : jar.mods()) {
                // A copy that is not newer than one already seen is skipped; the jar size goes only to its first row.
                String old = versions.get(m.modId());
                // An equal version counts as not newer, so the first copy seen keeps the row. A
                // newer copy replaces the row but keeps its place in the table.
                if (old != null
                        && ModVersion.parse(String.valueOf(m.version()))
                                        .compareTo(ModVersion.parse(old))
                                <= 0) {
                    continue;
                }
                // -1 marks a mod with no time; details shows it as "-".
                long ms = times == null ? -1 : times.getOrDefault(m.modId(), -1L);
                versions.put(m.modId(), String.valueOf(m.version()));
                // blocks and items must not be null; times may be.
                out.put(
                        m.modId(),
                        new ModRows(
                                m.modId(),
                                m.name() == null ? m.modId() : m.name(),
                                ms,
                                blocks.getOrDefault(m.modId(), 0),
                                items.getOrDefault(m.modId(), 0),
                                first ? mb : 0,
                                tags.getOrDefault(m.modId(), "")));
                first = false;
            }
        }
        // Rows come in the order each id was first seen.
        return new ArrayList<>(out.values());
    }

    private static long size(ModJar jar) {
        try {
            return Files.size(jar.file());
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The row's details, joined with " · ": time (when timed), blocks + items, size, and the tag if any. */
    public String details(boolean timed) {
        List<String> parts = new ArrayList<>();
        if (timed) {
            parts.add(ms < 0 ? "-" : StartupTimes.time(ms));
        }
        parts.add(blocksAndItems() + " blocks + items");
        // Locale.ROOT keeps the '.' separator on any system: 2.345 gives "2.3 MB". Rows without
        // the jar size, at 0, show "<0.1 MB".
        parts.add(mb < 0.1 ? "<0.1 MB" : String.format(Locale.ROOT, "%.1f MB", mb));
        if (!tag.isEmpty()) {
            parts.add(tag);
        }
        return String.join(" · ", parts);
    }
}
