package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.crash.CrashDoctor;
import com.pelvito.checkengine.core.crash.GameLog;
import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One zip to send to whoever helps: the game log, the newest crash file, Check Engine's reports
 * and the mod list. Names, addresses and logins are taken out of every file, and nothing is sent
 * anywhere.
 */
public final class HelpBundle {

    /** The zip, in the Check Engine folder; each one replaces the last. */
    public static final String FILE = "checkengine-help.zip";

    private HelpBundle() {}

    /** Writes the zip into {@code <game>/checkengine} and returns it. */
    public static Path create(Path gameDir, Report report, String playerName) throws IOException {
        Redactor redactor = Redactor.forGame(gameDir, playerName);
        Path ce = gameDir.resolve("checkengine");
        Files.createDirectories(ce);
        Path zip = ce.resolve(FILE);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // GameLog.read caps a runaway log.
            Path log = gameDir.resolve("logs").resolve("latest.log");
            if (Files.isRegularFile(log)) put(out, "latest.log", GameLog.read(log), redactor);
            Path crash = CrashDoctor.newestFile(gameDir);
            if (crash != null)
                put(out, crash.getFileName().toString(), new String(Files.readAllBytes(crash), StandardCharsets.UTF_8), redactor);
            for (String name : List.of("boot-report.txt", "scan-report.txt")) {
                Path f = ce.resolve(name);
                if (Files.isRegularFile(f)) put(out, name, Files.readString(f, StandardCharsets.UTF_8), redactor);
            }
            if (report != null) put(out, "mods.txt", mods(report), redactor);
        }
        return zip;
    }

    private static void put(ZipOutputStream out, String name, String text, Redactor redactor) throws IOException {
        if (text == null) return;
        out.putNextEntry(new ZipEntry(name));
        out.write(redactor.apply(text).getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /** One line per jar: its file name, then each mod in it with its version. */
    private static String mods(Report report) {
        List<String> lines = new ArrayList<>();
        for (ModJar jar : report.jars()) {
            StringBuilder sb = new StringBuilder(jar.fileName());
            for (ModInfo m : jar.mods()) sb.append("  ").append(m.modId()).append(' ').append(m.version());
            lines.add(sb.toString());
        }
        lines.sort(String.CASE_INSENSITIVE_ORDER);
        return String.join("\n", lines) + "\n";
    }

    /** Takes out what points at the player: their name, their user folder, IP and e-mail addresses and logins. */
    public static final class Redactor {

        /** The user folder's name in a home path: {@code C:\Users\<name>}, {@code /home/<name>}, {@code /Users/<name>}. */
        private static final Pattern HOME = Pattern.compile(
                "(?i)(?<![\\w.$/\\\\-])([\\\\/](?:users|home)[\\\\/])[^\\\\/\\s\"'<>|:*?]+");
        /** Letters after the last dot, so versions in module names (create@0.5.1.f) aren't taken for addresses. */
        private static final Pattern EMAIL = Pattern.compile(
                "[\\w.+-]+@[A-Za-z][A-Za-z0-9-]*(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}(?![\\w/-])");
        /**
         * Four numbers that stand alone; inside a jar or version name (mod-1.2.3.4), after a module
         * name (jei@15.2.0.27) or in a column of the report's mod list (|15.2.0.27) they stay.
         */
        private static final Pattern IP = Pattern.compile("(?<![\\w.@|-])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\w-]|\\.\\d)");
        private static final Pattern TOKEN = Pattern.compile("(--accessToken\\s+)\\S+");

        /** Ways the game folder is written: as it is, and with forward slashes. */
        private final List<String> game;
        private final Pattern player;

        private Redactor(List<String> game, Pattern player) {
            this.game = game;
            this.player = player;
        }

        /** Both may be null: then only the user folder, addresses and logins are taken out. */
        public static Redactor forGame(Path gameDir, String playerName) {
            List<String> game = new ArrayList<>();
            if (gameDir != null) {
                String path = gameDir.toAbsolutePath().normalize().toString();
                game.add(path);
                if (path.contains("\\")) game.add(path.replace('\\', '/'));
            }
            // The name as the game writes it, case and all: "player" in the game's own lines stays.
            Pattern player = playerName == null || playerName.isBlank() ? null
                    : Pattern.compile("(?<![\\w])" + Pattern.quote(playerName.strip()) + "(?![\\w])");
            return new Redactor(game, player);
        }

        public String apply(String text) {
            if (text == null) return null;
            String out = text;
            // The game folder first, so its paths read the same on every computer.
            for (String g : game) out = out.replace(g, "<game folder>");
            out = HOME.matcher(out).replaceAll("$1<user>");
            out = TOKEN.matcher(out).replaceAll("$1<hidden>");
            out = EMAIL.matcher(out).replaceAll("<e-mail>");
            out = IP.matcher(out).replaceAll("<ip>");
            if (player != null) out = player.matcher(out).replaceAll(Matcher.quoteReplacement("<player>"));
            return out;
        }
    }
}
