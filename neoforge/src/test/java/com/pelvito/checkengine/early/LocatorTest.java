/*
 * Sets up a game folder with three empty jars in mods and a checkengine folder that holds a
 * pending switch-off list and a running search's state. It then points FML's paths at that folder,
 * loads the IModFileCandidateLocator services through ServiceLoader, and runs the one provider it
 * finds. The test checks the folder on disk and the set of paths the locator claimed.
 */
package com.pelvito.checkengine.early;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

import static org.junit.jupiter.api.Assertions.*;

/** The early locator, found and called as the loader finds and calls it, before mods are read. */
class LocatorTest {

    @TempDir
    Path game;

    @Test
    void pendingSwitchOffsAreMadeAndASearchsLockedJarsStayOut() throws Exception {
        Path mods = Files.createDirectories(game.resolve("mods"));
        for (String jar : List.of("a.jar", "b.jar", "jei.jar")) Files.writeString(mods.resolve(jar), "");
        Path ce = Files.createDirectories(game.resolve("checkengine"));
        // b.jar was held open last time; a.jar should be off this round but still sits there as a jar.
        Files.writeString(ce.resolve("switch-off-pending.txt"), "b.jar\n");
        // The Java text writes a literal backslash-n, which Properties reads as a newline in the
        // value, so suspects holds a.jar and jei.jar on two lines.
        Files.writeString(ce.resolve("strip-mine.properties"), "status=RUNNING\nsuspects=a.jar\\njei.jar\nto_disable=a.jar\n");
        // FMLPaths' folders, mods among them, must resolve under the temporary game folder before
        // the locator runs.
        FMLPaths.loadAbsolutePaths(game);
        Set<Path> located = new HashSet<>();
        // Each path the locator claims lands in located; addLocated answers false for a path
        // already there.
        ILaunchContext context = new ILaunchContext() {
            @Override public Path gameDirectory() { return game; }
            @Override public boolean addLocated(Path path) { return located.add(path); }
            @Override public boolean isLocated(Path path) { return located.contains(path); }
        };

        List<IModFileCandidateLocator> found = ServiceLoader.load(IModFileCandidateLocator.class).stream()
                .map(ServiceLoader.Provider::get).toList();
        // Exactly one provider, this locator, must be registered; a second service entry fails
        // here.
        assertEquals(List.of(StripMineSkipLocator.class), found.stream().map(Object::getClass).toList());
        // The pipeline is empty, so only the disk and located show what the call did.
        found.get(0).findCandidates(context, new IDiscoveryPipeline() {});

        // The pending b.jar is renamed with .disabled, and the list is deleted once acted on.
        assertTrue(Files.exists(mods.resolve("b.jar.disabled")) && !Files.exists(ce.resolve("switch-off-pending.txt")));
        assertEquals(Set.of(mods.resolve("a.jar")), located);
    }
}
