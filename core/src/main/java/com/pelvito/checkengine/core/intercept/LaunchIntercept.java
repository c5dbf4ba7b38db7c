package com.pelvito.checkengine.core.intercept;

import com.pelvito.checkengine.core.text.Lang;
import com.pelvito.checkengine.core.ui.ScreenHelp;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;

import java.awt.AWTError;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The window before the game loads. When the setup check finds a problem, the player reads it on a card like
 * the game's own screens and answers before the long load starts: quit and fix it, don't warn again, or
 * start anyway.
 */
public final class LaunchIntercept {

    /** The key in settings.properties; see SetupCheck.save's header. */
    static final String SETTING = "launch_popup";

    /** What the player answered. */
    enum Answer {
        QUIT, IGNORE, START
    }

    private LaunchIntercept() {
    }

    /** The window's text for {@code key}, from the core's dictionary, where these texts sit under "launch.". */
    public static String t(String key, Object... args) {
        return Lang.get("launch." + key, args);
    }

    /** Whether the window may open. On unless the owner switched it off. */
    public static boolean popupOn(Path checkEngineFolder) {
        // Only "false" (any case, spaces around) is off; a missing or other value leaves it on.
        return !"false".equalsIgnoreCase(SetupCheck.settings(checkEngineFolder).getProperty(SETTING, "true").strip());
    }

    /** Switches the window on or off, keeping the other settings. */
    public static void setPopup(Path checkEngineFolder, boolean on) throws IOException {
        SetupCheck.save(checkEngineFolder, SETTING, String.valueOf(on));
    }

    /**
     * Shows the warning and waits for the player's answer. Quit ends the game here, before the load;
     * Don't warn again records that for this warning and goes on; Start anyway, Escape and closing the window
     * go on. Without a screen nothing is shown.
     */
    public static void show(Path gameDir, SetupCheck.Warning warning) {
        if (GraphicsEnvironment.isHeadless()) return;
        Answer answer = ask(gameDir, warning);
        if (answer == Answer.IGNORE) SetupCheck.ignore(gameDir.resolve("checkengine"), warning.key());
        // The fix is made in the launcher, so the game has nothing to load first.
        if (answer == Answer.QUIT) System.exit(0);
    }

