package com.lannenia.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's radio: SmsManager answers a subscription, so that its own divideMessage runs, and
 * keeps every part sent until sendAll() reports it sent, as the radio does once an SMS has gone.
 */
@Implements(SmsManager.class)
public class ShadowRadio extends ShadowSmsManager {
    static final List<String> parts = new ArrayList<>();
    private static final List<PendingIntent> sentIntents = new ArrayList<>();

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }

    @Implementation
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> texts,
            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        synchronized (parts) {
            parts.addAll(texts);
            sentIntents.addAll(sent);
        }
    }

    /** Forgets what earlier tests sent. */
    static void clear() {
        parts.clear();
        sentIntents.clear();
    }

    /** Reports each kept part sent, in order; returns how many. */
    static int sendAll() throws PendingIntent.CanceledException {
        List<PendingIntent> pending;
        synchronized (parts) {
            pending = new ArrayList<>(sentIntents);
            sentIntents.clear();
        }
        for (PendingIntent pi : pending) {
            pi.send(Activity.RESULT_OK);
        }
        return pending.size();
    }
}
