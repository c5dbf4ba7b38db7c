/*
 * Tests how CrashTranslator.translate turns raw crash text into an Explanation: a description,
 * findings ordered by what to do first, a confidence and suspect mods. The inputs are a Forge
 * ticking-entity report, NeoForge loading failures built by loading, Forge's dependency table, a
 * registry lookup built by registryCrash, a JVM fatal error log and a crash the known-crash
 * library matches, and each test checks which finding leads. TICKING is shared with
 * CrashDoctorTest. The last test covers the helpers that drop the search hint from a fix or swap
 * it for steps done by hand.
 */
package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.scan.Finding;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CrashTranslatorTest {

    /** A Forge 1.20.1 report: a mod's mob throws while the world ticks it. */
    static final String TICKING = """
            ---- Minecraft Crash Report ----
            // Don't do that.

            Time: 2024-05-01 12:00:00
            Description: Ticking entity

            java.lang.NullPointerException: Cannot invoke "net.minecraft.world.entity.LivingEntity.m_21223_()" because "this.target" is null
            \tat com.example.frost.entity.FrostGolem.m_8119_(FrostGolem.java:88) ~[frostmod-1.2.0.jar%23190!/:1.2.0] {re:classloading}
            \tat net.minecraft.world.level.Level.m_46653_(Level.java:479) ~[client-1.20.1-20230612.114412-srg.jar%23285!/:?] {re:classloading}

            A detailed walkthrough of the error, its code path and all known details is as follows:
            ---------------------------------------------------------------------------------------

            -- Entity being ticked --
            Details:
            \tEntity Type: frostmod:frost_golem (com.example.frost.entity.FrostGolem)
            \tEntity Name: Frost Golem
            \tEntity's Exact location: 10.50, 64.00, -5.50

            -- System Details --
            Details:
            \tMod List:\s
            \t\tfrostmod-1.2.0.jar                |Frost Mod          |frostmod          |1.2.0     |DONE      |Manifest: NOSIGNATURE
            """;

    @Test
    void aModsMobThatCrashesEveryTickIsBlamedOnThatMod() {
        // Three places in TICKING point at frostmod: the jar of the top frame, the namespace of
        // the entity type and the mod list row.
        CrashTranslator.Explanation e = CrashTranslator.translate(TICKING);
        // Index 0 is the finding the player should act on first.
        Finding main = e.findings().get(0);
        assertEquals("Ticking entity", e.description());
        assertEquals("ticking-crash", main.code());
        assertEquals("Frost golem (frostmod) keeps crashing the world", main.title());
        assertEquals(CrashTranslator.Confidence.SURE, e.confidence());
        assertEquals("frostmod", e.suspects().get(0).id());
        // The rescue reads what crashes back out of the detail, and its steps follow the fix.
        assertEquals("the entity frostmod:frost_golem at 10.50, 64.00, -5.50", WorldRescue.what(main));
        assertTrue(main.fix().contains(" To get the world back:"), main.fix());
    }

    /**
     * Wraps the given sections between a NeoForge mod loading crash header and a System Details
     * heading, so each test supplies only the per-mod issue sections.
     */
    static String loading(String sections) {
        return """
                ---- Minecraft Crash Report ----
                Description: Mod loading failures have occurred; consult the issue messages for more details

                net.neoforged.neoforge.logging.CrashReportExtender$ModLoadingCrashException: Mod loading has failed
                \tat TRANSFORMER/neoforge@21.1.77/net.neoforged.neoforge.logging.CrashReportExtender.dumpModLoadingCrashReport(CrashReportExtender.java:58)

                A detailed walkthrough of the error, its code path and all known details is as follows:
                ---------------------------------------------------------------------------------------

                """ + sections + """

                -- System Details --
                """;
    }

    @Test
    void aMissingDependencyAtLoadNamesTheModAndWhoNeedsIt() {
        // The failure message keeps the game's § formatting codes; the title asserted below has
        // none of them.
        CrashTranslator.Explanation e = CrashTranslator.translate(loading("""
                -- Mod loading issue for: addon --
                Details:
                \tMod file: /home/player/game/mods/addon-1.0.jar
                \tFailure message: Mod §eaddon§r requires §6basemod§r §o2.0 or above§r
                \t\t§7Currently, §6basemod§r§7 is §onot installed
                """));
        Finding main = e.findings().get(0);
        assertEquals("missing-dependency", main.code());
        assertEquals("Missing mod: basemod (needed by addon)", main.title());
        // The key holds the missing mod's id, not the id of the mod that asked for it.
        assertEquals("missing-dependency:basemod", main.key());
        // The addon's issue section adds no second finding, since the dependency line already
        // accounts for it.
        assertEquals(1, e.findings().size(), "the dependency line explains the mod's part");
        assertEquals(CrashTranslator.Confidence.SURE, e.confidence());
        assertEquals("addon", e.suspects().get(0).id());
    }

    @Test
    void forgesDependencyListTellsAWrongVersionFromAMissingMod() {
        // The first row has an actual version below its range; the second has '[MISSING]'.
        CrashTranslator.Explanation e = CrashTranslator.translate("""
                Missing or unsupported mandatory dependencies:
                \tMod ID: 'basemod', Requested by: 'addon', Expected range: '[2.0,)', Actual version: '1.5'
                \tMod ID: 'zeta', Requested by: 'quark', Expected range: '[1.0,)', Actual version: '[MISSING]'
                """);
        // The missing mod leads: installing it comes before any version question.
        assertEquals(List.of("missing-dependency", "wrong-version"), e.findings().stream().map(Finding::code).toList());
        // The missing mod leads although its row comes second in the table.
        assertEquals("Missing mod: zeta (needed by quark)", e.findings().get(0).title());
        // The title names the requester, the mod and the expected range; the actual version 1.5
        // does not appear in it.
        assertEquals("addon needs basemod [2.0,)", e.findings().get(1).title());
    }

    @Test
    void aModsOwnFailureLeadsAndAnotherModsCodeIsAKnockOn() {
        // Three sections: victim's top frame belongs to bully, broken carries an exception message
        // and only its own frames, quiet has just a failure message.
        CrashTranslator.Explanation e = CrashTranslator.translate(loading("""
                -- Mod loading issue for: victim --
                Details:
                \tFailure message: Victim (victim) has failed to load correctly
                Stacktrace:
                \tat TRANSFORMER/bully@3.0/com.bully.Hooks.onLoad(Hooks.java:5)
                \tat TRANSFORMER/victim@1.0/com.victim.Victim.<init>(Victim.java:9)

                -- Mod loading issue for: broken --
                Details:
                \tFailure message: Broken (broken) has failed to load correctly
                \tException message: java.lang.IllegalStateException: no config
                Stacktrace:
                \tat TRANSFORMER/broken@2.0/com.broken.Broken.<init>(Broken.java:20)

                -- Mod loading issue for: quiet --
                Details:
                \tFailure message: Quiet (quiet) has failed to load correctly
                """));
        // Broken leads as mod-crashed, victim becomes a knock-on because the code that threw is
        // bully's, and quiet, with nothing more to go on, stays a plain loading issue.
        assertEquals(List.of("mod-crashed", "knock-on-crash", "loading-issue"),
                e.findings().stream().map(Finding::code).toList());
        assertEquals("broken crashed while the game was loading", e.findings().get(0).title());
        assertEquals(CrashTranslator.Confidence.SURE, e.confidence());
        assertEquals("Crash in bully while victim was loading", e.findings().get(1).title());
    }

    /**
     * A registry entry from zeta asked for in a chests frame; the mod list appended after System
     * Details lets a test choose whether zeta is installed.
     */
    static String registryCrash(String modList) {
        return """
                Description: Initializing game

                java.lang.NullPointerException: Registry Object not present: zeta:variant_chest
                \tat TRANSFORMER/chests@1.0/com.chests.Chests.register(Chests.java:30)

                -- System Details --
                """ + modList;
    }

    @Test
    void aModAskedForThatIsntThereIsMissingUnlessTheModListHasIt() {
        // With an empty mod list, zeta is missing and chests, whose frame asked for it, is the
        // suspect.
        CrashTranslator.Explanation gone = CrashTranslator.translate(registryCrash(""));
        assertEquals("didnt-load", gone.findings().get(0).code());
        assertEquals("zeta is missing", gone.findings().get(0).title());
        assertEquals("chests", gone.suspects().get(0).id());

        // With zeta listed, the title joins zeta, CrashRules.INSTALLED_NOT_READY and the likely
        // cause chests, and the subject is zeta rather than chests.
        CrashTranslator.Explanation early = CrashTranslator.translate(registryCrash(
                "\t\tzeta-1.0.jar |Zeta |zeta |1.0 |DONE\n"));
        assertEquals("zeta" + CrashRules.INSTALLED_NOT_READY + " (likely chests)", early.findings().get(0).title());
        assertEquals("zeta", early.findings().get(0).subject());
    }

    @Test
    void aJvmFatalErrorLogNamesTheGraphicsDriver() {
        // A JVM fatal error header whose problematic frame lies in a native library; the title
        // names the graphics driver that library belongs to.
        CrashTranslator.Explanation e = CrashTranslator.translate("""
                #
                # A fatal error has been detected by the Java Runtime Environment:
                #
                #  EXCEPTION_ACCESS_VIOLATION (0xc0000005) at pc=0x00007ffb2c8a4dc6, pid=1234, tid=5678
                #
                # JRE version: OpenJDK Runtime Environment (17.0.8+7) (build 17.0.8+7-LTS)
                # Problematic frame:
                # C  [nvoglv64.dll+0x174dc6]
                #
                """);
        assertEquals(NativeCrash.CODE, e.findings().get(0).code());
        assertEquals("Graphics driver crash (NVIDIA)", e.findings().get(0).title());
    }

    @Test
    void aKnownCrashGetsTheLibrarysAnswerFirst() {
        // An out-of-memory error in the game's main loop.
        CrashTranslator.Explanation e = CrashTranslator.translate("""
                Description: Unexpected error

                java.lang.OutOfMemoryError: Java heap space
                \tat TRANSFORMER/minecraft@1.20.1/net.minecraft.client.Minecraft.run(Minecraft.java:700)
                """);
        // The known-crash library's answer comes first and the general crash finding from the
        // stack follows it.
        assertEquals(KnownCrashes.CODE, e.findings().get(0).code());
        assertEquals("Known crash: The game ran out of memory", e.findings().get(0).title());
        assertEquals("crash", e.findings().get(1).code());
        assertEquals(CrashTranslator.Confidence.SURE, e.confidence());
    }

    @Test
    void withoutTheSearchTheHintsGoOrBecomeTheWayByHand() {
        // fixFor with LIKELY confidence builds the advice to update the mod with the search hint
        // after it.
        String fix = CrashRules.fixFor("frostmod", CrashTranslator.Confidence.LIKELY);
        // withoutSearchHint drops the hint and keeps only the update advice.
        assertEquals("Try updating frostmod first.", CrashTranslator.withoutSearchHint(fix));
        // withoutMisfire swaps the hint for steps done by hand, which follow the update advice.
        String byHand = CrashTranslator.withoutMisfire(fix);
        assertTrue(byHand.startsWith("Try updating frostmod first. If it still crashes, take out the mods"), byHand);
        assertFalse(byHand.contains("Find the bad mod"), byHand);
        // The hint alone becomes the steps by hand.
        assertTrue(CrashTranslator.withoutMisfire(CrashTranslator.findHint()).startsWith("Take out the mods"));
        // After another sentence, the hint from findHint is simply dropped, unlike the fixFor text
        // above.
        assertEquals("Update lib first.", CrashTranslator.withoutMisfire("Update lib first. " + CrashTranslator.findHint()));
    }
}
