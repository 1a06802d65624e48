/*
 * Holds two intent action strings, one to connect a device and one to disconnect it.
 */
package com.tallator.network;

public class Receiver {
	public static final String ACTION_CONNECT_DEVICE = "com.myservice.send.ACTION_CONNECT_DEVICE";
	public static final String ACTION_DISCONNECT_DEVICE = "com.myservice.send.ACTION_DISCONNECT_DEVICE";
}
