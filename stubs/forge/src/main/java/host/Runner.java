// Stand-in host: the runner that does the loader's and the game's part around the stand-in game.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.LoadingErrorScreen;
import net.minecraftforge.client.gui.ModMismatchDisconnectedScreen;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModLocator;

/**
 * Runs the mod on the stand-in game: given the game folder, it constructs the @Mod class and
 * registers its @EventBusSubscriber classes (found on the class path outside the stand-ins), asks
 * for client and server commands, opens the title screen, then reads lines from standard input
 * and prints the screen after each:
 * <pre>
 * click [#N] LABEL     press the button or row whose label starts with LABEL (any case); #N: the N-th such
 * hover LABEL          rest the pointer on that control and print its tooltip
 * scroll N             turn the mouse wheel over the screen, N notches down (negative: up)
 * command /COMMAND     run a server command as the player; its chat messages are printed
 * chat TEXT            in the chat box: click a chat link that runs TEXT, or else type and send TEXT
 * key CODE [ctrl]      press a key (GLFW code: 256 Escape, 259 Backspace, 257 Enter, 67 C)
 * type TEXT            type the characters
 * title                open the title screen
 * join MOD...          join a server whose mods are these ids (Forge kicks to its mismatch screen when they differ)
 * disconnect TEXT      the server kicks the player with this reason
 * quit                 close the game
 * (empty line)         let a moment pass and show the screen again
 * </pre>
 * After the game folder, {@code --loading-warning TEXT} starts the game with that warning from the loader.
 */
public final class Runner {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private static Minecraft mc;
    private static MinecraftServer server;
    private static CommandDispatcher<CommandSourceStack> clientCommands;
    private static CommandSourceStack player;
    private static CommandSourceStack clientSource;
    private static int mouseX = -1;
    private static int mouseY = -1;

