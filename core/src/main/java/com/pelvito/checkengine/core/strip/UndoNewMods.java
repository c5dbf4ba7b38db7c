package com.pelvito.checkengine.core.strip;

import com.pelvito.checkengine.core.PropertiesFile;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.scan.GoodLaunch;
import com.pelvito.checkengine.core.scan.PackSnapshot;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Undo new mods: switches off the mods that weren't in the modpack's last saved snapshot, with
 * the mods that depend on them, and remembers them in undo-new-mods.properties inside the Check
 * Engine folder so they can be put back later.
 */
public final class UndoNewMods {
	public static final String FILE = "undo-new-mods.properties";

	private UndoNewMods() {}

	/**
	 * The jars none of whose mods are in the last snapshot, leaving out Check Engine's own and
	 * jars without mods, each with the jars that depend on it. Empty when there is no snapshot
	 * or no mods folder.
	 */
	public static List<String> plan(Path modsFolder, Path checkEngineFolder) throws IOException {
		PackSnapshot last = PackSnapshot.load(checkEngineFolder);
		if (last == null || !Files.isDirectory(modsFolder)) return List.of();
		Map<String, ModJar> jars = StripMine.readJars(modsFolder, List.of());
		Set<String> out = new LinkedHashSet<>();
		// A jar is new only when none of its mods are in the snapshot, so a jar keeping even one
		// known mod id stays on.
		jars.values().stream()
				.filter(j -> !StripMine.isCheckEngine(j)
						&& !j.mods().isEmpty() && j.mods().stream().noneMatch(m -> last.mods().containsKey(m.modId())))
				.map(ModJar::fileName).sorted()
				.forEach(f -> out.addAll(StripMine.withDependents(f, jars)));
		return new ArrayList<>(out);
	}

	/** Switches {@code jars} off and adds them to the remembered list. */
	public static List<String> apply(Path modsFolder, Path checkEngineFolder, List<String> jars) throws IOException {
		GoodLaunch.changedOnDisk(checkEngineFolder);
		// Added to the earlier list, so a second undo keeps the mods the first one switched off.
		Set<String> all = new LinkedHashSet<>(switchedOff(checkEngineFolder));
		all.addAll(jars);
		Properties p = new Properties();
		p.setProperty("time", LocalDateTime.now().withNano(0).toString());
		// Names are joined with "|" here and split on it in switchedOff.
		p.setProperty("jars", String.join("|", all));
		Files.createDirectories(checkEngineFolder);
		try (Writer out = Files.newBufferedWriter(checkEngineFolder.resolve(FILE), StandardCharsets.UTF_8)) {
			PropertiesFile.store(p, out, "Check Engine: mods switched off by Undo new mods (put back with the CLI's putback command)");
		}
		// The list is written before anything is switched off, so a failure partway still leaves
		// every name remembered.
		return StripMine.switchOff(modsFolder, jars);
	}

	/** The mods Undo switched off, remembered from the last undo (empty if none). */
	public static List<String> switchedOff(Path checkEngineFolder) {
		Path file = checkEngineFolder.resolve(FILE);
		if (!Files.isRegularFile(file)) return List.of();
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			p.load(in);
		} catch (IOException | IllegalArgumentException e) {
			return List.of(); // unreadable record: nothing remembered to restore
		}
		String jars = p.getProperty("jars", "").strip();
		// An empty or missing jars value gives an empty list.
		return jars.isEmpty() ? List.of() : Arrays.asList(jars.split("\\|"));
	}

	/** Puts the remembered mods back where no enabled copy is in the way, and forgets the list. */
	public static List<String> putBack(Path modsFolder, Path checkEngineFolder) throws IOException {
		GoodLaunch.changedOnDisk(checkEngineFolder);
		List<String> back = new ArrayList<>();
		StripMine.removePending(modsFolder, switchedOff(checkEngineFolder));
		for (String f : switchedOff(checkEngineFolder)) {
			Path off = modsFolder.resolve(f + ".disabled");
			// A jar comes back only if its .disabled file exists and no enabled copy is in the
			// way.
			if (Files.isRegularFile(off) && !Files.exists(modsFolder.resolve(f))) {
				StripMine.rename(off, modsFolder.resolve(f));
				back.add(f);
			}
		}
		// The whole list is forgotten, including jars that were not put back.
		Files.deleteIfExists(checkEngineFolder.resolve(FILE));
		return back;
	}
}
