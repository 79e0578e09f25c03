package com.lannenia.sms;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenia.utils.GetSmsAsyncLoader;
import com.lannenia.utils.Logging;
import com.lannenia.utils.Sms;
import com.lannenia.utils.SmsQueryResult;

import java.util.List;

/**
 * Shows one page of logged messages, newest first, and pages through them with next(), previous()
 * and reload(). The Ids at the top and bottom of the shown page are the bounds for the following
 * query.
 */
public class SmsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<SmsQueryResult> {

    private boolean hasNext;
    private boolean hasPrevious;

    public boolean isHasNext() {
        return hasNext;
    }

    public boolean isHasPrevious() {
        return hasPrevious;
    }

    private SmsArrayAdapter adapter;
    private long lastValue;
    private long firstValue;
    private boolean next;
    private Activity parentActivity;

    public SmsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means nothing loaded yet. getAllSmses treats any bound <= 0 as unbounded and returns
        // the newest page.
        this.firstValue = -1;
        this.lastValue = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Give some text to display if there is no data.  In a real
        // application this would come from a resource.
        setEmptyText("No data yet");

        // Create an empty adapter we will use to display the loaded data.
        adapter = new SmsArrayAdapter(getActivity());
        setListAdapter(adapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    public void next() {
        next = true;
        // restartLoader drops the old loader so onCreateLoader runs again and reads the new flag.
        // initLoader would reuse the existing loader and keep its old bound.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void previous() {
        next = false;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Both bounds go back to -1, so whichever direction is set, the next query has no bound and
     * returns the newest page.
     */
    public void reload() {
        lastValue = -1;
        firstValue = -1;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<SmsQueryResult> onCreateLoader(int i, Bundle bundle) {
        // A next page continues below the lowest shown Id (bottom of the page). A previous page
        // continues above the highest shown Id (top of the page).
        long last = next ? lastValue : firstValue;

        // This is called when a new Loader needs to be created.
        return new GetSmsAsyncLoader(getActivity(), last, next);
    }

    @Override
    public void onLoadFinished(Loader<SmsQueryResult> listLoader, SmsQueryResult queryResult) {
        List<Sms> smses = queryResult.getSmses();
        // An empty result leaves both bounds unchanged, so the flags below are still computed from
        // the last non-empty page.
        if(smses != null && smses.size() > 0) {
            firstValue = smses.get(0).getId();
            lastValue = smses.get(smses.size() - 1).getId();
        }

        // The page is newest first, so there is nothing newer once its top Id equals the table's
        // highest Id.
        hasPrevious = firstValue != queryResult.getMaxVal() && firstValue != -1;
        hasNext = lastValue != queryResult.getMinVal() && firstValue != -1;

        // Called only after both flags are updated, because this fragment is passed in and its
        // getters must reflect the current page.
        MainActivity.setButtonVisibility(parentActivity, this);

        Logging.Log("Last: " + Long.toString(lastValue));
        Logging.Log("First: " + Long.toString(firstValue));

        adapter.setData(smses);
        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<SmsQueryResult> listLoader) {
        // Clear the data in the adapter.
        adapter.setData(null);
    }
}
