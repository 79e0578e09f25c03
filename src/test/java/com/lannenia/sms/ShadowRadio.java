package com.lannenia.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's radio: SmsManager answers a subscription, so that its own divideMessage runs, and
 * keeps every part sent until sendAll() reports its result, as the radio does once an SMS has gone or failed.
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

    /** Waits up to 5 s until the radio holds count parts, as the app sends on its own thread; returns them. */
    static List<String> sent(int count) throws InterruptedException {
        synchronized (parts) {
            for (int i = 0; i < 50 && parts.size() < count; i++) {
                parts.wait(100);
            }
            return new ArrayList<>(parts);
        }
    }

    /** Reports each kept part with the result code, in order; returns how many. */
    static int sendAll(int resultCode) throws PendingIntent.CanceledException {
        List<PendingIntent> pending;
        synchronized (parts) {
            pending = new ArrayList<>(sentIntents);
            sentIntents.clear();
        }
        for (PendingIntent pi : pending) {
            pi.send(resultCode);
        }
        return pending.size();
    }
}
