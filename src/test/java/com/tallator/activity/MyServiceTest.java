/*
 * Robolectric tests of MyService, started the way MainActivity starts it. They cover three things:
 * the notification text following Wi-Fi broadcasts, the camera key waking the phone and bringing
 * the app forward, and the connect thread joining a saved camera network. Foreground state, call
 * state and connectivity are set through shadows before each scenario. WifiCamera's keyHeld field
 * drives the key from the camera side.
 */
package com.tallator.activity;

import static com.tallator.activity.CameraFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lx.hdav.main.R;
import com.tallator.network.Receiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import standin.WifiCamera;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	private WifiCamera camera;
	private ServiceController<MyService> controller;
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final NotificationManager notifications =
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void startCamera() throws Exception {
		camera = CameraFixture.startCamera();
		// The flag is static and carries over between tests, so each test starts with connecting
		// allowed.
		MyService.isNeedConnect = true;
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
		camera.close();
	}

	/** As MainActivity starts it. */
	private MyService start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The service is built from the intent MainActivity actually started and then created.
		// Finishing MainActivity leaves the service running on its own.
		controller = Robolectric.buildService(MyService.class, shadowOf(main).getNextStartedService()).create();
		main.finish();
		return controller.get();
	}

	private String noticeText() {
		// The test expects the service's notification under id 10. Its RemoteViews are inflated
		// into a throwaway parent so that the top line's text can be read.
		Notification notice = shadowOf(notifications).getNotification(10);
		FrameLayout parent = new FrameLayout(app);
		return ((TextView) notice.contentView.apply(app, parent).findViewById(R.id.notification_top_textview))
				.getText().toString();
	}

	@Test
	public void notificationFollowsWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the service starts with the not-connected text.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start();
		assertEquals("Not connected devices, try again!", noticeText());

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("hdav01");
		shadowOf(info).setNetworkId(1);
		shadowOf(wifi).setConnectionInfo(info);
		// A connected Wi-Fi NetworkInfo in the broadcast, plus connection info with a valid
		// network id, leads to the connected text. The SSID appears in quotes, as WifiInfo returns
		// it.
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Device:\"hdav01\"", noticeText());

		// Wi-Fi turning off switches to a disconnected text that differs from the one shown at
		// start.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Not connected devices!", noticeText());

		controller.destroy();
		controller = null;
		// Destroying the service must remove the notification as well.
		assertNull(shadowOf(notifications).getNotification(10));
	}

	@Test
	public void cameraKeyBringsAppToFrontThenGoesHome() throws Exception {
		ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty process list means the app is not in the foreground, the state in which the key
		// should bring it forward.
		shadowOf(activities).setProcesses(Collections.emptyList()); // the app is not in front
		start();
		shadowOf(app).clearNextStartedActivities();
		// The key press reaches the service from the camera in real time, so the test polls for
		// the started activity.
		camera.keyHeld = true;
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo();
		front.processName = app.getPackageName();
		front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Once the app is in the foreground, releasing the key sends the phone to the home screen
		// instead.
		shadowOf(activities).setProcesses(Collections.singletonList(front));
		camera.keyHeld = false;
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void keyPressedAgainReleasesTheEarlierWakeLock() throws Exception {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.emptyList()); // the app is not in front
		start();
		camera.keyHeld = true;
		waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// A second wake lock appears while the key stays held, and by then the earlier one must be
		// released.
		waitFor(() -> ShadowPowerManager.getLatestWakeLock() != first);
		assertFalse(first.isHeld());
	}

	@Test
	public void cameraKeyDoesNothingDuringCall() throws Exception {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.emptyList());
		start();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(app).clearNextStartedActivities();
		camera.keyHeld = true;
		Thread.sleep(1000);
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void connectJoinsSavedCameraUntilDisconnect() throws Exception {
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"HDAV_cam\"";
		// The SSID begins with the prefix connectSavedDevice matches, so this is the network the
		// thread should enable.
		int netId = wifi.addNetwork(saved);
		start();
		app.sendBroadcast(new Intent(Receiver.ACTION_CONNECT_DEVICE));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
		assertEquals(netId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

		// Enabling id -5 by hand leaves a marker. If a connect ran after the disconnect request,
		// the last enabled network would no longer be -5.
		wifi.enableNetwork(-5, false);
		app.sendBroadcast(new Intent(Receiver.ACTION_DISCONNECT_DEVICE));
		app.sendBroadcast(new Intent(Receiver.ACTION_CONNECT_DEVICE));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertEquals(-5, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}
}
