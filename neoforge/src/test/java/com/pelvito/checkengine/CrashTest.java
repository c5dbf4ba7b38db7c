/*
 * Drives the crash screen through Host across several launches on one game folder. One test turns
 * off a newly added mod by renaming its jar to .disabled, then restores it from Pit Stop. The
 * other backs up a world before removing the entity that a tick crash names. The folder's files
 * carry state between launches, so each Host.run sees what the one before changed.
 */
package com.pelvito.checkengine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The crash screen's ways out: going back to the pack that worked, and rescuing a world. */
class CrashTest {

    @TempDir
    Path game;

    @Test
    void goBackTurnsOffTheNewModAndPutBackUndoesIt() throws Exception {
        // Leaves a pack that worked with jei alone, then crashed after Create was added, so Create
        // is the mod that is new.
        Host.crashedAfterAddingCreate(game);
        // After the first Go back, the output must list turning off Create; the second click leads
        // to WENT BACK.
        String out = Host.run(game, "click Go back", "click Go back");
        assertTrue(out.contains("This mod is new since the last launch that worked."), out);
        assertTrue(out.substring(out.indexOf("> click Go back")).contains("- Turn off Create"), out);
        assertTrue(out.contains("== CardScreen \"WENT BACK\""), out);
        assertTrue(Files.exists(game.resolve("mods/create-0.5.1.jar.disabled")));
        // From Pit Stop, behind the title button.
        out = Host.run(game, "click Continue", "click Check Engine", "click Go back", "click Put it back",
                "click Put it back");
        assertTrue(out.contains("1 change undone."), out);
        assertTrue(Files.exists(game.resolve("mods/create-0.5.1.jar")));
    }

    @Test
    void aWorldThatCrashesOnATickIsRescued() throws Exception {
        // The world exists before the crash report, so there is a save to rescue.
        Host.world(game, "W1");
        Host.crash(game, "Ticking entity", "java.lang.NullPointerException: boom",
                "net.minecraft.world.entity.Entity.tick(Entity.java:1)\n\n-- Entity being ticked --\nDetails:\n"
                        + "\tEntity Type: minecraft:zombie\n\tEntity's Exact location: 1.0, 64.0, 1.0");
        String out = Host.run(game, "click Rescue world", "click Back up and rescue", "wait Continue");
        assertTrue(out.contains("the entity minecraft:zombie at\n   1.0, 64.0, 1.0 is removed."), out);
        try (var saves = Files.list(game.resolve("saves"))) {
            // The original save plus its backup make two entries.
            assertEquals(2, saves.count());
        }
    }
}
