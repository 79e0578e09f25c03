/*
 * Fetches one page of stored messages on a background thread, using the boundary Id and direction
 * given at construction.
 */
package com.lannenia.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;

public class GetSmsAsyncLoader extends AsyncTaskLoader<SmsQueryResult> {

    public long lastValue;
    private boolean next;

    public GetSmsAsyncLoader(Context context, long lastValue, boolean next) {
        super(context);
        this.lastValue = lastValue;
        this.next = next;
    }

    @Override
    public SmsQueryResult loadInBackground() {
        return SmsDbHelper.getInstance(getContext()).getAllSmses(lastValue, next);
    }

    @Override
    protected void onStartLoading() {
        // Each start runs the query again; no earlier result is kept.
        forceLoad();
    }
}
