// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The English strings: every assets/&lt;namespace&gt;/lang/en_us.json on the class path, read once. */
public final class Language {
    /**
     * %d is filled in like %s here, while the game's translated text takes only %s and %% and
     * rejects any other letter as an unsupported format.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Language instance;

    private final Map<String, String> strings = new HashMap<>();

    private Language() {
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry e : java.util.Collections.list(jar.entries())) {
                        if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                            try (InputStream in = jar.getInputStream(e)) {
                                read(in);
                            }
                        }
                    }
                } else if (root.getProtocol().equals("file")) {
                    try (DirectoryStream<Path> spaces = Files.newDirectoryStream(Path.of(root.toURI()))) {
                        for (Path ns : spaces) {
                            Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (InputStream in = Files.newInputStream(file)) {
                                    read(in);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void read(InputStream in) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        o.entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    /** The string for the key (the key itself when there is none), with %s, %d and %1$s filled in. */
    public String format(String key, Object... args) {
        String pattern = strings.getOrDefault(key, key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String put;
            if (m.group(2).equals("%")) {
                put = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments gives an empty string here, while the game rejects
                // the whole format.
                Object a = i < args.length ? args[i] : "";
                // A Component argument is flattened to plain text here, dropping its style, while
                // the game keeps it as styled text.
                put = a instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(a);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(put));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
