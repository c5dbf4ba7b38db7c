package com.pelvito.checkengine.core.intercept;

import com.pelvito.checkengine.core.json.Json;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * The game's own bitmap letters, read from the default font of a Minecraft client jar. Characters the font
 * lacks are drawn by the fallback, and the marks {@link Letters} draws by hand are drawn that way.
 */
final class GameLetters implements Letters {

    private static final String LIST = "assets/minecraft/font/include/default.json";

    record Glyph(boolean[][] ink, int ascent, int advance) {}

    private final Map<Integer, Glyph> glyphs;
    private final Letters fallback;
    static final int MOST = 24;

    private GameLetters(Map<Integer, Glyph> glyphs, Letters fallback) {
        this.glyphs = glyphs;
        this.fallback = fallback;
    }

    /** How many letters were read. */
    int count() {
        return glyphs.size();
    }

    /**
     * The first candidate that loads is used. Returns null when none does.
     */
    static GameLetters find(Path gameDir, Letters fallback) {
        for (Path jar : candidates(gameDir)) {
            GameLetters l = load(jar, fallback);
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /**
     * The jars that could hold the letters: client jars on the launch class or module path first, then
     * {@code -extra.jar} files under the client libraries and the jars in {@code versions} of the launcher
     * folders. At most {@link #MOST}.
     */
    static List<Path> candidates(Path gameDir) {
        // Insertion order is kept and duplicates are dropped, so class-path jars are tried before
        // the folder roots.
        LinkedHashSet<Path> out = new LinkedHashSet<>();
        for (String prop : List.of("java.class.path", "jdk.module.path", "legacyClassPath")) {
            String v = System.getProperty(prop);
            if (v == null) {
                continue;
            }
            for (String part : v.split(java.io.File.pathSeparator)) {
                // Lower case and forward slashes are used only for matching. The path added is
                // built from the original part.
                String n = part.replace('\\', '/').toLowerCase(Locale.ROOT);
                String file = n.substring(n.lastIndexOf('/') + 1);
                if (n.endsWith(".jar") && (n.contains("/net/minecraft/client/") || n.contains("/versions/")
                        || file.contains("minecraft") || file.contains("client"))) {
                    add(out, Path.of(part));
                }
            }
        }
        List<Path> roots = new ArrayList<>();
        String libs = System.getProperty("libraryDirectory");
        if (libs != null) {
            roots.add(Path.of(libs).toAbsolutePath().getParent());
        }
        if (gameDir != null) {
            // The root two levels above the game folder, plus "Install".
            Path inst = gameDir.toAbsolutePath().getParent();
            if (inst != null && inst.getParent() != null) {
                roots.add(inst.getParent().resolve("Install"));
            }
            roots.add(gameDir.toAbsolutePath());
        }
        for (Path root : roots) {
            if (root == null) {
                continue;
            }
            // The walk goes at most two levels below the client library folder.
            for (Path p : jars(root.resolve("libraries/net/minecraft/client"), "-extra.jar")) {
                add(out, p);
            }
            Path versions = root.resolve("versions");
            if (Files.isDirectory(versions)) {
                try (var dirs = Files.list(versions)) {
                    // Folders are taken in reverse name order. The order is by name, not by
                    // version number.
                    dirs.sorted(Comparator.reverseOrder())
                            .map(d -> d.resolve(d.getFileName() + ".jar"))
                            .forEach(p -> add(out, p));
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        // Capped so the search stays bounded.
        return new ArrayList<>(out).subList(0, Math.min(out.size(), MOST));
    }

    private static void add(Set<Path> out, Path p) {
        if (Files.isRegularFile(p)) {
            out.add(p);
        }
    }

    private static List<Path> jars(Path dir, String ending) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (var s = Files.walk(dir, 2)) {
            return s.filter(p -> p.getFileName().toString().endsWith(ending))
                    .sorted(Comparator.reverseOrder()).toList();
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /**
     * The letters of this jar's default font, read from its bitmap providers, or null when the jar has no
     * such font or it lacks 'A' or 'z'.
     */
    static GameLetters load(Path jar, Letters fallback) {
        // Any read or parse failure makes this jar count as having no font, and find() moves on to
        // the next candidate.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry list = zip.getEntry(LIST);
            if (list == null) {
                return null;
            }
            String json;
            try (InputStream in = zip.getInputStream(list)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            var glyphs = new HashMap<Integer, Glyph>();
            Object providers = Json.parseObject(json).get("providers");
            if (!(providers instanceof List<?> ps)) {
                return null;
            }
            for (Object o : ps) {
                if (!(o instanceof Map<?, ?> p) || !"bitmap".equals(p.get("type"))) {
                    continue;
                }
                String file = String.valueOf(p.get("file"));
                if (!file.startsWith("minecraft:")) {
                    continue; // the game's own textures only
                }
                // The namespaced name maps into the jar: "minecraft:font/ascii.png" becomes
                // "assets/minecraft/textures/font/ascii.png".
                ZipEntry png = zip.getEntry("assets/minecraft/textures/" + file.substring("minecraft:".length()));
                if (png == null || !(p.get("chars") instanceof List<?> rows) || rows.isEmpty()) {
                    continue;
                }
                // If height or ascent is missing, 8 and 7 are used.
                int height = p.get("height") instanceof Number h ? h.intValue() : 8;
                int ascent = p.get("ascent") instanceof Number a ? a.intValue() : 7;
                BufferedImage img;
                try (InputStream in = zip.getInputStream(png)) {
                    img = ImageIO.read(in);
                }
                if (img == null) {
                    continue;
                }
                // The cell size comes from the grid. With a 128 by 128 image and 16 rows of 16
                // characters, cw = 128 / 16 = 8 and ch = 8.
                int cols = String.valueOf(rows.get(0)).codePointCount(0, String.valueOf(rows.get(0)).length());
                int cw = img.getWidth() / cols;
                int ch = img.getHeight() / rows.size();
                // A texture whose cell height differs from the declared height, for example a
                // scaled-up image, is skipped whole.
                if (ch != height) {
                    continue; // not a cell grid we understand
                }
                for (int r = 0; r < rows.size(); r++) {
                    int[] cps = String.valueOf(rows.get(r)).codePoints().toArray();
                    for (int c = 0; c < cps.length; c++) {
                        // Code point 0 and space mark unused cells. Space gets a fixed advance of
                        // 4 in advance().
                        if (cps[c] == 0 || cps[c] == ' ' || glyphs.containsKey(cps[c])) {
                            continue; // the first provider to have a character wins
                        }
                        Glyph g = glyph(img, c * cw, r * ch, cw, ch, ascent);
                        if (g != null) {
                            glyphs.put(cps[c], g);
                        }
                    }
                }
            }
            // Without both 'A' and 'z' this is not a usable font.
            if (!glyphs.containsKey((int) 'A') || !glyphs.containsKey((int) 'z')) {
                return null;
            }
            return new GameLetters(glyphs, fallback);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Reads one cell's ink, or null when it is empty; the advance is the ink width plus one. */
    private static Glyph glyph(BufferedImage img, int x0, int y0, int w, int h, int ascent) {
        boolean[][] ink = new boolean[h][w];
        int right = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A pixel counts as ink only when its alpha is above 127.
                if (img.getRGB(x0 + x, y0 + y) >>> 24 > 0x7F) {
                    ink[y][x] = true;
                    right = Math.max(right, x);
                }
            }
        }
        if (right < 0) {
            return null;
        }
        // The ink covers columns 0..right, so its width is right + 1, and one more column gives
        // the gap. Ink in columns 0 to 4 gives an advance of 6.
        return new Glyph(ink, ascent, right + 2);
    }

    /**
     * Whether this character is drawn as a mark by {@link Letters} instead of as a glyph: always for
     * {@link Letters#ALWAYS_DRAWN}, otherwise only when this font lacks it.
     */
    private boolean mark(int cp) {
        // A drawnWidth above zero means Letters can draw the character as a mark.
        return Letters.drawnWidth(cp) > 0
                && (Letters.ALWAYS_DRAWN.contains(cp) || !glyphs.containsKey(cp));
    }

    private double advance(int cp) {
        if (cp == ' ') {
            return 4;
        }
        if (mark(cp)) {
            return Letters.drawnWidth(cp);
        }
        Glyph g = glyphs.get(cp);
        // A character that is neither a glyph nor a mark takes the fallback's width, matching what
        // draw() does.
        return g != null ? g.advance() : fallback.charWidth(cp);
    }

    @Override
    public int width(String text) {
        double w = 0;
        for (int cp : text.codePoints().toArray()) {
            w += advance(cp);
        }
        // The sum is rounded up so the width reported is never narrower than what draw covers.
        return (int) Math.ceil(w);
    }

    @Override
    public void draw(Graphics2D g, String text, int x, int y, int rgb, int scale) {
        g.setColor(new Color(rgb & 0xFFFFFF));
        // The pen stays a double and is rounded only per character, so fractional advances do not
        // add up rounding errors.
        double pen = x;
        // The baseline lies 7 rows below y, and top = baseline - ascent. With the default ascent
        // of 7, a glyph's top row sits at y.
        int baseline = y + 7;
        for (int cp : text.codePoints().toArray()) {
            Glyph gl = glyphs.get(cp);
            if (mark(cp)) {
                Letters.drawMark(g, cp, (int) Math.round(pen), y, scale);
                g.setColor(new Color(rgb & 0xFFFFFF)); // drawMark sets its own ink colour
            } else if (gl == null && cp != ' ') {
                // Not in this font: the fallback draws it.
                fallback.draw(g, new String(Character.toChars(cp)), (int) Math.round(pen), y, rgb, scale);
            } else if (gl != null) {
                int px = (int) Math.round(pen);
                int top = baseline - gl.ascent();
                for (int r = 0; r < gl.ink().length; r++) {
                    for (int c = 0; c < gl.ink()[r].length; c++) {
                        if (gl.ink()[r][c]) {
                            g.fillRect((px + c) * scale, (top + r) * scale, scale, scale);
                        }
                    }
                }
            }
            pen += advance(cp);
        }
    }
}
