/*
 * Serves an embedded HTTP endpoint on Connection.PORT that shows an HTML form from the app's
 * assets and sends text messages on request. Any path other than "/" gets an empty page. On "/", a
 * POST body is parsed so that form fields join the query parameters. When both number and message
 * are present, the request is checked against the stored token and passed to sendSMS. Sending runs
 * on a new thread that splits the text into parts and gives each part a sent broadcast, which
 * SMSReceiver, registered by SmsService, turns into a stored record.
 */
package com.lannenia.services;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lannenia.utils.AnalyticsApplication;
import com.lannenia.utils.Connection;
import com.lannenia.utils.Logging;
import com.lannenia.utils.Storage;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpServer extends NanoHTTPD {
    private final Context context;
    private final Application application;
    // Each sent part gets its own request code, so that its PendingIntent keeps its own extras
    private final AtomicInteger sentRequestCode = new AtomicInteger();

    public HttpServer(Context ctx, Application application) throws IOException {
        super(Connection.PORT);
        context = ctx;
        this.application = application;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        String htmlOutput = "";
        // Only the root path serves the form. Every other path gets an empty 200 response and is
        // not logged.
        if (!session.getUri().equals("/")) {
            response = new Response(Response.Status.OK, "text/html", "");
        } else {
            // Every response on the root path that is not rejected by the token check returns this
            // same form page, whether or not a message was sent.
            htmlOutput = getSmsForm("");

            Logging.Log("New request. URI: " + session.getUri() + " method: " + session.getMethod());

            // For POST, parseBody is needed so that the form fields show up in getParms. A parse
            // failure is only logged, and the request continues with whatever parameters were
            // already read from the query string.
            if (session.getMethod() == Method.POST) {
                try {
                    HashMap<String,String> files = new HashMap<>();
                    session.parseBody(files);
                } catch (Exception ex) {
                    Logging.Log("error parsing request params", ex);
                }
            }
            Map<String,String> params = session.getParms();
            // If either field is missing, the request is treated as a plain page view and only
            // gets the form.
            if (!params.containsKey("number") || !params.containsKey("message")) {
                response = new Response(Response.Status.OK, "text/html", htmlOutput);
            } else {
                Storage s = new Storage(context);

                String token = s.getToken();
                // A null stored token means security is off and any request may send. Otherwise
                // the token parameter must be present and equal, so a missing token and a wrong
                // token both get a 401.
                if (token != null && (!params.containsKey("token") || !token.equals(params.get("token")))) {
                    // The received token is echoed into an HTML page, so it is escaped first
                    String receivedToken = params.get("token");
                    response = new Response(Response.Status.UNAUTHORIZED, "text/html", String.format("Security is enabled. Received invalid token: {%s}", receivedToken == null ? null : TextUtils.htmlEncode(receivedToken)));
                } else {
                    String number = params.get("number");

                    String message = params.get("message");

                    Logging.Log(String.format("Sending number: %s message: %s",number, message));
                    // sendSMS returns at once, so the 200 response means only that the request was
                    // accepted, not that the message went out.
                    sendSMS(number, message);
                    response = new Response(Response.Status.OK, "text/html", htmlOutput);
                }
            }
        }

        return response;
    }

    /**
     * Reads the asset line by line and ends each line with '\n'. If the asset cannot be read, the
     * exception is swallowed and an empty string is returned, so the page body is blank.
     */
    private String getSmsForm(String message) {
        String ret = "";
        try {
            StringBuilder buf = new StringBuilder();
            InputStream html = context.getAssets().open("WelcomeAppPage.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(html));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
                buf.append('\n');
            }
            in.close();
            ret = buf.toString();
        }
        catch(Exception e) {

        }
        return ret;
    }
    private void logSmsSending() {
        // The cast requires the Application given to the constructor to be an
        // AnalyticsApplication. Otherwise it throws on the request thread before the send thread
        // starts.
        Tracker mTracker = ((AnalyticsApplication) application).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SMS")
                        .setAction("Sending SMS")
                        .setLabel("Logging sending SMS")
                        .setNonInteraction(true)
                        .build()
        );

    }
    private void sendSMS(final String number, final String message){
        logSmsSending();
        // Sending runs off the request thread, so its errors are only logged and never reach the
        // HTTP client.
        Thread sendThread = new Thread(new Runnable() {

            public void run() {
                try
                {
                    Logging.Log(String.format("Sending SMS in separate thread, number: %s message: %s",number, message));
                    SmsManager sms = SmsManager.getDefault();
                    // divideMessage splits text longer than one SMS into parts. Each part gets a
                    // sent and a delivery PendingIntent at the same list index.
                    ArrayList<String> parts = sms.divideMessage(message);

                    ArrayList<PendingIntent> piSentArray = new ArrayList<PendingIntent>();
                    ArrayList<PendingIntent> piDeliveredArray = new ArrayList<PendingIntent>();
                    for (int i = 0; i < parts.size(); i++) {
                        Intent sentIntent = new Intent(SmsService.SMS_SENT_INTENT);
                        sentIntent.putExtra("number", number);
                        sentIntent.putExtra("message", parts.get(i));
                        // The shared counter keeps growing across requests. For example, a 2-part
                        // message sent after 3 earlier parts gets request codes 3 and 4, so no
                        // earlier part's extras are replaced.
                        PendingIntent pi = PendingIntent.getBroadcast(context, sentRequestCode.getAndIncrement(), sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        piSentArray.add(pi);
                        Intent msgIntent = new Intent(context, SmsService.class);
                        PendingIntent msgPI = PendingIntent.getBroadcast(context, i, msgIntent, 0);
                        piDeliveredArray.add(msgPI);
                    }
                    // The null service-center argument makes the platform use the default SMS
                    // center.
                    sms.sendMultipartTextMessage(number, null, parts, piSentArray, piDeliveredArray);
                }
                catch (Exception e) {
                    Logging.Log("Error sending SMS", e);
                }
            }
        });
        sendThread.start();
    }
}
