/*
 * Keeps the SMS HTTP server alive as a started, sticky foreground service. onCreate registers
 * receivers for connectivity changes and for the SMS_SENT broadcast. Each start request starts the
 * HTTP server if none is running and re-posts the foreground notification, which shows the address
 * from Connection or a warning when there is none. Static helpers let activities and receivers
 * start, stop and refresh the service, and onDestroy unregisters both receivers and stops the
 * server.
 */
package com.lannenia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lannenia.receivers.SMSReceiver;
import com.lannenia.receivers.WifiWatcher;
import com.lannenia.sms.MainActivity;
import com.lannenia.sms.R;
import com.lannenia.utils.Connection;
import com.lannenia.utils.Logging;

public class SmsService extends Service {

    /**
     * This receiver is registered at runtime in onCreate, so it only gets connectivity broadcasts
     * while the service exists.
     */
    private final BroadcastReceiver wifiChangeReceiver = new WifiWatcher();
    /**
     * Receives the SMS_SENT broadcasts from the per-part PendingIntents that HttpServer creates.
     */
    private final BroadcastReceiver smsReceiver = new SMSReceiver();

    /**
     * Null until StartHttpServer succeeds, and set back to null when starting fails, so a later
     * start request can try again.
     */
    private HttpServer server;
    public static final String SMS_SENT_INTENT = "SMS_SENT";
    /**
     * This value matches WifiWatcher.WIFI_CHANGE. MainActivity filters on this constant to receive
     * the local broadcast that WifiWatcher sends.
     */
    public static final String WIFI_CHANGE = "WIFI_CHANGE";
    public static void StartSmsService(Context ctx) {
        Logging.Log(String.format("Starting SMS service with context, %s", ctx.getApplicationInfo()));
        Intent i = new Intent(ctx, SmsService.class);
        ctx.startService(i);
    }
    public static void StopSmsService(Context ctx) {
        Logging.Log(String.format("Stopping SMS service with context, %s", ctx.getApplicationInfo()));
        Intent i = new Intent(ctx, SmsService.class);
        ctx.stopService(i);
    }
    /**
     * Refreshing is done with a start request: onStartCommand re-posts the notification, and the
     * null check in StartHttpServer prevents a second server.
     */
    public static void UpdateNotification(Context ctx) {
        Logging.Log(String.format("Updating notification for service with context, %s", ctx.getApplicationInfo()));
        StartSmsService(ctx);
    }
    public SmsService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(wifiChangeReceiver, filter);
        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction(SMS_SENT_INTENT);
        registerReceiver(smsReceiver, smsFilter);
    }

    private static final int NOTIFICATION_ID = 100111;
    public void ShowNotification()
    {
        // Calling startForeground again with the same ID replaces the shown notification, so each
        // start request updates the displayed address.
        startForeground(NOTIFICATION_ID, createServiceNotification());
    }
    private Notification createServiceNotification()
    {
        String address = Connection.getAddress(this);
        String title, message;
        // A null address is the only case shown as unconnectable. Any non-null address is put into
        // the instructions text.
        if (address == null) {
            title = "SMS Server unconnectable";
            message = "No IP address available. Check your WIFI";
        } else {
            title = "SMS Server running";
            message = String.format("Instructions at %s",address);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.android)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setOngoing(true);
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MainActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every rebuild, and
        // tapping the notification opens MainActivity.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        return mBuilder.build();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts a sticky service, so the action is read
        // only when an intent is present.
        Logging.Log(String.format("Service onStartCommand, Intent: %s , flags: %s , startId: %s", ( intent != null ? intent.getAction() : "null"), flags, startId));
        StartHttpServer();
        ShowNotification();
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Logging.Log("on Destroy service");
        // Both receivers are registered in onCreate, so they are registered whenever onDestroy
        // runs.
        unregisterReceiver(wifiChangeReceiver);
        unregisterReceiver(smsReceiver);
        if (server!=null) {
            server.stop();
            Logging.Log("Stopping HTTP server");
        }

        super.onDestroy();
    }

    public void StartHttpServer() {
        Logging.Log("on StartSmsService");
        try {
            // onStartCommand runs on every start request, so this check stops a second server from
            // being created on the same port.
            if (server!=null) {
                Logging.Log("Server is already up and running");
                return;
            }
            server = new HttpServer(this, getApplication());
            server.start();
            Logging.Log("Started HTTP server");
        } catch(Exception e) {
            // Clearing the field after a failed constructor or start, such as a failed bind, lets
            // the next start request retry.
            server = null;
            Logging.Log(e.toString());
        }
    }

}
