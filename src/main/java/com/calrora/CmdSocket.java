/*
 * Sends short text commands over UDP to a camera host and reports each outcome to a Handler. The
 * constructor opens one socket and resolves the host, which comes from the camera.ip system
 * property or a built-in default. sendCommand runs each request on a new thread, which calls
 * senddata and posts message 0 when a reply arrives or 1 when none does. A successful name change
 * is also saved to SharedPreferences, and stopSocket closes the one socket that every call shares.
 */
package com.calrora;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class CmdSocket {
	private DatagramSocket udpsocket=null;
	private InetAddress inetAddress = null;
	private Handler handler;
	/**
	 * Sized to hold exactly the fourteen characters of the clear-password command.
	 */
	private byte[] cmdBuffer = new byte[14];
	private Context context;
	public CmdSocket(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
		socketinit();
	}
	
	//发送指令
	public void sendCommand(final int cmdType,final String wifiName,final String password,int frameRate,int width,int height){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each command thread builds its own text.
				String cmdString;
				switch(cmdType){
				//修改wifi名称
				case 1:
					cmdString = "APNAME="+wifiName;
					if(senddata(cmdString.getBytes())>0){
						handler.sendEmptyMessage(0); 
						// Stored only after the device replied, so the saved name tracks the last
						// accepted change.
						setDefaultWifiName(wifiName);
					}else{
						handler.sendEmptyMessage(1); 
					}
					break;
				//修改密码
				case 2:
					cmdString = "APPASS="+password;
					if(senddata(cmdString.getBytes())>0){
						handler.sendEmptyMessage(0); 
					}else{
						handler.sendEmptyMessage(1); 
					}
					break;
				//清除密码
				case 3:
					// Spells ClearPass followed by five underscores, which fills all fourteen
					// bytes.
					cmdBuffer[ 0] = 'C';
					cmdBuffer[ 1] = 'l';
					cmdBuffer[ 2] = 'e';
					cmdBuffer[ 3] = 'a';
					cmdBuffer[ 4] = 'r';
					cmdBuffer[ 5] = 'P';
					cmdBuffer[ 6] = 'a';
					cmdBuffer[ 7] = 's';
					cmdBuffer[ 8] = 's';
					cmdBuffer[ 9] = '_';
					cmdBuffer[10] = '_';
					cmdBuffer[11] = '_';
					cmdBuffer[12] = '_';
					cmdBuffer[13] = '_';
					if(senddata(cmdBuffer)>0){
						handler.sendEmptyMessage(0); 
					}else{
						handler.sendEmptyMessage(1); 
					}
					break;
				//重启服务器
				case 4:
					cmdString = "RestartServer_";
					if(senddata(cmdString.getBytes())>0){
						handler.sendEmptyMessage(0); 
					}else{
						handler.sendEmptyMessage(1); 
					}
					break;
					default:	break;
				}
			}
		}).start();
	}
	private void socketinit() {
		try {
			udpsocket = new DatagramSocket();
			Log.e("" , " Socket 创建成功！");
		} catch (SocketException e) {
			Log.e("" , " Socket 创建失败！");
			e.printStackTrace();
		}
		try {
			inetAddress = InetAddress.getByName(System.getProperty("camera.ip", "192.168.10.123"));
			Log.e("" , "Inetaddress 创建成功！");
		} catch (UnknownHostException e) {
			Log.e("" , "Inetaddress 创建失败！");
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 only if a reply of any content arrives within 500 ms of sending to port 50000. A
	 * timeout raises SocketTimeoutException, which is an IOException, so the method then returns
	 * 0; the reply itself is only logged.
	 */
	public int senddata(byte[] buffer){
		int success = 0;
		try {
			DatagramPacket sendpacket = new DatagramPacket(buffer, buffer.length,
					inetAddress, 50000);
			udpsocket.send(sendpacket);
			byte[] recvBuf = new byte[1024];
		    DatagramPacket getPacket = new DatagramPacket(recvBuf, recvBuf.length);
		    // Set before receive, so it governs this wait and stays on the socket for later calls.
		    udpsocket.setSoTimeout(500); 
			udpsocket.receive(getPacket);  
		    String backMessage = new String(recvBuf, 0, getPacket.getLength());  
		    Log.e("",backMessage);
			success = 1 ;
		} catch (IOException e) {
			Log.e("","connect failed!");
			success = 0;
		}
		return success;
	}
	public void stopSocket(){
		if(udpsocket!=null){
			udpsocket.close();
		}
	}
	//设置最近修改的wifi名字
	private void setDefaultWifiName(String wifiName){
		SharedPreferences sp = context.getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("DefaultWifiName", wifiName);
		edit.commit();
	}
}
