/*
 * Test helpers shared by the activity and service tests. They build two JPEG frames once, start a
 * WifiCamera with them, and poll conditions while running Robolectric's main looper. Tests wait
 * through waitFor because socket and worker threads finish in real time, not on the paused looper.
 */
package com.tallator.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.WifiCamera;

/** The camera stand-in with two real JPEG frames, and waiting on the app's threads. */
class CameraFixture {

	static final List<byte[]> FRAMES = new ArrayList<>();

	static {
		// Two solid colours give two different JPEG byte arrays, so any saved file can be matched
		// to exactly one of them.
		for (Color color : new Color[] { Color.RED, Color.BLUE }) {
			BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
			Graphics graphics = image.getGraphics();
			graphics.setColor(color);
			graphics.fillRect(0, 0, 640, 480);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "jpg", out);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			FRAMES.add(out.toByteArray());
		}
	}

	static WifiCamera startCamera() throws IOException {
		return new WifiCamera(FRAMES);
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// The looper is idled on each pass because results that background threads post to the
		// main thread only run then. The 20 ms sleep gives those threads time to work.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final idle and assert make a timeout fail the test instead of returning quietly.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** The message of the latest dialog, once one shows. */
	static String dialogMessage() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}
