package com.pelvito.checkengine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One launch of the game with the mod: the stand-in's host runner in its own Java, on a game folder,
 * fed typed lines as a player would, one at a time. "wait TEXT" ticks the game until a screen shows
 * TEXT, for work the mod does off the game's thread. A first line "--loading-warning TEXT" starts the
 * game with that warning from the loader.
 */
final class Host {

    private Host() {}

    /** What the runner printed, from the first screen to the last. */
    static String run(Path game, String... lines) throws IOException, InterruptedException {
        return run(null, game, lines);
    }

    /**
     * The same, with {@code display} set as the screen, as a player's game starts: its Java not told to be
     * headless, with a 1 GB heap.
     */
    static String run(String display, Path game, String... lines) throws IOException, InterruptedException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                display == null ? "-Djava.awt.headless=true" : "-Xmx1g", "-cp", classPath, "host.Runner", game.toString()));
        if (lines.length > 0 && lines[0].startsWith("--")) {
            command.addAll(List.of(lines[0].split(" ", 2)));
            lines = Arrays.copyOfRange(lines, 1, lines.length);
        }
        ProcessBuilder start = new ProcessBuilder(command);
        if (display != null) start.environment().put("DISPLAY", display);
        // The game's log goes to standard error, beside the screens the runner prints.
        Process p = start.redirectError(ProcessBuilder.Redirect.INHERIT).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
             Writer to = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            String screen = screen(in, out);
            for (String line : lines) {
                if (line.startsWith("wait ")) {
                    for (int i = 0; i < 300 && screen != null && !screen.contains(line.substring(5)); i++) {
                        Thread.sleep(100);
                        screen = send(to, "", in, out);
                    }
                } else {
                    screen = send(to, line, in, out);
                }
            }
            if (screen != null) send(to, "quit", in, out);
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return out.toString();
    }

    private static String send(Writer to, String line, BufferedReader in, StringBuilder out) throws IOException {
        to.write(line + "\n");
        to.flush();
        return screen(in, out);
    }

    /** Reads up to the end of the next screen the runner prints; null once the game closed. */
    private static String screen(BufferedReader in, StringBuilder out) throws IOException {
        StringBuilder screen = new StringBuilder();
        for (String l; (l = in.readLine()) != null; ) {
            out.append(l).append('\n');
            screen.append(l).append('\n');
            if (l.startsWith("  buttons:")) return screen.toString();
        }
        return null;
    }

    /** A mod jar as the loader reads it: its neoforge.mods.toml, each mod "id:Name:version:needs,needs". */
    static Path jar(Path game, String file, String... mods) throws IOException {
        StringBuilder toml = new StringBuilder("modLoader=\"javafml\"\nloaderVersion=\"[1,)\"\nlicense=\"MIT\"\n");
        StringBuilder deps = new StringBuilder();
        for (String m : mods) {
            String[] f = m.split(":", -1);
            toml.append("[[mods]]\nmodId=\"").append(f[0]).append("\"\nversion=\"").append(f[2])
                    .append("\"\ndisplayName=\"").append(f[1]).append("\"\n");
            for (String need : f.length > 3 && !f[3].isEmpty() ? f[3].split(",") : new String[0]) {
                deps.append("[[dependencies.").append(f[0]).append("]]\nmodId=\"").append(need)
                        .append("\"\ntype=\"required\"\nversionRange=\"[1,)\"\nordering=\"NONE\"\nside=\"BOTH\"\n");
            }
        }
        Path jar = game.resolve("mods").resolve(file);
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(jar))) {
            z.putNextEntry(new ZipEntry("META-INF/neoforge.mods.toml"));
            z.write(toml.append(deps).toString().getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    /** Files added to a jar: each name, then its text. */
    static void files(Path jar, String... nameAndText) throws IOException {
        try (FileSystem zip = FileSystems.newFileSystem(jar)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                Path file = zip.getPath(nameAndText[i]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, nameAndText[i + 1]);
            }
        }
    }

    /** A crash report of the game, written a minute ago. */
    static Path crash(Path game, String description, String exception, String frame) throws IOException {
        Path file = game.resolve("crash-reports/crash-2025-01-02_10.00.00-client.txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "---- Minecraft Crash Report ----\n\nTime: 2025-01-02 10:00:00\nDescription: "
                + description + "\n\n" + exception + "\n\tat " + frame + "\n\n-- System Details --\nDetails:\n"
                + "\tMinecraft Version: 1.21.1\n");
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        return file;
    }

    /**
     * A pack that last worked with jei alone: Create was added, and the launch after crashed in it.
     */
    static void crashedAfterAddingCreate(Path game) throws IOException, InterruptedException {
        jar(game, "jei-19.0.0.jar", "jei:Just Enough Items:19.0.0");
        run(game);
        jar(game, "create-0.5.1.jar", "create:Create:0.5.1");
        run(game);
        crash(game, "Unexpected error", "java.lang.NullPointerException: boom",
                "com.simibubi.create.Foo.tick(Foo.java:42) ~[create-0.5.1.jar%23123!/:0.5.1]");
        Files.setLastModifiedTime(game.resolve("crash-reports/crash-2025-01-02_10.00.00-client.txt"),
                FileTime.fromMillis(System.currentTimeMillis()));
    }

    /** A world in the world list, played a minute ago. */
    static Path world(Path game, String name) throws IOException {
        Path world = game.resolve("saves").resolve(name);
        Files.createDirectories(world);
        Files.writeString(world.resolve("level.dat"), "");
        Files.setLastModifiedTime(world.resolve("level.dat"), FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        return world;
    }
}
