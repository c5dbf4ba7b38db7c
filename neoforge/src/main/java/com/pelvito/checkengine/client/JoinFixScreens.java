/*
 * Fixes the mods that kept the player from joining and reports what happened. start shows a
 * working screen at once. A daemon thread then maps each loaded mod id to its display name, and to
 * its jar when that jar sits directly in the mods folder. JoinFix plans steps from the failures
 * and applies them, and the resulting messages go back to the client thread. result builds the
 * outcome screen, whose buttons depend on whether anything changed and whether some steps can only
 * open a mod page.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.scan.JoinFix;
import com.pelvito.checkengine.core.scan.JoinMismatch;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** The screens shown while and after fixing the mods that kept the player from joining. */
final class JoinFixScreens {

    private JoinFixScreens() {}

    /** Plan and apply the join fix on a worker thread, then show what happened. */
    static void start(List<JoinMismatch.Failure> failures, Screen back) {
        Minecraft mc = Minecraft.getInstance();
        // This screen has no buttons and an empty close handler, so the player stays on it until
        // the worker replaces it.
        mc.setScreen(new DashScreen(DashScreen.BLUE,
                "FIXING YOUR MODS", null, null,
                List.of(new DashScreen.Section("WORKING", DashScreen.BLUE, "i",
                        List.of(DashScreen.Line.text("Switching off the mods the server doesn't have..."),
                                DashScreen.Line.dim("This only takes a few seconds.")))),
                List.of(), () -> {}));
        Thread t = new Thread(() -> {
            List<JoinFix.Step> steps = List.of();
            List<String> done;
            try {
                Path mods = FMLPaths.MODSDIR.get();
                Map<String, Path> jars = new HashMap<>();
                Map<String, String> names = new HashMap<>();
                ModList.get().getMods().forEach(m -> {
                    names.put(m.getModId(), m.getDisplayName());
                    Path file = m.getOwningFile().getFile().getFilePath();
                    // Only regular files directly inside the mods folder count as jars. Other mods
                    // get a name entry but no jar entry.
                    if (file != null && mods.equals(file.getParent()) && Files.isRegularFile(file)) {
                        jars.put(m.getModId(), file);
                    }
                });
                steps = JoinFix.plan(failures, jars, names);
                done = JoinFix.apply(steps, mods, BootCheck.outputFolder());
            } catch (Exception e) {
                CheckEngine.LOGGER.warn("Check Engine: join fix failed", e);
                done = List.of("Couldn't fix the mods: " + e.getMessage());
            }
            // Copied into an effectively final local so the lambda below can capture it.
            List<String> result = done;
            List<JoinFix.Step> pages = steps.stream()
                    .filter(s -> s.action() == JoinFix.Action.OPEN_PAGE).toList();
            // Queued with execute so the screen switch happens on the client thread, not on this
            // worker.
            mc.execute(() -> mc.setScreen(result(result, pages, back)));
        }, "Check Engine join fix");
        // As a daemon, the worker won't keep the JVM running if the game exits mid-fix.
        t.setDaemon(true);
        t.start();
    }

    private static Screen result(List<String> done, List<JoinFix.Step> pages, Screen back) {
        // Only messages starting with "Installed" or "Switched off" count as changes. They show in
        // plain text and every other message is dimmed.
        boolean changed = done.stream().anyMatch(d -> d.startsWith("Installed")
                || d.startsWith("Switched off"));
        List<DashScreen.Line> lines = new ArrayList<>();
        done.forEach(d -> lines.add(d.startsWith("Installed") || d.startsWith("Switched off")
                ? DashScreen.Line.text(d) : DashScreen.Line.dim(d)));
        if (changed) lines.add(DashScreen.Line.strong("Restart the game to load the changes, then join again."));

        List<DashScreen.Btn> buttons = new ArrayList<>();
        if (changed) buttons.add(new DashScreen.Btn("Quit game", () -> Minecraft.getInstance().stop(), true,
                "Mods only load when the game starts. Start it again from your launcher."));
        if (!pages.isEmpty()) {
            // This button is the main one only when nothing changed, so Quit game keeps that role
            // whenever it exists.
            buttons.add(new DashScreen.Btn("Open mod pages", () -> pages.forEach(p ->
                    Util.getPlatform().openUri(URI.create(p.url()))), !changed,
                    "Opens the Modrinth page of each mod Check Engine couldn't get for you."));
        }
        if (changed) buttons.add(new DashScreen.Btn("Undo", () -> {
            try {
                // A failed undo is only logged; the player is taken back to the previous screen
                // either way.
                JoinFix.undo(FMLPaths.MODSDIR.get(), BootCheck.outputFolder());
            } catch (Exception e) {
                CheckEngine.LOGGER.warn("Check Engine: join fix undo failed", e);
            }
            Minecraft.getInstance().setScreen(back);
        }, false, "Puts your mods back the way they were."));
        buttons.add(new DashScreen.Btn("Back",
                () -> Minecraft.getInstance().setScreen(back), buttons.isEmpty()));

        return new DashScreen(changed ? DashScreen.GREEN : DashScreen.AMBER,
                changed ? "MODS FIXED" : "NOTHING I COULD FIX", null, null,
                List.of(new DashScreen.Section("WHAT CHECK ENGINE DID",
                        changed ? DashScreen.GREEN : DashScreen.AMBER,
                        changed ? "✔" : "!", lines)),
                buttons, () -> Minecraft.getInstance().setScreen(back));
    }
}
