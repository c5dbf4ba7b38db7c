/*
 * Builds the one-time page that lists a pack update's mod changes, grouped as rolled back,
 * removed, new and updated. of returns null when the page was already built in this run, when the
 * pack info hides the update-notes screen, or when UpdateNotes.forPlayers leaves no changes;
 * otherwise it sets shown, keeps the page in showing until it is left, and then moves on to next.
 * The lamp and accent turn amber when any update is a downgrade and stay green otherwise.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.UpdateNotes;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.ui.CardScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The page shown once after a modpack update, listing the mods that were
 * rolled back, removed, added and updated.
 */
final class PackUpdatedScreen {
    /** The open page, or null. */
    static Screen showing;
    /**
     * Static, so once of sets it, it stays set for the rest of the run and every later call
     * returns null.
     */
    static boolean shown;

    private PackUpdatedScreen() {
    }

    static Screen of(Screen next, Changes changes) {
        if (shown || PackInfo.load(FMLPaths.GAMEDIR.get()).hidesScreen("update-notes")) return null;
        List<Changes.Change> mods = UpdateNotes.forPlayers(changes);
        if (mods.isEmpty()) return null; // nothing to show

        List<Card.Block> body = new ArrayList<>();
        // Rolled-back mods are updates carrying the downgrade flag; their count picks amber over
        // green.
        int back = add(body, "checkengine.updated.rolled_back", Kit.AMBER, mods,
                Changes.Type.UPDATED, true);
        add(body, "checkengine.updated.removed", Kit.TEXT, mods, Changes.Type.REMOVED, false);
        add(body, "checkengine.updated.new", Kit.TEXT, mods, Changes.Type.ADDED, false);
        // Only non-downgrade updates here, so a rolled-back mod is never listed twice.
        add(body, "checkengine.updated.updated", Kit.TEXT, mods, Changes.Type.UPDATED, false);

        String name = PackInfo.load(FMLPaths.GAMEDIR.get()).headlineName();
        Runnable leave = () -> {
            showing = null;
            Minecraft.m_91087_().m_91152_(next);
        };
        // Set before the page is built; leave clears showing but never shown.
        shown = true;
        // A named pack puts its name in the title and upper-cases the result with the root locale,
        // so the case change does not depend on the player's language.
        String title = name != null
                ? tr("checkengine.updated.named", name).toUpperCase(Locale.ROOT)
                : tr("checkengine.updated.name");
        return showing = CardScreen.page(
                back > 0 ? Kit.Icon.AMBER_LAMP : Kit.Icon.GREEN_LAMP,
                title,
                mods.size() == 1 ? tr("checkengine.updated.sub.one")
                                 : tr("checkengine.updated.sub.many", mods.size()),
                back > 0 ? Kit.AMBER : Kit.GREEN,
                body, List.of(), false,
                List.of(new Card.Button("close", tr("checkengine.screen.continue"))), leave)
                .on("close", leave);
    }

    /** One group of lines, returning how many there were. */
    private static int add(List<Card.Block> body, String key, int colour, List<Changes.Change> mods,
            Changes.Type type, boolean downgrades) {
        // Keeps changes of this type whose downgrade flag equals downgrades, sorted by name
        // ignoring case.
        List<Changes.Change> list = mods.stream()
                .filter(c -> c.type() == type && c.downgrade() == downgrades)
                .sorted((a, b) -> a.name().compareToIgnoreCase(b.name())).toList();
        if (list.isEmpty()) return 0;
        // A gap goes in only when an earlier group already added lines, so none leads the body.
        if (!body.isEmpty()) body.add(new Card.Gap(4));
        body.add(new Card.Heading(tr(key, list.size())));
        for (Changes.Change c : list) {
            String s;
            // Line text by type: Foo updated from 1.1 to 1.2 reads "Foo 1.1 -> 1.2", an added Foo
            // at 1.2 reads "Foo 1.2", and any other type shows just "Foo".
            switch (type) {
                case ADDED -> s = c.name() + " " + c.to();
                case UPDATED -> s = c.name() + " " + c.from() + " -> " + c.to();
                default -> s = c.name();
            }
            body.add(new Card.Para(s, colour));
        }
        return list.size();
    }

    private static String tr(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }
}
