package com.pelvito.checkengine.core.strip;

import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.model.Side;
import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.ConfigCheckpoint;
import com.pelvito.checkengine.core.scan.GoodLaunch;
import com.pelvito.checkengine.core.scan.PackSnapshot;
import com.pelvito.checkengine.core.scan.ScanOptions;
import com.pelvito.checkengine.core.text.Lang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Find the Bad Mod's config rounds: the same halving the jar rounds use, over the config files
 * changed since the modpack last worked instead of over the mods. Nothing here touches the jars:
 * set-aside configs are moved into "config-strip" inside the Check Engine folder, with the
 * last-good copy put in their place when there is one, and come back through {@link #putBack}.
 */
public final class ConfigStrip {
	static final String KEEP = "config-strip";

	private ConfigStrip() {}

	/**
	 * The config files to search: the ones added or edited since the last launch that worked
	 * (removed ones have nothing to set aside). Empty when a mod other than Check Engine changed
	 * too, or when fewer than two config files changed.
	 */
	public static List<String> suspects(Path gameDir, Path checkEngineFolder, Changes modChanges) {
		// Any change other than a config or Check Engine itself could be the cause, so no config
		// search is offered.
		if (modChanges != null && modChanges.changes().stream()
				.anyMatch(c -> c.type() != Changes.Type.CONFIG && !c.id().equals("checkengine")))
			return List.of();
		List<String> out = ConfigCheckpoint.changes(gameDir, checkEngineFolder).stream()
				.filter(c -> c.kind() != ConfigCheckpoint.Kind.REMOVED)
				.map(ConfigCheckpoint.Change::path).sorted().toList();
		// Halving needs at least two files.
		return out.size() < 2 ? List.of() : out;
	}

	/** The suspects, comparing the mods folder now with the last saved snapshot. */
	public static List<String> suspects(Path gameDir, Path checkEngineFolder) {
		PackSnapshot last = PackSnapshot.load(checkEngineFolder);
		if (last == null) return List.of();
		try {
			ArrayList<ModJar> jars =
					new ArrayList<>(StripMine.readJars(gameDir.resolve("mods"), List.of()).values());
			PackSnapshot now = PackSnapshot.of(jars, new ScanOptions(Side.CLIENT, null, null, Set.of()));
			return suspects(gameDir, checkEngineFolder, last.changesTo(now));
		} catch (IOException | RuntimeException e) { // unreadable mods: no safe suspects
			return List.of();
		}
	}

	/**
	 * Starts a search over the config files, with the first half of the suspects to set aside,
	 * and applies it right away when {@code applyNow}.
	 */
	public static StripMine.State start(Path gameDir, Path checkEngineFolder, List<String> suspects,
									String crash, boolean startup, boolean applyNow) throws IOException {
		if (suspects.size() < 2)
			throw new IOException(Lang.get("find.error.too_few_configs"));
		GoodLaunch.changedOnDisk(checkEngineFolder);
		List<String> notes = List.of("Searching the " + suspects.size()
				+ " config files changed since the modpack last worked (no mod changed)");
		// Round 1 sets aside the first half, rounded down. With 5 suspects that is the first 2.
		StripMine.State s = new StripMine.State(crash, startup, StripMine.Status.PENDING, 1, suspects,
				new ArrayList<>(suspects.subList(0, suspects.size() / 2)),
				List.of(), 0, suspects.size(), notes, List.of(), 0, List.of(), true);
		// Saved as PENDING before any file moves, so the search is on disk even if applying fails.
		StripMine.save(checkEngineFolder, s);
		return applyNow ? apply(gameDir, checkEngineFolder, s) : s;
	}

	/** Makes the files on disk match {@code s}: the named configs set aside, the rest put back. */
	static StripMine.State apply(Path gameDir, Path checkEngineFolder, StripMine.State s) throws IOException {
		Set<String> want = new LinkedHashSet<>(s.toDisable());
		List<String> nowOff = new ArrayList<>();
		// Configs set aside earlier but no longer wanted are put back before any new ones are
		// moved.
		for (String f : s.disabled()) {
			if (want.contains(f)) { nowOff.add(f); continue; }
			putBack(gameDir, checkEngineFolder, f);
		}
		for (String f : want) {
			if (nowOff.contains(f)) continue; // already set aside
			Path live = gameDir.resolve(f);
			Path keep = checkEngineFolder.resolve(KEEP).resolve(f);
			// A file missing from disk is skipped and not recorded as set aside.
			if (!Files.isRegularFile(live)) continue;
			Files.createDirectories(keep.getParent());
			// The player's file is moved out first. With no last-good copy, the config is simply
			// absent for this round.
			Files.move(live, keep, StandardCopyOption.REPLACE_EXISTING);
			Path old = ConfigCheckpoint.savedCopy(checkEngineFolder, f);
			if (Files.isRegularFile(old)) Files.copy(old, live, StandardCopyOption.REPLACE_EXISTING);
			nowOff.add(f);
		}
		// Only files actually moved are recorded as disabled, and those are the ones putBack
		// restores.
		StripMine.State running = s.with(StripMine.Status.RUNNING, s.round(), s.suspects(), s.toDisable(),
				nowOff, System.currentTimeMillis(), s.notes());
		StripMine.save(checkEngineFolder, running);
		return running;
	}

	/** Puts one set-aside config back where it came from, the player's latest version over the copy. */
	static void putBack(Path gameDir, Path checkEngineFolder, String f) throws IOException {
		Path keep = checkEngineFolder.resolve(KEEP).resolve(f);
		// Nothing kept means nothing to restore, so putting back twice does nothing.
		if (!Files.isRegularFile(keep)) return;
		Path live = gameDir.resolve(f);
		Files.createDirectories(live.getParent());
		// Replaces whatever is live, including the last-good copy placed by apply.
		Files.move(keep, live, StandardCopyOption.REPLACE_EXISTING);
	}
}
