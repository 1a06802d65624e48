/*
 * Drives a native camera stream: it shows each frame on the SurfaceView, saves single frames as
 * photos, feeds frames to a native AVI recorder and, separately, polls a native command channel.
 * setParams must run before startCapture, which starts a thread that opens the native server and
 * loops on iCameraGetFrame until isStop is set. takePhoto and startVideoRecord only raise flags,
 * and this loop acts on them with its next decodable frame. Recording adds a second thread that
 * takes the newest frame from a one-slot handoff. Storage and recording events reach the Handler
 * as HandlerParams codes.
 */
package com.calrora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.tallator.config.HandlerParams;
import com.tallator.config.PathConfig;

import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ICameraOperation {

	private static final String TAG = "ICameraOperation";
	static {
		// Loaded once when the class initialises, before any native method below can run.
		System.loadLibrary("openal");
		System.loadLibrary("socket");
		System.loadLibrary("video_avi");
	}

	private boolean isStop = false, isStopCmd = false;
	/**
	 * Set from caller threads and read by the capture and record threads.
	 */
	private boolean need_take_photo, need_take_video, isRecording;
	private String videoName, photoName;
	private Context context;
	private SurfaceView mSurfaceView;
	private Handler handler;
	private Thread captureThread, cmdThread;
	private PathConfig mPathConfig;
	private final String parentName = "TALLATOR";
	/**
	 * One-slot handoff: the capture thread overwrites recordData and raises has_new_frame, and the
	 * record thread takes the frame and clears the flag. Frames that arrive between two polls
	 * replace each other and are not queued.
	 */
	private boolean has_new_frame = false;
	private byte[] recordData = null;

	public ICameraOperation(Context context){
		/** init variables **/
		need_take_photo = false;
		need_take_video = false;
		isRecording = false;
		this.context = context;
	}
	
	
	
	public void setParams(SurfaceView mSurfaceView,Handler handler,PathConfig pathConfig){
		this.mSurfaceView = mSurfaceView;
		this.handler = handler;
		this.mPathConfig = pathConfig;
	}
	
	public void startCapture() {
		// A second call while the thread is still running does nothing, so only one capture loop
		// exists at a time.
		if ((captureThread == null) || (!captureThread.isAlive())) {
			captureThread = new Thread(new Runnable() {

				@Override
				public void run() {
					isStop = false;
					iCameraServerStart();
					while (!isStop) {
						byte[] data = iCameraGetFrame();
						if (null != data && data.length > 0) {
							// A frame that fails to decode is neither shown, saved nor recorded.
							Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (bmp != null) {
								mSurfaceView.SetBitmap(bmp);
								if (need_take_photo) {
									mPathConfig.savePhoto(parentName + "/PHOTOS", photoName, data);
									// Cleared after one save, so each takePhoto call stores a
									// single frame.
									need_take_photo = false;
								}
								if (need_take_video) {
									// The first frame after startVideoRecord opens the file and
									// becomes its thumbnail; later frames go only to the handoff.
									if (!isRecording) {
										isRecording = true;
										startRecordThread(data, data.length);
									}
									setRecordData(data, data.length);
								}
							}
						} else {
							// A null or empty frame only waits 1 ms before the next poll.
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					isStop = true;
					iCameraServerStop();
				}
			});
			captureThread.start();
		}
	}

	/* 拍照 */
	public void takePhoto() {
		// Below 100 (photo) or 300 (video) in getSdcardAvailableSize's unit, SDCARD_FULL is sent
		// instead.
		if (mPathConfig.getSdcardAvailableSize() > 100) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			long seconds = System.currentTimeMillis();
			Date curDate = new Date(seconds);
			String str = sdf.format(curDate);
			photoName = str + ".jpg";
			need_take_photo = true;
		} else
			handler.sendEmptyMessage(HandlerParams.SDCARD_FULL);
	}

	/* 开始录像 */
	public void startVideoRecord() {
		if (mPathConfig.getSdcardAvailableSize() > 300) {
			// The recorder starts with the capture thread's next decodable frame, not here.
			need_take_video = true;
		} else
			handler.sendEmptyMessage(HandlerParams.SDCARD_FULL);
	}

	// stop video recording
	public void stopVideoRecord() {
		// Clearing isRecording ends the record thread's loop at its next check, and that thread
		// then posts RECORD_STOP.
		isRecording = false;
		need_take_video = false;
		iCameraRecStop();
	}

	private void setRecordData(byte[] data, int len) {
		if(data.length > 0){
		has_new_frame = true;
		recordData = data;
		}
	}
	/**
	 * The thumbnail and the video share one timestamp name in the pattern yyyyMMddHHmmss, inside
	 * their own folder under VIDEOS. A stamp S gives VIDEOS/S/S.jpg and VIDEOS/S/S.avi. The
	 * recorder is set to a fixed 640×480 at 15 fps.
	 */
	private void startRecordThread(byte[] imageData, int imageSize) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		long seconds = System.currentTimeMillis();
		Date curDate = new Date(seconds);
		String str = sdf.format(curDate);
		photoName = str + ".jpg";
		videoName = str + ".avi";
		mPathConfig.savePhoto(parentName + "/VIDEOS/" + str, photoName, imageData);
		
		String videoPath = mPathConfig.getRootPath()+"/"+parentName+"/VIDEOS/"+str+"/"+videoName;
		Log.e(TAG,videoPath);
		handler.sendEmptyMessage(HandlerParams.RECORD_START);
		
		iCameraRecSetParams(640,480,15);
		iCameraRecStart(videoPath);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polling every 20 ms writes at most about 50 frames a second, and only the newest
				// frame since the last poll.
				while (isRecording) {
					if(has_new_frame){
						// Read into a local first, so the length passed matches the array passed
						// even if the capture thread replaces recordData meanwhile.
						byte[] frame = recordData;
						iCameraRecInsertData(frame,frame.length);
						has_new_frame = false;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				handler.sendEmptyMessage(HandlerParams.RECORD_STOP);
			}
		}).start();
	}

	/**
	 * Sets flags and closes a recording at once. The capture thread stops the native server
	 * itself when it next checks isStop.
	 */
	public void stopCapture() {
		need_take_photo = false;
		need_take_video = false;
		if (isRecording)
			iCameraRecStop();
		isRecording = false;
		isStop = true;
	}
	
	public void startCmdThread(){
		if ((cmdThread == null) || (!cmdThread.isAlive())) {
			cmdThread = new Thread(new Runnable() {

				@Override
				public void run() {
					isStopCmd = false;
					// Each pass sends a fixed seven-byte payload, marked for reply and flagged
					// CMD_UART_SENDDATA, waits 500 ms and then reads any reply. An empty read adds
					// 30 ms, so a pass takes about 500 or 530 ms.
					while (!isStopCmd) {
						byte[]  senddata= {'a','b','c','d','e','f','g'};
						iCameraInsertCmdData(senddata,senddata.length,1,CMD_UART_SENDDATA);
					    try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						byte[] data = iCameraGetCmdData();
						if (null != data && data.length > 0) {
							Log.e(TAG,"data len:"+data.length+" data:"+new String(data));
						} else {
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			cmdThread.start();
		}
	}
	
	
	public void stopCmdSocket(){
		// The flag is set before the native socket is closed, and the loop ends at its next check.
		isStopCmd = true;
		iCameraCloseSocket();
	}
	
	/* Socket Command */
	public static final byte CMD_UART_SENDDATA 	= 0x05;
	public static final byte CMD_UART_RECVDATA 	= 0x08;

	public native void iCameraWriteData(byte[] data);

	/* 返回摄像头分辨率 */
	public native byte[] getResolution();

	public native void iCameraCloseFile();

	/* 停止录像 */
	public native void iCameraRecStop();

	public native void iCameraOpenFile(String filePath);

	/* 启动音频服务器 服务器开始压缩数据 */
	public native void iCameraOpenVoice();

	/* 停止音频服务器 服务器停止压缩数据 */
	public native void iCameraCloseVoice();

	/* 停止音频服务器 服务器退出 */
	public native void iCameraServerStop();

	/* 发送修改图像分辨率指令 */
	public native int sendChangeResolution(int imgResolution, int videoQuality);

	/* 发送重启模块指令 */
	public native int sendReboot();

	/* 发送修改密码指令 */
	public native int sendChangePassword(String password);

	/* 发送清空密码指令 */
	public native int sendClearPassword();

	/* 发送修改WIFI名字指令 */
	public native int sendChangeName(String name);

	/* 获取图像 */
	public native byte[] iCameraGetFrame();

	/* 获取音频 */
	public native byte[] iCameraGetVoice(double voiceTime);

	/* 读一秒video数据 */
	public native byte[] iCameraGetOneSecond(double fps);

	/* 读一秒list数据 */
	public native byte[] iCameraGetOneFrame(int indexoffset);

	public native double iCameraGetTotalTime();

	public native int iCameraGetTotalFrame();
	
	/*发送命令服务器是否开启成功*/
	public native int iCameraInitSocket();
	
	public native int iCameraCloseSocket();
	
	public native byte[] iCameraGetCmdData();
	
	public native void iCameraInsertCmdData(byte[] data,int len,int needRespond,byte SOCKET_FLAG);
	
	public native void iCameraRecSetParams(int width,int height,int fps);
	
	public native void iCameraRecStart(String path);
	
	public native void iCameraRecInsertData(byte[] data,int len);
	
	public native void iCameraServerStart();
}
