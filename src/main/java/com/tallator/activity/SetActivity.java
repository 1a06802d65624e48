/*
 * Settings screen for a device reached over Wi-Fi. It lets the user rename the device's network,
 * set or clear its password, reboot it, and change local options (storage location, turn
 * direction, reverse line, record time) that are kept through SwitchConfig. onCreate builds the
 * config helpers and a CmdSocket that is given the shared handler, then lays out the widgets in
 * screen fractions and starts a background loop that scans for matching networks. Button clicks
 * send commands over the socket, and worker threads report back through the handler, which shows
 * result dialogs or fills the name field on the UI thread. The isStop flag, set on back navigation
 * or destruction, ends the scan loop.
 */
package com.tallator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lx.hdav.main.R;
import com.tallator.config.PathConfig;
import com.tallator.config.PathConfig.SdcardSelector;
import com.tallator.config.SwitchButton;
import com.tallator.config.SwitchConfig;
import com.tallator.network.WifiFunction;
import com.calrora.CmdSocket;
import com.calrora.ICameraOperation;

import java.util.ArrayList;
import java.util.List;

public class SetActivity extends Activity 
{
	private static final String TAG = "SettingActivity";
	
	/**
	 * Command codes passed as the first argument of mSocket.sendCommand and switched on in
	 * sendCMD; the same number selects the same operation in both places.
	 */
	public static final int CMD_SET_WIFI_NAME = 1;
	public static final int CMD_SET_WIFI_PASSWORD = 2;
	public static final int CMD_SET_WIFI_CLEAR_PASSWORD = 3;
	public static final int CMD_SET_REBOOT = 4;
	public static final int CMD_SET_CAMERA_RESOLUTION = 8;
	public static final int CMD_GET_CAMERA_RESOLUTION = 9;
	
	/**
	 * Display size in pixels, captured in onCreate before widgetInit, which positions views as
	 * fractions of these values.
	 */
	private int screenWidth;
	private int screenHeight;
	
	private ImageView iv_Return;
	private ICameraOperation iCameraOperation;
	
	private EditText edt_Change_Name;
	private EditText edt_Change_Password;
	
	private Button btn_Change_Name;
	private Button btn_Change_Password;
	private Button btn_Clear_Password;
	private Button btn_Reboot;
	private SwitchButton switchBtn_SdcardChoose;
	private SwitchButton switchBtn_TurnDirection;
	private SwitchButton switchBtn_ReverseLine;
	private TextView txt_SdcardChoose;
	private TextView txt_TurnDirection;
	private TextView txt_ReverseLine;
	private TextView txt_SetRecordTime;
	
	private Spinner spin_SetRecordTime;
	
	private PathConfig mPathConfig;
	
	private SwitchConfig mSwitchConfig;
	
	private CmdSocket mSocket;
	
	/**
	 * Resolution list filled by the resolution query in sendCMD, one "width*height" string per
	 * entry; it is cleared at the start of each query.
	 */
	private ArrayList<String> params = new ArrayList<String>();

	/**
	 * Loop condition for the scan thread. It is set from the UI thread on back or destroy, and
	 * from the scan thread itself once the current connection already matches.
	 */
	private boolean isStop = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        DisplayMetrics dm = getResources().getDisplayMetrics(); 
        screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		mPathConfig = new PathConfig(this);
		
		mSwitchConfig = new SwitchConfig(this);
		
		// The socket is handed the handler field, which already exists here because field
		// initialisers run before onCreate.
		mSocket = new CmdSocket(this, handler);

