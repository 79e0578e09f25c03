package com.lannenia.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;

public class GetSmsAsyncLoader extends AsyncTaskLoader<SmsQueryResult> {

    public long lastValue;
    private boolean ascending;

    public GetSmsAsyncLoader(Context context, long lastValue, boolean ascending) {
        super(context);
        this.lastValue = lastValue;
        this.ascending = ascending;
    }

    @Override
    public SmsQueryResult loadInBackground() {
        return SmsDbHelper.getInstance(getContext()).getAllSmses(lastValue, ascending);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start queries the database again.
        forceLoad();
    }
}
