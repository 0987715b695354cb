/*
 * Test helper that checks a condition up to 200 times, 50 ms apart, about 10 s in all. Before each
 * check it runs the main looper's queued tasks, so results posted from worker threads become
 * visible. For untilListening, the condition is that a TCP connect to the port succeeds.
 */
package com.sollavex.easyshare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Lets the main looper run until the condition holds, for work that runs on other threads. */
public class Wait {

	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not met in 10 s");
	}

	public static void untilListening(int port) throws InterruptedException {
		until(() -> {
			try {
				new Socket("127.0.0.1", port).close();
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}
}
