/*
 * Reacts to each connectivity broadcast by checking whether Wi-Fi is enabled, then starts the SMS
 * service or refreshes its notification, and finally notifies in-process listeners with a local
 * WIFI_CHANGE broadcast.
 */
package com.lannenia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lannenia.services.SmsService;
import com.lannenia.utils.Logging;

public class WifiWatcher extends BroadcastReceiver {
	public static final String WIFI_CHANGE = "WIFI_CHANGE";
	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 if (wifiManager.isWifiEnabled()) {
			Logging.Log("WIFI is enabled");
			SmsService.StartSmsService(context);
		 } else {
			 Logging.Log("WIFI is disabled");
			 // UpdateNotification also issues a start request, so both branches reach
			 // onStartCommand, which rebuilds the notification from the current address.
			 SmsService.UpdateNotification(context);
		 }
		// This value equals SmsService.WIFI_CHANGE, the action MainActivity listens for to refresh
		// its status text.
		Intent i = new Intent(WIFI_CHANGE);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
}