    private Runner() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && (args.length != 3 || !args[1].equals("--loading-warning"))) {
            System.err.println("usage: java -cp <stand-ins, mod, libraries> host.Runner <game folder> [--loading-warning TEXT]");
            System.exit(2);
        }
        FMLPaths.loadAbsolutePaths(Path.of(args[0]));
        // Forge's early services first, before it lists the mods; then, as Minecraft's Main does, the game
        // goes headless before any mod is constructed.
        ServiceLoader.load(IModLocator.class).forEach(l -> l.initArguments(Map.of()));
        System.setProperty("java.awt.headless", "true");
        mc = Minecraft.m_91087_();
        loadMods();
        // The game's part: client commands, the integrated server (which asks for its commands),
        // then the title screen once loading is done.
        clientCommands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        server = new MinecraftServer();
        String name = mc.m_91094_().m_92546_();
        player = new CommandSourceStack(Runner::toChat, server, 4, name);
        clientSource = new CommandSourceStack(Runner::toChat, null, 4, name);
        // A warning from loading comes up in Forge's box first; going on from it opens the title screen.
        mc.m_91152_(args.length == 3 ? new LoadingErrorScreen(List.of(), List.of(args[2])) : new TitleScreen());
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; mc.isRunning() && (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            try {
                handle(line.strip());
            } catch (RuntimeException e) {
                System.out.println("[host] \"" + line.strip() + "\" failed: " + e);
                e.printStackTrace();
            }
            settle();
            if (mc.isRunning()) show();
        }
        System.out.println("[game] closing");
        // Exiting runs the shutdown hooks, as closing the game does.
        System.exit(0);
    }

    /** The loader's part: each @Mod class is constructed, then its subscribers go on the game's bus. */
    private static void loadMods() throws Exception {
        Set<Path> standIns = Set.of(source(Runner.class), source(CommandDispatcher.class));
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (Path entry : ClassPath.entries()) {
            if (standIns.contains(entry)) continue;
            for (String name : ClassPath.files(entry)) {
                if (!name.endsWith(".class") || name.endsWith("module-info.class")) continue;
                // The annotation's type name stands in the class file as it is, so a text search finds candidates.
                String bytes = new String(ClassPath.read(entry, name), StandardCharsets.ISO_8859_1);
                if (!bytes.contains(MOD) && !bytes.contains(SUBSCRIBER)) continue;
                Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                        Runner.class.getClassLoader());
                if (c.isAnnotationPresent(Mod.class)) mods.add(c);
                if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(c);
            }
        }
        if (mods.isEmpty()) System.out.println("[loader] no @Mod class on the class path");
        for (Class<?> c : mods) {
            String id = c.getAnnotation(Mod.class).value();
            ModContainer container = ModList.get().getModContainerById(id).orElseThrow(() ->
                    new IllegalStateException("mod " + id + " (" + c.getName() + ") has no META-INF/mods.toml on the class path"));
            ModLoadingContext.get().setActiveContainer(container);
            c.getDeclaredConstructor().newInstance();
            List<String> registered = new ArrayList<>();
            for (Class<?> s : new ArrayList<>(subscribers)) {
                Mod.EventBusSubscriber how = s.getAnnotation(Mod.EventBusSubscriber.class);
                if (!how.modid().isEmpty() && !how.modid().equals(id)) continue;
                subscribers.remove(s);
                // This is a client.
                if (!Arrays.asList(how.value()).contains(Dist.CLIENT)) continue;
                MinecraftForge.EVENT_BUS.register(s);
                registered.add(s.getSimpleName());
            }
            ModLoadingContext.get().setActiveContainer(null);
            System.out.println("[loader] " + id + ": constructed " + c.getName() + ", subscribers " + registered);
        }
    }

    private static Path source(Class<?> c) throws URISyntaxException {
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
    }

    private static void handle(String line) {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1].strip() : "";
        switch (words[0]) {
            case "" -> { }
            case "click" -> {
                String[] n = arg.split(" ", 2);
                if (n[0].matches("#\\d+") && n.length > 1) click(n[1].strip(), Integer.parseInt(n[0].substring(1)));
                else click(arg, 1);
            }
            case "hover" -> hover(arg);
            case "scroll" -> mc.f_91080_.m_6050_(mc.f_91080_.f_96543_ / 2, mc.f_91080_.f_96544_ / 2, -Integer.parseInt(arg));
            case "command" -> server.m_129892_().m_230957_(player, arg);
            case "chat" -> chat(arg);
            case "key" -> {
                String[] k = arg.split("\\s+");
                Screen.controlDown = k.length > 1 && k[1].equals("ctrl");
                try {
                    mc.f_91080_.m_7933_(Integer.parseInt(k[0]), 0, Screen.controlDown ? 2 : 0);
                } finally {
                    Screen.controlDown = false;
                }
            }
            case "type" -> arg.chars().forEach(c -> mc.f_91080_.m_5534_((char) c, 0));
            case "title" -> mc.m_91152_(new TitleScreen());
            case "join" -> join(arg.isEmpty() ? List.of() : List.of(arg.split("\\s+")));
            case "disconnect" -> mc.m_91152_(new DisconnectedScreen(mc.f_91080_, Component.m_237115_("disconnect.lost"),
                    Component.m_237113_(arg)));
            case "quit" -> mc.m_91395_();
            default -> System.out.println("[host] lines: click [#N] LABEL, hover LABEL, scroll N, command /COMMAND, chat TEXT,"
                    + " key CODE [ctrl], type TEXT, title, join MOD..., disconnect TEXT, quit");
        }
    }

    /**
     * Forge's handshake with a server running these mods: this side checks for the server's mods it
     * lacks, then the server for the player's mods (those in the mods folder) it lacks. Either way
     * the player is kicked to Forge's mismatch screen, which lists the mods by their channel.
     */
    private static void join(List<String> serverMods) {
        List<String> mine = ModList.get().getMods().stream().filter(m -> m.getOwningFile().getFile().getFilePath() != null
                && m.getOwningFile().getFile().getFilePath().startsWith(FMLPaths.MODSDIR.get()))
                .map(IModInfo::getModId).toList();
        Map<ResourceLocation, Pair<String, String>> present = new LinkedHashMap<>();
        serverMods.forEach(id -> present.put(new ResourceLocation(id, "main"), Pair.of(id, "")));
        List<ResourceLocation> lacking = serverMods.stream().filter(id -> !mine.contains(id))
                .map(id -> new ResourceLocation(id, "main")).toList();
        boolean fromServer = lacking.isEmpty();
        if (fromServer) lacking = mine.stream().filter(id -> !serverMods.contains(id))
                .map(id -> new ResourceLocation(id, "main")).toList();
        if (lacking.isEmpty()) System.out.println("[host] joined: the server runs the same mods");
        else mc.m_91152_(new ModMismatchDisconnectedScreen(mc.f_91080_, Component.m_237113_("Mod rejections"),
                present, lacking, Map.of(), fromServer));
    }

    /** A click where the n-th button of that label is: Forge hears of it first, and may keep it from the screen. */
    private static void click(String label, int n) {
        Screen screen = mc.f_91080_;
        AbstractButton hit = pointAt(label, n);
        if (hit != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, 0))) {
            screen.m_6375_(mouseX, mouseY, 0);
        }
    }

    /** The pointer comes to rest on the button, and the tooltip the game shows there is printed. */
    private static void hover(String label) {
        AbstractButton hit = pointAt(label, 1);
        if (hit == null) return;
        Tooltip tip = hit.m_278622_();
        if (tip == null) System.out.println("[tooltip] (none)");
        else tip.m_257408_(mc).forEach(l -> System.out.println("[tooltip] " + l.text()));
    }

    /**
     * Moves the pointer to the middle of the n-th button whose label is this (or, failing that,
     * starts with it) and answers it, or null when there is none.
     */
    private static AbstractButton pointAt(String label, int n) {
        List<AbstractButton> same = new ArrayList<>();
        List<AbstractButton> starting = new ArrayList<>();
        for (AbstractButton b : buttons(mc.f_91080_)) {
            String l = label(b).toLowerCase();
            if (l.equals(label.toLowerCase())) same.add(b);
            if (l.startsWith(label.toLowerCase())) starting.add(b);
        }
        List<AbstractButton> hits = n == 1 && !same.isEmpty() ? same : starting;
        if (hits.size() < n) {
            System.out.println("[host] no button \"" + label + "\"" + (n == 1 ? "" : " #" + n));
            return null;
        }
        AbstractButton hit = hits.get(n - 1);
        mouseX = hit.m_252754_() + hit.m_5711_() / 2;
        mouseY = hit.m_252907_() + hit.m_93694_() / 2;
        return hit;
    }

    /**
     * Opens the chat box. A chat line with a link that runs exactly this text is clicked there
     * (the chat stays open); otherwise the text is typed and sent, which closes the chat.
     */
    private static void chat(String text) {
        ChatScreen chat = new ChatScreen("");
        mc.m_91152_(chat);
        if (mc.f_91080_ != chat) return;
        List<Component> lines = mc.f_91065_.m_93076_().messages();
        for (int i = 0; i < lines.size(); i++) {
            int line = i;
            Optional<int[]> link = lines.get(i).m_7451_(new Component.StyledContentConsumer<int[]>() {
                private int left = 2;

                @Override
                public Optional<int[]> m_7164_(Style style, String part) {
                    int width = mc.f_91062_.m_92895_(part);
                    ClickEvent click = style.m_131182_();
                    if (width > 0 && click != null && click.m_130622_() == ClickEvent.Action.RUN_COMMAND
                            && click.m_130623_().equals(text)) {
                        return Optional.of(new int[] {left + width / 2, mc.m_91268_().m_85446_() - 40 - 9 * line - 5});
                    }
                    left += width;
                    return Optional.empty();
                }
            }, Style.f_131099_);
            if (link.isPresent()) {
                mouseX = link.get()[0];
                mouseY = link.get()[1];
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(chat, mouseX, mouseY, 0))) send(text);
                return;
            }
        }
        send(text);
        mc.m_91152_(null);
    }

    /** Sends a chat line: a command the client knows runs on the client (as Forge does), others on the server. */
    private static void send(String text) {
        if (!text.startsWith("/")) {
            toChat(Component.m_237113_("<" + mc.m_91094_().m_92546_() + "> " + text));
            return;
        }
        String command = text.substring(1);
        if (clientCommands.getRoot().getChild(command.split(" ", 2)[0]) == null) {
            server.m_129892_().m_230957_(player, text);
            return;
        }
        try {
            clientCommands.execute(command, clientSource);
        } catch (CommandSyntaxException e) {
            clientSource.m_81352_(Component.m_237113_(e.getMessage()));
        }
    }

    /** A message to the player: it goes into the chat and is printed, with what its links run. */
    private static void toChat(Component message) {
        mc.f_91065_.m_93076_().m_93785_(message);
        StringBuilder links = new StringBuilder();
        message.m_7451_((style, part) -> {
            ClickEvent click = style.m_131182_();
            if (click != null && !part.isEmpty()) links.append("  (click: ").append(click.m_130623_()).append(')');
            return Optional.empty();
        }, Style.f_131099_);
        System.out.println("[chat] " + message.getString() + links);
    }

    /** Queued tasks, a client tick, then a moment for work on other threads to come back. */
    private static void settle() throws InterruptedException {
        mc.m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        mc.m_18699_();
        Thread.sleep(150);
        mc.m_18699_();
    }

    /** One frame: the screen, Forge's render event, the toasts; then what was drawn, line by line. */
    private static void show() {
        Screen screen = mc.f_91080_;
        if (screen == null) {
            System.out.println("== (no screen) ==");
            return;
        }
        GuiGraphics g = new GuiGraphics(mc);
        screen.m_88315_(g, mouseX, mouseY, 0);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, mouseX, mouseY, 0));
        GuiGraphics toasts = new GuiGraphics(mc);
        mc.m_91300_().m_94920_(toasts);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.m_96636_().getString() + " ==");
        print(g.drawn());
        if (!toasts.drawn().isEmpty()) {
            System.out.println("  -- toast --");
            print(toasts.drawn());
        }
        StringBuilder line = new StringBuilder("  buttons:");
        for (AbstractButton b : buttons(screen)) {
            line.append(" [").append(label(b)).append(']').append(b.f_93623_ ? "" : "(greyed)");
        }
        System.out.println(line);
    }

    /**
     * Text at the same height makes one line, left to right: pieces a space apart (as words drawn
     * one by one are) join with a space, pieces further apart with two.
     */
    private static void print(List<GuiGraphics.Drawn> drawn) {
        TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        for (GuiGraphics.Drawn d : drawn) {
            rows.computeIfAbsent(d.y(), y -> new TreeMap<>()).merge(d.x(), d.text(), (a, b) -> a.equals(b) ? a : a + " " + b);
        }
        for (TreeMap<Integer, String> row : rows.values()) {
            StringBuilder line = new StringBuilder("  ");
            Integer end = null;
            for (var piece : row.entrySet()) {
                int gap = end == null ? 0 : piece.getKey() - end;
                line.append(gap <= 0 ? "" : gap <= 8 ? " " : "  ").append(piece.getValue());
                end = piece.getKey() + mc.f_91062_.m_92895_(piece.getValue());
            }
            System.out.println(line);
        }
    }

    private static List<AbstractButton> buttons(Screen screen) {
        List<AbstractButton> out = new ArrayList<>();
        for (Object o : screen.m_6702_()) if (o instanceof AbstractButton b && b.f_93624_) out.add(b);
        return out;
    }

    /** A button's label, or for one without (a picture button), the first line of its tooltip. */
    private static String label(AbstractButton b) {
        String text = b.m_6035_().getString();
        Tooltip tip = b.m_278622_();
        if (!text.isBlank() || tip == null) return text;
        return tip.m_257408_(mc).get(0).text();
    }
}
