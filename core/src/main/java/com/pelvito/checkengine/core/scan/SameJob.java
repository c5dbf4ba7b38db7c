package com.pelvito.checkengine.core.scan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Two mods that do the same job at the same time. Pure rules, no network. A minimap, a recipe
 * viewer, or a sorter is on screen all the time, so two of them mean double keys and double
 * memory. A few listed pairs are fine together and stay quiet.
 */
public final class SameJob {
    private SameJob() {}

    public static final String CODE = "same-job-mods";

    public record Installed(String name, String jar) {}

    /**
     * fineTogether holds exact pairs. It is checked only when exactly two mods of the job are
     * found, so a third mod from the same job brings the warning back even for a listed pair.
     */
    record Job(String job, List<String> mods, String why, Set<Set<String>> fineTogether) {
        Job(String job, List<String> mods, String why) {
            this(job, mods, why, Set.of());
        }
    }

    /**
     * optifine is listed under both renderers and shader loaders, so one install can take part in
     * two findings.
     */
    static final List<Job> JOBS = List.of(
            new Job("minimaps",
                    List.of("xaerominimap", "journeymap", "voxelmap"),
                    "Two maps on screen, two sets of keys, and both keep map data for every world."),
            new Job("recipe viewers",
                    List.of("jei", "roughlyenoughitems", "emi"),
                    "Two item lists on the inventory screen and two recipe screens.",
                    // JEI plus EMI at once is allowed.
                    Set.of(Set.of("jei", "emi"))),
            new Job("inventory sorters",
                    List.of("inventoryprofilesnext", "inventorysorter", "invtweaks"),
                    "Both sort on the same click or key, so items jump around twice."),
            new Job("renderers",
                    List.of("sodium", "embeddium", "rubidium", "optifine"),
                    "They replace the same rendering code; together the game usually crashes or draws wrong."),
            new Job("shader loaders",
                    List.of("iris", "oculus", "optifine"),
                    "Both try to load shader packs; together the game usually crashes or draws wrong."),
            new Job("grave mods",
                    List.of("gravestone", "corpse", "yigd", "tombstone"),
                    "Both grab your items when you die: items can end up split between them, or lost."),
            new Job("dynamic lights mods",
                    List.of("lambdynlights", "sodiumdynamiclights", "ryoamiclights", "dynamiclightsreforged"),
                    "Both light up held torches: double work every frame."),
            new Job("zoom mods",
                    List.of("zoomify", "ok_zoomer", "logical_zoom"),
                    "Two zoom keys that can clash."),
            new Job("look-at info mods",
                    List.of("jade", "wthit", "theoneprobe"),
                    "Two info boxes when you look at a block.",
                    // Jade plus The One Probe at once is allowed.
                    Set.of(Set.of("jade", "theoneprobe"))));

    /**
     * {@code installed}: mod id to installed mod (name and jar file). Two mods in the same file,
     * or stubs, are not a real pair.
     */
    public static List<Finding> check(Map<String, Installed> installed) {
        List<Finding> out = new ArrayList<>();
        for (Job job : JOBS) {
            // A jar counts once per job. When a second id comes from a jar already seen, that id
            // is dropped. The first id in job order wins.
            Set<String> jars = new HashSet<>();
            // The stub filter runs before the jar filter, so a stub never claims its jar for a
            // later id.
            List<String> have = job.mods().stream()
                    .filter(installed::containsKey)
                    // Skip mods whose name marks them as a stub
                    .filter(id -> !installed.get(id).name().toLowerCase(Locale.ROOT).contains("stub"))
                    .filter(id -> jars.add(installed.get(id).jar()))
                    .toList();
            // Set.copyOf makes the check ignore order: jei+emi matches the listed pair, but
            // jei+emi+roughlyenoughitems still warns.
            if (have.size() < 2 || (have.size() == 2
                    && job.fineTogether().contains(Set.copyOf(have)))) continue;
            List<String> names = have.stream()
                    .map(id -> installed.get(id).name())
                    .toList();
            // The about key joins ids in list order, for example "xaerominimap+journeymap".
            out.add(new Finding(Finding.Severity.WARNING, CODE,
                    have.size() + " " + job.job() + ": " + String.join(" and ", names),
                    job.why(),
                    "Keep the one you like and remove the other"
                            + (have.size() > 2 ? "s" : "")
                            + ", unless the modpack is set up to use them together.",
                    List.of()).about(String.join("+", have)));
        }
        return out;
    }
}
