package com.tallator.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The app's start under Robolectric, the host here: MainActivity, the launcher activity, and
 * the service it starts run for -Dseconds (default 30) against the camera at camera.ip. Not a
 * test: started by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws InterruptedException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.lx.hdav.main", MainActivity.class.getName());
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
		Intent started = shadowOf(app.get()).getNextStartedService();
		ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create()
				.startCommand(0, 1);
		for (int i = Integer.getInteger("seconds", 30); i > 0; i--) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		app.pause().stop().destroy();
		service.destroy();
	}
}
