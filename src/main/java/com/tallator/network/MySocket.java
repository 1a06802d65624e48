/*
 * Exchanges small UDP datagrams with the camera host on port 50000; the host comes from the
 * camera.ip system property or a default. createSocket must run first, because it creates the
 * socket once and resolves the host. sendGetKeyCmd sends a numbered request, and getRecBytes waits
 * for one reply.
 */
package com.tallator.network;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MySocket {

	private DatagramSocket mSocket;

	private int cmdSendIndex = 0;
	private static final int SERVER_PORT = 50000;
	private static final String SERVER_IP = System.getProperty("camera.ip", "192.168.10.123");
	private static final int CMD_GET_FUNCKEY_VALUE = 0x80;
	private InetAddress mInetaddress = null;

	public boolean createSocket() {
		try {
			if (mSocket == null) {
				mSocket = new DatagramSocket();
			}
			// This 30 ms timeout lasts only until getRecBytes sets 1000 ms, which then stays on
			// the socket.
			mSocket.setSoTimeout(30);

			Log.e("", "senddata socket create success!");
			mInetaddress = InetAddress.getByName(SERVER_IP);
			Log.e("", "Inetaddress create success!");
			return true;
		} catch (SocketException e) {
			Log.e("", "senddata socket create failed!");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void sendBytes(byte[] buf,int len) {
		try {
			DatagramPacket sendpacket = new DatagramPacket(buf, len, mInetaddress,
					SERVER_PORT);
			if(mSocket!=null)
			mSocket.send(sendpacket);
		} catch (IOException e) {
			Log.e("MyServer", "send ioexception");
		}
	}

	public void sendGetKeyCmd() {
		byte[] sbuf = new byte[32];
		// The counter is incremented before use, so the first request carries 1. Bytes 6 to 9 hold
		// it low byte first: 258 gives 2, 1, 0, 0.
		cmdSendIndex++;
		sbuf[0] = 'S';
		sbuf[1] = 'E';
		sbuf[2] = 'T';
		sbuf[3] = 'C';
		sbuf[4] = 'M';
		sbuf[5] = 'D';
		sbuf[6] = (byte) (cmdSendIndex & 0x000000ff);
		sbuf[7] = (byte) ((cmdSendIndex >> 8) & 0x000000ff);
		sbuf[8] = (byte) ((cmdSendIndex >> 16) & 0x000000ff);
		sbuf[9] = (byte) ((cmdSendIndex >> 24) & 0x000000ff);
		sbuf[10] = (byte) CMD_GET_FUNCKEY_VALUE;
		sbuf[11] = 0;
		sbuf[12] = 0;
		sbuf[13] = 0;
		// Only the first 14 bytes are sent: the six letters, the counter, the command byte and
		// three zeros.
		sendBytes(sbuf,14);
	}

	public byte[] getRecBytes() {
		byte[] recvBuf = new byte[32];
		DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
		try {
			mSocket.setSoTimeout(1000);
			if (packet.getLength() > 0) {
				mSocket.receive(packet);
				// Returns the whole 32-byte backing array, whatever the reply's length; a timeout
				// or other error yields null.
				return packet.getData();
			}

		} catch (SocketException e) {
			Log.e("MySocket", "se ex");
		} catch (IOException e) {
			Log.e("MySocket", "io ex");
		}
		return null;
	}
	
	public void close(){
		if (mSocket != null) {
			mSocket.close();
		}
	}

}
