// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/**
 * The loaded mods: the game and Forge, every mod whose META-INF/mods.toml is on the class path,
 * and every jar in the mods folder. Read once, on first use.
 */
public class ModList {
    /**
     * Only double-quoted values on one line match, so a modId or displayName written as a
     * single-quoted TOML literal is missed, which Forge's full TOML parser would read.
     */
    private static final Pattern KEY = Pattern.compile("^\\s*(modId|displayName)\\s*=\\s*\"([^\"]*)\"");
    private static ModList instance;

    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() {
        // The game and Forge get no file here, so modJars never lists them; in Forge both come
        // from real mod files.
        add("minecraft", "Minecraft", null);
        add("forge", "Forge", null);
        try {
            Enumeration<URL> tomls = ModList.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                Path file = "jar".equals(url.getProtocol())
                        ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                        : Path.of(url.toURI()).getParent().getParent();
                try (InputStream in = url.openStream()) {
                    read(new String(in.readAllBytes(), StandardCharsets.UTF_8), file);
                }
            }
            if (FMLPaths.MODSDIR.get() != null && Files.isDirectory(FMLPaths.MODSDIR.get())) {
                try (DirectoryStream<Path> jars = Files.newDirectoryStream(FMLPaths.MODSDIR.get(), "*.jar")) {
                    for (Path jar : jars) readJar(jar);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("couldn't list the mods", e);
        }
    }

    private void readJar(Path jar) {
        try (JarFile file = new JarFile(jar.toFile())) {
            ZipEntry toml = file.getEntry("META-INF/mods.toml");
            if (toml == null) return;
            try (InputStream in = file.getInputStream(toml)) {
                read(new String(in.readAllBytes(), StandardCharsets.UTF_8), jar);
            }
        } catch (IOException e) {
            // A broken jar is no mod; Forge reports it elsewhere.
        }
    }

    /** The modId and displayName of each [[mods]] table. */
    private void read(String toml, Path file) {
        String table = "";
        String id = null;
        String name = null;
        for (String line : (toml + "\n[end]").split("\\R")) {
            String t = line.strip();
            if (t.startsWith("[")) {
                if (table.equals("[[mods]]") && id != null) add(id, name != null ? name : id, file);
                table = t;
                id = null;
                name = null;
                continue;
            }
            Matcher m = KEY.matcher(line);
            if (!table.equals("[[mods]]") || !m.find()) continue;
            if (m.group(1).equals("modId")) id = m.group(2); else name = m.group(2);
        }
    }

    private void add(String modId, String displayName, Path file) {
        if (getModContainerById(modId).isPresent()) return;
        mods.add(new ModContainer(new Info(modId, displayName, file)));
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods.stream().map(ModContainer::getModInfo).toList();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    /** The mods folder's jars that hold mods, each once, in load order: the game reads their assets and data. */
    public List<Path> modJars() {
        return getMods().stream().map(m -> m.getOwningFile().getFile().getFilePath())
                .filter(p -> p != null && p.startsWith(FMLPaths.MODSDIR.get())).distinct().toList();
    }

    private record Info(String modId, String displayName, Path file) implements IModInfo, IModFileInfo, IModFile {
        @Override public String getModId() { return modId; }
        @Override public String getDisplayName() { return displayName; }
        @Override public IModFileInfo getOwningFile() { return this; }
        @Override public IModFile getFile() { return this; }
        @Override public Path getFilePath() { return file; }
    }
}
