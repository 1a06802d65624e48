package com.tallator.activity;

import static com.tallator.activity.CameraFixture.dialogMessage;
import static com.tallator.activity.CameraFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.lx.hdav.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.WifiCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private WifiCamera camera;
	private ActivityController<SettingActivity> controller;
	private SettingActivity activity;
	/**
	 * The Robolectric application, used both to find the launcher entry and to read the preference
	 * files the activity writes.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void open() throws Exception {
		camera = CameraFixture.startCamera();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Stays null when no launcher entry names SettingActivity; if several do, the last match
		// is used.
		Intent launch = null;
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (info.activityInfo.name.equals(SettingActivity.class.getName())) {
				launch = new Intent(launcher).setClassName(context, info.activityInfo.name);
			}
		}
		// setup() takes the activity through create, start and resume, so its views exist before
		// any test clicks them.
		controller = Robolectric.buildActivity(SettingActivity.class, launch).setup();
		activity = controller.get();
	}

	@After
	public void leave() {
		controller.pause().stop().destroy();
		camera.close();
	}

	/**
	 * Throws ClassCastException if the id does not belong to an EditText.
	 */
	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void changeNameReachesCameraAndIsKept() throws Exception {
		type(R.id.setting_text_nameid, "hdavCam");
		click(R.id.setting_button_nameid);
		assertEquals("设置成功", dialogMessage());
		assertEquals("hdavCam", camera.name);
		// The preference file and its key share the name DefaultWifiName.
		assertEquals("hdavCam", context.getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE)
				.getString("DefaultWifiName", null));
	}

	@Test
	public void emptyNameIsRefused() throws Exception {
		type(R.id.setting_text_nameid, "");
		click(R.id.setting_button_nameid);
		assertEquals("设置名称不能为空！", dialogMessage());
	}

	@Test
	public void passwordClearAndRebootReachCamera() throws Exception {
		type(R.id.setting_text_passwordid, "abcdefgh");
		click(R.id.setting_button_passwordid);
		assertEquals("设置成功", dialogMessage());
		assertEquals("abcdefgh", camera.password);
		click(R.id.setting_button_clear_passwordid);
		// This step has no dialog assertion; the test waits until the camera's volatile password
		// field turns empty.
		waitFor(() -> camera.password.isEmpty());
		click(R.id.setting_button_restartid);
		waitFor(() -> camera.received().contains("RestartServer_"));
	}

	@Test
	public void silentCameraGivesFailure() throws Exception {
		// With the camera closed nothing answers, so the activity must report the failure text
		// instead of hanging.
		camera.close();
		click(R.id.setting_button_restartid);
		assertEquals("设置失败", dialogMessage());
	}

	@Test
	public void resolutionListIsShownAndChosenOneSent() throws Exception {
		context.getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE).edit()
				.putInt("DefaultResolution", 1).commit();
		Spinner spinner = activity.findViewById(R.id.spin_Resolution);
		click(R.id.btn_GetResolution);
		waitFor(() -> spinner.getAdapter() != null);
		assertEquals(2, spinner.getCount());
		assertEquals("640*480", spinner.getItemAtPosition(0));
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals("1280*720", spinner.getSelectedItem());

		// Picking index 0 with frame rate 30 should send 640*480 to the camera and save index 0.
		spinner.setSelection(0);
		type(R.id.setting_text_frameid, "30");
		click(R.id.setting_button_resolutionid);
		assertEquals("设置成功", dialogMessage());
		assertEquals("640*480", camera.resolution);
		assertEquals(0, context.getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE)
				.getInt("DefaultResolution", -1));
	}

	@Test
	public void resolutionListAskedTwiceIsShownOnce() throws Exception {
		Spinner spinner = activity.findViewById(R.id.spin_Resolution);
		for (int i = 1; i <= 10; i++) { // the two requests overlap only now and then
			click(R.id.btn_GetResolution);
			click(R.id.btn_GetResolution);
			// After round i the camera has logged 2*i GetResolution_ commands (round 3 gives 6),
			// so the wait covers both presses of this round.
			long asked = 2 * i;
			waitFor(() -> camera.received().stream().filter("GetResolution_"::equals).count() == asked);
			Thread.sleep(100);
			// The sleep lets both answers arrive, and idle() then runs the posts queued on the
			// main looper; a list filled twice would show 4 items, not 2.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, spinner.getCount());
		}
	}

	@Test
	public void commandsStillReachCameraAfterReturningToTheScreen() throws Exception {
		// Takes the activity through pause and stop and back to resume, as when the user returns
		// to the screen.
		controller.pause().stop().restart().start().resume();
		click(R.id.setting_button_restartid);
		assertEquals("设置成功", dialogMessage());
	}

	@Test
	public void emptyFrameRateIsRefused() throws Exception {
		Spinner spinner = activity.findViewById(R.id.spin_Resolution);
		click(R.id.btn_GetResolution);
		waitFor(() -> spinner.getAdapter() != null);
		click(R.id.setting_button_resolutionid);
		assertEquals("错误的分辨率或者帧率！", dialogMessage());
		// The resolution is still the camera's initial value, which shows nothing was sent.
		assertEquals("640*480", camera.resolution);
	}

	@Test
	public void uartLoopRunsUntilScreenIsLeft() throws Exception {
		click(R.id.setting_button_open_uartid);
		waitFor(() -> camera.received().contains("UART abcdefg"));
		waitFor(() -> ShadowLog.getLogsForTag("ICameraOperation").stream()
				.anyMatch(log -> log.msg.equals("data len:7 data:abcdefg")));
		// The count is sampled after one 1.2 s pause, so sends already under way can land first.
		// An equal count after a second pause shows the loop has stopped.
		controller.pause().stop();
		Thread.sleep(1200);
		int sent = camera.received().size();
		Thread.sleep(1200);
		assertEquals(sent, camera.received().size());
	}

	@Test
	public void backReturnsToLiveView() {
		click(R.id.setting_lisound_back);
		// Back should finish this activity and start MainActivity, which the shadow records as the
		// next started activity.
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
