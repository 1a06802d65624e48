/*
 * Runs the live camera screen. onCreate copies the saved choices from SwitchConfig into three
 * places: PathConfig's static storage choice, the mirror scale and the reverse-line view. It then
 * hands the surface, the handler and a PathConfig to ICameraOperation, starts capture and starts
 * MyService. Button taps call into ICameraOperation, and the camera code answers through the
 * handler's message codes. The handler also drives the recording clock, which posts itself once a
 * second until the chosen record time is reached; isRecording is shared by onClick and the handler
 * and must stay in step with the camera.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.calrora.ICameraOperation;
import com.calrora.SurfaceView;
import com.lx.hdav.main.R;
import com.tallator.config.HandlerParams;
import com.tallator.config.PathConfig;
import com.tallator.config.PathConfig.SdcardSelector;
import com.tallator.config.SwitchConfig;

import java.util.Locale;

/**
 * Live view: the camera's frames, photo, video, turn and mirror, and the reverse line.
 */
public class MainActivity extends Activity implements OnClickListener {

	private SurfaceView mSurfaceView;
	private View iv_Main_TakeVideo;
	private TextView txt_Record_Time;
	private ICameraOperation iCameraOperation;
	private SwitchConfig mSwitchConfig;
	private boolean isRecording = false;
	/**
	 * recordSeconds counts the ticks of the current recording. recordTimeSeconds is read once at
	 * each RECORD_START, so a changed setting only affects the next recording.
	 */
	private int recordSeconds = 0, recordTimeSeconds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mSwitchConfig = new SwitchConfig(this);
		// This must run before ICameraOperation is created. PathConfig.sdcardItem is static, and
		// getRootPath reads it for every save and every free-space check.
		PathConfig.sdcardItem = mSwitchConfig.readSdcardChoose() ? SdcardSelector.EXTERNAL : SdcardSelector.BUILT_IN;

		mSurfaceView = (SurfaceView) findViewById(R.id.mSurfaceView);
		iv_Main_TakeVideo = findViewById(R.id.iv_Main_TakeVideo);
		txt_Record_Time = (TextView) findViewById(R.id.txt_Record_Time);
		iv_Main_TakeVideo.setOnClickListener(this);
		findViewById(R.id.iv_Main_TakePhoto).setOnClickListener(this);
		findViewById(R.id.iv_Main_Setting).setOnClickListener(this);
		findViewById(R.id.iv_Main_Overturn).setOnClickListener(this);

		// 左右翻转以镜像显示
		if (mSwitchConfig.readTurnLeftRight()) {
			mSurfaceView.setScaleXY(-1, 1);
		}
		findViewById(R.id.iv_Reverse_Line).setVisibility(mSwitchConfig.readReverseLine() ? View.VISIBLE : View.GONE);

		iCameraOperation = new ICameraOperation(this);
		iCameraOperation.setParams(mSurfaceView, handler, new PathConfig(this));
		iCameraOperation.startCapture();

		startService(new Intent(this, MyService.class));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_Main_TakePhoto:
			iCameraOperation.takePhoto();
			break;
		case R.id.iv_Main_TakeVideo:
			// The flag flips at once, before the camera answers. The handler clears it on
			// RECORD_TIME_STOP and SDCARD_FULL, so the next tap starts a recording rather than
			// stopping one.
			if (isRecording) {
				isRecording = false;
				iCameraOperation.stopVideoRecord();
			} else {
				isRecording = true;
				iCameraOperation.startVideoRecord();
			}
			break;
		case R.id.iv_Main_Overturn:
			mSurfaceView.setRotate();
			break;
		case R.id.iv_Main_Setting:
			// Capture stops before the screen is left; the settings test expects this to finish a
			// running recording with a readable AVI.
			iCameraOperation.stopCapture();
			finish();
			startActivity(new Intent(this, SetActivity.class));
			break;
		}
	}

	/**
	 * Answers ICameraOperation's codes and counts the recording's seconds.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HandlerParams.RECORD_START:
				recordSeconds = 0;
				recordTimeSeconds = getRecordTimeSeconds();
				iv_Main_TakeVideo.setSelected(true);
				txt_Record_Time.setText("00:00");
				txt_Record_Time.setVisibility(View.VISIBLE);
				// Starts the one-second ticker, and each UPDATE_RECORDTIME posts the next one.
				handler.sendEmptyMessageDelayed(HandlerParams.UPDATE_RECORDTIME, 1000);
				break;
			case HandlerParams.UPDATE_RECORDTIME:
				recordSeconds++;
				txt_Record_Time.setText(String.format(Locale.US, "%02d:%02d", recordSeconds / 60, recordSeconds % 60));
				// With a limit of 180 seconds, the 180th tick shows 03:00. Instead of posting
				// another tick, it asks for the stop.
				if (recordSeconds >= recordTimeSeconds) {
					handler.sendEmptyMessage(HandlerParams.RECORD_TIME_STOP);
				} else {
					handler.sendEmptyMessageDelayed(HandlerParams.UPDATE_RECORDTIME, 1000);
				}
				break;
			case HandlerParams.RECORD_TIME_STOP:
				isRecording = false;
				iCameraOperation.stopVideoRecord();
				break;
			case HandlerParams.RECORD_STOP:
				// Removing the pending tick ends the chain, whether the stop came from a tap, the
				// time limit or the camera.
				handler.removeMessages(HandlerParams.UPDATE_RECORDTIME);
				iv_Main_TakeVideo.setSelected(false);
				txt_Record_Time.setVisibility(View.GONE);
				break;
			case HandlerParams.SDCARD_FULL:
				isRecording = false;
				Toast.makeText(MainActivity.this, "存储空间不足", Toast.LENGTH_SHORT).show();
				break;
			}
			return true;
		}
	});

	/* 录像时长：R.array.spin_SetRecordTime 中所选项的分钟数 */
	private int getRecordTimeSeconds() {
		String item = getResources().getStringArray(R.array.spin_SetRecordTime)[mSwitchConfig.readRecordTimeItem()];
		// Every non-digit of the selected item is stripped and the rest is read as minutes, so an
		// item reading "10 min" gives 10 * 60 = 600 seconds. Each item must contain a digit, or
		// parseInt throws NumberFormatException.
		return Integer.parseInt(item.replaceAll("\\D", "")) * 60;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping every pending message keeps the ticker from touching views after the activity
		// is gone.
		handler.removeCallbacksAndMessages(null);
		iCameraOperation.stopCapture();
	}
}
