/*
 * Lets the user rename a camera device's Wi-Fi network, change or clear its password, reboot it,
 * open a command thread, and read or set its capture resolution. One click listener checks the
 * input and calls sendCMD. sendCMD runs the matching ICameraOperation call on a new thread and
 * posts the outcome to the handler. On the UI thread, the handler shows a result dialog or fills
 * the resolution spinner. The last successfully sent Wi-Fi name and the last chosen spinner index
 * are kept in shared preferences and restored into the name field and spinner.
 */
package com.tallator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.lx.hdav.main.R;
import com.calrora.ICameraOperation;

import java.util.ArrayList;

/**
 * Screen is fullscreen and kept awake. It also re-lays out the two settings panels in proportion
 * to the display size.
 */
public class SettingActivity extends Activity {
	
	ImageView ImgView = null;
	private ImageView back = null;
	private Button button_name= null ;
	private Button button_password= null ;
	private Button button_resolution= null ;
	private Button button_clear_password= null ;
	private Button button_add_password= null ;
	private Button button_open_uart= null ;
	private Button button_restart= null ;
	
	private EditText text_name;
	private EditText text_password;
	private EditText text_frame;
	
    private Spinner spin_Resolution;
    private Button btn_GetResolution;
    
    private LinearLayout toy_name_layout= null ;
	private LinearLayout toy_password_layout= null ;
	
	
	/**
	 * Display size in pixels, read in onCreate. All proportional layout math in init and
	 * Capture_WifiName is based on these.
	 */
	private int Width = 0;
	private int Height = 0;
	
	private String Tag = "Setting";
	
	private ICameraOperation iCameraOperation;
	
