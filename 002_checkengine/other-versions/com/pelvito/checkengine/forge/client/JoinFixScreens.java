/*
 * Switches off mods for a failed server join and then shows the outcome. A working screen is shown
 * first, and its escape action does nothing. A daemon thread maps every loaded mod id to its
 * display name and jar, plans the steps with JoinFix, and applies them. The result screen is then
 * set back on the client thread. A failure anywhere in planning or applying is logged and reported
 * as a single message line.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.JoinFix;
import com.pelvito.checkengine.core.scan.JoinMismatch;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.forge.CheckEngine;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Fixing a join mismatch: a working screen while the fix runs on a
 * background thread, then a screen with what was done and what's next.
 */
final class JoinFixScreens {

	private JoinFixScreens() {
	}

	/**
	 * Any escape press on the working screen runs the empty action, so the screen stays up until
	 * the result replaces it.
	 */
	static void start(List<JoinMismatch.Failure> failures, Screen back) {
		var mc = Minecraft.m_91087_();
		mc.m_91152_(new DashScreen(0xFF3B82F6, "FIXING YOUR MODS", null, null,
				List.of(new DashScreen.Section("WORKING", 0xFF3B82F6, "i", List.of(
						DashScreen.Line.text("Switching off the mods the server doesn't have..."),
						DashScreen.Line.dim("This only takes a few seconds.")))),
				List.of(), () -> {
		}));
		Thread t = new Thread(() -> {
			// Starts empty, so if planning throws there are no mod pages to offer.
			List<JoinFix.Step> steps = List.of();
			List<String> done;
			try {
				var mods = FMLPaths.MODSDIR.get();
				Map<String, Path> jars = new HashMap<>();
				Map<String, String> names = new HashMap<>();
				ModList.get().getMods().forEach(m -> {
					names.put(m.getModId(), m.getDisplayName());
					var file = m.getOwningFile().getFile().getFilePath();
					// Only regular files sitting directly in the mods folder count as jars. Other
					// mods still get a display name but no jar entry.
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
			// A final copy is needed because the lambda can't capture the reassigned `done`.
			List<String> result = done;
			var pages = steps.stream()
					.filter(s -> s.action() == JoinFix.Action.OPEN_PAGE).toList();
			// The work ran off the client thread, so the screen change is posted back to the
			// client with execute.
			mc.execute(() -> mc.m_91152_(result(result, pages, back)));
		}, "Check Engine join fix");
		// Daemon, so a fix still running doesn't keep the game process alive on quit.
		t.setDaemon(true);
		t.start();
	}

	private static Screen result(List<String> done, List<JoinFix.Step> pages, Screen back) {
		// An example: the only message is "Couldn't fix the mods: x". Then changed is false, so
		// the amber "NOTHING I COULD FIX" screen appears with no Quit or Undo.
		boolean changed = done.stream().anyMatch(d -> d.startsWith("Installed") || d.startsWith("Switched off"));
		// Changes in normal text, everything else dimmed.
		List<DashScreen.Line> lines = new ArrayList<>();
		done.forEach(d -> lines.add(d.startsWith("Installed") || d.startsWith("Switched off")
				? DashScreen.Line.text(d) : DashScreen.Line.dim(d)));
		if (changed) {
			lines.add(DashScreen.Line.strong("Restart the game to load the changes, then join again."));
		}

		List<DashScreen.Btn> buttons = new ArrayList<>();
		if (changed) {
			buttons.add(new DashScreen.Btn("Quit game",
					() -> Minecraft.m_91087_().m_91395_(), true,
					"Mods only load when the game starts. Start it again from your launcher."));
		}
		// This button is primary only when nothing changed, which is when Quit is absent.
		if (!pages.isEmpty()) {
			buttons.add(new DashScreen.Btn("Open mod pages",
					() -> pages.forEach(p -> net.minecraft.Util.m_137581_()
							.m_137648_(URI.create(p.url()))),
					!changed,
					"Opens the Modrinth page of each mod Check Engine couldn't get for you."));
		}
		if (changed) {
			// Undo always returns to the previous screen, even when undoing throws.
			buttons.add(new DashScreen.Btn("Undo", () -> {
				try {
					JoinFix.undo(FMLPaths.MODSDIR.get(), BootCheck.outputFolder());
				} catch (Exception e) {
					CheckEngine.LOGGER.warn("Check Engine: join fix undo failed", e);
				}
				Minecraft.m_91087_().m_91152_(back);
			}, false, "Puts your mods back the way they were."));
		}
		// Back is primary only when there's no other button.
		buttons.add(new DashScreen.Btn("Back", () -> Minecraft.m_91087_().m_91152_(back),
				buttons.isEmpty()));

		// Escape on the result screen also goes back.
		return new DashScreen(changed ? 0xFF3DDC4A : 0xFFFF9A1F,
				changed ? "MODS FIXED" : "NOTHING I COULD FIX", null, null,
				List.of(new DashScreen.Section("WHAT CHECK ENGINE DID",
						changed ? 0xFF3DDC4A : 0xFFFF9A1F, changed ? "✔" : "!", lines)),
				buttons, () -> Minecraft.m_91087_().m_91152_(back));
	}
}
