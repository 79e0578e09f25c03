/*
 * Runs the whole app under Robolectric for a set time and prints the main screen and the service
 * notification whenever their text changes. Wi-Fi is set before the launch so that the app finds
 * an address, and the launch queues the first start of SmsService, which Phone.startService then
 * runs. Each pass of the loop runs the main looper's queue, reports every pending SMS part as
 * sent, runs any service start the app asked for since, renders the screen, and sleeps 100 ms so
 * the server thread can work between passes.
 */
package com.lannenia.sms;

import android.app.Notification;
import android.app.Activity;
import android.app.ListFragment;
import android.graphics.Color;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lannenia.services.SmsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would and keeps it running for -Drun.seconds (default 60): the main
 * screen, its service and the HTTP server at http://127.0.0.1:8766. Prints the app's log, and the
 * main screen and the notification after the start and after each change.
 * Run it with: mvn -q test -Dtest=AppRunner -Drun.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Phone.wifi(true, "127.0.0.1");
        ActivityController<MainActivity> activity = Phone.launch();
        ServiceController<SmsService> service = Phone.startService(null);
        // The run.seconds property is read as seconds: -Drun.seconds=120 gives an end 120000 ms
        // after now.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("run.seconds", 60);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // Reports every SMS part the server handed to the radio as sent, so the sent counter
            // and the log on screen move.
            ShadowRadio.sendAll(Activity.RESULT_OK);
            // Passing the existing controller makes later start requests, such as those after a
            // Wi-Fi change, reach the same service instead of creating a second one.
            service = Phone.startService(service);
            String screen = screen(activity.get(), service.get());
            // Printing only on change keeps the output to one screen per real change rather than
            // ten per second.
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
            Thread.sleep(100);
        }
        service.destroy();
        activity.destroy();
    }

    /**
     * Renders the status with its colour, the address, instructions and sent count, each log row,
     * the visible paging buttons and the title and text of the service's last foreground
     * notification.
     */
    private static String screen(Activity a, SmsService service) {
        TextView status = (TextView) a.findViewById(R.id.runningStatus);
        StringBuilder s = new StringBuilder("==== Main screen ====\n")
                .append(status.getText()).append(status.getCurrentTextColor() == Color.GREEN ? " (green)\n" : " (red)\n")
                .append(Phone.text(a, R.id.addressStatus)).append('\n')
                .append(Phone.text(a, R.id.instructionsStatus)).append('\n')
                .append(Phone.text(a, R.id.sentSmsNumber)).append('\n');
        ListFragment list = (ListFragment) a.getFragmentManager().findFragmentById(R.id.smsView);
        ListAdapter rows = list.getListAdapter();
        // The adapter may not be set yet, so a null adapter counts as no rows.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            s.append(Phone.row(rows.getView(i, null, list.getListView()))).append('\n');
        }
        if (rows == null || rows.isEmpty()) {
            s.append("No data yet\n");
        }
        s.append("Buttons:").append(Phone.buttons(a)).append("\n==== Notification ====\n");
        Notification n = shadowOf(service).getLastForegroundNotification();
        return s.append(n.extras.getString(Notification.EXTRA_TITLE)).append('\n')
                .append(n.extras.getString(Notification.EXTRA_TEXT)).toString();
    }
}
