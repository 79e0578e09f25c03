/*
 * Reads and writes a few app settings in a private preferences file: a sent-message counter,
 * whether sent messages are recorded, and a token.
 */
package com.lannenia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
    SharedPreferences preferences;

    private final Context ctx;
    private final String pref = "SMSAppData";
    private final String SENT_SMS_NO = "SENT_SMS_NO";
    private final String RECORD_SENT_SMS = "RECORD_SENT_SMS";
    private final String TOKEN = "TOKEN";

    public Storage(Context ctx) {
        this.ctx = ctx;
        preferences = ctx.getSharedPreferences(pref, Context.MODE_PRIVATE);
    }

    public Integer getSentSmsNumber() {
        // Zero until the first increment.
        return preferences.getInt(SENT_SMS_NO, 0);
    }

    public void incrementSentSmsNumber() {
        // Reads and then writes the count; commit saves synchronously before returning.
        preferences.edit().putInt(SENT_SMS_NO, getSentSmsNumber() + 1).commit();
    }

    public Boolean getRecordSentSms() {
        // Recording is on unless it has been turned off.
        return preferences.getBoolean(RECORD_SENT_SMS, true);
    }

    public void setRecordSentSms(Boolean val) {
        preferences.edit().putBoolean(RECORD_SENT_SMS, val).commit();
    }

    public void setToken(String token) {
        preferences.edit().putString(TOKEN, token).commit();
    }

    public String getToken() {
        // Null until a token has been saved.
        return preferences.getString(TOKEN, null);
    }
}
