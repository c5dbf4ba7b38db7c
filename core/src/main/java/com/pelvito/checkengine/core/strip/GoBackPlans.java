package com.pelvito.checkengine.core.strip;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * The cached Go back plan, worked out in the background so callers can ask for it without
 * waiting.
 */
public final class GoBackPlans {
	/**
	 * Volatile so callers on other threads see the latest future.
	 */
	private static volatile CompletableFuture<GoBack.Plan> plan;

	private GoBackPlans() {}

	/** Starts computing a fresh plan against the current disk state. */
	public static void refresh(Path gameDir, Path checkEngineFolder) {
		// A newer refresh replaces the reference. An earlier one still running is not cancelled,
		// and its result is never returned.
		plan = CompletableFuture.supplyAsync(() -> {
			try {
				return GoBack.plan(gameDir, checkEngineFolder);
			} catch (IOException | RuntimeException e) { // a failed plan is no plan
				return null;
			}
		});
	}

	/** The finished plan, or null if none is cached or it is still being worked out. */
	public static GoBack.Plan now() {
		var f = plan;
		// getNow never blocks. A plan that failed also reads as null.
		return f == null ? null : f.getNow(null);
	}

	/** Whether a plan is still being worked out. */
	public static boolean working() {
		var f = plan;
		return f != null && !f.isDone();
	}
}
