package com.lannenia.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lannenia.services.SmsService;
import com.lannenia.utils.Sms;
import com.lannenia.utils.SmsDbHelper;
import com.lannenia.utils.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Saved before any test changes it, so close() can restore it for later test classes.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<SmsService> service;

    @Before
    public void launch() throws Exception {
        // ShadowRadio keeps its parts in static lists, which would otherwise carry over from the
        // previous test.
        ShadowRadio.clear();
        // A fixed offset makes shown dates exactly two hours after the stored UTC ones, with no
        // summer time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Phone.wifi(true, "127.0.0.1");
        controller = Phone.launch();
        activity = controller.get();
    }

    @After
    public void close() {
        if (service != null) {
            service.destroy();
        }
        controller.destroy();
        TimeZone.setDefault(timeZone);
    }

    private ListFragment list() {
        return (ListFragment) activity.getFragmentManager().findFragmentById(R.id.smsView);
    }

    /** The Ids of the shown rows, and which of previous, latest and next show. */
    private String page() {
        ListAdapter rows = list().getListAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            ids.add(((Sms) rows.getItem(i)).getId());
        }
        return ids + Phone.buttons(activity);
    }

    /**
     * Status text, green or red, address and sent count; the expected strings end in a space
     * because the sent count reads like "(0 sent) ".
     */
    private String status() {
        TextView status = (TextView) activity.findViewById(R.id.runningStatus);
        return status.getText() + (status.getCurrentTextColor() == Color.GREEN ? " green " : " red ")
                + Phone.text(activity, R.id.addressStatus) + " " + Phone.text(activity, R.id.sentSmsNumber);
    }

    @Test
    public void startShowsTheStatusAndStartsTheService() throws Exception {
        // The launch itself must have asked to start SmsService.
        assertEquals(SmsService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Running green http://127.0.0.1:8766 (0 sent) ", status());
    }

    @Test
    public void sentSmsIsCountedLoggedAndShown() throws Exception {
        // The first message fails with no service and is neither counted nor logged, so only 555
        // and 556 make it: 555 gets Id 1 and 556 Id 2.
        service = Phone.startService(null);
        Phone.http("GET", "/?number=554&message=lost", null);
        ShadowRadio.sent(1);
        // Reports only the part of 554, the only one sent so far, as failed; the later two are
        // reported by the sendAll below.
        ShadowRadio.sendAll(SmsManager.RESULT_ERROR_NO_SERVICE);
        Phone.http("GET", "/?number=555&message=hello", null);
        ShadowRadio.sent(2);
        Phone.http("GET", "/?number=556&message=bye", null);
        ShadowRadio.sent(3);
        // Two parts were pending (555 and 556), and both are reported as sent.
        assertEquals(2, ShadowRadio.sendAll(Activity.RESULT_OK));
        ShadowLooper.idleMainLooper();

        assertEquals("Running green http://127.0.0.1:8766 (2 sent) ", status());
        // Newest first, so Id 2 (556) is at index 0 and Id 1 (555) at index 1.
        assertEquals("[2, 1]", page());
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Index 1 of the newest-first list is Id 1, the same SMS as row 1 of the list on screen.
        String sentDate = new SmsDbHelper(activity).getAllSmses(-1, true).getSmses().get(1).getSentDate();
        // The stored date is UTC, and the row shows it two hours later under GMT+02:00, then the
        // number, the message and #Id.
        assertEquals(LocalDateTime.parse(sentDate, format).plusHours(2).format(format) + " 555 hello #1",
                Phone.row(list().getListAdapter().getView(1, null, list().getListView())));
        assertTrue(ShadowLog.getLogsForTag("SMSServer").stream().anyMatch(l -> l.msg.equals("SMS has been sent")));
        // Helsinki is at UTC+3 in July under summer time, so 12:00 UTC converts to 15:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        assertEquals("2026-07-01 15:00:00", new SmsArrayAdapter(activity).getLocalTimeFromUtc("2026-07-01 12:00:00"));
    }

    @Test
    public void logPagesThroughTenAtATime() {
        // With no rows the empty view shows and no paging button is visible.
        assertEquals("No data yet", ((TextView) list().getListView().getEmptyView()).getText().toString());
        assertEquals("[]", page());

        // 25 rows give Ids 1 to 25, shown ten a page, newest first.
        for (int i = 1; i <= 25; i++) {
            new SmsDbHelper(activity).insertSms("555", "message " + i);
        }
        // Lets the log reload on the main looper after the inserts.
        ShadowLooper.idleMainLooper();
        String newest = "[25, 24, 23, 22, 21, 20, 19, 18, 17, 16] next";
        String middle = "[15, 14, 13, 12, 11, 10, 9, 8, 7, 6] previous latest next";
        assertEquals(newest, page());
        // Next goes to 15..6, next again to the last page 5..1, which has no next button; previous
        // goes back to 15..6, and latest returns to the newest page, which has only next.
        int[] clicks = {R.id.next, R.id.next, R.id.previous, R.id.latest};
        String[] pages = {middle, "[5, 4, 3, 2, 1] previous latest", middle, newest};
        for (int i = 0; i < clicks.length; i++) {
            activity.findViewById(clicks[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(pages[i], page());
        }
    }

    @Test
    public void securityDialogStoresChecksAndClearsTheToken() {
        shadowOf(activity).clickMenuItem(R.id.action_security);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox enable = (CheckBox) dialog.findViewById(R.id.enable_security);
        EditText token = (EditText) dialog.findViewById(R.id.security_token);
        // The checkbox starts unchecked and the token field disabled while no token is stored.
        assertFalse(enable.isChecked() || token.isEnabled());
        enable.performClick();
        dialog.findViewById(R.id.security_ok).performClick();
        // Checking the box and pressing OK with an empty field keeps the dialog open with an error
        // on the field.
        assertEquals("Set a value for the token", token.getError().toString());
        // Surrounding spaces are dropped before the token is stored.
        token.setText(" s3cret ");
        dialog.findViewById(R.id.security_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("s3cret", new Storage(activity).getToken());

        shadowOf(activity).clickMenuItem(R.id.action_security);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("s3cret", ((EditText) dialog.findViewById(R.id.security_token)).getText().toString());
        // Reopening shows the stored token; unchecking and pressing OK removes it, so getToken
        // gives null.
        dialog.findViewById(R.id.enable_security).performClick();
        dialog.findViewById(R.id.security_ok).performClick();
        assertNull(new Storage(activity).getToken());
    }

    @Test
    public void instructionsShowInADialog() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(activity.getString(R.string.instructions),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void exitAsksAndStopsOnlyOnYes() {
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(dialog).getTitle().toString());
        // No keeps the activity and stops no service.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertNull(app.getNextStoppedService());

        // Yes, here reached from the menu, finishes the activity and stops SmsService.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(SmsService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wifiChangeRestartsTheServiceAndRefreshesTheScreen() throws Exception {
        service = Phone.startService(null);
        String[] screens = {"Not running red Unconnectable (0 sent) ", "Running green http://127.0.0.1:8766 (0 sent) "};
        for (String screen : screens) {
            Phone.wifi(screen.startsWith("Running"), screen.startsWith("Running") ? "127.0.0.1" : "0.0.0.0");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            ShadowLooper.idleMainLooper();
            assertEquals(screen, status());
            assertNotNull(app.getNextStartedService());
        }
    }

    @Test
    public void analyticsGetsScreenViewsAndEvents() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        assertEquals("screen Image~MainActivity hit {type=screenview}", hits.get(0).msg);
        assertEquals("screen Image~MainActivity hit {action=Show Help, type=event, category=Action}", hits.get(1).msg);
    }
}
