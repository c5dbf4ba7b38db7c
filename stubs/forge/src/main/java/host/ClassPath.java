// Stand-in host: part of the runner that does the loader's and the game's part around the stand-in game.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/** The class path's folders and jars, and the files in them, as the loader and the game scan them. */
public final class ClassPath {
    private static List<Path> entries;

    private ClassPath() {}

    /** Every entry, with the ones a jar's manifest adds (as a test launcher's jar does). */
    public static synchronized List<Path> entries() {
        if (entries == null) {
            Set<Path> all = new LinkedHashSet<>();
            for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
                if (!e.isEmpty()) add(all, Path.of(e).toAbsolutePath().normalize());
            }
            entries = List.copyOf(all);
        }
        return entries;
    }

    private static void add(Set<Path> all, Path entry) {
        if (!Files.exists(entry) || !all.add(entry) || Files.isDirectory(entry)) return;
        try (JarFile jar = new JarFile(entry.toFile())) {
            Manifest manifest = jar.getManifest();
            String more = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (more == null) return;
            for (String ref : more.trim().split("\\s+")) {
                if (!ref.isEmpty()) add(all, Path.of(entry.getParent().toUri().resolve(ref)).normalize());
            }
        } catch (IOException | RuntimeException e) {
            // Not a readable jar: it adds nothing.
        }
    }

    /** The files in an entry, by their '/'-separated names inside it. */
    public static List<String> files(Path entry) {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(entry)) {
            try (Stream<Path> walk = Files.walk(entry)) {
                walk.filter(Files::isRegularFile)
                        .forEach(p -> names.add(entry.relativize(p).toString().replace(File.separatorChar, '/')));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (Files.isRegularFile(entry)) {
            try (JarFile jar = new JarFile(entry.toFile())) {
                jar.stream().filter(e -> !e.isDirectory()).forEach(e -> names.add(e.getName()));
            } catch (IOException e) {
                // Not a jar: nothing in it.
            }
        }
        return names;
    }

    public static byte[] read(Path entry, String name) {
        try {
            if (Files.isDirectory(entry)) return Files.readAllBytes(entry.resolve(name));
            try (JarFile jar = new JarFile(entry.toFile())) {
                JarEntry e = jar.getJarEntry(name);
                try (InputStream in = jar.getInputStream(e)) {
                    return in.readAllBytes();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
