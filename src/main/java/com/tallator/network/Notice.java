/*
 * Keeps an ongoing status notification, id 10, whose custom layout names the connected Wi-Fi
 * network; tapping it opens MainActivity. showNotification builds the notification and its
 * RemoteViews and marks it as shown. updateNotice reuses both objects, and closeNotification
 * cancels the notification. Wi-Fi state comes from the system managers and from WifiFunction.
 */
package com.tallator.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.lx.hdav.main.R;
import com.tallator.activity.MainActivity;

public class Notice {

	private Context context;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private final String TAG = "Notice";

	private WifiManager mWifiManager;
	private ConnectivityManager mConnectivityManager;
	private WifiFunction mWifiFunction;
	
	private boolean is_notification_show = false;
	
	private RemoteViews rvs;

	public Notice(Context context) {
		this.context = context;
		mWifiFunction = new WifiFunction(context);
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
	public void showNotification() {
		String tickerText = "WiFi Camera";
		long when = System.currentTimeMillis();
		mNotification = new Notification(R.drawable.notice_icon, tickerText, when);
		// FLAG_ONGOING_EVENT keeps the notification from being cleared along with other
		// notifications.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;

		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP reuses
		// MainActivity if it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		mNotification.contentIntent = pendingIntent;
		NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
		rvs = new RemoteViews(context.getPackageName(), R.layout.notification);
		// The test covers whichever network is active, but the label then shows the SSID that
		// WifiManager reports. Android returns that SSID in double quotes when it is valid text.
		if (netInfo != null && netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {

			WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
			String mWifiSSID = wifiinfo.getSSID();
			rvs.setTextViewText(R.id.notification_top_textview, "Device:" + mWifiSSID);
		} else {
			rvs.setTextViewText(R.id.notification_top_textview, "Not connected devices, try again!");
		}

		rvs.setImageViewResource(R.id.notification_top_icon, R.drawable.notice_icon);
		mNotification.contentView = rvs;

		// Every notify and cancel here uses id 10, so each call replaces or removes this one
		// notification.
		mNotificationManager.notify(10, mNotification);
		is_notification_show = true;
	}

	// Cancel the notification
	public void closeNotification() {
		if (mNotification != null && mNotificationManager != null) {
			Log.d(TAG, "close notification");
			mNotificationManager.cancel(10);
			is_notification_show = false;
		}
	}

	@SuppressWarnings("deprecation")
	public void updateNotice(boolean updated) {
		// Does nothing until showNotification has set rvs and mNotification. After that, a false
		// updated or a null SSID shows the not-connected text. Cancelling before notifying posts
		// the notification again with its new ticker text.
		if(!is_notification_show)
		return;
		String ssid = mWifiFunction.getCurrSSID();
		if (ssid != null && updated) {
			rvs.setTextViewText(R.id.notification_top_textview, "Device:" + mWifiFunction.getCurrSSID());
			mNotificationManager.cancel(10);
			mNotification.tickerText = mWifiFunction.getCurrSSID();
			mNotificationManager.notify(10, mNotification);
		} else {
			rvs.setTextViewText(R.id.notification_top_textview, "Not connected devices!");
			mNotificationManager.cancel(10);
			mNotification.tickerText = "Not connected devices!";
			mNotificationManager.notify(10, mNotification);
		}
	}
}
