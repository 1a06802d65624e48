/*
 * Robolectric tests that launch MainActivity against a WifiCamera serving the two fixture frames.
 * They check the saved photo, the AVI files, the record timer, the storage-full path and the
 * stored view settings. Free space on the built-in root is set through ShadowStatFs. After each
 * test the activity is paused, stopped and destroyed, and then the camera is closed.
 */
package com.tallator.activity;

import static com.tallator.activity.CameraFixture.FRAMES;
import static com.tallator.activity.CameraFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.calrora.SurfaceView;
import com.lx.hdav.main.R;
import com.tallator.config.SwitchConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import standin.WifiCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private WifiCamera camera;
	private ActivityController<MainActivity> controller;
	private final File root = Environment.getExternalStorageDirectory();

	@Before
	public void startCamera() throws Exception {
		camera = CameraFixture.startCamera();
		// With 4096-byte blocks, 256000 available blocks make 1,048,576,000 bytes, which
		// getSdcardAvailableSize reports as 1000 MB.
		ShadowStatFs.registerStats(root, 256000, 256000, 256000); // 1000 MB free
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		camera.close();
	}

	private MainActivity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lx.hdav.main");
		// Checks that the manifest's launcher entry resolves to MainActivity before that intent is
		// used.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		return controller.get();
	}

	/**
	 * Fails unless the folder holds exactly one entry, then returns that entry.
	 */
	private static File only(File dir) {
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void startsLiveViewAndService() throws Exception {
		MainActivity activity = launch();
		assertEquals(MyService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// The camera records each command it receives. The stream-start command arrives from a
		// background thread, so the test polls for it.
		waitFor(() -> camera.received().contains("StartStream___"));
	}

	@Test
	public void photoSavesAFrameOfTheCamera() throws Exception {
		launch().findViewById(R.id.iv_Main_TakePhoto).performClick();
		File photos = new File(root, "TALLATOR/PHOTOS");
		waitFor(() -> photos.list() != null && photos.list().length == 1);
		File photo = only(photos);
		// The photo must be named with fourteen digits followed by .jpg.
		assertTrue(photo.getName().matches("\\d{14}\\.jpg"));
		byte[] saved = Files.readAllBytes(photo.toPath());
		// Either frame may be current when the photo is taken, so both are accepted.
		assertTrue(Arrays.equals(saved, FRAMES.get(0)) || Arrays.equals(saved, FRAMES.get(1)));
	}

	@Test
	public void fullCardIsReportedAndNothingSaved() throws Exception {
		// 25 available blocks make 102,400 bytes, which rounds down to 0 MB and counts as full.
		ShadowStatFs.registerStats(root, 256000, 25, 25); // 0 MB free
		launch().findViewById(R.id.iv_Main_TakePhoto).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
		// The pause gives any background save time to run, so a missing folder shows that nothing
		// was written.
		Thread.sleep(300);
		assertFalse(new File(root, "TALLATOR/PHOTOS").exists());
	}

	@Test
	public void chosenExternalCardMissingCountsAsFull() throws Exception {
		// With the external card chosen and no removable volume, getRootPath returns null and
		// getSdcardAvailableSize returns 0. The recording is then refused with the storage-full
		// toast.
		new SwitchConfig(RuntimeEnvironment.getApplication()).writeSdcardChoose(true);
		launch().findViewById(R.id.iv_Main_TakeVideo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the recording to start and returns its folder. */
	private File startRecording(MainActivity activity) throws Exception {
		activity.findViewById(R.id.iv_Main_TakeVideo).performClick();
		// The record-time label becomes visible on RECORD_START, the handler's sign that recording
		// has begun.
		waitFor(() -> activity.findViewById(R.id.txt_Record_Time).getVisibility() == View.VISIBLE);
		assertTrue(activity.findViewById(R.id.iv_Main_TakeVideo).isSelected());
		// Each recording gets its own folder under VIDEOS, holding the AVI and a JPEG thumbnail
		// named after the folder.
		return only(new File(root, "TALLATOR/VIDEOS"));
	}

	/** The AVI is whole: its frame count and index are filled in and its first frame is a camera frame. */
	private static void assertReadableAvi(File dir) throws Exception {
		File thumbnail = new File(dir, dir.getName() + ".jpg");
		assertTrue(FRAMES.stream().anyMatch(f -> Arrays.equals(f, readAll(thumbnail))));
		byte[] avi = readAll(new File(dir, dir.getName() + ".avi"));
		// The RIFF size at offset 4 counts everything after the first 8 bytes. Offset 48 holds the
		// main header's total frame count, 224 the first video chunk's tag, 228 its length, and
		// 232 its JPEG data.
		assertEquals("RIFF", new String(avi, 0, 4));
		assertEquals(avi.length - 8, littleEndian(avi, 4));
		int frames = littleEndian(avi, 48);
		assertTrue(frames > 0);
		assertEquals("00dc", new String(avi, 224, 4));
		int size = littleEndian(avi, 228);
		assertTrue(FRAMES.stream().anyMatch(f -> Arrays.equals(f, Arrays.copyOfRange(avi, 232, 232 + size))));
		// The idx1 list closes the file with 8 header bytes plus 16 bytes per frame. With 10
		// frames, its tag starts 168 bytes before the end.
		assertEquals("idx1", new String(avi, avi.length - 8 - 16 * frames, 4));
	}

	private static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static int littleEndian(byte[] b, int at) {
		// Masking each byte with 0xFF stops sign extension. For example, bytes 0x10 0x01 0x00 0x00
		// read as 16 + 256 = 272.
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	@Test
	public void videoRecordsUntilStoppedByHand() throws Exception {
		MainActivity activity = launch();
		File dir = startRecording(activity);
		Thread.sleep(500);
		activity.findViewById(R.id.iv_Main_TakeVideo).performClick();
		waitFor(() -> activity.findViewById(R.id.txt_Record_Time).getVisibility() == View.GONE);
		assertFalse(activity.findViewById(R.id.iv_Main_TakeVideo).isSelected());
		assertReadableAvi(dir);
	}

	@Test
	public void leavingForSettingsWhileRecordingFinishesTheVideo() throws Exception {
		MainActivity activity = launch();
		File dir = startRecording(activity);
		Thread.sleep(500);
		activity.findViewById(R.id.iv_Main_Setting).performClick();
		waitFor(() -> activity.findViewById(R.id.txt_Record_Time).getVisibility() == View.GONE);
		assertReadableAvi(dir);
	}

	@Test
	public void videoStopsAtTheChosenRecordTime() throws Exception {
		new SwitchConfig(RuntimeEnvironment.getApplication()).writeRecordTimeItem(1); // 3 minutes
		MainActivity activity = launch();
		File dir = startRecording(activity);
		// Item 1 is turned into 180 seconds. idleFor moves the looper clock forward, so 170
		// one-second ticks run at once while the recording is still on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_Record_Time).getVisibility());
		// Twenty more seconds pass the 180th tick, which asks for the stop. waitFor then lets the
		// camera thread report RECORD_STOP.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor(() -> activity.findViewById(R.id.txt_Record_Time).getVisibility() == View.GONE);
		assertReadableAvi(dir);
	}

	@Test
	public void storedTurnDirectionAndReverseLineTakeEffect() throws Exception {
		SwitchConfig config = new SwitchConfig(RuntimeEnvironment.getApplication());
		config.writeTurnLeftRight(true);
		config.writeReverseLine(true);
		MainActivity activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_Reverse_Line).getVisibility());
		SurfaceView view = activity.findViewById(R.id.mSurfaceView);
		// The private scale and angle fields, read by reflection, show the mirror applied at start
		// and one 90-degree turn per tap.
		assertEquals(-1f, field(view, "mScaleX"));
		activity.findViewById(R.id.iv_Main_Overturn).performClick();
		assertEquals(90, field(view, "mDegree"));
	}

	private static Object field(Object target, String name) throws Exception {
		java.lang.reflect.Field field = SurfaceView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
