package com.lannenia.utils;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application class named in the manifest. It hands out the one analytics tracker of the app.
 */
public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
