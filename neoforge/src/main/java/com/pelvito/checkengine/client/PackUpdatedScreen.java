/*
 * Builds a one-off screen listing the mod changes players should hear about after a pack update.
 * of first filters the changes through UpdateNotes.forPlayers. add then groups them into up to
 * four sections by type, with updates split by whether they are downgrades. The screen is kept in
 * showing until Continue or close hands over to next. The shown flag stops it from appearing
 * twice, and the pack's info can switch it off.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.UpdateNotes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.loading.FMLPaths;

/** Tells the player which mods the pack update added, updated, rolled back or removed. */
final class PackUpdatedScreen {

    /**
     * Most lines listed per section; any further matches collapse into one "...and N more" line.
     */
    private static final int SHOWN = 12;

    static Screen showing;   // set while on screen
    static boolean shown;    // shown at most once per session

    private PackUpdatedScreen() {}

    /** The screen to show before {@code next}, or {@code null} when there is nothing
     * to say. */
    static Screen of(Screen next, Changes changes) {
        // Returning null tells the caller to go straight on to next. shown is only set once a
        // screen is actually built.
        if (shown || PackInfo.load(FMLPaths.GAMEDIR.get()).hidesScreen("update-notes")) return null;
        List<Changes.Change> mods = UpdateNotes.forPlayers(changes);
        if (mods.isEmpty()) return null;

        List<DashScreen.Section> sections = new ArrayList<>();
        add(sections, "NEW", DashScreen.GREEN, "+", mods, Changes.Type.ADDED, false);
        add(sections, "UPDATED", DashScreen.BLUE, "»", mods, Changes.Type.UPDATED, false);
        // Same type as UPDATED but with downgrade set, so each updated mod lands in exactly one of
        // the two sections.
        add(sections, "ROLLED BACK", DashScreen.AMBER, "!", mods, Changes.Type.UPDATED, true);
        add(sections, "REMOVED", DashScreen.GREY, "-", mods, Changes.Type.REMOVED, false);

        // The pack's own name for the heading, if it has one.
        String name = PackInfo.load(FMLPaths.GAMEDIR.get()).headlineName();
        // Clears showing before moving on, so it only holds the screen while it is displayed.
        Runnable leave = () -> { showing = null; Minecraft.getInstance().setScreen(next); };
        shown = true;
        return showing = new DashScreen(DashScreen.BLUE,
                (name != null ? name : "THE PACK") + " WAS UPDATED", null, null, sections,
                List.of(new DashScreen.Btn("Continue", leave, true)), leave);
    }

    private static void add(List<DashScreen.Section> sections, String title, int tone, String icon,
                            List<Changes.Change> mods, Changes.Type type, boolean downgrades) {
        List<Changes.Change> list = mods.stream()
                .filter(c -> c.type() == type && c.downgrade() == downgrades)
                .sorted((a, b) -> a.name().compareToIgnoreCase(b.name()))
                .toList();
        if (list.isEmpty()) return;
        List<DashScreen.Line> lines = new ArrayList<>();
        for (Changes.Change c : list.subList(0, Math.min(SHOWN, list.size()))) {
            String s = switch (type) {
                case ADDED -> c.name() + " " + c.to();
                case UPDATED -> c.name() + " " + c.from() + " → " + c.to();
                // REMOVED, and any other type, shows only the mod's name.
                default -> c.name();
            };
            lines.add(DashScreen.Line.text(s));
        }
        // For example, 15 matches show 12 lines plus "...and 3 more", while the title still reads
        // (15).
        if (list.size() > SHOWN) lines.add(DashScreen.Line.dim("...and " + (list.size() - SHOWN) + " more"));
        sections.add(new DashScreen.Section(title + " (" + list.size() + ")", tone, icon, lines));
    }
}
