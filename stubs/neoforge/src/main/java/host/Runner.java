// Stand-in for the host game and loader: starts the mods as NeoForge and Minecraft would, then takes typed lines.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.client.gui.ModMismatchDisconnectedScreen;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

/**
 * Runs the mods on the class path against the stand-in game: java host.Runner &lt;game folder&gt;.
 * It runs the early locators, finds the @Mod and @EventBusSubscriber classes outside the stand-in,
 * constructs the mods, registers the commands, opens the title screen, then reads lines: click
 * [#n] &lt;label&gt; (the n-th control with that label), hover &lt;label&gt;, scroll &lt;notches down&gt;,
 * command /&lt;server command&gt;, chat &lt;text or /command&gt;, key &lt;code&gt; [ctrl], type &lt;text&gt;, title,
 * join &lt;mod ids&gt; (joining a server that runs those mods), disconnect &lt;reason&gt; (the server kicks
 * the player), quit, or an empty line (a moment passes).
 * After each line it ticks the client and prints the screen. After the game folder,
 * --loading-warning &lt;text&gt; starts the game with that warning from the loader.
 */
public final class Runner {
    private static final Pattern TOML_FIELD = Pattern.compile("(?m)^\\s*(modId|displayName)\\s*=\\s*\"([^\"]*)\"");

    private static final Minecraft MC = Minecraft.getInstance();
    private static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();
    private static MinecraftServer server;
    private static double mouseX = -1;
    private static double mouseY = -1;

