/*
 * Robolectric tests of SetActivity, opened the way MainActivity's settings button opens it,
 * driving its buttons, switches and spinner against WifiCamera. Commands and replies run on
 * background threads, so results are read through dialogMessage and waitFor. The camera's name,
 * password and received commands are then checked directly. Stored choices are read back through
 * SwitchConfig and by opening the screen again.
 */
package com.tallator.activity;

import static com.tallator.activity.CameraFixture.dialogMessage;
import static com.tallator.activity.CameraFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.calrora.CmdSocket;
import com.lx.hdav.main.R;
import com.tallator.config.PathConfig;
import com.tallator.config.SwitchButton;
import com.tallator.config.SwitchConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.Collections;
import java.util.List;

import standin.WifiCamera;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

	private WifiCamera camera;
	private SetActivity activity;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void open() throws Exception {
		camera = CameraFixture.startCamera();
	}

	/** As MainActivity's setting button opens it. */
	private SetActivity openFromMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_Main_Setting).performClick();
		// MainActivity finishes itself and starts SetActivity, and the intent it started is reused
		// to build the settings screen.
		assertTrue(main.isFinishing());
		activity = Robolectric.buildActivity(SetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		return activity;
	}

	@After
	public void leave() {
		if (activity != null && !activity.isFinishing()) {
			activity.onBackPressed(); // ends the scan loop
		}
		camera.close();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void changeNameReachesCameraAndIsKept() throws Exception {
		openFromMain();
		((EditText) activity.findViewById(R.id.edt_Change_Name)).setText("Cam");
		click(R.id.btn_Change_Name);
		assertEquals("设置成功", dialogMessage());
		// The camera receives the typed name with a fixed prefix in front of it.
		assertEquals("HDAVCam", camera.name);
		activity.onBackPressed();
		// Opening the screen again shows the name the camera now has, not the text typed before.
		assertEquals("HDAVCam", ((EditText) openFromMain().findViewById(R.id.edt_Change_Name)).getText().toString());
	}

	@Test
	public void emptyNameIsRefusedAndNotSent() throws Exception {
		openFromMain();
		((EditText) activity.findViewById(R.id.edt_Change_Name)).setText("");
		click(R.id.btn_Change_Name);
		assertEquals("设置名称不能为空！", dialogMessage());
		// The wait gives a wrongly sent command time to arrive before the test checks that none
		// did.
		Thread.sleep(300);
		assertTrue(camera.received().stream().noneMatch(c -> c.startsWith("APNAME=")));
	}

	@Test
	public void silentCameraGivesFailure() throws Exception {
		openFromMain();
		// With the camera closed first, the command goes unanswered, which must end in the failure
		// dialog.
		camera.close();
		click(R.id.btn_Change_Name);
		assertEquals("设置失败", dialogMessage());
	}

	@Test
	public void passwordClearAndRebootReachCamera() throws Exception {
		openFromMain();
		((EditText) activity.findViewById(R.id.edt_Change_Password)).setText("12345678");
		click(R.id.btn_Change_Password);
		assertEquals("设置成功", dialogMessage());
		assertEquals("12345678", camera.password);
		// Clearing the recorded dialog makes the next dialogMessage wait for a new dialog instead
		// of returning the previous message.
		ShadowAlertDialog.reset();
		click(R.id.btn_Clear_Password);
		assertEquals("设置成功", dialogMessage());
		// Clearing the password leaves the camera with an empty string.
		assertEquals("", camera.password);
		ShadowAlertDialog.reset();
		click(R.id.btn_Reboot);
		assertEquals("设置成功", dialogMessage());
		assertTrue(camera.received().contains("RestartServer_"));
	}

	@Test
	public void shortPasswordIsRefusedAndNotSent() throws Exception {
		openFromMain();
		((EditText) activity.findViewById(R.id.edt_Change_Password)).setText("1234567");
		click(R.id.btn_Change_Password);
		assertEquals("密码不能少于8位！", dialogMessage());
		Thread.sleep(300);
		assertTrue(camera.received().stream().noneMatch(c -> c.startsWith("APPASS=")));
	}

	@Test
	public void switchesAndRecordTimeAreKept() throws Exception {
		openFromMain();
		// performClick calls toggle, so SwitchButton's listener runs and stores each choice at
		// once.
		click(R.id.switchBtn_TurnDirection);
		click(R.id.switchBtn_ReverseLine);
		((Spinner) activity.findViewById(R.id.spin_SetRecordTime)).setSelection(2);
		// The spinner reports its new selection through a posted callback, which only runs when
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		SwitchConfig config = new SwitchConfig(context);
		assertTrue(config.readTurnLeftRight());
		assertTrue(config.readReverseLine());
		assertEquals(2, config.readRecordTimeItem());
		// A second tap turns the choice off again, and that state is stored too.
		click(R.id.switchBtn_ReverseLine);
		assertFalse(config.readReverseLine());
		// shown as kept when the screen opens again
		activity.onBackPressed();
		openFromMain();
		assertTrue(((SwitchButton) activity.findViewById(R.id.switchBtn_TurnDirection)).isChecked());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spin_SetRecordTime)).getSelectedItemPosition());
	}

	@Test
	public void externalCardMissingTurnsSwitchBackOff() throws Exception {
		openFromMain();
		// With no removable volume found, the switch is refused. It turns itself back off, nothing
		// is stored and the static choice stays built-in.
		click(R.id.switchBtn_SdcardChoose);
		assertEquals("未找到外部存储设备", ShadowToast.getTextOfLatestToast());
		assertFalse(((SwitchButton) activity.findViewById(R.id.switchBtn_SdcardChoose)).isChecked());
		assertFalse(new SwitchConfig(context).readSdcardChoose());
		assertEquals(PathConfig.SdcardSelector.BUILT_IN, PathConfig.sdcardItem);
	}

	@Test
	public void scanFillsNameAndJoinsCamera() throws Exception {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A single scan result whose SSID carries the camera prefix, secured with WPA2.
		shadowOf(wifi).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("hdavFLY01", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412)));
		openFromMain();
		EditText name = activity.findViewById(R.id.edt_Change_Name);
		// The scan loop runs in the background, so the name field and the saved network are
		// polled.
		waitFor(() -> name.getText().toString().equals("hdavEloam01"));
		waitFor(() -> !wifi.getConfiguredNetworks().isEmpty());
		WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"hdavFLY01\"", saved.SSID);
		// The saved network has the quoted SSID and a static address with a 24-bit prefix.
		assertEquals("192.168.10.45/24",
				saved.getIpConfiguration().getStaticIpConfiguration().getIpAddress().toString());
		waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
		// The network enabled last is the one just saved, which shows the screen asked to join it.
		assertEquals(saved.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}

	@Test
	public void closingWithoutBackClosesTheSocket() throws Exception {
		// The activity is built directly and destroyed without onBackPressed, so only its
		// lifecycle can close the socket.
		ActivityController<SetActivity> controller = Robolectric.buildActivity(SetActivity.class).setup();
		controller.pause().stop().destroy();
		Field socket = SetActivity.class.getDeclaredField("mSocket");
		Field udp = CmdSocket.class.getDeclaredField("udpsocket");
		socket.setAccessible(true);
		udp.setAccessible(true);
		// Reflection reaches the private DatagramSocket inside the activity's CmdSocket to check
		// that it is closed.
		assertTrue(((DatagramSocket) udp.get(socket.get(controller.get()))).isClosed());
	}

	@Test
	public void backReturnsToLiveView() {
		openFromMain();
		click(R.id.iv_Return);
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
