/*
 * Builds a warning page, at most once per session, for mods whose version went back, with backups
 * offered for up to three recently played worlds. willShow runs the same checks as of without
 * building anything or setting shown, so callers can ask first. of sets shown and publishes the
 * page in showing, which ClientEvents reads to reopen it; continuing clears showing and opens the
 * wrapped next screen. Backups are passed as deferred tasks to SafeRemoveScreen.backUp.
 */
package com.pelvito.checkengine.client;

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
import net.neoforged.fml.loading.FMLPaths;

/**
 * Warns when mods went back a version and offers to back up the most
 * recently played worlds.
 */
final class DowngradeScreen {
    private DowngradeScreen() {}

    /**
     * The live page while it is up; null before it is built and after the player continues.
     */
    static Screen showing;

    /**
     * How many recent worlds are looked up and offered for backup.
     */
    private static final int WORLDS = 3;
    /** One showing per session. */
    static boolean shown;

    /** Whether {@link #of} would show a screen for these changes. */
    static boolean willShow(Changes changes) {
        return !shown && changes != null
                && changes.changes().stream().anyMatch(Changes.Change::downgrade)
                && !SafeRemove.recentWorlds(
                        FMLPaths.GAMEDIR.get(), WORLDS).isEmpty();
    }

    static Screen of(Screen next, Changes changes) {
        // Null means there is no page, and the caller keeps its current next screen.
        if (shown || changes == null) return null;
        List<Changes.Change> down =
                changes.changes().stream()
                        .filter(Changes.Change::downgrade).toList();
        if (down.isEmpty()) return null;
        List<Path> worlds =
                SafeRemove.recentWorlds(
                        FMLPaths.GAMEDIR.get(), WORLDS);
        if (worlds.isEmpty()) return null;   // nothing to back up, nothing to warn about
        // Set only once a page is certain to be built, so an empty result can still show it later
        // in the session.
        shown = true;

        List<Card.Block> body = new ArrayList<>();
        // Filled in pairs, each string followed by its style. Example: 7 downgrades give five
        // lines plus a muted "more" entry for the other 2.
        List<Object> mods = new ArrayList<>();
        for (var c : down.subList(0, Math.min(5, down.size()))) {
            mods.add((mods.isEmpty() ? "" : "\n") + c.name() + ": " + c.from() + " -> " + c.to());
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
        for (Path w : worlds) body.add(new Card.Para(w.getFileName().toString(), Kit.TEXT));
        // Clears showing first so ClientEvents stops reopening the page, then opens the wrapped
        // screen.
        Runnable go = () -> { showing = null; Minecraft.getInstance().setScreen(next); };
        List<SafeRemoveScreen.Backup> copies = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Path w : worlds) {
            // Each backup is a task run only if the player chooses to back up.
            copies.add(() -> SafeRemove.backup(w, "going back a version"));
            names.add(w.getFileName().toString());
        }
        // The subtitle is singular for exactly one downgrade; backUp is given a setter so the
        // screen it shows can take over showing.
        return showing = CardScreen.page(Kit.Icon.AMBER_LAMP, tr("checkengine.downgrade.name"),
                down.size() == 1 ? tr("checkengine.downgrade.sub.one") : tr("checkengine.downgrade.sub.many"),
                Kit.AMBER, body,
                List.of(new Card.Button("backup", tr("checkengine.downgrade.backup"))), true,
                List.of(new Card.Button("close", tr("checkengine.screen.continue"))),
                go).on("close", go).on("backup", () -> SafeRemoveScreen.backUp(names, copies, next,
                        s -> showing = s, go));
    }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