    private Runner() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java host.Runner <game folder> [--loading-warning <text>]");
            System.exit(2);
        }
        // The bus logs through log4j's API; with no logging backend, log4j's simple logger.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        Path game = Path.of(args[0]).toAbsolutePath().normalize();
        FMLPaths.loadAbsolutePaths(game);
        Set<Path> located = locate(game);
        // As Minecraft's Main does, the game goes headless before any mod is constructed.
        System.setProperty("java.awt.headless", "true");

        // The mods: the @Mod classes on the class path outside the stand-in, then the mods folder's other jars.
        Map<Class<?>, ModContainer> mods = new LinkedHashMap<>();
        List<Class<?>> subscribers = new ArrayList<>();
        List<ModContainer> containers = new ArrayList<>(List.of(
                new ModContainer(new ModInfo("minecraft", "Minecraft", null)),
                new ModContainer(new ModInfo("neoforge", "NeoForge", null))));
        Path standIn = Path.of(Runner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path p = Path.of(entry).toAbsolutePath();
            if (p.equals(standIn) || !Files.exists(p)) continue;
            for (Class<?> c : annotated(p)) {
                if (c.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(c);
                if (!c.isAnnotationPresent(Mod.class)) continue;
                String id = c.getAnnotation(Mod.class).value();
                mods.put(c, new ModContainer(new ModInfo(id, modsToml(p).getOrDefault(id, id), p)));
                containers.add(mods.get(c));
            }
        }
        try (Stream<Path> jars = Files.isDirectory(FMLPaths.MODSDIR.get()) ? Files.list(FMLPaths.MODSDIR.get()) : Stream.empty()) {
            for (Path jar : jars.filter(j -> j.toString().endsWith(".jar") && !located.contains(j)).sorted().toList()) {
                modsToml(jar).forEach((id, name) -> {
                    if (containers.stream().noneMatch(c -> c.getModId().equals(id))) {
                        containers.add(new ModContainer(new ModInfo(id, name, jar)));
                    }
                });
            }
        }
        ModList.of(containers);
        System.out.println("[host] game folder " + game + ", mods: " + containers.stream().map(ModContainer::getModId).toList());

        for (Map.Entry<Class<?>, ModContainer> m : mods.entrySet()) construct(m.getKey(), m.getValue());
        for (Class<?> c : subscribers) {
            if (List.of(c.getAnnotation(EventBusSubscriber.class).value()).contains(Dist.CLIENT)) NeoForge.EVENT_BUS.register(c);
        }
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(CLIENT_COMMANDS));
        server = new MinecraftServer(); // its Commands post RegisterCommandsEvent

        // A warning from loading comes up in the loader's box first, which goes on to the title screen.
        MC.setScreen(args.length > 2 && args[1].equals("--loading-warning")
                ? new LoadingErrorScreen(List.of(), List.of(args[2]), () -> MC.setScreen(new TitleScreen()))
                : new TitleScreen());
        tick();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            handle(line.trim());
            tick();
            if (!MC.isRunning()) break;
            show();
        }
        System.out.println("[game] closing");
        System.exit(0); // closing the game runs the shutdown hooks
    }

    /** The early locators, as FML runs them before loading: the files they mark stay out of this launch. */
    private static Set<Path> locate(Path game) {
        Set<Path> located = new HashSet<>();
        ILaunchContext context = new ILaunchContext() {
            @Override public Path gameDirectory() { return game; }
            @Override public boolean addLocated(Path path) { return located.add(path.toAbsolutePath().normalize()); }
            @Override public boolean isLocated(Path path) { return located.contains(path.toAbsolutePath().normalize()); }
        };
        IDiscoveryPipeline pipeline = new IDiscoveryPipeline() {};
        ServiceLoader.load(IModFileCandidateLocator.class).stream().map(ServiceLoader.Provider::get)
                .sorted(Comparator.comparingInt(IModFileCandidateLocator::getPriority).reversed())
                .forEach(l -> l.findCandidates(context, pipeline));
        return located;
    }

    /** The classes of a class path entry (folder or jar) that carry @Mod or @EventBusSubscriber. */
    private static List<Class<?>> annotated(Path entry) throws Exception {
        Map<String, byte[]> classes = new TreeMap<>();
        if (Files.isDirectory(entry)) {
            try (Stream<Path> files = Files.walk(entry)) {
                for (Path f : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    classes.put(entry.relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f));
                }
            }
        } else if (entry.toString().endsWith(".jar")) {
            try (JarFile jar = new JarFile(entry.toFile())) {
                for (JarEntry e : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                    classes.put(e.getName(), jar.getInputStream(e).readAllBytes());
                }
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : classes.entrySet()) {
            // A class file names its annotations in its constant pool; only those classes are loaded to look.
            String text = new String(e.getValue(), StandardCharsets.ISO_8859_1);
            if (!text.contains("Lnet/neoforged/fml/common/Mod;")
                    && !text.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) continue;
            String name = e.getKey().substring(0, e.getKey().length() - ".class".length()).replace('/', '.');
            out.add(Class.forName(name, false, Runner.class.getClassLoader()));
        }
        return out;
    }

    /** Mod id to display name, from the [[mods]] of a jar's or folder's META-INF/neoforge.mods.toml. */
    private static Map<String, String> modsToml(Path entry) throws IOException {
        String toml = null;
        if (Files.isDirectory(entry)) {
            Path f = entry.resolve("META-INF/neoforge.mods.toml");
            if (Files.isRegularFile(f)) toml = Files.readString(f);
        } else if (Files.isRegularFile(entry)) {
            try (JarFile jar = new JarFile(entry.toFile())) {
                JarEntry e = jar.getJarEntry("META-INF/neoforge.mods.toml");
                if (e != null) toml = new String(jar.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
            } catch (ZipException broken) {
                // Not a jar the loader can read: no mod comes from it.
            }
        }
        Map<String, String> mods = new TreeMap<>();
        String[] blocks = toml == null ? new String[0] : toml.split("\\[\\[mods]]");
        for (int i = 1; i < blocks.length; i++) {
            Map<String, String> fields = new HashMap<>();
            // The entry's own lines, up to the next table.
            Matcher m = TOML_FIELD.matcher(blocks[i].split("(?m)^\\s*\\[")[0]);
            while (m.find()) fields.put(m.group(1), m.group(2));
            if (fields.containsKey("modId")) mods.put(fields.get("modId"), fields.getOrDefault("displayName", fields.get("modId")));
        }
        return mods;
    }

    /** Constructs a mod's entry class, handing its constructor the mod's container and the side. */
    private static void construct(Class<?> c, ModContainer container) throws Exception {
        Constructor<?> k = c.getDeclaredConstructor(ModContainer.class, Dist.class);
        k.setAccessible(true);
        k.newInstance(container, Dist.CLIENT);
    }

    private static void handle(String line) throws InterruptedException {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "click" -> {
                String[] n = rest.split("\\s+", 2);
                if (n[0].matches("#\\d+") && n.length > 1) click(n[1], Integer.parseInt(n[0].substring(1)));
                else click(rest, 1);
            }
            case "hover" -> hover(rest);
            case "scroll" -> MC.screen.mouseScrolled(MC.screen.width / 2.0, MC.screen.height / 2.0, 0, -Integer.parseInt(rest));
            case "command" -> runCommand(server.getCommands().getDispatcher(), rest);
            case "chat" -> chat(rest);
            case "key" -> {
                String[] k = rest.split("\\s+");
                MC.keyboardHandler.keyPress(0L, Integer.parseInt(k[0]), 0, 1, k.length > 1 && k[1].equals("ctrl") ? KeyboardHandler.MOD_CONTROL : 0);
            }
            case "type" -> rest.chars().forEach(c -> MC.keyboardHandler.charTyped(0L, c, 0));
            case "title" -> MC.setScreen(new TitleScreen());
            case "join" -> join(rest.isEmpty() ? List.of() : List.of(rest.split("\\s+")));
            case "disconnect" -> MC.setScreen(new DisconnectedScreen(MC.screen, Component.translatable("disconnect.lost"),
                    Component.literal(rest)));
            case "quit" -> MC.stop();
            case "" -> Thread.sleep(150); // work on other threads comes back; tick runs what it queued
            default -> System.out.println("lines: click [#n] <label> | hover <label> | scroll <n> | command /<cmd> | chat <text>"
                    + " | key <code> [ctrl] | type <text> | title | join <mod ids> | disconnect <reason> | quit");
        }
    }

    /** Clicks the middle of the n-th button with that label (the first: exact, else its start), as the mouse would. */
    private static void click(String label, int n) {
        AbstractWidget b = pointAt(label, n);
        if (b == null) return;
        if (!b.active) System.out.println("[" + label(b) + "] is greyed out");
        else mouseClick(mouseX, mouseY);
    }

    /** The pointer rests on the control, and the tooltip the game shows there is printed. */
    private static void hover(String label) {
        AbstractWidget b = pointAt(label, 1);
        if (b == null) return;
        if (b.getTooltip() == null) System.out.println("(no tooltip)");
        else for (String l : b.getTooltip().message().getString().split("\n")) System.out.println("tooltip: " + l);
    }

    /** Moves the pointer to the middle of the n-th control with that label and answers it; null when there is none. */
    private static AbstractWidget pointAt(String label, int n) {
        String want = label.toLowerCase(Locale.ROOT);
        List<AbstractWidget> buttons = buttons(MC.screen);
        List<AbstractWidget> same = buttons.stream().filter(x -> label(x).toLowerCase(Locale.ROOT).equals(want)).toList();
        List<AbstractWidget> hits = n == 1 && !same.isEmpty() ? same
                : buttons.stream().filter(x -> label(x).toLowerCase(Locale.ROOT).startsWith(want)).toList();
        if (hits.size() < n) {
            System.out.println("no button \"" + label + "\"" + (n == 1 ? "" : " #" + n) + " here");
            return null;
        }
        AbstractWidget b = hits.get(n - 1);
        mouseX = b.getX() + b.getWidth() / 2.0;
        mouseY = b.getY() + b.getHeight() / 2.0;
        return b;
    }

    /**
     * The loader's handshake with a server running these mods: this side checks for the server's mods
     * it lacks, then the server for the player's mods (those in the mods folder) it lacks. Either way
     * the player is turned away to the loader's mismatch screen.
     */
    private static void join(List<String> serverMods) {
        Map<String, String> mine = new LinkedHashMap<>();
        for (var m : ModList.get().getMods()) {
            Path file = m.getOwningFile().getFile().getFilePath();
            if (file != null && file.startsWith(FMLPaths.MODSDIR.get())) mine.put(m.getModId(), m.getDisplayName());
        }
        List<String> lacking = serverMods.stream().filter(id -> !mine.containsKey(id)).toList();
        boolean fromServer = lacking.isEmpty();
        if (fromServer) lacking = mine.keySet().stream().filter(id -> !serverMods.contains(id)).toList();
        if (lacking.isEmpty()) {
            System.out.println("[host] joined: the server runs the same mods");
            return;
        }
        Map<ResourceLocation, Map.Entry<String, String>> present = new LinkedHashMap<>();
        mine.forEach((id, name) -> present.put(ResourceLocation.fromNamespaceAndPath(id, "main"), Map.entry(name, "")));
        MC.setScreen(new ModMismatchDisconnectedScreen(MC.screen, Component.literal("Mod rejections"),
                lacking.stream().map(id -> ResourceLocation.fromNamespaceAndPath(id, "main")).toList(), Map.of(), present, fromServer));
    }

    private static boolean mouseClick(double x, double y) {
        Screen s = MC.screen;
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(s, x, y, 0)).isCanceled()) return true;
        return s.mouseClicked(x, y, 0);
    }

    /**
     * A chat line: a command that a chat message links to is clicked there, in the open chat;
     * otherwise it is typed: client commands first, then the server's. Other text is said.
     */
    private static void chat(String text) {
        ChatComponent chat = MC.gui.getChat();
        if (!text.startsWith("/")) {
            chat.addMessage(Component.literal("<" + MC.getUser().getName() + "> " + text));
            return;
        }
        List<Component> messages = chat.getMessages();
        for (int age = 0; age < messages.size(); age++) {
            double[] at = linkAt(messages.get(messages.size() - 1 - age), Style.EMPTY, ChatComponent.LEFT, text);
            if (at == null) continue;
            System.out.println("(clicks the " + text + " link in chat)");
            MC.setScreen(new ChatScreen(""));
            double y = ChatComponent.lineTop(MC.screen.height, age) + 4;
            if (!mouseClick(at[0], y)) {
                MC.setScreen(null);
                typed(text.substring(1));
            }
            return;
        }
        typed(text.substring(1));
    }

    /** The middle of the part of a message that runs the command, or null. */
    private static double[] linkAt(Component c, Style outer, double x, String command) {
        Style style = c.getStyle().applyTo(outer);
        double width = MC.font.width(c.contentsString());
        ClickEvent click = style.getClickEvent();
        if (width > 0 && click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND && click.getValue().equals(command)) {
            return new double[] {x + width / 2};
        }
        x += width;
        for (Component sibling : c.getSiblings()) {
            double[] at = linkAt(sibling, style, x, command);
            if (at != null) return at;
            x += MC.font.width(sibling.getString());
        }
        return null;
    }

    private static void typed(String command) {
        String root = command.split(" ", 2)[0];
        runCommand(CLIENT_COMMANDS.getRoot().getChild(root) != null ? CLIENT_COMMANDS : server.getCommands().getDispatcher(), command);
    }

    private static void runCommand(CommandDispatcher<CommandSourceStack> dispatcher, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        CommandSourceStack source = new CommandSourceStack(server, 4, MC.getUser().getName(), MC.gui.getChat()::addMessage);
        try {
            dispatcher.execute(cmd, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private static void tick() {
        MC.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        MC.runAllTasks();
    }

    /** Prints the open screen: its name and title, the text one frame draws, toasts, and its buttons. */
    private static void show() {
        Screen s = MC.screen;
        GuiGraphics g = new GuiGraphics(Minecraft.WIDTH, Minecraft.HEIGHT);
        s.render(g, (int) mouseX, (int) mouseY, 0f);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, (int) mouseX, (int) mouseY, 0f));
        System.out.println("== " + s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\"");
        print(g, "   ");
        GuiGraphics toasts = new GuiGraphics(Minecraft.WIDTH, Minecraft.HEIGHT);
        MC.getToasts().render(toasts);
        print(toasts, "   toast: ");
        StringBuilder sb = new StringBuilder();
        for (AbstractWidget b : buttons(s)) sb.append(" [").append(label(b)).append(b.active ? "]" : "] (greyed)");
        System.out.println("  buttons:" + sb);
    }

    /** The text drawn, a line per height on screen, left to right; pieces drawn apart stay apart. */
    private static void print(GuiGraphics g, String indent) {
        List<GuiGraphics.Text> drawn = new ArrayList<>(g.drawn());
        drawn.sort(Comparator.comparingInt(GuiGraphics.Text::y).thenComparingInt(GuiGraphics.Text::x));
        StringBuilder line = new StringBuilder();
        GuiGraphics.Text last = null;
        for (GuiGraphics.Text t : drawn) {
            if (last != null && t.y() != last.y()) {
                System.out.println(indent + line);
                line.setLength(0);
            } else if (last != null) {
                int gap = t.x() - last.x() - MC.font.width(last.text());
                line.append(gap <= 0 ? "" : gap <= MC.font.width("  ") ? " " : "  ");
            }
            line.append(t.text());
            last = t;
        }
        if (last != null) System.out.println(indent + line);
    }

    /** The buttons shown: the game's buttons and any widget of a mod's own. */
    private static List<AbstractWidget> buttons(Screen s) {
        List<AbstractWidget> out = new ArrayList<>();
        for (Object o : s.children()) {
            if (o instanceof AbstractWidget w && w.visible
                    && (w instanceof Button || !w.getClass().getName().startsWith("net.minecraft."))) out.add(w);
        }
        return out;
    }

    /** A button's label; a button showing only an icon goes by its tooltip's first line. */
    private static String label(AbstractWidget w) {
        String s = w.getMessage().getString();
        if (s.isEmpty() && w.getTooltip() != null) s = w.getTooltip().message().getString().split("\n")[0];
        return s;
    }
}