    /** Opens the window on the AWT thread and blocks the calling one until it is answered. */
    private static Answer ask(Path gameDir, SetupCheck.Warning warning) {
        int scale = scale();
        Letters plain = Letters.plain(scale);
        // The game's own letters when its jar can be found, else the plain font.
        Letters game = GameLetters.find(gameDir, plain);
        Letters letters = game != null ? game : plain;
        AtomicReference<Answer> answer = new AtomicReference<>(Answer.START);
        CountDownLatch answered = new CountDownLatch(1);
        Consumer<Answer> done = a -> {
            answer.set(a);
            answered.countDown();
        };
        EventQueue.invokeLater(() -> {
            try {
                new PageWindow(warning, letters, scale, done).open();
            } catch (RuntimeException | AWTError e) {
                // A window that can't open must not hold up the game: it goes on as if started anyway.
                done.accept(Answer.START);
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answer.get();
    }

    /** The largest whole scale, at most 4, at which the tallest card fits in four fifths of the screen. */
    private static int scale() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // A 1920x1080 screen gives 3, a 1280x1024 one 2.
        int s = Math.min(screen.height * 4 / 5 / (Kit.CARD_MAX_H + 8), screen.width * 4 / 5 / (Kit.CARD + 8));
        return Math.max(1, Math.min(4, s));
    }

    /**
     * The card for a warning: the problem in an amber lamp with its detail, then what to do. With
     * {@code help}, what this window is for is added at the foot.
     */
    static Page page(SetupCheck.Warning w, boolean help, Consumer<Answer> answer) {
        List<Page.Line> fix = new ArrayList<>();
        fix.add(Page.Line.strong(w.fix()));
        // The note holds the launcher's steps, then a line about this computer's memory.
        if (w.fixNote() != null) {
            for (String line : w.fixNote().split("\n"))
                if (!line.isBlank()) fix.add(Page.Line.dim(line));
        }
        List<Page.Section> sections = List.of(
                new Page.Section(w.panel(), Page.Tone.AMBER, Page.Icon.ALERT,
                        List.of(Page.Line.text(w.problem()), Page.Line.dim(w.detail()))),
                new Page.Section(t("window.fix"), Page.Tone.GREEN, Page.Icon.NEXT, fix));
        // Quitting first is the advice only where the warning says so (memory): then it is the
        // highlighted button. Otherwise both answers on the left stay grey.
        Page.Action quit = Page.Action.does(t("window.quit"), w.quitFirst() ? Page.Tone.AMBER : Page.Tone.GREY,
                () -> answer.accept(Answer.QUIT));
        Page.Action ignore = Page.Action.does(t("window.ignore"), Page.Tone.GREY, () -> answer.accept(Answer.IGNORE));
        List<Page.Action> actions = List.of(w.quitFirst() ? quit : ignore, w.quitFirst() ? ignore : quit,
                Page.Action.closes(t("window.start"), () -> answer.accept(Answer.START)));
        String explain = help
                ? String.join("\n", ScreenHelp.explain(ScreenHelp.place(w.headline()), null, w.code()))
                : null;
        return new Page(Page.Tone.AMBER, w.headline(), null, w.code(), w.codeLabel(), sections, actions, explain,
                t("window.note"));
    }

    /**
     * The page laid out on a screen just big enough for its card: a card's width and 4 more on every side.
     * The first pass finds the card's height on the tallest screen a card may use; the second places it on
     * a screen of its own size.
     */
    static Card.Laid fit(Page page, Letters letters, int scroll) {
        int width = Kit.CARD + 8;
        Card.Laid laid = layout(page, letters, width, Kit.CARD_MAX_H + 8, scroll);
        return layout(page, letters, width, laid.card().h() + 8, scroll);
    }

    private static Card.Laid layout(Page page, Letters letters, int width, int height, int scroll) {
        // Laying out only measures; the canvas needs graphics all the same.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        try {
            return Card.layout(new AwtCanvas(g, letters, 1), width, height, PageCard.spec(page), scroll);
        } finally {
            g.dispose();
        }
    }

    /** A laid-out page as the window shows it, {@code scale} pixels to a cell, with {@code hot} lit. */
    static BufferedImage image(Card.Laid laid, Letters letters, int scale, String hot) {
        // The screen is the card with its margin on both sides.
        int width = laid.card().right() + laid.card().x();
        int height = laid.card().bottom() + laid.card().y();
        BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            AwtCanvas c = new AwtCanvas(g, letters, scale);
            c.fill(0, 0, width, height, Kit.VOID);
            Card.draw(c, laid, hot);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** The window: the page's image, its buttons under the mouse, Escape and the close box as Start anyway. */
    private static final class PageWindow extends Frame {
        private final SetupCheck.Warning warning;
        private final Letters letters;
        private final int scale;
        private final Consumer<Answer> answered;
        private final java.awt.Canvas surface;
        private boolean help;
        private int scroll;
        private Page page;
        private Card.Laid laid;
        private String hot;
        private boolean closed;

        PageWindow(SetupCheck.Warning warning, Letters letters, int scale, Consumer<Answer> answered) {
            super(t("window.title"));
            this.warning = warning;
            this.letters = letters;
            this.scale = scale;
            this.answered = answered;
            setBackground(new Color(Kit.VOID));
            surface = new java.awt.Canvas() {
                @Override
                public void paint(Graphics g) {
                    g.drawImage(image(laid, letters, scale, hot), 0, 0, null);
                }

                // The image covers everything, so the background is not cleared first: no flicker.
                @Override
                public void update(Graphics g) {
                    paint(g);
                }
            };
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    hover(hit(e));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover(null);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    String id = hit(e);
                    if (id != null) click(id);
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    // Three lines a notch, as the game's lists scroll.
                    scroll += e.getWheelRotation() * Kit.LINE * 3;
                    relayout();
                }
            };
            surface.addMouseListener(mouse);
            surface.addMouseMotionListener(mouse);
            surface.addMouseWheelListener(mouse);
            surface.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) answer(Answer.START);
                }
            });
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    answer(Answer.START);
                }
            });
            add(surface);
        }

        void open() {
            relayout();
            setResizable(false);
            setLocationRelativeTo(null);
            setVisible(true);
            toFront();
            surface.requestFocus();
        }

        /** Builds the page again (help shown or not) and sizes the window to its card. */
        private void relayout() {
            page = page(warning, help, this::answer);
            laid = fit(page, letters, scroll);
            // The layout clamps the scroll to what the body allows.
            scroll = laid.body().scroll();
            Dimension size = new Dimension((laid.card().right() + laid.card().x()) * scale,
                    (laid.card().bottom() + laid.card().y()) * scale);
            if (!size.equals(surface.getPreferredSize())) {
                surface.setPreferredSize(size);
                pack();
            }
            surface.repaint();
        }

        /** The id under the mouse, or null. Where hot zones overlap the last one wins, as on the game's screens. */
        private String hit(MouseEvent e) {
            double x = e.getX() / (double) scale;
            double y = e.getY() / (double) scale;
            String id = null;
            for (Card.Hit h : laid.hits()) {
                // A zone in the body counts only where the body shows it.
                if (h.box().has(x, y) && (h.within() == null || h.within().has(x, y))) id = h.id();
            }
            return id;
        }

        private void hover(String id) {
            if (id == null ? hot == null : id.equals(hot)) return;
            hot = id;
            surface.repaint();
        }

        private void click(String id) {
            if (id.equals("help")) {
                help = !help;
                relayout();
                return;
            }
            int i = PageCard.index(id);
            // run() hands back the action's Runnable, which is then run.
            if (i >= 0) page.actions().get(i).run().run();
        }

        /** The first answer closes the window and wakes the waiting launch; any later one is dropped. */
        private void answer(Answer a) {
            if (closed) return;
            closed = true;
            dispose();
            answered.accept(a);
        }
    }
}
