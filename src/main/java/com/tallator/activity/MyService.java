/*
 * A background service that polls a device over UDP for its key state and acts on it: a press
 * wakes the screen, lifts the keyguard and brings MainActivity forward, and a later release sends
 * the user to the home screen. onCreate builds the socket, the status notification and the Wi‑Fi
 * connect thread, then registers the receivers and the call-state listener and starts the polling
 * loop. The receivers and the listener only update the notification or flip flags (isNeedScreenOn,
 * isPhoneCall, isNeedConnect), and the loop reads those flags on each pass. onDestroy undoes each
 * registration, stops the loop through isStopThread and releases the wake lock.
 */
package com.tallator.activity;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tallator.network.MySocket;
import com.tallator.network.Notice;
import com.tallator.network.Receiver;
import com.tallator.network.WifiFunction;

import java.util.List;

public class MyService extends Service {
	private final static String TAG = "myService";

	private MySocket mSocket;
	private Notice mNotice;
	private WifiFunction mFunction;

	private Thread udpThread = null;
	/**
	 * Volatile because onDestroy sets it on the main thread while the polling thread reads it at
	 * the top of each pass.
	 */
	private volatile boolean isStopThread = false;
	/**
	 * Set when a key press made the loop take over the screen, so the release path sends the user
	 * home only once per press.
	 */
	private boolean isCMDAutoTurn = false;
	private boolean isPhoneCall = false;
	/**
	 * Set by the screen-off receiver; when the app is already in front, a key press wakes the
	 * screen again only while this is true, then clears it.
	 */
	private boolean isNeedScreenOn = false;
	public static boolean isAutoConnecting = false;
	/**
	 * Static, so it is shared across the process; the disconnect broadcast clears it and nothing
	 * in this class sets it back.
	 */
	public static boolean isNeedConnect = true;
	// 电源管理部分
	private PowerManager powerManager;
	/**
	 * Created lazily by whichever path needs it first and then reused by all of them, so a single
	 * lock holds the keyguard state.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Replaced on each wake, with any held lock released first.
	 */
	private PowerManager.WakeLock wakeLock;
	private TelephonyManager telephonyManager;
	private ScreenOFFReceiver offReceiver;
	private ScreenONReceiver onReceiver;
	private TelListener telListener = new TelListener();

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "myservice create..");
		mSocket = new MySocket();
		mNotice = new Notice(this);
		mNotice.showNotification();
		mFunction = new WifiFunction(this);
		mFunction.startConnThread();

		register();

		//启动检测按键
		startGetKeyValueThread();

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 监听电话状态
		telephonyManager.listen(telListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		filter.addAction(Receiver.ACTION_CONNECT_DEVICE);
		filter.addAction(Receiver.ACTION_DISCONNECT_DEVICE);
		 
		// One receiver handles all five actions here; each receiver registered in this method must
		// also be unregistered in onDestroy.
		registerReceiver(broadcastReceivers, filter);

		IntentFilter mFilter01 = new IntentFilter(Intent.ACTION_SCREEN_OFF);

		offReceiver = new ScreenOFFReceiver();

		registerReceiver(offReceiver, mFilter01);

		IntentFilter mFilter02 = new IntentFilter(Intent.ACTION_SCREEN_ON);

		onReceiver = new ScreenONReceiver();

		registerReceiver(onReceiver, mFilter02);
	}

	private BroadcastReceiver broadcastReceivers = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Only CONNECTED marks the notice as connected; the only case that clears it is
				// Wi‑Fi being disabled.
				if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
					// 当前无线已经连接到设备
					mNotice.updateNotice(true);
				}
			} else if (action.equals(Receiver.ACTION_CONNECT_DEVICE)) {
				mFunction.notifyConnThread();
			} else if (action.equals(Receiver.ACTION_DISCONNECT_DEVICE)) {
				isNeedConnect = false;
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// With WIFI_STATE_DISABLED as the default, an intent that lacks the extra also
				// marks the notice off.
				int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
				if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
					mNotice.updateNotice(false);
				}
			}
		}
	};

	public class ScreenOFFReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			Log.e(TAG, "screen off");
			// Nothing is woken here; the flag only tells the next key press to turn the screen
			// back on.
			isNeedScreenOn = true;
		}

	}

	public class ScreenONReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			Log.e(TAG, "screen on");
			// Dismisses the keyguard each time the screen comes on, whatever turned it on.
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguardLock == null)
				keyguardLock = keyguardManager.newKeyguardLock("");
			keyguardLock.disableKeyguard();           //禁用 Keyguard
		}

	}

	public class TelListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			// 电话闲置时的状态
			case TelephonyManager.CALL_STATE_IDLE:
				isPhoneCall = false;
				Log.e(TAG, "CALL_STATE_IDLE");
				break;
			// 来电或通话中的状态
			case TelephonyManager.CALL_STATE_OFFHOOK:
			// Ringing and off-hook both count as a call, and during a call a pressed key is
			// handled by the loop's release branch.
			case TelephonyManager.CALL_STATE_RINGING:
				isPhoneCall = true;
				Log.e(TAG, "CALL_STATE_NOW");
				break;
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceivers);
		unregisterReceiver(offReceiver);
		unregisterReceiver(onReceiver);
		mFunction.stopThread();
		mNotice.closeNotification();
		if (mSocket != null) {
			mSocket.close();
		}
		// The loop checks this only at the top of a pass, so it can still finish one send, receive
		// and 200 ms sleep after onDestroy returns.
		isStopThread = true;
		telephonyManager.listen(telListener, PhoneStateListener.LISTEN_NONE);
		// The one lock that disabled the keyguard enables it again.
		if (keyguardLock != null)
			keyguardLock.reenableKeyguard();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		Log.d(TAG, "myservice destory..");
	}

	private void startGetKeyValueThread() {
		// 若没有开启线程，或者是线程执行完毕，再重新开启
		if (udpThread == null || !udpThread.isAlive()) {
			// Cleared first so that a thread started after a stopped one does not exit at once.
			isStopThread = false;
			udpThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// If the socket cannot be created the thread ends here, and within this class
					// it is started only from onCreate.
					boolean ret = mSocket.createSocket();
					if (ret == false)
						return;
					while (isStopThread == false) {
						mSocket.sendGetKeyCmd();
						byte[] recvBuf = mSocket.getRecBytes();
						// 应答以 "RETCMD" 开头，第 16 字节为按键值
						if (recvBuf != null && recvBuf.length > 15 && recvBuf[0] == 'R' && 
								recvBuf[1] == 'E' && recvBuf[2] == 'T' && recvBuf[3] == 'C' &&
								recvBuf[4] == 'M' && recvBuf[5] == 'D') {
							// Example: a reply of 16 or more bytes that starts with RETCMD and has
							// 1 at index 15, with no call active, takes this branch. A 15-byte
							// reply fails the length check, since index 15 would not exist.
							if (recvBuf[15] == 1 && !isPhoneCall) {
								// 操作 电源管理，使屏幕亮屏
								isCMDAutoTurn = true;
								// When another app is in front, MainActivity is launched, which
								// also wakes the screen; when this app is in front, the screen is
								// woken only if it went off since the last wake.
								if (!isTopActivity()) {
									startAppToFront();
								} else if (isNeedScreenOn){
									isNeedScreenOn = false;
									if (wakeLock != null && wakeLock.isHeld()) {
										wakeLock.release();
									}
									powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
									wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Robin");
									KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
									if (keyguardLock == null)
										keyguardLock = keyguardManager.newKeyguardLock("");
									// Acquired without a timeout, so it stays held until the
									// release branch, the next wake or onDestroy.
									wakeLock.acquire();
									keyguardLock.disableKeyguard();           //禁用 Keyguard
								}
							} else if (isCMDAutoTurn && isTopActivity()) {
								if (wakeLock != null && wakeLock.isHeld()) {
									wakeLock.release();
								}
								isCMDAutoTurn = false;
								
								//返回主页
								Intent intent = new Intent(Intent.ACTION_MAIN);
	                            // NEW_TASK is needed because a service has no task of its own, and
	                            // the home intent brings the launcher over this app.
	                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                            intent.addCategory(Intent.CATEGORY_HOME);
	                            startActivity(intent);
							}
						}
						// Gives about five polls a second, plus whatever time the send and receive
						// take.
						Sleep(200);
					}
				}
			});
			udpThread.start();
		}
	}

	/**
	 * 使当前线程睡眠指定的毫秒数
	 * 
	 * @param mTime
	 *            指定当前线程睡眠多久，以毫秒为单位
	 */
	private void Sleep(int mTime) {
		try {
			Thread.sleep(mTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 程序自己在前台
	 *  
	 * @return 本应用进程处于前台时返回 true
	 */
	private boolean isTopActivity() {
		// Stays false when the process list is null or when no process named like the package
		// reports IMPORTANCE_FOREGROUND.
		boolean isTop = false;
		//检测Activity方法也多种，比较常用的是ActivityManager.getRunningTasks，比较全的是遍历进程，得到前台进程

		// 获取Activity管理器
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		// 获取所有的进程信息
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// 获取当前应用程序的包名
		String packageName = this.getPackageName();
		if (appProcesses != null && packageName != null) {
			// 取出当前的应用进程信息
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName)) {
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						isTop = true;
					}
				}
			}
		}
		return isTop;
	}

	private void startAppToFront() {
		// Uses the same wake-lock replacement as the polling loop, then launches MainActivity in a
		// new task, as a non-activity context requires.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Robin");
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardLock == null)
			keyguardLock = keyguardManager.newKeyguardLock("");        // 参数是用于调试的标识
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(intent);
		wakeLock.acquire();
		keyguardLock.disableKeyguard();           //禁用 Keyguard
	}
}
