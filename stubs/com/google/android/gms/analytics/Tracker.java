/*
 * Stand-in for Google Analytics' Tracker, which no package registry here serves. It sends nothing
 * anywhere: each hit is only written to the log, so that analytics never stops a job of the app.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.v("Analytics", "screen " + screenName + " hit " + hit);
    }
}
