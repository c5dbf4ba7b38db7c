/*
 * Boots the mod on a temporary game folder and then drives it as a player would, through commands,
 * button clicks and client ticks. The constructor runs the loader's steps before the game's,
 * because the mod container must exist before the mod is built and its client listeners
 * registered. Each action ends in settle, so queued work and tick listeners have run before a test
 * reads the result. The shown method renders the current screen and the toasts into plain text,
 * which the tests search by substring. The static helpers write mod jars and a crash report into
 * the folder before a Game is made.
 */
package com.pelvito.checkengine.forge;

import com.mojang.brigadier.CommandDispatcher;
import com.pelvito.checkengine.forge.client.ClientEvents;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.locating.IModLocator;

/** The game as the stand-in host runs it: the mod loaded on a game folder, then played by label. */
final class Game {
    final Path dir;
    final Path ce;
    final Minecraft mc;
    final MinecraftServer server;
    final CommandSourceStack player;
    final CommandDispatcher<CommandSourceStack> client = new CommandDispatcher<>();
    /**
     * Collects each message sent to the player source, in order, as plain text.
     */
    final List<String> chat = new ArrayList<>();

    /** The loader's part, then the game's: commands, the integrated server, the title screen. */
    Game(Path dir) {
        this.dir = dir;
        this.ce = dir.resolve("checkengine");
        FMLPaths.loadAbsolutePaths(dir);
        // Forge's early services first, before it lists the mods.
        ServiceLoader.load(IModLocator.class).forEach(l -> l.initArguments(Map.of()));
        mc = Minecraft.m_91087_();
        // With the container active, whatever the constructor registers belongs to checkengine;
        // the container is cleared again right after.
        ModLoadingContext.get().setActiveContainer(ModList.get().getModContainerById("checkengine").orElseThrow());
        new CheckEngine();
        ModLoadingContext.get().setActiveContainer(null);
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
        // Fills the client dispatcher with the mod's client commands, so the listeners must be
        // registered before this post.
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(client));
        server = new MinecraftServer();
        // Permission level 4, so commands that need operator rights run for this source, and every
        // reply goes into chat.
        player = new CommandSourceStack(m -> chat.add(m.getString()), server, 4, "Dev");
        mc.m_91152_(new TitleScreen());
        settle();
    }

    /** Queued tasks and a client tick. */
    void settle() {
        // Queued tasks run both before and after the tick, so tasks queued by tick listeners are
        // also done before settle returns.
        mc.m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        mc.m_18699_();
    }

    void command(String line) {
        server.m_129892_().m_230957_(player, line);
        settle();
    }

    /** Presses the shown button whose label starts with this; Forge hears of the click first. */
    void click(String label) {
        Screen screen = mc.f_91080_;
        for (Object o : screen.m_6702_()) {
            // Only visible buttons count, and the first match in the screen's widget order wins.
            if (o instanceof AbstractButton b && b.f_93624_ && label(b).startsWith(label)) {
                // One pixel in from the top-left corner, which is inside any button at least two
                // pixels wide and tall.
                int x = b.m_252754_() + 1;
                int y = b.m_252907_() + 1;
                // A true result from the post means Forge cancelled the click, and then the screen
                // never receives it.
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 0))) {
                    screen.m_6375_(x, y, 0);
                }
                settle();
                return;
            }
        }
        throw new AssertionError("no button " + label + " on " + shown());
    }

    private String label(AbstractButton b) {
        String text = b.m_6035_().getString();
        // A button with a blank caption is named by the first line of its tooltip instead.
        return !text.isBlank() || b.m_278622_() == null ? text : b.m_278622_().m_257408_(mc).get(0).text();
    }

    /** The screen's class and everything drawn on it, line by line, then the toasts. */
    String shown() {
        Screen screen = mc.f_91080_;
        GuiGraphics g = new GuiGraphics(mc);
        // Mouse at -1, -1 so that no widget is drawn as hovered.
        screen.m_88315_(g, -1, -1, 0);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, -1, -1, 0));
        GuiGraphics toasts = new GuiGraphics(mc);
        mc.m_91300_().m_94920_(toasts);
        // Each toast line gets a prefix: toast text "A" and "B" on two heights gives "\ntoast:
        // A\ntoast: B".
        return screen.getClass().getSimpleName() + lines(g) + lines(toasts).replace("\n", "\ntoast: ");
    }

    /** Text at one height is one line, its pieces (often single words) in order across. */
    private static String lines(GuiGraphics g) {
        TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        // Pieces at the same height and the same x are joined with a space; the TreeMaps order
        // rows top to bottom and pieces left to right.
        g.drawn().forEach(d -> rows.computeIfAbsent(d.y(), y -> new TreeMap<>()).merge(d.x(), d.text(), (a, b) -> a + " " + b));
        StringBuilder out = new StringBuilder();
        rows.values().forEach(row -> out.append('\n').append(String.join(" ", row.values())));
        return out.toString();
    }

    /** A mod jar in the mods folder; each extra pair is a required mod and its version range. */
    static void mod(Path dir, String file, String id, String version, String... needs) throws IOException {
        StringBuilder toml = new StringBuilder("modLoader=\"javafml\"\nloaderVersion=\"[47,)\"\nlicense=\"MIT\"\n[[mods]]\n")
                .append("modId=\"").append(id).append("\"\nversion=\"").append(version)
                .append("\"\ndisplayName=\"").append(Character.toUpperCase(id.charAt(0))).append(id.substring(1)).append("\"\n");
        // Reads the extra arguments two at a time, a required mod id followed by its version
        // range.
        for (int i = 0; i < needs.length; i += 2) {
            toml.append("[[dependencies.").append(id).append("]]\nmodId=\"").append(needs[i])
                    .append("\"\nmandatory=true\nversionRange=\"").append(needs[i + 1]).append("\"\nside=\"BOTH\"\n");
        }
        Files.createDirectories(dir.resolve("mods"));
        try (OutputStream o = Files.newOutputStream(dir.resolve("mods").resolve(file));
             ZipOutputStream zip = new ZipOutputStream(o)) {
            zip.putNextEntry(new ZipEntry("META-INF/mods.toml"));
            zip.write(toml.toString().getBytes());
        }
    }

    /** Files added to a jar: each name, then its text. */
    static void files(Path jar, String... nameAndText) throws IOException {
        // Opens the existing jar as a zip file system, so its current entries are kept and
        // same-named ones replaced.
        try (FileSystem zip = FileSystems.newFileSystem(jar)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                Path file = zip.getPath(nameAndText[i]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, nameAndText[i + 1]);
            }
        }
    }

    /** A crash report that blames a ticking entity of the given mod's jar. */
    static Path crash(Path dir, String jar, String entity) throws IOException {
        Files.createDirectories(dir.resolve("crash-reports"));
        // The file name is fixed, so a second call in one folder overwrites the first report;
        // "%%23" formats to a literal "%23" after the jar name.
        return Files.writeString(dir.resolve("crash-reports/crash-2026-12-17_10.15.02-client.txt"), """
                ---- Minecraft Crash Report ----
                Time: 2026-12-17 10:15:02
                Description: Ticking entity

                java.lang.NullPointerException: Cannot invoke "Object.hashCode()" because "target" is null
                \tat com.example.Bot.tick(Bot.java:88) ~[%1$s%%23101!/:1.0] {re:classloading}

                -- Entity being ticked --
                Details:
                \tEntity Type: %2$s
                """.formatted(jar, entity));
    }
}
