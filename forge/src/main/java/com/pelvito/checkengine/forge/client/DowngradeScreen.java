/*
 * Builds a one-time card page when mod changes include a version going back and the game folder
 * has recent worlds, listing the downgrades and offering a backup of those worlds before
 * continuing. of sets shown once it builds a page, so later calls give null, and willShow checks
 * the same conditions without setting it. showing holds the page until the player continues, which
 * lets ClientEvents reopen it if the title screen covers it.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.core.world.SafeRemove;
import com.pelvito.checkengine.ui.CardScreen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Shown once when mods went back a version: lists them and offers a backup of the
 * most recent worlds before continuing.
 */
final class DowngradeScreen {
    /**
     * How many of the most recent worlds are listed and offered for backup.
     */
    private static final int WORLDS = 3;
    static boolean shown;
    static Screen showing;

    private DowngradeScreen() {}

    /** Whether {@link #of} would show the screen for these changes. Changes nothing. */
    static boolean willShow(Changes changes) {
        return !shown && changes != null
                && changes.changes().stream().anyMatch(Changes.Change::downgrade)
                && !SafeRemove
                        .recentWorlds(FMLPaths.GAMEDIR.get(), WORLDS).isEmpty();
    }

    static Screen of(Screen next, Changes changes) {
        if (shown || changes == null) return null;
        List<Changes.Change> down = changes.changes().stream()
                .filter(Changes.Change::downgrade).toList();
        if (down.isEmpty()) return null;
        List<Path> worlds = SafeRemove
                .recentWorlds(FMLPaths.GAMEDIR.get(), WORLDS);
        if (worlds.isEmpty()) return null;
        // Set only after every check passes, so a call that returns null leaves the screen still
        // available.
        shown = true;

        List<Card.Block> body = new ArrayList<>();
        List<Object> mods = new ArrayList<>();
        // Each listed mod adds a text and a style, and only the first line has no leading newline;
        // with 7 downgrades, five lines are listed and a muted line reports 2 more.
        for (Changes.Change c : down.subList(0, Math.min(5, down.size()))) {
            mods.add((mods.isEmpty() ? "" : "\n") + c.name() + ": "
                    + c.from() + " -> " + c.to());
            mods.add(Kit.TEXT);
        }
        if (down.size() > 5) {
            mods.add("\n" + tr("checkengine.downgrade.more", down.size() - 5));
            mods.add(Kit.MUTED);
        }
        body.add(new Card.Lamp(Card.LampKind.WARNING, mods.toArray()));
        body.add(new Card.Gap(4));
        body.add(new Card.Para(tr("checkengine.downgrade.why.1"), Kit.TEXT));
        body.add(new Card.Para(tr("checkengine.downgrade.why.2"), Kit.MUTED));

        body.add(new Card.Gap(4));
        body.add(new Card.Heading(tr("checkengine.downgrade.worlds")));
        for (Path w : worlds)
            body.add(new Card.Para(w.getFileName().toString(), Kit.TEXT));

        // Clearing showing before moving on stops ClientEvents from reopening this page.
        Runnable go = () -> {
            showing = null;
            Minecraft.m_91087_().m_91152_(next);
        };
        // Each backup is a deferred task, so no world is copied until the player chooses the
        // backup.
        var copies = new ArrayList<SafeRemoveScreen.Backup>();
        var names = new ArrayList<String>();
        for (var w : worlds) {
            copies.add(() -> SafeRemove.backup(w, "going back a version"));
            names.add(w.getFileName().toString());
        }
        // The callback lets SafeRemoveScreen swap showing for the screen it opens, and go is the
        // path onward once the backup finishes.
        return showing = CardScreen.page(Kit.Icon.AMBER_LAMP, tr("checkengine.downgrade.name"),
                down.size() == 1 ? tr("checkengine.downgrade.sub.one") : tr("checkengine.downgrade.sub.many"),
                Kit.AMBER, body,
                List.of(new Card.Button("backup", tr("checkengine.downgrade.backup"))), true,
                List.of(new Card.Button("close", tr("checkengine.screen.continue"))), go)
                .on("close", go)
                .on("backup", () -> SafeRemoveScreen.backUp(names, copies, next,
                        s -> showing = s, go));
    }

    /**
     * Resolves a translation key with its arguments to a plain string for the card kit.
     */
    private static String tr(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }
}
