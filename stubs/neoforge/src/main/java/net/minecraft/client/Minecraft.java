// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.LanguageManager;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client: its open screen, its task queue, and whether it is still running. No world is ever loaded. */
public class Minecraft {
    /** The GUI-scaled window size (854x480 at scale 2). */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private static Minecraft instance;

    public Screen screen;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    private final ToastComponent toasts = new ToastComponent(this);
    private final LanguageManager languageManager = new LanguageManager();
    private final User user = new User("Player");
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private volatile boolean running = true;

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Opens a screen as the game does: with no world loaded, none means the title screen; mods may
     * swap or cancel it on ScreenEvent.Opening; the new screen is initialised at the window's size.
     */
    public void setScreen(Screen next) {
        if (next == null) next = new TitleScreen();
        ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
        if (opening.isCanceled()) return;
        next = opening.getNewScreen();
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        next.init(this, WIDTH, HEIGHT);
    }

    /** Runs the task on the game loop, after the current work. */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks, including those they queue. */
    public void runAllTasks() {
        for (int i = 0; i < 1000; i++) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** Marks the game as closing; the loop ends after the current frame. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public User getUser() {
        return user;
    }

    public ToastComponent getToasts() {
        return toasts;
    }
}
