package com.lannenia.sms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final TimeZone timeZone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<SmsService> service;

    @Before
    public void launch() throws Exception {
        ShadowRadio.clear();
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

    private String text(int id) {
        return Phone.text(activity, id);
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
        return ids + (Phone.shown(activity, R.id.previous) ? " previous" : "")
                + (Phone.shown(activity, R.id.latest) ? " latest" : "") + (Phone.shown(activity, R.id.next) ? " next" : "");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsTheStatusAndStartsTheService() throws Exception {
        assertEquals(SmsService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Running", text(R.id.runningStatus));
        assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.runningStatus)).getCurrentTextColor());
        assertEquals("http://127.0.0.1:8766", text(R.id.addressStatus));
        assertEquals("(0 sent) ", text(R.id.sentSmsNumber));

        Phone.wifi(true, "0.0.0.0");
        controller.pause().resume();
        assertEquals("Not running", text(R.id.runningStatus));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.runningStatus)).getCurrentTextColor());
        assertEquals("Unconnectable", text(R.id.addressStatus));
    }

    @Test
    public void sentSmsIsCountedLoggedAndShown() throws Exception {
        service = Phone.startService(null);
        Phone.http("GET", "/?number=555&message=hello", null);
        Phone.http("GET", "/?number=556&message=bye", null);
        assertEquals(2, ShadowRadio.sendAll());
        ShadowLooper.idleMainLooper();

        assertEquals("(2 sent) ", text(R.id.sentSmsNumber));
        assertEquals("[2, 1]", page());
        android.view.View row = list().getListAdapter().getView(1, null, list().getListView());
        assertEquals("555", Phone.text(row, R.id.smsNumber));
        assertEquals("hello", Phone.text(row, R.id.smsMessage));
        assertEquals("#1", Phone.text(row, R.id.smsId));
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String sentDate = new SmsDbHelper(activity).getAllSmses(-1, true).getSmses().get(1).getSentDate();
        assertEquals(LocalDateTime.parse(sentDate, format).plusHours(2).format(format), Phone.text(row, R.id.smsDate));
        assertTrue(ShadowLog.getLogsForTag("SMSServer").stream().anyMatch(l -> l.msg.equals("SMS has been sent")));
    }

    @Test
    public void logPagesThroughTenAtATime() {
        assertEquals("No data yet", ((TextView) list().getListView().getEmptyView()).getText().toString());
        assertEquals("[]", page());

        SmsDbHelper db = new SmsDbHelper(activity);
        for (int i = 1; i <= 25; i++) {
            db.insertSms("555" + i, "message " + i);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("[25, 24, 23, 22, 21, 20, 19, 18, 17, 16] next", page());
        click(R.id.next);
        assertEquals("[15, 14, 13, 12, 11, 10, 9, 8, 7, 6] previous latest next", page());
        click(R.id.next);
        assertEquals("[5, 4, 3, 2, 1] previous latest", page());
        click(R.id.previous);
        assertEquals("[15, 14, 13, 12, 11, 10, 9, 8, 7, 6] previous latest next", page());
        click(R.id.latest);
        assertEquals("[25, 24, 23, 22, 21, 20, 19, 18, 17, 16] next", page());
    }

    @Test
    public void securityDialogStoresChecksAndClearsTheToken() {
        Storage storage = new Storage(activity);
        shadowOf(activity).clickMenuItem(R.id.action_security);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox enable = (CheckBox) dialog.findViewById(R.id.enable_security);
        EditText token = (EditText) dialog.findViewById(R.id.security_token);
        assertFalse(enable.isChecked() || token.isEnabled());

        enable.performClick();
        dialog.findViewById(R.id.security_ok).performClick();
        assertEquals("Set a value for the token", token.getError().toString());
        assertTrue(dialog.isShowing());
        token.setText(" s3cret ");
        dialog.findViewById(R.id.security_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("s3cret", storage.getToken());

        shadowOf(activity).clickMenuItem(R.id.action_security);
        dialog = ShadowDialog.getLatestDialog();
        enable = (CheckBox) dialog.findViewById(R.id.enable_security);
        assertEquals("s3cret", ((EditText) dialog.findViewById(R.id.security_token)).getText().toString());
        enable.performClick();
        dialog.findViewById(R.id.security_ok).performClick();
        assertNull(storage.getToken());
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
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(SmsService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wifiChangeRestartsTheServiceAndRefreshesTheScreen() throws Exception {
        service = Phone.startService(null);
        for (boolean on : Arrays.asList(false, true)) {
            Phone.wifi(on, on ? "127.0.0.1" : "0.0.0.0");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            ShadowLooper.idleMainLooper();
            assertEquals(on ? "Running" : "Not running", text(R.id.runningStatus));
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
    }

    @Test
    public void analyticsGetsScreenViewsAndEvents() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hits.add(item.msg);
        }
        assertEquals(Arrays.asList("screen Image~MainActivity hit {type=screenview}",
                "screen Image~MainActivity hit {action=Show Help, type=event, category=Action}"), hits);
    }
}
