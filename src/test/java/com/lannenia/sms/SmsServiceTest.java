package com.lannenia.sms;

import android.app.Notification;
import android.content.Intent;

import com.lannenia.services.SmsService;
import com.lannenia.utils.Connection;
import com.lannenia.utils.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {
    private ServiceController<SmsService> service;

    @Before
    public void startService() throws IOException {
        ShadowRadio.clear();
        Phone.wifi(true, "127.0.0.1");
        // Only queues the start intent; the next line creates the service and delivers it.
        SmsService.StartSmsService(RuntimeEnvironment.getApplication());
        service = Phone.startService(null);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private String notification() {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void serviceRunsOneServerWithItsNotificationUntilStopped() throws Exception {
        // The notification carries the server address, port 8766 from Connection.PORT.
        assertEquals("SMS Server running / Instructions at http://127.0.0.1:8766", notification());

        // With Wi-Fi off the notification turns to unconnectable, yet the server still answers on
        // 127.0.0.1.
        Phone.wifi(false, "0.0.0.0");
        SmsService.UpdateNotification(RuntimeEnvironment.getApplication());
        Phone.startService(service);
        assertEquals("SMS Server unconnectable / No IP address available. Check your WIFI", notification());
        assertTrue(Phone.http("GET", "/", null).startsWith("200 "));

        // Destroying the service closes the server, so a new connection is refused.
        service.destroy();
        service = null;
        try {
            Phone.http("GET", "/", null);
            fail("the server still answers");
        } catch (ConnectException expected) {
        }
        // A sent report after the service is gone is not counted: the stored sent number stays 0.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsService.SMS_SENT_INTENT));
        ShadowLooper.idleMainLooper();
        assertEquals(0, new Storage(RuntimeEnvironment.getApplication()).getSentSmsNumber().intValue());

        // While another socket holds the port the service still starts; once that socket is
        // closed, a new start request to the same controller brings the server back.
        try (ServerSocket busy = new ServerSocket(Connection.PORT)) {
            SmsService.StartSmsService(RuntimeEnvironment.getApplication());
            service = Phone.startService(null);
        }
        SmsService.StartSmsService(RuntimeEnvironment.getApplication());
        Phone.startService(service);
        assertTrue(Phone.http("GET", "/", null).startsWith("200 "));
    }

    @Test
    public void rootServesTheFormAndOtherPathsAnEmptyPage() throws Exception {
        // The root page is the form posting to "/" with the number, message and token fields.
        String page = Phone.http("GET", "/", null);
        assertTrue(page, page.startsWith("200 ") && page.contains("action=\"/\""));
        for (String field : Arrays.asList("number", "message", "token")) {
            assertTrue(field, page.contains("name=\"" + field + "\""));
        }
        // Other paths answer 200 with an empty body, hence the status and a bare space.
        assertEquals("200 ", Phone.http("GET", "/favicon.ico", null));
    }

    @Test
    public void requestWithNumberAndMessageSendsItInParts() throws Exception {
        // A send request answers with the same form page as the root.
        assertEquals(Phone.http("GET", "/", null), Phone.http("GET", "/?number=123&message=hello", null));
        assertEquals(Collections.singletonList("hello"), ShadowRadio.sent(1));

        // A 200-character message is split by SmsManager's own divideMessage into two parts, added
        // after "hello", so the radio holds three parts.
        String longMessage = new String(new char[200]).replace('\0', 'x');
        assertTrue(Phone.http("POST", "/", "number=123&message=" + longMessage).startsWith("200 "));
        assertEquals(3, ShadowRadio.sent(3).size());
        // Parts 1 and 2 join back into the long message; part 0 is still "hello".
        assertEquals(longMessage, ShadowRadio.parts.get(1) + ShadowRadio.parts.get(2));

        // A request without a message gets the form again and sends nothing, so the radio still
        // holds three parts.
        assertTrue(Phone.http("POST", "/", "number=123").contains("<form"));
        assertEquals(3, ShadowRadio.parts.size());
    }

    @Test
    public void storedTokenGuardsSending() throws Exception {
        new Storage(RuntimeEnvironment.getApplication()).setToken("s3cret");

        // With a token stored, a missing token is rejected with 401 and shown as {null}.
        assertEquals("401 Security is enabled. Received invalid token: {null}",
                Phone.http("GET", "/?number=123&message=hi", null));
        // A wrong token is echoed HTML-escaped: %3Cb%3E decodes to <b> and comes back as
        // &lt;b&gt;.
        assertEquals("401 Security is enabled. Received invalid token: {&lt;b&gt;}",
                Phone.http("POST", "/", "number=123&message=hi&token=%3Cb%3E"));
        assertTrue(ShadowRadio.parts.isEmpty());

        // The right token gets the 200 page and the message goes out as one part.
        assertTrue(Phone.http("POST", "/", "number=123&message=hi&token=s3cret").startsWith("200 <"));
        assertEquals(Collections.singletonList("hi"), ShadowRadio.sent(1));
    }
}
