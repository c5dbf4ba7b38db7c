// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The game client: its screen, font, chat, toasts, and the queue of tasks run on the game
 * thread. No world is ever loaded, so a closed screen gives way to the title screen.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** gui */
    public final Gui f_91065_ = new Gui();
    /** keyboardHandler */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    private final Window window = new Window();
    private final ToastComponent toasts = new ToastComponent(this);
    private final LanguageManager language = new LanguageManager();
    private final User user = new User("Player");
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    /** getInstance */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * setScreen: null means the title screen (no world is loaded). Forge's ScreenEvent.Opening may
     * cancel the change or swap the screen; the old screen is told it was removed, then the new
     * one is sized and initialised.
     */
    public void m_91152_(Screen screen) {
        if (screen == null) screen = new TitleScreen();
        ScreenEvent.Opening event = new ScreenEvent.Opening(f_91080_, screen);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        screen = event.getNewScreen();
        Screen old = f_91080_;
        if (old != null && screen != old) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Queued for the game thread, which runs it when it next runs its tasks. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** runAllTasks */
    public void m_18699_() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** stop: the game closes once the current frame is done. */
    public void m_91395_() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getToasts */
    public ToastComponent m_91300_() {
        return toasts;
    }

    /** getLanguageManager */
    public LanguageManager m_91102_() {
        return language;
    }

    /** getUser */
    public User m_91094_() {
        return user;
    }
}
