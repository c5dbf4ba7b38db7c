package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.ModJar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Which mod a class belongs to, read from the jars in the mods folder: the code one mod uses of
 * another without saying so.
 */
public final class HiddenDependencies {

    /** The game runs in its own folder, so its mods are here until a caller names the game folder. */
    private static volatile Path mods = Path.of("mods");

    /** Package ("com/example/thing") to the mod whose jar holds it; read on first use. */
    private static volatile Map<String, String> packages;

    private HiddenDependencies() {}

    /** Looks classes up in this game's mods folder from now on. */
    public static void useGame(Path gameDir) {
        Path folder = gameDir.resolve("mods");
        synchronized (HiddenDependencies.class) {
            if (folder.equals(mods)) return;
            mods = folder;
            packages = null;
        }
    }

    /**
     * The id of the mod that holds a class, given as {@code a/b/Foo}, maybe with a member after it
     * ({@code a/b/Foo/bar}); null when no jar in the mods folder holds it.
     */
    public static String modForClass(String internalName) {
        Map<String, String> p = packages;
        if (p == null) {
            Path folder = mods;
            p = index(folder);
            synchronized (HiddenDependencies.class) {
                if (folder.equals(mods)) packages = p;
            }
        }
        String s = internalName;
        // The package is one level up from a class, two from a member.
        for (int i = 0; i < 2 && s.lastIndexOf('/') > 0; i++) {
            s = s.substring(0, s.lastIndexOf('/'));
            String id = p.get(s);
            if (id != null) return id;
        }
        return null;
    }

    private static Map<String, String> index(Path folder) {
        Map<String, String> out = new HashMap<>();
        List<Path> jars;
        try (Stream<Path> s = Files.list(folder)) {
            jars = s.filter(f -> f.getFileName().toString().endsWith(".jar")).sorted().toList();
        } catch (IOException | RuntimeException none) {
            return out;
        }
        for (Path jar : jars) {
            ModJar read = JarReader.read(jar);
            if (read.mods().isEmpty()) continue;
            String id = read.mods().get(0).modId();
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                // Where two jars share a package, the first by file name keeps it.
                zip.stream().map(ZipEntry::getName)
                        .filter(n -> n.endsWith(".class") && n.indexOf('/') > 0 && !n.startsWith("META-INF/"))
                        .forEach(n -> out.putIfAbsent(n.substring(0, n.lastIndexOf('/')), id));
            } catch (IOException broken) {
                // A jar that can't be opened holds no class we can name.
            }
        }
        return out;
    }
}
