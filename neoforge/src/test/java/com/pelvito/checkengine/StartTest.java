/*
 * Checks what the mod shows between launch and the title screen, based on what earlier launches or
 * the test left in the game folder. That includes crash reports, mod jars whose versions changed,
 * hidden warnings, an old gzipped log, worlds holding entities from removed mods, and a display
 * that nothing answers at. Most tests run Host once to record a pack that worked, change files on
 * disk, then launch again and read the first screen the runner prints. The entity helper writes a
 * minimal region file, so a world can hold a mod's entity without a real game save.
 */
package com.pelvito.checkengine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** What the mod shows on the way to the title screen, from what earlier launches left. */
class StartTest {

    @TempDir
    Path game;

    @Test
    void aCrashIsExplainedAtStart() throws Exception {
        // The crash frame names create-0.5.1.jar, the same file now in mods, so the crash matches
        // the installed mod.
        Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1");
        Host.crash(game, "Unexpected error", "java.lang.NullPointerException: boom",
                "com.simibubi.create.Foo.tick(Foo.java:42) ~[create-0.5.1.jar%23123!/:0.5.1]");
        String out = Host.run(game, "click Copy for help", "click Done", "click ?", "click Done", "click Continue");
        // Searching from the first == skips anything printed before the first screen; that screen
        // must be the crash screen.
        assertTrue(out.startsWith("== CrashDoctorScreen \"THE GAME CRASHED\"", out.indexOf("==")), out);
        assertTrue(out.substring(out.indexOf("> click Copy")).contains("COPIED"), out);
        assertTrue(out.substring(out.indexOf("> click ?")).contains("WHAT IS THIS CRASH SCREEN?"), out);
        assertTrue(out.substring(out.lastIndexOf("> click Continue")).contains("== TitleScreen"), out);
    }

    @Test
    void aCrashFromBeforeTheInstallIsAToastOnceItsModChanged() throws Exception {
        Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1");
        // The frame and the crash's mod list name Create 0.4.0 while 0.5.1 is installed, so the
        // crash comes from an older version.
        Host.crash(game, "Ticking entity", "java.lang.NullPointerException: boom",
                "com.simibubi.create.Belt.tick(Belt.java:9) ~[create-0.4.0.jar%23123!/:0.4.0]\n\n-- Entity being ticked --\n"
                        + "Details:\n\tEntity Type: create:belt\n\tMod List:\n\t\tcreate-0.4.0.jar |Create |create |0.4.0 |DONE");
        String out = Host.run(game);
        assertTrue(out.startsWith("== TitleScreen", out.indexOf("==")), out);
        // The launch reaches the title screen, and a toast notes that Create has changed to 0.5.1
        // since that crash.
        assertTrue(out.contains("toast: ✓ The last crash was in Create,") && out.contains("→ 0.5.1)"), out);
    }

    @Test
    void warningsOnceHiddenStayQuiet() throws Exception {
        // Create needs flywheel, and no jar provides it, so a missing-mod warning is raised.
        Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1:flywheel");
        String out = Host.run(game, "click Got it");
        assertTrue(out.startsWith("== BootWarningScreen \"PROBLEMS FOUND\"", out.indexOf("==")), out);
        assertTrue(out.contains("Missing mod: flywheel (needed by Create)"), out);
        // The same pack, launched again, goes straight to the title screen, because Got it
        // recorded the warning as hidden.
        out = Host.run(game);
        assertTrue(out.startsWith("== TitleScreen", out.indexOf("==")), out);
    }

