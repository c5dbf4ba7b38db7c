package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Two mods adding the same material: the ore, ingot and plate duplication
 * many packs carry. Not a conflict, but worth telling the player about.
 *
 * <p>Found by reading each jar's item model files, not the recipes. The
 * material is the part of the item name around its kind (ingot, dust, plate,
 * ore...), and only pure lowercase letters count, so stone variants like
 * {@code deepslate_iron_ore} count as iron ore. Minecraft's own items and a
 * short list of words that aren't materials (light, stone...) are excluded.
 */
public final class Materials {
	/**
	 * Group 1 is the namespace and group 2 the item name. The name allows no '/', so models in
	 * subfolders of models/item never match.
	 */
	private static final Pattern ITEM_MODEL =
			Pattern.compile("^assets/([a-z0-9_.-]+)/models/item/([a-z0-9_]+)\\.json$");

	/**
	 * The kinds of item that make up a material, each with the pattern whose
	 * group is the material's name. Kinds are kept apart so the report can
	 * say which parts are duplicated.
	 */
	private static final List<Map.Entry<String, Pattern>> KINDS = List.of(
			Map.entry("ingot", Pattern.compile("^([a-z]+)_ingot$")),
			Map.entry("ore", Pattern.compile("^(?:deepslate_|nether_|end_|stone_)?([a-z]+)_ore$")),
			Map.entry("raw", Pattern.compile("^raw_([a-z]+)$")),
			Map.entry("dust", Pattern.compile("^([a-z]+)_dust$")),
			Map.entry("plate", Pattern.compile("^([a-z]+)_plate$")),
			Map.entry("gear", Pattern.compile("^([a-z]+)_gear$")),
			Map.entry("nugget", Pattern.compile("^([a-z]+)_nugget$")));

	/** Words that would otherwise read as materials. */
	private static final Set<String> NOT_MATERIALS = Set.of(
			"weighted", "pressure", "light", "heavy", "redstone", "glowstone", "sugar",
			"blaze", "bone", "gunpowder", "wood", "stone", "dirt", "sand", "flour",
			"wheat", "magic", "dark", "pig", "chain", "mob", "ender", "soul", "glow",
			"blank", "empty", "fake");

	/** Unifiers: made to do exactly this merging. Values are display names. */
	static final Map<String, String> UNIFIERS = Map.of(
			"almostunified", "Almost Unified",
			"emendatusenigmatica", "Emendatus Enigmatica");

	/** One material several mods make, with the mods per kind. */
	public record Duplicate(String material, Map<String, List<String>> kinds) {
		/** Mods that contribute, across all the kinds. */
		public int mods() {
			Set<String> all = new TreeSet<>();
			kinds.values().forEach(all::addAll);
			return all.size();
		}
	}

	private Materials() {}

	/** Materials two or more mods make, biggest pile of duplication first. */
	public static List<Duplicate> find(List<ModJar> jars) {
		// material -> kind -> mods that register it
		Map<String, Map<String, Set<String>>> seen = new TreeMap<>();
		for (ModJar jar : jars) {
			if (jar.mods().isEmpty()) {
				continue;
			}
			Map<String, String> names = new LinkedHashMap<>();
			for (ModInfo m : jar.mods()) {
				names.put(m.modId(), m.name());
			}
			// A model whose namespace isn't one of this jar's mod ids is credited to the jar's
			// first mod. This keeps every file in the jar attributed to something.
			String fallback = jar.mods().get(0).name();
			try (ZipFile zip = new ZipFile(jar.file().toFile())) {
				Enumeration<? extends ZipEntry> e = zip.entries();
				while (e.hasMoreElements()) {
					Matcher m = ITEM_MODEL.matcher(e.nextElement().getName());
					// Jars that override vanilla models would otherwise count as making iron or
					// gold.
					if (!m.matches() || m.group(1).equals("minecraft")) {
						continue;
					}
					String mod = names.getOrDefault(m.group(1), fallback);
					// There is no break, so a name counts for every kind whose pattern it matches.
					for (var kind : KINDS) {
						Matcher k = kind.getValue().matcher(m.group(2));
						if (k.matches() && !NOT_MATERIALS.contains(k.group(1))) {
							// Sets of display names: iron_ore and deepslate_iron_ore from one mod
							// add that mod once. Two jars with the same display name also merge
							// into one.
							seen.computeIfAbsent(k.group(1), x -> new TreeMap<>())
									.computeIfAbsent(kind.getKey(), x -> new TreeSet<>())
									.add(mod);
						}
					}
				}
			} catch (IOException | RuntimeException ignored) {
				// If a jar can't be read, skip it: this check is optional
			}
		}
		List<Duplicate> out = new ArrayList<>();
		seen.forEach((material, kinds) -> {
			Map<String, List<String>> doubled = new LinkedHashMap<>();
			kinds.forEach((kind, mods) -> {
				// A kind is doubled only with two or more distinct mods. One mod making both iron
				// ore and iron ingot is no duplicate.
				if (mods.size() > 1) {
					doubled.put(kind, List.copyOf(mods));
				}
			});
			if (!doubled.isEmpty()) {
				out.add(new Duplicate(material, doubled));
			}
		});
		// List.sort is stable, so materials with equal mod counts keep the alphabetical order of
		// the TreeMap.
		out.sort((a, b) -> Integer.compare(b.mods(), a.mods()));
		return out;
	}

	/** Unifiers installed, by display name. */
	public static List<String> unifiers(List<ModJar> jars) {
		List<String> out = new ArrayList<>();
		for (ModJar j : jars) {
			for (ModInfo m : j.mods()) {
				String name = UNIFIERS.get(m.modId());
				// Several jars may carry the same unifier; its name is listed once.
				if (name != null && !out.contains(name)) {
					out.add(name);
				}
			}
		}
		return out;
	}

	public static String toText(List<Duplicate> dupes, List<String> unifiers) {
		if (dupes.isEmpty()) {
			return "No material is added by more than one mod.\n";
		}
		StringBuilder sb = new StringBuilder(
				"Same material from several mods (" + dupes.size() + "):\n");
		int shown = 0;
		for (Duplicate d : dupes) {
			// The first 25 are printed, then a count of the rest. For example, 30 duplicates print
			// 25 lines and "...and 5 more".
			if (shown++ == 25) {
				sb.append("  ...and ").append(dupes.size() - 25).append(" more\n");
				break;
			}
			Set<String> mods = new TreeSet<>();
			d.kinds().values().forEach(mods::addAll);
			// A material always has at least one letter ([a-z]+), so substring(0, 1) has something
			// to capitalise.
			sb.append("  ")
					.append(d.material().substring(0, 1).toUpperCase(Locale.ROOT))
					.append(d.material().substring(1))
					.append(" (").append(String.join(", ", d.kinds().keySet())).append(")")
					.append(" from ").append(mods.size()).append(" mods: ")
					.append(String.join(", ", mods)).append('\n');
		}
		sb.append(unifiers.isEmpty()
				? "Tip: a unifier like Almost Unified makes them one item (same drops, same recipes).\n"
				: "You have " + String.join(" and ", unifiers)
						+ ": check it covers these.\n");
		return sb.toString();
	}
}