        // widgetInit reads screenWidth, screenHeight and both config helpers, so it must come
        // after the lines above.
        widgetInit();
        startScanThread();
    }
	
	private void widgetInit()
	{
		Log.d(TAG, "widget init now...");
		iv_Return = (ImageView) findViewById(R.id.iv_Return);
		iv_Return.setOnClickListener(clickListener);
	
		btn_Change_Name = (Button) findViewById(R.id.btn_Change_Name);
		btn_Change_Name.setOnClickListener(clickListener);
		
		btn_Change_Password = (Button) findViewById(R.id.btn_Change_Password);
		btn_Change_Password.setOnClickListener(clickListener);
		
		btn_Reboot = (Button) findViewById(R.id.btn_Reboot);
		btn_Reboot.setOnClickListener(clickListener);
		
		btn_Clear_Password = (Button) findViewById(R.id.btn_Clear_Password);
		btn_Clear_Password.setOnClickListener(clickListener);
		
		edt_Change_Name = (EditText) findViewById(R.id.edt_Change_Name);
		// Prefills the name field with the last name stored by setDefaultWifiName, or a built-in
		// default on first run.
		edt_Change_Name.setText(getDefaultWifiName());
		
		edt_Change_Password = (EditText) findViewById(R.id.edt_Change_Password);
		
		txt_SdcardChoose = (TextView) findViewById(R.id.txt_SdcardChoose);
		txt_TurnDirection = (TextView) findViewById(R.id.txt_TurnDirention);
		txt_ReverseLine = (TextView) findViewById(R.id.txt_ReverseLine);
		
		switchBtn_SdcardChoose = (SwitchButton) findViewById(R.id.switchBtn_SdcardChoose);
		switchBtn_SdcardChoose.setOnChangeListener(new ChangeListener());
		switchBtn_TurnDirection = (SwitchButton) findViewById(R.id.switchBtn_TurnDirection);
		switchBtn_TurnDirection.setOnChangeListener(new ChangeListener());
		switchBtn_ReverseLine = (SwitchButton) findViewById(R.id.switchBtn_ReverseLine);
		switchBtn_ReverseLine.setOnChangeListener(new ChangeListener());
		
		txt_SetRecordTime = (TextView) findViewById(R.id.txt_SetRecordTime);
		
		spin_SetRecordTime = (Spinner) findViewById(R.id.spin_SetRecordTime);
		spin_SetRecordTime.setOnItemSelectedListener(itemSelectedListener);
		
		// Restores the saved switch and spinner states from SwitchConfig so the screen shows the
		// current settings.
		switchBtn_SdcardChoose.setSwitchState(mSwitchConfig.readSdcardChoose());
		switchBtn_TurnDirection.setSwitchState(mSwitchConfig.readTurnLeftRight());
		switchBtn_ReverseLine.setSwitchState(mSwitchConfig.readReverseLine());
		spin_SetRecordTime.setSelection(mSwitchConfig.readRecordTimeItem());
		
		// Each view gets absolute margins as a fraction of the screen, in integer math with the
		// multiply done first; on a 1080-pixel-wide screen, 1080 * 1 / 5 gives a width and left
		// margin of 216.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.width = screenWidth * 1/5;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.topMargin = screenHeight * 1/6;
		lp.leftMargin = screenWidth * 1/5;
		edt_Change_Name.setLayoutParams(lp);
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.width = screenWidth * 1/5;
		lp1.height = LayoutParams.WRAP_CONTENT;
		lp1.topMargin = screenHeight * 2/6;
		lp1.leftMargin = screenWidth * 1/5;
		txt_ReverseLine.setLayoutParams(lp1);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.width = LayoutParams.WRAP_CONTENT;
		lp2.height = LayoutParams.WRAP_CONTENT;
		lp2.topMargin = screenHeight * 2/6;
		lp2.leftMargin = screenWidth * 3/5;
		switchBtn_ReverseLine.setLayoutParams(lp2);
		
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp3.width = LayoutParams.WRAP_CONTENT;
		lp3.height = LayoutParams.WRAP_CONTENT;
		// The label is pushed down by a fiftieth of the height so it lines up with the switch
		// placed at 3/6; with a 720-pixel height that is 360 + 14 = 374.
		lp3.topMargin = screenHeight * 3/6 + screenHeight/50;
		lp3.leftMargin = screenWidth * 1/5;
		txt_SdcardChoose.setLayoutParams(lp3);
		
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp4.width = LayoutParams.WRAP_CONTENT;
		lp4.height = LayoutParams.WRAP_CONTENT;
		lp4.topMargin = screenHeight * 4/6 + screenHeight/50;
		lp4.leftMargin = screenWidth * 1/5;
		txt_SetRecordTime.setLayoutParams(lp4);
		
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp5.width = LayoutParams.WRAP_CONTENT;
		lp5.height = LayoutParams.WRAP_CONTENT;
		lp5.topMargin = screenHeight * 1/6;
		lp5.leftMargin = screenWidth * 9/20;
		btn_Change_Name.setLayoutParams(lp5);
		
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp6.width = LayoutParams.WRAP_CONTENT;
		lp6.height = LayoutParams.WRAP_CONTENT;
		lp6.topMargin = screenHeight * 1/6;
		lp6.leftMargin = screenWidth * 7/10;
		btn_Reboot.setLayoutParams(lp6);
		
		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp7.width = LayoutParams.WRAP_CONTENT;
		lp7.height = LayoutParams.WRAP_CONTENT;
		lp7.topMargin = screenHeight * 3/6;
		lp7.leftMargin = screenWidth*3/5;
		switchBtn_SdcardChoose.setLayoutParams(lp7);
		
		RelativeLayout.LayoutParams lp8 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp8.width = LayoutParams.WRAP_CONTENT;
		lp8.height = LayoutParams.WRAP_CONTENT;
		lp8.topMargin = screenHeight * 4/6;
		lp8.leftMargin = screenWidth*3/5;
		spin_SetRecordTime.setLayoutParams(lp8);
	}

	/**
	 * Routes clicks by view id. Commands go straight to mSocket.sendCommand, and an input that
	 * fails its check only opens a dialog and sends nothing.
	 */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String wifiName;
			String password;
			switch(v.getId())
			{
			case R.id.iv_Return:
				SetActivity.this.onBackPressed();
				break;
			case R.id.btn_Change_Name:
				// The typed text is checked, then gets the "HDAV" prefix.
				wifiName = "HDAV"  + edt_Change_Name.getText().toString();
				if (edt_Change_Name.length() > 0) 
				{
					mSocket.sendCommand(CMD_SET_WIFI_NAME, wifiName, null, 0, 0, 0);
				} 
				else 
				{
					WIFI_Dialog("设置名称不能为空！");
				}
				break;
			case R.id.btn_Change_Password:
				password = edt_Change_Password.getText().toString();
				// The password needs at least 8 characters; a 7-character entry such as abc1234
				// only opens the warning dialog.
				if (password.length() >= 8) 
				{
					mSocket.sendCommand(CMD_SET_WIFI_PASSWORD, null, password, 0, 0, 0);
				} 
				else 
				{
					WIFI_Dialog("密码不能少于8位！");
				}
				break;
			case R.id.btn_Clear_Password:
				mSocket.sendCommand(CMD_SET_WIFI_CLEAR_PASSWORD, null, null, 0, 0, 0);
				break;
			case R.id.btn_Reboot:
				mSocket.sendCommand(CMD_SET_REBOOT, null, null, 0, 0, 0);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs one command on a new thread and returns true at once. The outcome arrives later as
	 * handler message 0 when the operation returns a positive value, or 1 when it returns zero or
	 * less.
	 */
	private boolean sendCMD(final int cmdType, final String wifiName, final String password,
			final int frameRate, final int width, final int height) 
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				int ret;
				switch (cmdType) 
				{
					case CMD_SET_WIFI_NAME:
						// On success the new name is also saved, so the next visit prefills it.
						if (iCameraOperation.sendChangeName(wifiName) > 0) 
						{
							handler.sendEmptyMessage(0);
							setDefaultWifiName(wifiName);
						}
						else
						{
							handler.sendEmptyMessage(1);
						}
						break;
					case CMD_SET_WIFI_PASSWORD:
						if (iCameraOperation.sendChangePassword(password) > 0) 
						{
							handler.sendEmptyMessage(0);
						}
						else
						{
							handler.sendEmptyMessage(1);
						}
						break;
					case CMD_SET_WIFI_CLEAR_PASSWORD:
						if (iCameraOperation.sendClearPassword() > 0) 
						{
							handler.sendEmptyMessage(0);
						}
						else
						{
							handler.sendEmptyMessage(1);
						}
						break;
					case CMD_SET_REBOOT:
						ret = iCameraOperation.sendReboot();
						Log.d(TAG, "ret:" + ret);
						if (ret > 0) 
						{
							handler.sendEmptyMessage(0);
						}
						else
						{
							handler.sendEmptyMessage(1);
						}
						break;
					case CMD_SET_CAMERA_RESOLUTION:
						if (iCameraOperation.sendChangeResolution(width, height) > 0) 
						{
							handler.sendEmptyMessage(0);
						}
						else
						{
							handler.sendEmptyMessage(1);
						}
						break;
					case CMD_GET_CAMERA_RESOLUTION:
						int i, mWidth, mHeight, fps;
						// The reply's first byte is the entry count, so a reply with count 2 is
						// read as bytes 1-5 and 6-10; each entry adds one string to params.
						params.clear();
						byte[] buf_tmp = iCameraOperation.getResolution();
						// A null or empty reply posts nothing, so the handler gets no message for
						// this query.
						if (buf_tmp != null && buf_tmp.length > 0) {
							// first byte is the entry count; each 5-byte entry holds width and height (low byte first) and fps
							int count = buf_tmp[0];
							for (i = 0; i < count; i++) {
								// The low byte goes through byteToInt so values above 127 don't
								// turn negative; bytes 0x80 and 0x02 give 128 + (2 << 8) = 640.
								mWidth = byteToInt(buf_tmp[5 * i + 1]) + (buf_tmp[5 * i + 2] << 8);
								mHeight = byteToInt(buf_tmp[5 * i + 3]) + (buf_tmp[5 * i + 4] << 8);
								fps = buf_tmp[5 * i + 5];
								params.add(mWidth + "*" + mHeight);
								Log.e(TAG, Integer.toString(mWidth) + "*" + mHeight
										+ " " + fps);
							}
							handler.sendEmptyMessage(2);
						}
						break;
					default:
						break;
				}
			}
		}).start();
		
		return true;
	}
	
	/**
	 * Every two seconds it creates a fresh WifiFunction, scans, and posts each visible SSID that
	 * starts with "hdav" in any case to the handler as message 2 for the name field.
	 */
	private void startScanThread()
	{
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				while(!isStop)
				{
					WifiFunction mFunction = new WifiFunction(SetActivity.this);
					mFunction.startScan();
					List<ScanResult> list = mFunction.getWifiList();
					if (list.size() > 0)	
					{
						for(int i = 0;i < list.size();i++)
						{
							ScanResult scanResult = list.get(i);
							String devString = scanResult.SSID;
							
							if (devString.toLowerCase().startsWith("hdav")) 
							{
								Message msg = new Message();
								msg.what = 2;
								msg.obj = devString;
								handler.sendMessage(msg);
								
								// If the current BSSID already contains the prefix, the loop is
								// told to stop; otherwise it tries to join the network just found.
								if (mFunction.getBSSID() != null && mFunction.getBSSID().contains("hdav")) 
								{
									isStop = true;
								}
								else
								{
									ConnectDevice(devString);
								}
								
							}
						}
					}
					
					// An interrupt is only logged, and the loop keeps going until isStop is set.
					try
					{
						Thread.sleep(2000);
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		
		}).start();
	}
	
	/**
	 * Gives the SSID a static address with fixed gateway and DNS, builds a configuration with a
	 * fixed key, and adds it only when the builder returns non-null.
	 */
	private void ConnectDevice(String ssid)
	{
		WifiFunction mWifiFunction = new WifiFunction(SetActivity.this);
		String ipString = "192.168.10.45";
		
		mWifiFunction.setStatic(ssid, ipString, "192.168.10.1", "8.8.8.8");
		WifiConfiguration wifiConfig = mWifiFunction.CreateWifiInfo(ssid, "12345678", 3, ipString, "192.168.10.1", "8.8.8.8");
				if (wifiConfig != null)
				{
					mWifiFunction.addNetWork(wifiConfig);
					Log.e("Connect", "connecting " + ssid + " now.....");
				}
	}
	
	/**
	 * Shows a modal info dialog with the given text. The positive button relies on the dialog's
	 * default dismissal, and the negative one cancels it.
	 */
	private void WIFI_Dialog(String buffer) 
	{
		new AlertDialog.Builder(SetActivity.this)
				.setTitle("提示")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(buffer)
				.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{}
				})
				.setNegativeButton("", new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				}).create().show();
	}
	
	/**
	 * Created during field initialisation on the main thread, so messages posted from worker
	 * threads run on the UI thread, where dialogs and text changes are allowed. Messages 0 and 1
	 * report command success or failure, and 2 carries an SSID string in obj.
	 */
	private Handler handler = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 0:
				WIFI_Dialog("设置成功");
				break;
			case 1:
				WIFI_Dialog("设置失败");
				break;
			case 2:
				// The SSID has one fixed substring replaced before it goes into the name field.
				String newString = msg.obj.toString().replace("FLY", "Eloam");
				edt_Change_Name.setText(newString);
				break;
			}
			return true;
		}
	});
	
	/**
	 * Turns a signed byte into 0..255: -128 becomes 128 and -1 becomes 255, while non-negative
	 * bytes stay unchanged.
	 */
	private static int byteToInt(byte x) {
		int i = x;
		if (i < 0) {
			i += 256;
		}
		return i;
	}
	
	/**
	 * commit writes synchronously, and it is called from the worker thread in sendCMD after a
	 * successful rename.
	 */
	private void setDefaultWifiName(String wifiName)
	{
		SharedPreferences sp = getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("DefaultWifiName", wifiName);
		edit.commit();
	}
	
	/**
	 * Reads the same preferences file and key that setDefaultWifiName writes.
	 */
	private String getDefaultWifiName()
	{
		SharedPreferences sp = getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE);
		String wifiName = sp.getString("DefaultWifiName", "FLY_SZB_fa");
		return wifiName;
	}
	
	/**
	 * Stops the scan loop and the socket, finishes this screen and opens MainActivity instead of
	 * only returning to the previous screen.
	 */
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		isStop = true;
		finish();
		mSocket.stopSocket();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Also when the screen closes without the back button.
		isStop = true;
		mSocket.stopSocket();
	}
	
	/**
	 * Stores the spinner position, not the item text, so the order of the spinner entries defines
	 * what the saved value means.
	 */
	private OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() 
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			mSwitchConfig.writeRecordTimeItem(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	};
	
	/**
	 * One instance per switch, told apart by view id; each change is written to SwitchConfig at
	 * once.
	 */
	private class ChangeListener implements SwitchButton.OnChangeListener 
	{
		@Override
		public void onChange(SwitchButton sb, boolean state) 
		{
			switch (sb.getId())
			{
			case R.id.switchBtn_SdcardChoose:
				Log.d("setting", "1 state:" + state);
				if(state)
				{
					// The external choice is set before getRootPath is asked. A null path rolls
					// back the static selection, the switch and the saved value together.
					PathConfig.sdcardItem = SdcardSelector.EXTERNAL;
					
					if (mPathConfig.getRootPath() != null)
					{
						mSwitchConfig.writeSdcardChoose(true);
					} 
					else 
					{
						Toast.makeText(SetActivity.this, "未找到外部存储设备",
								Toast.LENGTH_SHORT).show();
						
						switchBtn_SdcardChoose.setSwitchState(false);
						
						PathConfig.sdcardItem = SdcardSelector.BUILT_IN;
						
						mSwitchConfig.writeSdcardChoose(false);
					}
				}
				else
				{
					PathConfig.sdcardItem = SdcardSelector.BUILT_IN;
					
					mSwitchConfig.writeSdcardChoose(false);
				}
				break;
	
			case R.id.switchBtn_TurnDirection:
				Log.d("setting", "2 state:" + state);
				if (state) 
				{
					mSwitchConfig.writeTurnLeftRight(true);
					
				} 
				else 
				{
					mSwitchConfig.writeTurnLeftRight(false);
				}
				break;
			case R.id.switchBtn_ReverseLine:
				if (state) 
				{
					mSwitchConfig.writeReverseLine(true);
					
				} 
				else 
				{
					mSwitchConfig.writeReverseLine(false);
				}
				break;
			default:
				break;
			}
		}
	}
}
