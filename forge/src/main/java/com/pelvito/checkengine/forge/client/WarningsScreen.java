/*
 * Builds the settings card screen: three on/off levers, the hidden findings with buttons to show
 * them again, a note on findings the modpack hides, and a go-back summary leading to the put-back
 * pages. of creates a CardScreen whose content comes from spec, called through a lambda so each
 * refresh rereads the settings files, and binds every button id to a handler. Lever handlers flip
 * the stored value through save and then refresh. putBack shows a confirmation page, runs
 * GoBack.putBack and GoBackPlans.refresh, then shows a result page that offers to quit.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.intercept.LaunchIntercept;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.ModNames;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.Quiet;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.strip.GoBack;
import com.pelvito.checkengine.core.strip.GoBackPlans;
import com.pelvito.checkengine.core.ui.Problem;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;
import com.pelvito.checkengine.ui.CardScreen;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

final class WarningsScreen {

    /**
     * Screens narrower than this many pixels show one "show all" button instead of a button per
     * hidden finding.
     */
    private static final int NARROW = 400;

    private WarningsScreen() {}

    static Screen of(Screen parent) {
        return of(parent, false);
    }

    /**
     * fromHealth drops the button that opens the health hub.
     */
    static Screen of(Screen parent, boolean fromHealth) {
        Path ce = BootCheck.outputFolder();
        Path game = FMLPaths.GAMEDIR.get();
        Runnable back = () -> Minecraft.m_91087_().m_91152_(parent);
        // One-slot array so the spec lambda can read the screen's width; while the slot is still
        // null the layout counts as not narrow.
        CardScreen[] self = new CardScreen[1];
        CardScreen screen = new CardScreen(tr("checkengine.settings.name").toUpperCase(Locale.ROOT),
                (tab, dropped) -> spec(ce, game, fromHealth,
                        self[0] != null && self[0].f_96543_ < NARROW), back);
        self[0] = screen;
        screen.on("close", back);
        screen.on("help", () -> Minecraft.m_91087_().m_91152_(help(screen)));
        screen.on("quiet", () -> {
            // Reads the current value and stores its opposite; a failed write is only logged, and
            // the refresh still runs.
            save(() -> Quiet.setOnlyWhenItBreaks(ce, !Quiet.onlyWhenItBreaks(ce)));
            screen.refresh();
        });
        screen.on("window", () -> {
            save(() -> LaunchIntercept.setPopup(ce, !LaunchIntercept.popupOn(ce)));
            screen.refresh();
        });
        screen.on("button", () -> {
            save(() -> Quiet.setTitleButton(ce, !Quiet.titleButton(ce, game)));
            screen.refresh();
        });
        // Registers show:0 to show:4 to match the ids spec may produce; the hidden keys are
        // fetched again on click, and an index past their end is ignored.
        for (int i = 0; i < LISTED; i++) {
            int n = i;
            screen.on("show:" + i, () -> {
                List<Finding> found = found();
                List<String> keys = found == null ? List.of() : Quiet.hiddenKeys(ce, found);
                if (n < keys.size()) Quiet.showAgain(ce, found, keys.get(n));
                screen.refresh();
            });
        }
        screen.on("showall", () -> {
            List<Finding> found = found();
            if (found != null) Quiet.showAllAgain(ce, found);
            screen.refresh();
        });
        screen.on("health", () -> Minecraft.m_91087_().m_91152_(HubScreen.open(screen)));
        screen.on("putback", () -> {
            // Opens the confirmation page only when GoBack.done is set and a summary exists.
            String undo = GoBack.done(ce) ? GoBack.undoSummary(ce) : null;
            if (undo != null) Minecraft.m_91087_().m_91152_(putBack(screen, undo));
        });
        return screen;
    }

    /**
     * An IOException from the change is logged as a warning and swallowed; runtime exceptions pass
     * through.
     */
    private static void save(Change change) {
        try {
            change.run();
        } catch (IOException e) {
            CheckEngine.LOGGER.warn("Check Engine: couldn't save the setting", e);
        }
    }

    /**
     * Null when no report is ready; callers treat that as no findings.
     */
    private static List<Finding> found() {
        Report report = BootCheck.ready();
        return report == null ? null : BootCheck.worthShowing(report);
    }

    /**
     * The lever's note is read from the same key with ".note" appended, and its state text is the
     * on or off label.
     */
    private static Card.Block lever(String id, String key, boolean on) {
        return new Card.Lever(id, tr(key), tr(key + ".note"), on,
                tr(on ? "checkengine.screen.on" : "checkengine.screen.off"));
    }

    private static Card.Spec spec(Path ce, Path game, boolean fromHealth, boolean narrow) {
        List<Card.Block> body = new ArrayList<>();

        body.add(lever("quiet", "checkengine.switch.only_problems", Quiet.onlyWhenItBreaks(ce)));
        // Each lever section ends with gap, divider, gap.
        body.add(new Card.Gap(3));
        body.add(new Card.Divider());
        body.add(new Card.Gap(3));

        body.add(lever("window", "checkengine.switch.window", LaunchIntercept.popupOn(ce)));
        body.add(new Card.Gap(3));
        body.add(new Card.Divider());
        body.add(new Card.Gap(3));

        body.add(lever("button", "checkengine.switch.title_button", Quiet.titleButton(ce, game)));
        body.add(new Card.Gap(3));
        body.add(new Card.Divider());
        body.add(new Card.Gap(3));

        List<Finding> found = found();
        List<String> keys = found == null ? List.of() : Quiet.hiddenKeys(ce, found);
        body.add(new Card.Pair(tr("checkengine.settings.hidden"), Kit.TEXT,
                keys.isEmpty() ? tr("checkengine.settings.hidden.none")
                        : tr("checkengine.settings.hidden.count", keys.size()), Kit.MUTED));
        if (!keys.isEmpty()) {
            body.add(new Card.Gap(2));
            // A few hidden findings get a button each; more, or a narrow screen, get one button for all
            if (!narrow && keys.size() <= LISTED) {
                ModNames names = ModNames.of(BootCheck.ready());
                Map<String, String> titles = new HashMap<>();
                // Maps each finding key to its display title; a hidden key with no matching
                // finding falls back to the key itself.
                for (Finding f : found) titles.put(f.key(), names.show(f, List.of()).title());
                for (int i = 0; i < keys.size(); i++) {
                    body.add(new Card.ListButton("show:" + i, titles.getOrDefault(keys.get(i), keys.get(i)),
                            tr("checkengine.settings.show_again")));
                }
            } else {
                // e.g. one hidden key reads "hidden.one", six read "hidden.many" with 6, under a
                // single showall button.
                body.add(new Card.ListButton("showall",
                        keys.size() == 1 ? tr("checkengine.settings.hidden.one")
                                : tr("checkengine.settings.hidden.many", keys.size()),
                        tr("checkengine.settings.show_all")));
            }
        }
        // Counts findings PackInfo.hides accepts; with no report the count is 0 and no note is
        // added.
        long byModpack = found == null ? 0 : found.stream().filter(PackInfo.load(game)::hides).count();
        if (byModpack > 0) {
            body.add(new Card.Gap(3));
            body.add(new Card.Para(byModpack == 1
                    ? tr("checkengine.settings.by_modpack.one")
                    : tr("checkengine.settings.by_modpack.many", byModpack), Kit.MUTED));
        }

        String undo = GoBack.done(ce) ? GoBack.undoSummary(ce) : null;
        if (undo != null) {
            body.add(new Card.Gap(3));
            body.add(new Card.Divider());
            body.add(new Card.Gap(3));
            body.add(new Card.Para(tr("checkengine.health.goback.went_back", undo), Kit.TEXT));
        }

        List<Card.Button> left = new ArrayList<>();
        if (!fromHealth) left.add(new Card.Button("health", tr("checkengine.settings.open_health")));
        // Put-back appears in the bottom-left bar only when an undo summary exists, matching the
        // putback handler in of.
        if (undo != null) left.add(new Card.Button("putback", tr("checkengine.goback.put_back")));
        // A single untitled tab, selected at index 0.
        return new Card.Spec(
                new Card.Header(Kit.Icon.LEVER, tr("checkengine.settings.name").toUpperCase(Locale.ROOT),
                        tr("checkengine.settings.sub"), Kit.MUTED, null, null),
                List.of(new Card.Tab(null, body)), 0,
                new Card.Bar(left, false,
                        List.of(new Card.Button("close", tr("checkengine.screen.done"))), null));
    }

    /**
     * Four help paragraphs with gaps between them, the first in text colour and the rest muted;
     * both the screen's back action and Done return to back.
     */
    private static Screen help(Screen back) {
        List<Card.Block> body = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            if (i > 1) body.add(new Card.Gap(4));
            body.add(new Card.Para(tr("checkengine.settings.help." + i),
                    i == 1 ? Kit.TEXT : Kit.MUTED));
        }
        return CardScreen.page(Kit.Icon.QUESTION, tr("checkengine.settings.help.name"),
                tr("checkengine.settings.help.sub"), Kit.MUTED, body, List.of(), false,
                List.of(new Card.Button("close", tr("checkengine.screen.done"))),
                () -> Minecraft.m_91087_().m_91152_(back)).on("close",
                () -> Minecraft.m_91087_().m_91152_(back));
    }

    /**
     * Confirmation page for undoing go-back; Cancel and the page's back action both return to
     * back.
     */
    static Screen putBack(Screen back, String undo) {
        Runnable cancel = () -> Minecraft.m_91087_().m_91152_(back);
        List<Card.Block> body = new ArrayList<>();
        body.add(new Card.Heading(tr("checkengine.goback.what_changes")));
        body.add(new Card.Para(undo + ".", Kit.TEXT));
        body.add(new Card.Para(tr("checkengine.settings.putback.what"), Kit.MUTED));
        body.add(new Card.Gap(5));
        // The reassurance line depends on whether GoBack.putBackTurnsOff reports true for the
        // output folder.
        body.add(new Card.Lamp(Card.LampKind.WORKED,
                tr(GoBack.putBackTurnsOff(BootCheck.outputFolder())
                        ? "checkengine.settings.putback.safe"
                        : "checkengine.settings.putback.safe.none"), Kit.TEXT));
        return CardScreen.page(Kit.Icon.AMBER_LAMP, tr("checkengine.settings.putback.name"),
                tr("checkengine.putback.sub"), Kit.MUTED, body,
                List.of(new Card.Button("putback", tr("checkengine.goback.put_back"))), true,
                List.of(new Card.Button("close", tr("checkengine.screen.cancel"))), cancel)
                .on("close", cancel)
                .on("putback", () -> {
                    boolean putOk = true;
                    String text;
                    try {
                        // An exception from either putBack or the plan refresh lands in the catch
                        // and shows the failure page.
                        List<String> done = GoBack.putBack(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder());
                        GoBackPlans.refresh(FMLPaths.GAMEDIR.get(), BootCheck.outputFolder());
                        // Result text by count: 0 gives "nothing", 1 "done_count.one", e.g. 3
                        // gives "done_count.many" with 3.
                        text = done.isEmpty() ? tr("checkengine.settings.putback.nothing")
                                : done.size() == 1 ? tr("checkengine.putback.done_count.one")
                                : tr("checkengine.putback.done_count.many", done.size());
                    } catch (IOException | RuntimeException e) {
                        CheckEngine.LOGGER.warn("Check Engine: couldn't put it back", e);
                        text = tr("checkengine.putback.failed",
                                Problem.say(FMLPaths.GAMEDIR.get().resolve("checkengine"), "put it back", e));
                        putOk = false;
                    }
                    // Green or red lamp and colour follow putOk; Quit calls Minecraft's m_91395_
                    // and Done goes back to the page that opened the confirmation.
                    Minecraft.m_91087_().m_91152_(CardScreen.page(
                            putOk ? Kit.Icon.GREEN_LAMP : Kit.Icon.RED_LAMP,
                            tr("checkengine.putback.name"), tr("checkengine.putback.sub"),
                            putOk ? Kit.GREEN : Kit.RED,
                            List.of(new Card.Para(text, Kit.TEXT), new Card.Gap(1),
                                    new Card.Para(tr("checkengine.putback.restart"), Kit.MUTED)),
                            List.of(new Card.Button("quit", tr("checkengine.screen.quit"))), true,
                            List.of(new Card.Button("close", tr("checkengine.screen.done"))),
                            cancel)
                            .on("quit", () -> Minecraft.m_91087_().m_91395_())
                            .on("close", cancel));
                });
    }

    /**
     * Most hidden findings that each get their own button, and the number of show handlers
     * registered in of.
     */
    private static final int LISTED = 5;

    // Translates the key; arguments other than strings and numbers are passed as their text
    private static String tr(String key, Object... args) {
        // Rewrites the args array in place: strings and numbers, such as the long byModpack count,
        // pass unchanged, while any other object becomes its String.valueOf text.
        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof String) && !(args[i] instanceof Number)) args[i] = String.valueOf(args[i]);
        }
        return Component.m_237110_(key, args).getString();
    }

    /**
     * Lets save take setters that throw IOException, which a Runnable can't.
     */
    private interface Change {
        void run() throws IOException;
    }
}
