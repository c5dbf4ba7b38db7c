package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A crash from before Check Engine was installed, in a mod that changed since. */
class CrashToastTest {
    @TempDir
    Path dir;

    @Test
    void aLaterChangeGetsAToastInsteadOfCrashDoctor() throws Exception {
        Path crash = Files.writeString(Game.crash(dir, "gearworks-1.4.2.jar", "gearworks:crank_bot"),
                "\tMod List:\n\t\tgearworks-1.4.2.jar |Gearworks |gearworks |1.4.2 |DONE\n", StandardOpenOption.APPEND);
        // A minute before the Check Engine folder is made, whatever the file system's clock grain.
        Files.setLastModifiedTime(crash, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        Game.mod(dir, "gearworks-1.5.0.jar", "gearworks", "1.5.0");
        Game game = new Game(dir);
        assertTrue(game.shown().startsWith("TitleScreen"), game.shown());
        assertTrue(game.shown().contains("toast: ✓ The last crash was in Gearworks"), game.shown());
    }
}
