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
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in " + seconds + " s");
			}
			Thread.sleep(20);
		}
	}

	/** Waits, without running it, until a worker thread has posted to the main looper. */
	public static void forPost(int seconds) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("nothing posted in " + seconds + " s");
			}
			Thread.sleep(20);
		}
	}
}
