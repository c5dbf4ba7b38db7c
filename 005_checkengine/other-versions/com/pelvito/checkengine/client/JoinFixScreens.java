/*
 * Shows a working screen, then, on a background thread, maps each mod id to its display name and
 * to its jar, passes those maps and the failures to JoinFix.plan, applies the planned steps, and
 * hands the result back to the client thread as a report screen. The report reads the returned
 * messages. Any message starting with "Installed" or "Switched off" counts as a change, which
 * makes the report green and adds Quit and Undo buttons; otherwise it is amber. Steps whose action
 * is OPEN_PAGE become an "Open mod pages" button.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.BootCheck;
import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.scan.JoinFix;
import com.pelvito.checkengine.core.scan.JoinMismatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The screens around {@link JoinFix}: a working screen while it runs, then a report of what
 * was changed.
 */
final class JoinFixScreens {

    private JoinFixScreens() {
    }

    /** Shows a working screen, runs the fix off the render thread (it moves jar files), then
     *  replaces it with the report. */
    static void start(List<JoinMismatch.Failure> failures, Screen back) {
        Minecraft mc = Minecraft.getInstance();
        // The working screen has no buttons and an escape action that does nothing, so the player
        // stays on it until the worker thread replaces it.
        mc.setScreen(new DashScreen(DashScreen.BLUE, "FIXING YOUR MODS", null, null,
                List.of(new DashScreen.Section("WORKING", DashScreen.BLUE, "i", List.of(
                        DashScreen.Line.text("Switching off the mods the server doesn't have..."),
                        DashScreen.Line.dim("This only takes a few seconds.")))),
                List.of(), () -> {}));
        Thread t = new Thread(() -> {
            List<String> done;
            // Starts empty so that if planning throws, the page filter below still has a list to
            // work on and the report is still shown.
            List<JoinFix.Step> steps = List.of();
            try {
                java.nio.file.Path mods = FMLPaths.MODSDIR.get();
                // mod id -> its jar, for mods loaded straight from the mods folder
                Map<String, Path> jars = new HashMap<>();
                Map<String, String> names = new HashMap<>();
                ModList.get().getMods().forEach(m -> {
                    names.put(m.getModId(), m.getDisplayName());
                    Path file = m.getOwningFile().getFile().getFilePath();
                    // Only regular files whose parent is exactly the mods folder get a jar entry;
                    // every loaded mod still gets its display name.
                    if (file != null && mods.equals(file.getParent()) && Files.isRegularFile(file)) {
                        jars.put(m.getModId(), file);
                    }
                });
                steps = JoinFix.plan(failures, jars, names);
                done = JoinFix.apply(steps, mods, BootCheck.outputFolder());
            } catch (Exception e) {
                CheckEngine.LOGGER.warn("Check Engine: join fix failed", e);
                // This single message starts with neither change prefix, so the report shows it
                // dimmed under the amber "NOTHING I COULD FIX" header.
                done = List.of("Couldn't fix the mods: " + e.getMessage());
            }
            List<String> result = done;
            // mods that need their page opened are offered as a button on the report
            List<JoinFix.Step> pages = steps.stream()
                    .filter(s -> s.action() == JoinFix.Action.OPEN_PAGE).toList();
            // Screens must be swapped on the client thread, so the report is queued through
            // execute rather than set from this worker.
            mc.execute(() -> mc.setScreen(result(result, pages, back)));
        }, "Check Engine join fix");
        // A daemon thread does not keep the JVM running if the game exits while the fix is still
        // working.
        t.setDaemon(true);
        t.start();
    }

    private static Screen result(List<String> done, List<JoinFix.Step> pages, Screen back) {
        // These two prefixes are the only way the report tells a real change from an informational
        // message, so they must match the wording JoinFix uses.
        boolean changed = done.stream().anyMatch(d -> d.startsWith("Installed")
                || d.startsWith("Switched off"));
        List<DashScreen.Line> lines = new ArrayList<>();
        done.forEach(d -> lines.add(d.startsWith("Installed") || d.startsWith("Switched off")
                ? DashScreen.Line.text(d) : DashScreen.Line.dim(d)));
        if (changed) {
            lines.add(DashScreen.Line.strong("Restart the game to load the changes, then join again."));
        }
        List<DashScreen.Btn> buttons = new ArrayList<>();
        if (changed) {
            buttons.add(new DashScreen.Btn("Quit game", () -> Minecraft.getInstance().stop(), true,
                    "Mods only load when the game starts. Start it again from your launcher."));
        }
        if (!pages.isEmpty()) {
            // This button is primary only when nothing changed, so that after a change "Quit game"
            // stays the one main action.
            buttons.add(new DashScreen.Btn("Open mod pages", () -> pages.forEach(p ->
                    Util.getPlatform().openUri(java.net.URI.create(p.url()))), !changed,
                    "Opens the Modrinth page of each mod Check Engine couldn't get for you."));
        }
        if (changed) {
            buttons.add(new DashScreen.Btn("Undo", () -> {
                try {
                    // If undo fails, the error is logged and the player is still returned to the
                    // previous screen.
                    JoinFix.undo(FMLPaths.MODSDIR.get(), BootCheck.outputFolder());
                } catch (Exception e) {
                    CheckEngine.LOGGER.warn("Check Engine: join fix undo failed", e);
                }
                Minecraft.getInstance().setScreen(back);
            }, false, "Puts your mods back the way they were."));
        }
        // "Back" is primary only when it is the sole button, that is when nothing changed and
        // there are no pages to open.
        buttons.add(new DashScreen.Btn("Back", () -> Minecraft.getInstance().setScreen(back),
                buttons.isEmpty()));
        return new DashScreen(changed ? DashScreen.GREEN : DashScreen.AMBER, changed ? "MODS FIXED" : "NOTHING I COULD FIX",
                null, null, List.of(new DashScreen.Section("WHAT CHECK ENGINE DID", changed ? DashScreen.GREEN : DashScreen.AMBER,
                        changed ? "\u2714" : "!", lines)), buttons,
                () -> Minecraft.getInstance().setScreen(back));
    }
}