	private static final int CMD_SET_WIFI_NAME = 1;
	private static final int CMD_SET_WIFI_PASSWORD = 2;
	private static final int CMD_SET_WIFI_CLEAR_PASSWORD = 3;
	private static final int CMD_SET_REBOOT = 4;
	private static final int CMD_SET_CAMERA_RESOLUTION = 8;
	private static final int CMD_GET_CAMERA_RESOLUTION = 9;
	/**
	 * Holds the "width*height" strings shown in the spinner. The handler replaces it with each
	 * list the worker thread delivers.
	 */
	private ArrayList<String> params = new ArrayList<String>();
	/**
	 * Spinner position last applied. It is saved to preferences when a resolution is sent.
	 */
	private int resSelectedItem=0;
	private ArrayAdapter<String> mAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set screen always light
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//set screen full
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.setting);
		
		//get screen width and height
		// Width and Height must be set before init(), which uses them for the layout margins.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		
		// The socket is opened here and in onRestart, and closed in onStop.
		iCameraOperation=new ICameraOperation(this);
		iCameraOperation.iCameraInitSocket();//初始化Socket
		init();
	}
	
	
	private void init(){
		ImgView = (ImageView)findViewById(R.id.settings_lisound_bg);

		back = (ImageView)findViewById(R.id.setting_lisound_back);
		back.setOnClickListener(new ClickListener());
		
		text_name= (EditText)findViewById(R.id.setting_text_nameid);
		text_name.setText(getDefaultWifiName());
		
		
		button_name= (Button)findViewById(R.id.setting_button_nameid);
		button_name.setOnClickListener(new ClickListener());
		
		text_password= (EditText)findViewById(R.id.setting_text_passwordid);
		
		button_password= (Button)findViewById(R.id.setting_button_passwordid);
		button_password.setOnClickListener(new ClickListener());
		
		text_frame= (EditText)findViewById(R.id.setting_text_frameid);
		
		spin_Resolution = (Spinner)findViewById(R.id.spin_Resolution);
		
		btn_GetResolution = (Button)findViewById(R.id.btn_GetResolution);
		btn_GetResolution.setOnClickListener(new ClickListener());
		
		button_resolution= (Button)findViewById(R.id.setting_button_resolutionid);
		button_resolution.setOnClickListener(new ClickListener());
		
		
		button_clear_password= (Button)findViewById(R.id.setting_button_clear_passwordid);
		button_clear_password.setOnClickListener(new ClickListener());
		
		button_add_password= (Button)findViewById(R.id.setting_button_add_passwordid);
		button_add_password.setOnClickListener(new ClickListener());
		
		button_open_uart= (Button)findViewById(R.id.setting_button_open_uartid);
		button_open_uart.setOnClickListener(new ClickListener());
		
		button_restart= (Button)findViewById(R.id.setting_button_restartid);
		button_restart.setOnClickListener(new ClickListener());
		
		
		toy_name_layout = (LinearLayout)findViewById(R.id.setting_toy_linearlayout_left);
		toy_password_layout = (LinearLayout)findViewById(R.id.toy_password_layout);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		// Scales design margins from a 895x598 reference to the real screen. For example, on
		// 1920x1080 the top margin is 1080*220/598 = 397 and the left margin is 1920*95/895 = 203,
		// with integer division truncating.
		lp.topMargin = Height * 220 / 598;
		Log.e(Tag,"top=="+lp.topMargin);
		lp.leftMargin = Width * 95 / 895;
		lp.addRule(RelativeLayout.LEFT_OF, R.id.setting_lisound_btnBlank);

		toy_name_layout.setLayoutParams(lp);
	
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp1.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp1.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp1.topMargin = Height * 220 / 598;
		Log.e(Tag,"top=="+lp1.topMargin);
		// Mirrors the left panel. On a 1920-wide screen this gives 1920*90/895 = 193 px, placed to
		// the right of the blank spacer.
		lp1.rightMargin = Width * 90 / 895;
		lp1.addRule(RelativeLayout.RIGHT_OF, R.id.setting_lisound_btnBlank);
		
	
		toy_password_layout.setLayoutParams(lp1);
		
	}
       
	

	/**
	 * Starts a new thread for every call and returns true at once, whatever the device answers.
	 * The real result arrives later as handler message 0 (success), 1 (failure) or 2 (resolution
	 * list). A device call counts as successful only when it returns a value above zero. frameRate
	 * is not forwarded by any branch.
	 */
	private boolean sendCMD(final int cmdType,final String wifiName,final String password,final int frameRate,final int width,final int height){
		new Thread(new Runnable() {
			public void run() {
				switch(cmdType){
				case CMD_SET_WIFI_NAME:
					if(iCameraOperation.sendChangeName(wifiName)>0){
						handler.sendEmptyMessage(0);
						// The name is stored only after the device accepts it. That stored name is
						// what init later puts in the name field.
						setDefaultWifiName(wifiName);
					}else{
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_WIFI_PASSWORD:
					if(iCameraOperation.sendChangePassword(password)>0){
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_WIFI_CLEAR_PASSWORD:
					if(iCameraOperation.sendClearPassword()>0){
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_REBOOT:
					if(iCameraOperation.sendReboot()>0){
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_CAMERA_RESOLUTION:
					if(iCameraOperation.sendChangeResolution(width,height)>0){
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_GET_CAMERA_RESOLUTION:
					// Each request fills its own list; only the UI thread puts it into params.
					ArrayList<String> list = new ArrayList<String>();
					byte[] buf_tmp=iCameraOperation.getResolution();
					// layout: count byte, then per entry 2 bytes width, 2 bytes height (little endian), 1 byte fps
					if(buf_tmp!=null&&buf_tmp.length>0){
						// The count byte caps the loop, and the length check stops early on a
						// short buffer. With count 2, a 6-byte buffer yields only one entry. A
						// negative count yields an empty list, which is still sent.
						int count=buf_tmp[0];
						for(int i=0;i<count&&5*i+5<buf_tmp.length;i++){
						 int mWidth=0;
						 int mHeight=0;
						 int fps=0;
						 // The low byte goes through byteToInt so values 128–255 are not read as
						 // negative. For bytes 0x80,0x02 the width is 128 + (2<<8) = 640. For
						 // 0xE0,0x01 the height is 224 + 256 = 480.
						 mWidth=byteToInt(buf_tmp[5*i+1])+(buf_tmp[5*i+2]<<8);
						 mHeight=byteToInt(buf_tmp[5*i+3])+(buf_tmp[5*i+4]<<8);
						 fps=buf_tmp[5*i+5];
						 list.add(mWidth+"*"+mHeight);
						 Log.e(Tag,Integer.toString(mWidth)+"*"+mHeight+" "+fps);
						}
						handler.obtainMessage(2, list).sendToTarget();
					}
					break;
				}
			}
		}).start();
		return true;
	}
	/**
	 * Converts a signed Java byte to its unsigned value: -1 gives 255, -128 gives 128, and 0..127
	 * are unchanged.
	 */
	private static int byteToInt(byte x) {
	   int i = x;
	   if(i < 0)
	    return i+256;
	   return i;
	 }
	/**
	 * Built with the no-looper Handler constructor while the activity is being created, so it
	 * binds to the creating thread's looper. Messages from the worker threads are therefore
	 * handled on the UI thread, where dialogs and the spinner can be touched.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
        public boolean handleMessage(Message msg) {
			switch(msg.what){
			 case 0:
				 WIFI_Dialog("设置成功");
				 break;
			 case 1:
				 WIFI_Dialog("设置失败");
				 break;	 
			 case 2:
				 // The worker thread never touches the list after sending it, so the UI thread can
				 // adopt it directly as the adapter's data.
				 params = (ArrayList<String>) msg.obj;
				 mAdapter = new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_spinner_item, params);
				//设置下拉列表的风格 
				mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				//将adapter 添加到spinner中
				spin_Resolution.setAdapter(mAdapter);
				// The saved index is reapplied here because the list only exists once the worker
				// has filled it.
				int index = getDefaultResolution();
				spin_Resolution.setSelection(index);
				break;
			}
			return true;
		}
	});
    /**
     * Shows a one-message info dialog. The positive button's empty handler is enough, because
     * AlertDialog dismisses itself on any button click. The negative button has an empty label.
     */
    private void WIFI_Dialog(String buffer){
		new AlertDialog.Builder( this )
			.setTitle( "提示" )
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(buffer)
			.setPositiveButton ( "确定"  , new DialogInterface.OnClickListener(){
					public void onClick (DialogInterface dialog, int which) {}
				}
			)
			.setNegativeButton ( ""  , new DialogInterface.OnClickListener(){
					public void onClick (DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}
			)        
		.create().show();
	}
	
	/**
	 * Re-adds imgview to layout in the right-most eighth of the screen, at full height, using an
	 * 800x480 reference. On a 1600x960 screen it is 200 px wide and starts at x = 1400.
	 */
	public void Capture_WifiName(RelativeLayout layout,ImageView imgview)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		lp.width = Width*100/800;
		lp.height = Height*480/480;
		int start_x = Width*700/800;
		int start_y = Height*0/480;
		lp.setMargins(start_x, start_y, 0, 0);
		// The view is removed first because addView rejects a child that already has a parent.
		layout.removeView(imgview);
		layout.addView(imgview, lp);
				
	}
	
	private class ClickListener implements View.OnClickListener{
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.setting_lisound_back:
	
				SettingActivity.this.finish();
				StartIntent(SettingActivity.this, MainActivity.class);
				break;
				
			case R.id.setting_button_nameid:
				String wifiName=text_name.getText().toString();
				// Only an empty name is rejected here. Any non-empty text is sent as is.
				if(wifiName.length()>0){
					sendCMD(CMD_SET_WIFI_NAME,wifiName,null,0,0,0);
				}else{
					WIFI_Dialog("设置名称不能为空！");
				}
				
				break;
			case R.id.setting_button_passwordid:
				String password=text_password.getText().toString();
				// Rejects passwords shorter than 8 characters before anything reaches the device.
				if(password.length()>=8){
					sendCMD(CMD_SET_WIFI_PASSWORD,null,password,0,0,0);
				}else{
					WIFI_Dialog("密码不能少于8位！");
				}
				
				break;
			case R.id.setting_button_resolutionid:
				resSelectedItem=spin_Resolution.getSelectedItemPosition();//选中项位置
				Object resItem=spin_Resolution.getItemAtPosition(resSelectedItem);
				if(resItem==null){
					WIFI_Dialog("错误的分辨率或者帧率！");
					break;
				}
				String resStr=resItem.toString();
				int index=resStr.indexOf("*");
				// Spinner entries come from the worker as "width*height". For "640*480", "*" is at
				// index 3, giving width 640 and height 480.
				int width=Integer.parseInt(resStr.substring(0,index));
				int height=Integer.parseInt(resStr.substring(index+1,resStr.length()));
				Log.e(Tag,resSelectedItem+"  "+width+" "+height);
				if(text_frame.length()>0){
				int frameRate=Integer.parseInt(text_frame.getText().toString());
				sendCMD(CMD_SET_CAMERA_RESOLUTION,null,null,frameRate,width,height);
				// The index is saved as soon as the request is started, without waiting for the
				// device's reply.
				setDefaultResolution(resSelectedItem);
				}else{
					WIFI_Dialog("错误的分辨率或者帧率！");
				}
				break;
			case R.id.btn_GetResolution:
				Log.e(Tag,"btn_GetResolution");
				sendCMD(CMD_GET_CAMERA_RESOLUTION,null,null,0,0,0);
				 // This applies the saved index to whatever adapter the spinner already has. The
				 // new list arrives later through the handler.
				 int item=getDefaultResolution();
				 spin_Resolution.setSelection(item);
				break;	
			case R.id.setting_button_clear_passwordid:
				sendCMD(CMD_SET_WIFI_CLEAR_PASSWORD,null,null,0,0,0);
				break;
			case R.id.setting_button_restartid:
				sendCMD(CMD_SET_REBOOT,null,null,0,0,0);
				break;
			case R.id.setting_button_open_uartid:
				// Calls startCmdThread directly on the UI thread instead of going through sendCMD,
				// so no result dialog follows.
				iCameraOperation.startCmdThread();
				break;
			}
		}
    }
   
	/**
	 * Ends this screen and opens cls, starting a new instance of that activity.
	 */
	private void StartIntent(Context packageContext,Class<?> cls)
	{
    	finish(); 
		Intent itda = new Intent(packageContext,cls);  
		startActivity(itda); 
		
	}

    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
    		// Navigates to MainActivity and then still passes the key to the default handling.
    		StartIntent(SettingActivity.this, MainActivity.class);
    		}
		return super.onKeyDown(keyCode, event);
    	}
	protected void onStop(){
		super.onStop();
		// Guarded because onStop can, in principle, run without onCreate having assigned the
		// field.
		if(iCameraOperation!=null)
		iCameraOperation.stopCmdSocket();
	}
	protected void onRestart(){
		super.onRestart();
		iCameraOperation.iCameraInitSocket();
	}

	/**
	 * Stores only the spinner position, not the resolution values. If the next list from the
	 * device is ordered differently, the same index selects a different entry.
	 */
	private void setDefaultResolution(int index){
		SharedPreferences sp = getSharedPreferences("DefaultResolution",	
		Context.MODE_PRIVATE ); 
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt( "DefaultResolution", index ); 
		edit.commit();
	}
	private int getDefaultResolution(){
		SharedPreferences sp = getSharedPreferences("DefaultResolution",	
		Context.MODE_PRIVATE );
		// Falls back to 0, the first spinner entry, when nothing has been saved yet.
		int index = sp.getInt( "DefaultResolution", 0 );
		return index;
	}
	
	private void setDefaultWifiName(String wifiName){
		SharedPreferences sp = getSharedPreferences("DefaultWifiName",	
		Context.MODE_PRIVATE );
		SharedPreferences.Editor edit = sp.edit();
		edit.putString( "DefaultWifiName", wifiName ); 
		edit.commit();
	}
	private String getDefaultWifiName(){
		SharedPreferences sp = getSharedPreferences("DefaultWifiName",	
		Context.MODE_PRIVATE );
		// Used until a name has been saved by a successful rename.
		String wifiName = sp.getString( "DefaultWifiName", "FLY_SZB_fa");
		return wifiName;
	}
	
	
	
}