    @Test
    void aModFileWhoseModsTomlDoesNotReadIsABrokenFile() throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(
                Files.createDirectories(game.resolve("mods")).resolve("junk-1.0.jar")))) {
            z.putNextEntry(new ZipEntry("META-INF/neoforge.mods.toml"));
            // modId=junk is left unquoted, so the TOML does not parse and the jar is reported as a
            // broken file.
            z.write("[[mods]]\nmodId=junk\n".getBytes(StandardCharsets.UTF_8));
        }
        String out = Host.run(game);
        assertTrue(out.contains("Broken file: junk-1.0.jar"), out);
    }

    @Test
    void anUpdatedPackIsToldWithItsSupportLink() throws Exception {
        // Each jar gets an id, a display name of "id mod" and version 1.0.0; the launch that
        // follows records this pack.
        for (String id : new String[] {"jei", "create", "ftb"}) Host.jar(game, id + ".jar", id + ":" + id + " mod:1.0.0");
        Host.run(game);
        // Rewriting the same file names at 1.1.0 gives three updates for the next launch to
        // report.
        for (String id : new String[] {"jei", "create", "ftb"}) Host.jar(game, id + ".jar", id + ":" + id + " mod:1.1.0");
        Files.createDirectories(game.resolve("config"));
        // A pack config with a support link adds a Get help button to the update screen.
        Files.writeString(game.resolve("config/checkengine-pack.properties"), "support_link=https://example.org/help\n");
        String out = Host.run(game, "title", "click Continue");
        assertTrue(out.startsWith("== DashScreen \"THE PACK WAS UPDATED\"", out.indexOf("==")), out);
        assertTrue(out.contains("UPDATED (3)") && out.contains("jei mod 1.0.0 → 1.1.0") && out.contains("[Get help]"), out);
        // The title screen tried to cover it: it is opened again.
        assertTrue(out.substring(out.indexOf("> title")).startsWith("> title\n== DashScreen"), out);
        assertTrue(out.substring(out.indexOf("> click Continue")).contains("== TitleScreen"), out);
    }

    @Test
    void modsThatWentBackOfferToBackUpTheWorlds() throws Exception {
        // Going from 19.1.0 down to 19.0.0 is the change that offers to back up worlds.
        Host.jar(game, "jei.jar", "jei:Just Enough Items:19.1.0");
        Host.run(game);
        Host.jar(game, "jei.jar", "jei:Just Enough Items:19.0.0");
        // The world is created after the first launch, so it is present when the lower version is
        // noticed.
        Host.world(game, "My World");
        // wait ticks up to 300 times, 100 ms apart, until the backup screen appears, since the
        // copy runs off the game thread.
        String out = Host.run(game, "click Back up", "wait WORLDS BACKED UP", "click Continue");
        assertTrue(out.contains("Just Enough Items: 19.1.0 -> 19.0.0") && out.contains("My World"), out);
        assertTrue(out.contains("== DashScreen \"WORLDS BACKED UP\""), out);
        assertTrue(out.substring(out.lastIndexOf("> click Continue")).contains("== TitleScreen"), out);
        // My World and its backup make two entries in saves.
        try (var saves = Files.list(game.resolve("saves"))) {
            assertEquals(2, saves.count());
        }
    }

    @Test
    void aJoinThatFailedLastTimeIsExplained() throws Exception {
        Files.createDirectories(game.resolve("logs"));
        // The failed join lies only in an older, gzipped log, not in latest.log.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(game.resolve("logs/2025-01-02-1.log.gz")))) {
            // An error with a frame inside a mod jar is followed, a second later, by a disconnect
            // for invalid player data.
            out.write(("[10:00:00] [Server thread/ERROR]: Couldn't place player in world\n"
                    + "java.lang.IllegalStateException: bad data\n"
                    + "\tat dev.ftb.mods.ftbessentials.Foo.load(Foo.java:1) ~[ftb-essentials-2.0.jar%2399!/:?]\n"
                    + "[10:00:01] [Server thread/INFO]: Steve lost connection: Invalid player data\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String out = Host.run(game, "click Continue");
        // Only the output before the first typed click counts, so the notice must appear at start
        // with no input.
        assertTrue(out.substring(0, out.indexOf("> click")).contains("LAST TIME, A JOIN FAILED"), out);
        assertTrue(out.contains("FTB Essentials broke the join"), out);
        // The first screen printed after Continue must be the title screen.
        assertTrue(out.startsWith("== TitleScreen", out.indexOf("==", out.indexOf("> click"))), out);
    }

    @Test
    void aFixedWarningIsToldOnceFixed() throws Exception {
        Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1:flywheel");
        // The first launch shows the missing-flywheel warning; Continue passes it without hiding
        // it.
        Host.run(game, "click Continue");
        // Adding a jar that provides flywheel lets the next launch report the warning as fixed.
        Host.jar(game, "flywheel-1.0.jar", "flywheel:Flywheel:1.0.0");
        String out = Host.run(game);
        assertTrue(out.contains("toast: ✓ Fixed: missing mod (flywheel"), out);
    }

    @Test
    void worldsStillUsingARemovedModAreBackedUp() throws Exception {
        Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1");
        Host.run(game);
        // Deleting the jar after a recorded launch makes Create a removed mod.
        Files.delete(game.resolve("mods/create-0.5.1.jar"));
        // The world's region file holds a create entity, so the world still uses the removed mod.
        entity(Host.world(game, "Base").resolve("entities/r.0.0.mca"), "create:contraption");
        String out = Host.run(game, "click Back up worlds", "wait WORLDS BACKED UP", "click Continue");
        assertTrue(out.startsWith("== DashScreen \"WORLDS STILL USE REMOVED MODS\"", out.indexOf("==")), out);
        assertTrue(out.contains("WORLD: BASE"), out);
        assertTrue(out.substring(out.lastIndexOf("> click Continue")).contains("== TitleScreen"), out);
        try (var saves = Files.list(game.resolve("saves"))) {
            assertEquals(2, saves.count());
        }
    }

    @Test
    void removedModsSwitchedBackOnKeepWhatChangedSinceThePackWorked() throws Exception {
        Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1");
        Host.run(game);
        // Renaming to .disabled switches Create off without deleting it.
        Files.move(game.resolve("mods/create-0.5.1.jar"), game.resolve("mods/create-0.5.1.jar.disabled"));
        Host.jar(game, "jei.jar", "jei:Just Enough Items:19.0.0");
        // A world with a create entity makes this launch offer to switch Create back on, while jei
        // is a new addition.
        entity(Host.world(game, "Base").resolve("entities/r.0.0.mca"), "create:contraption");
        Host.run(game, "click More...", "click Switch them back on and quit");
        assertTrue(Files.exists(game.resolve("mods/create-0.5.1.jar")));
        // The launch that put Create back is not the last that worked: jei is still new since then.
        Host.run(game);
        // The boot report still lists jei as added, measured from the earlier launch that worked.
        String report = Files.readString(game.resolve("checkengine/boot-report.txt"));
        assertTrue(report.contains("- Added Just Enough Items 19.0.0"), report);
    }

    @Test
    void aSetupWarningWhoseWindowCantReachTheScreenLetsTheGameGoOn() throws Exception {
        // 150 mods want far more than a 1 GB heap, and no screen answers at this display.
        for (int i = 0; i < 150; i++) Host.jar(game, "mod" + i + ".jar", "mod" + i + ":Mod " + i + ":1.0.0");
        // Passing a display makes Host drop the headless flag and cap the heap at 1 GB, as a
        // player's game starts.
        String out = Host.run(":4242", game);
        // The runner still reaches a screen with buttons, so the game went on after the warning
        // window failed.
        assertTrue(out.contains("[host] game folder") && out.contains("  buttons:"), out);
    }

    /** A region file whose first chunk, stored uncompressed, holds one entity. */
    private static void entity(Path region, String id) throws IOException {
        // The chunk's bytes: one compression-type byte, then an NBT compound.
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(nbt);
        out.writeByte(3); // uncompressed
        // Root compound tag with an empty name.
        out.writeByte(10);
        out.writeUTF("");
        // A list named Entities whose elements are compounds, one element long.
        out.writeByte(9);
        out.writeUTF("Entities");
        out.writeByte(10);
        out.writeInt(1);
        // A string tag named id holding the entity's id.
        out.writeByte(8);
        out.writeUTF("id");
        out.writeUTF(id);
        // The first end tag closes the entity compound; the second closes the root.
        out.writeByte(0);
        out.writeByte(0);
        // Three 4096-byte sectors: two header tables and one chunk sector. The first location
        // entry, 2 << 8 | 1 = 513, places chunk 0 at sector 2 with a length of one sector.
        ByteBuffer file = ByteBuffer.allocate(3 * 4096).putInt(0, 2 << 8 | 1);
        // Sector 2 starts at byte 8192 = 2 × 4096 and holds the length, which counts the
        // compression byte plus the NBT, followed by those bytes.
        file.putInt(8192, nbt.size()).put(8196, nbt.toByteArray());
        Files.createDirectories(region.getParent());
        Files.write(region, file.array());
    }
}
