/*
 * Checks how a mismatch between a server's mods and a player's becomes a list of failures and then
 * the findings a join screen lists. The first map holds the server's channels that the player
 * lacks, with versions. The list holds mods only the player has, the second map holds the server's
 * version where the two differ, and the last map gives display names. findings then turns each
 * failure into one finding.
 */
package com.pelvito.checkengine.core.scan;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JoinMismatchTest {

    @Test
    void aLoadersMismatchBecomesFailuresAndTheFindingsTheJoinScreenShows() {
        // The expected order is the three kinds in turn: missing on the player, then different,
        // then missing on the server. The part after the colon in a channel name is dropped, so
        // create:main and create:extra give one failure.
        List<JoinMismatch.Failure> failures = JoinMismatch.failures(
                Map.of("create:main", "0.5.1", "create:extra", "0.5.1", "waystones", " "),
                List.of("jei"),
                Map.of("sophisticatedcore:main", "1.2.9"),
                Map.of("jei", "Just Enough Items", "sophisticatedcore", "Sophisticated Core"));
        // One failure a mod, however many of its channels differ; a blank version is no version.
        assertEquals(List.of(
                new JoinMismatch.Failure("create", null, "0.5.1", JoinMismatch.Kind.MISSING_ON_PLAYER),
                new JoinMismatch.Failure("waystones", null, null, JoinMismatch.Kind.MISSING_ON_PLAYER),
                new JoinMismatch.Failure("sophisticatedcore", "Sophisticated Core", "1.2.9", JoinMismatch.Kind.DIFFERENT),
                new JoinMismatch.Failure("jei", "Just Enough Items", null, JoinMismatch.Kind.MISSING_ON_SERVER)),
                failures);

        List<Finding> findings = JoinMismatch.findings(failures);
        assertEquals(List.of("The server has create, you don't", "The server has waystones, you don't",
                "Sophisticated Core: the server has version 1.2.9", "The server doesn't have Just Enough Items"),
                findings.stream().map(Finding::title).toList());
        assertEquals(List.of("Add create 0.5.1 to your mods.", "Add waystones to your mods.",
                "Use Sophisticated Core 1.2.9, the same as the server.", "Switch Just Enough Items off to join this server."),
                findings.stream().map(Finding::fix).toList());
        // The last finding is checked field by field, since its tag, its key and its mod list all
        // come from the missing-on-server kind.
        Finding jei = findings.get(3);
        assertEquals(Finding.Severity.ERROR, jei.severity());
        assertEquals("join-mismatch:jei", jei.key());
        assertTrue(jei.is("missing-on-server"));
        assertEquals(List.of("jei"), jei.mods());
    }
}
