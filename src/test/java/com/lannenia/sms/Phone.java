package com.lannenia.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.lannenia.services.SmsService;
import com.lannenia.utils.Connection;
import com.lannenia.utils.SmsDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the runner and the tests, as a phone would: Wi-Fi, launching the app,
 * creating the service that the app asked for, and requests from the network.
 */
final class Phone {
    private static int startId;

    static void wifi(boolean enabled, String ip) throws IOException {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Opens the launcher activity in a new process, which holds no database helper from an earlier
     * test; the log's loads run on the main looper.
     */
    static ActivityController<MainActivity> launch() throws ReflectiveOperationException {
        Field helper = SmsDbHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs each start of SmsService that the app asked for, creating the service at the first. */
    static ServiceController<SmsService> startService(ServiceController<SmsService> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(SmsService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return service;
    }

    /** Sends a request to the app's server; returns the status code, a space and the body. */
    static String http(String method, String pathAndQuery, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Connection.PORT + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return status + " " + (body.hasNext() ? body.next() : "");
        }
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A row of the log as shown: date, number, message and #id. */
    static String row(View row) {
        return text(row, R.id.smsDate) + " " + text(row, R.id.smsNumber) + " " + text(row, R.id.smsMessage) + " "
                + text(row, R.id.smsId);
    }

    /** Which of the previous, latest and next buttons show, each after a space. */
    static String buttons(Activity activity) {
        return (shown(activity, R.id.previous) ? " previous" : "") + (shown(activity, R.id.latest) ? " latest" : "")
                + (shown(activity, R.id.next) ? " next" : "");
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
