/*
 * Polls a condition for tests, idling Robolectric's main looper before each check so that
 * callbacks posted by background threads run, and throws AssertionError once the deadline passes;
 * forWorkersOf builds its condition from the stacks of all live threads.
 */
package org.vellenor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Waits for the app's worker threads (network, file work): idles the main looper until the
 * condition holds, failing after the given seconds.
 */
public class Waits {
	public static void until(Callable<Boolean> condition, int seconds) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked only after the condition, so even a zero-second wait calls
			// the condition at least once before failing.
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in " + seconds + " s");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until no thread runs code of the class's own runnables (its workers), idling meanwhile. */
	public static void forWorkersOf(Class<?> owner, int seconds) throws Exception {
		until(() -> {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					// Matches only frames of owner's nested, inner or anonymous classes, whose
					// names are owner's name followed by "$", and not frames of owner itself.
					if (frame.getClassName().startsWith(owner.getName() + "$")) {
						return false;
					}
				}
			}
			return true;
		}, seconds);
		// and runs what they posted last
		shadowOf(Looper.getMainLooper()).idle();
	}
}
