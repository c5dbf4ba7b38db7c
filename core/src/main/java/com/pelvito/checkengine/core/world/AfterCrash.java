package com.pelvito.checkengine.core.world;

import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.GoodLaunch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which warnings about worlds and downgrades are still true after a crash, given what changed since the game started.
 */
public final class AfterCrash {

    private AfterCrash() {}

    /** Whether things changed on disk since the game started, so the earlier findings no longer apply. */
    public static boolean stale(Path checkEngineFolder, long gameStarted) {
        return GoodLaunch.changedSince(checkEngineFolder, gameStarted);
    }

    /**
     * Keeps only the worlds from {@code atStart} that still hold things of removed mods, leaving out mods whose jar is
     * back in the mods folder. An empty list means no part of the earlier warning is true anymore.
     *
     * @param atStart    what was found at the start of the game.
     */
    public static List<SafeRemove.WorldHit> worlds(Path gameDir, Path checkEngineFolder, long gameStarted,
                                                  Changes changes, List<SafeRemove.WorldHit> atStart) {
        // If anything changed on disk since the game started, the whole earlier warning is dropped
        // rather than filtered.
        if (atStart == null || atStart.isEmpty() || stale(checkEngineFolder, gameStarted)) return List.of();

        // Removed mods whose file is back in the mods folder no longer threaten any world.
        Set<String> back = new HashSet<>();
        if (changes != null) {
            Path mods = gameDir.resolve("mods");
            for (Changes.Change c : changes.changes()) {
                // A removed mod counts as back only when a regular file of that name sits in the
                // mods folder now. It is matched by mod name, the key used in byMod.
                if (c.type() == Changes.Type.REMOVED && c.file() != null && Files.isRegularFile(mods.resolve(c.file()))) {
                    back.add(c.name());
                }
            }
        }

        List<SafeRemove.WorldHit> out = new ArrayList<>();
        for (SafeRemove.WorldHit h : atStart) {
            // The usage map is copied so the earlier hit is not changed. When nothing was taken
            // out, the original hit is returned as it was.
            Map<String, WorldUsage.Usage> left = new LinkedHashMap<>(h.byMod());
            left.keySet().removeAll(back);
            if (left.isEmpty()) continue;
            out.add(left.size() == h.byMod().size() ? h : new SafeRemove.WorldHit(h.name(), h.folder(), left));
        }
        return out;
    }

    /**
     * The changes of an earlier warning that still hold: downgrades whose file is no longer in the mods folder are left
     * out, everything else is kept.
     *
     * @return null when there are no changes or things changed on disk since the game started.
     */
    public static Changes downgrades(Path gameDir, Path checkEngineFolder, long gameStarted, Changes changes) {
        if (changes == null || stale(checkEngineFolder, gameStarted)) return null;
        Path mods = gameDir.resolve("mods");
        List<Changes.Change> keep = new ArrayList<>();
        for (Changes.Change c : changes.changes()) {
            // A downgrade stays while its file is still present. A change with no file is always
            // kept.
            if (c.downgrade() && c.file() != null && !Files.isRegularFile(mods.resolve(c.file()))) continue;
            keep.add(c);
        }
        // When nothing was left out, the same Changes object is returned.
        return keep.size() == changes.changes().size() ? changes : new Changes(changes.since(), keep);
    }
}
