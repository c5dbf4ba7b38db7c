package com.pelvito.checkengine.core.scan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A server refused the player because their mods don't match: what the loader says differs, as failures the
 * join fix can plan from, and as findings the join screen shows.
 */
public final class JoinMismatch {

    /** The code of every mismatch finding; its kind says which side lacks what. */
    public static final String CODE = "join-mismatch";

    /** Which way a mod differs. */
    public enum Kind {
        /** The server has it, the player doesn't. */
        MISSING_ON_PLAYER,
        /** The player has it, the server doesn't. */
        MISSING_ON_SERVER,
        /** Both have it, in different versions. */
        DIFFERENT
    }

    /**
     * One mod the two sides disagree on. {@code namespace} is its mod id; {@code modName} is null when the
     * player doesn't have the mod, and {@code serverVersion} when the server didn't say.
     */
    public record Failure(String namespace, String modName, String serverVersion, Kind kind) {}

    private JoinMismatch() {
    }

    /**
     * The failures in a loader's mismatch data. An id may be a mod id or one of its network channels
     * ("create:main"); the part before the colon is the mod, and a mod with several channels gives one
     * failure, the first. Missing on the player's side come first, then the different versions, then
     * what the server lacks, each in id order.
     *
     * @param missingOnPlayer ids the server has and the player lacks, to the server's version (null when unknown)
     * @param missingOnServer ids the player has and the server lacks
     * @param different ids both have in different versions, to the server's version (null when unknown)
     * @param names the player's mod names by mod id; a mod without one shows its id
     */
    public static List<Failure> failures(Map<String, String> missingOnPlayer, Collection<String> missingOnServer,
            Map<String, String> different, Map<String, String> names) {
        Map<String, Failure> byMod = new LinkedHashMap<>();
        new TreeMap<>(missingOnPlayer).forEach((id, version) -> add(byMod, id, version, Kind.MISSING_ON_PLAYER, names));
        new TreeMap<>(different).forEach((id, version) -> add(byMod, id, version, Kind.DIFFERENT, names));
        missingOnServer.stream().sorted().forEach(id -> add(byMod, id, null, Kind.MISSING_ON_SERVER, names));
        return new ArrayList<>(byMod.values());
    }

    private static void add(Map<String, Failure> byMod, String id, String version, Kind kind, Map<String, String> names) {
        int colon = id.indexOf(':');
        String mod = colon < 0 ? id : id.substring(0, colon);
        String serverVersion = version == null || version.isBlank() ? null : version.strip();
        byMod.putIfAbsent(mod, new Failure(mod, names.get(mod), serverVersion, kind));
    }

    /** One error finding per failure, in the same order: what differs as the title, what to do as the fix. */
    public static List<Finding> findings(List<Failure> failures) {
        List<Finding> out = new ArrayList<>();
        for (Failure f : failures) {
            String name = f.modName() != null && !f.modName().isBlank() ? f.modName() : f.namespace();
            String version = f.serverVersion();
            String title = switch (f.kind()) {
                case MISSING_ON_PLAYER -> "The server has " + name + ", you don't";
                case MISSING_ON_SERVER -> "The server doesn't have " + name;
                case DIFFERENT -> version != null ? name + ": the server has version " + version
                        : name + ": the server has another version";
            };
            String fix = switch (f.kind()) {
                case MISSING_ON_PLAYER -> "Add " + name + (version != null ? " " + version : "") + " to your mods.";
                case MISSING_ON_SERVER -> "Switch " + name + " off to join this server.";
                case DIFFERENT -> version != null ? "Use " + name + " " + version + ", the same as the server."
                        : "Use the same version as the server.";
            };
            // The kind reads like the other codes: MISSING_ON_PLAYER answers to "missing-on-player".
            out.add(new Finding(Finding.Severity.ERROR, CODE, title, null, fix, List.of())
                    .about(f.namespace()).kind(f.kind().name().toLowerCase(Locale.ROOT).replace('_', '-'))
                    .naming(f.namespace()));
        }
        return out;
    }
}
