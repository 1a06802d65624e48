/*
 * Wraps WifiManager for the camera network: scan results, the current connection, building and
 * adding a network configuration, and a background connect thread. startConnThread creates the
 * thread, notifyConnThread wakes it for one connect attempt, and stopThread ends it. Before each
 * attempt the thread reads MyService.isNeedConnect, and it sets MyService.isAutoConnecting while
 * the attempt runs. Requests and the stop flag are handed over under connLock.
 */
package com.tallator.network;

import android.content.Context;
import android.net.InetAddresses;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.tallator.activity.MyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans for, joins and reports the camera's Wi-Fi network through WifiManager.
 */
public class WifiFunction {
	private static final String TAG = "WifiFunction";

	private Context context;
	private WifiManager mWifiManager;
	private Thread connThread = null;
	private boolean isStopThread = false;
	/**
	 * notifyConnThread sets this under connLock and the thread clears it. A request made while the
	 * thread is busy, or not yet waiting, is therefore remembered rather than lost.
	 */
	private boolean isConnRequested = false;
	private final Object connLock = new Object();

	public WifiFunction(Context context) {
		this.context = context;
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		List<ScanResult> list = mWifiManager.getScanResults();
		return list != null ? list : new ArrayList<ScanResult>();
	}

	public String getBSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info != null ? info.getBSSID() : null;
	}

	/* 当前连接的 SSID，未连接时为 null */
	public String getCurrSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		// A network id of -1 means no network is joined, so a non-null WifiInfo alone does not
		// prove a connection.
		if (info == null || info.getNetworkId() == -1) {
			return null;
		}
		return info.getSSID();
	}

	/**
	 * type 1: open, 2: WEP, 3: WPA with the password. The fixed address, gateway and DNS become
	 * the network's static IP settings.
	 */
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int type, String ip,
			String gateway, String dns) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration reads an SSID or key wrapped in double quotes as plain text; without
		// the quotes it is taken as hex digits.
		config.SSID = "\"" + ssid + "\"";
		switch (type) {
		case 1:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case 2:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			break;
		case 3:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + password + "\"";
			break;
		// Any type other than 1 to 3 returns null before the IP strings are parsed.
		default:
			return null;
		}
		// parseNumericAddress accepts only literal addresses and throws IllegalArgumentException
		// otherwise. The prefix length of 24 gives a netmask of 255.255.255.0.
		StaticIpConfiguration staticIp = new StaticIpConfiguration.Builder()
				.setIpAddress(new LinkAddress(InetAddresses.parseNumericAddress(ip), 24))
				.setGateway(InetAddresses.parseNumericAddress(gateway))
				.setDnsServers(Collections.singletonList(InetAddresses.parseNumericAddress(dns)))
				.build();
		config.setIpConfiguration(new IpConfiguration.Builder().setStaticIpConfiguration(staticIp).build());
		return config;
	}

	@SuppressWarnings("deprecation")
	public void setStatic(String ssid, String ip, String gateway, String dns) {
		Log.d(TAG, "static ip for " + ssid + ": " + ip);
		Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP, "1");
		Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_IP, ip);
		Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_GATEWAY, gateway);
		Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_DNS1, dns);
	}

	public void addNetWork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		// The id returned by addNetwork is enabled at once, and true asks WifiManager to connect
		// to it.
		mWifiManager.enableNetwork(netId, true);
	}

	/**
	 * One thread that sleeps until notifyConnThread, then joins the camera's saved network while
	 * MyService.isNeedConnect holds.
	 */
	public void startConnThread() {
		// While a thread is alive it is kept, so a second call does not start another one.
		if (connThread != null && connThread.isAlive()) {
			return;
		}
		isStopThread = false;
		connThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!isStopThread) {
					synchronized (connLock) {
						try {
							// Both flags are checked again after every wake-up. This guards
							// against spurious wakeups and lets stopThread end the wait.
							while (!isConnRequested && !isStopThread) {
								connLock.wait();
							}
						} catch (InterruptedException e) {
							// An interrupt ends the thread without a connect attempt.
							return;
						}
						isConnRequested = false;
					}
					// The connect runs outside connLock, so notifyConnThread does not wait for a
					// connect in progress. Because isNeedConnect is checked here, a wake-up after
					// a disconnect request does nothing.
					if (!isStopThread && MyService.isNeedConnect) {
						MyService.isAutoConnecting = true;
						connectSavedDevice();
						MyService.isAutoConnecting = false;
					}
				}
			}
		});
		connThread.start();
	}

	public void notifyConnThread() {
		synchronized (connLock) {
			isConnRequested = true;
			connLock.notify();
		}
	}

	public void stopThread() {
		isStopThread = true;
		notifyConnThread();
	}

	private void connectSavedDevice() {
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		if (list == null) {
			return;
		}
		for (WifiConfiguration config : list) {
			// Quotes are stripped and the name lowercased, so the saved network matches its prefix
			// in any letter case. Only the first match in the configured list is enabled.
			if (config.SSID != null && config.SSID.replace("\"", "").toLowerCase().startsWith("hdav")) {
				Log.e(TAG, "connecting " + config.SSID);
				mWifiManager.enableNetwork(config.networkId, true);
				return;
			}
		}
	}
}
