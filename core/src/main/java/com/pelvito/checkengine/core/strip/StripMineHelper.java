package com.pelvito.checkengine.core.strip;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Sets up the next Find the Bad Mod round when the game closes: an exit hook advances the
 * running search and writes what it did to strip-mine.log in the Check Engine folder.
 */
public final class StripMineHelper {
	static final String LOG_FILE = "strip-mine.log";

	/** Set once the exit hook is in place, so one JVM registers it only once. */
	private static final AtomicBoolean ARMED = new AtomicBoolean();

	private StripMineHelper() {}

	/** Arms the exit hook, once per JVM; false if the JVM would not take it. */
	public static boolean launch(Path gameDir, Path modsFolder, Path checkEngineFolder) {
		// A second call returns true without registering again.
		if (!ARMED.compareAndSet(false, true))
			return true;
		// Done before the hook exists, so the hook need not load Core classes while the JVM shuts
		// down.
		preloadCore();
		try {
			Runtime.getRuntime().addShutdownHook(new Thread(
					() -> onExit(gameDir, modsFolder, checkEngineFolder), "Check Engine Find the Bad Mod"));
			log(checkEngineFolder, "next round is set up when this game closes");
			return true;
		} catch (RuntimeException e) { // the JVM is already shutting down
			// Reset so a later call can try again.
			ARMED.set(false);
			return false;
		}
	}

	/**
	 * Loads every Core class up front, without initializing it, so the exit hook finds them
	 * already loaded.
	 */
	private static void preloadCore() {
		ClassLoader loader = StripMineHelper.class.getClassLoader();
		try {
			Path source = Path.of(
					StripMineHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			String prefix = "com/pelvito/checkengine/core/";
			List<String> names = new ArrayList<>();
			if (Files.isDirectory(source)) {
				try (Stream<Path> files = Files.walk(source.resolve(prefix))) {
					// Backslashes become "/" so Windows paths match the prefix.
					files.map(p -> source.relativize(p).toString().replace('\\', '/')).forEach(names::add);
				}
			} else {
				try (ZipFile zip = new ZipFile(source.toFile())) {
					zip.stream().map(ZipEntry::getName).forEach(names::add);
				}
			}
			for (String n : names) {
				if (!n.startsWith(prefix) || !n.endsWith(".class")) continue;
				try {
					// Drops ".class" (6 characters). Initialize false means no static initializers
					// run here.
					Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader);
				} catch (Throwable ignored) { // a class that can't load is skipped
				}
			}
		} catch (Exception | LinkageError ignored) { // preloading is only a help
		}
	}

	/**
	 * Synchronized so two runs can never advance the search at the same time.
	 */
	private static synchronized void onExit(Path gameDir, Path modsFolder, Path checkEngineFolder) {
		try {
			// Null means no search is running.
			StripMine.State s = StripMine.advance(gameDir, modsFolder, checkEngineFolder, null);
			log(checkEngineFolder, s == null ? "no search running"
					: "round " + s.round() + ": " + s.status() + ", " + s.suspects().size()
					+ " suspects, " + s.disabled().size() + " switched off");
		} catch (IOException | RuntimeException e) { // hook thread: no caller left to throw to
			log(checkEngineFolder, "couldn't set up the next round: " + e);
		}
	}

	/**
	 * Write failures are swallowed, so logging never throws to the caller.
	 */
	static void log(Path folder, String line) {
		try {
			Files.createDirectories(folder);
			Files.writeString(folder.resolve(LOG_FILE),
					LocalDateTime.now().withNano(0) + " " + line + "\n", StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ignored) {
		}
	}
}
