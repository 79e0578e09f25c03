/*
 * Shows the main screen and starts the SMS service. It displays whether the server has an address,
 * how many messages were sent, and a paged list of sent messages held in an SmsListFragment. Two
 * local broadcast receivers, registered between onStart and onStop, reload the list when
 * SmsDbHelper reports an update and refresh the status when WifiWatcher reports a connectivity
 * change. The previous, next and latest buttons page the fragment. The menu opens a security
 * dialog that stores or clears the token HttpServer checks, a help dialog, and an exit dialog that
 * stops the service and finishes the activity.
 */
package com.lannenia.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannenia.services.SmsService;
import com.lannenia.utils.AnalyticsApplication;
import com.lannenia.utils.Connection;
import com.lannenia.utils.Logging;
import com.lannenia.utils.SmsDbHelper;
import com.lannenia.utils.Storage;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainActivity extends ActionBarActivity {
    /**
     * On each SMS_LIST_UPDATED local broadcast, reloads the list and refreshes the stats, so a
     * newly stored message and the new sent count appear together.
     */
    private BroadcastReceiver receiver;
    /**
     * Refreshes only the status text on WIFI_CHANGE, since a connectivity change does not alter
     * the stored messages.
     */
    private BroadcastReceiver wifiReceiver;
    private Tracker mTracker;
    private Storage storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logging.Log("on create");
        super.onCreate(savedInstanceState);

        storage = new Storage(this);
        setContentView(R.layout.activity_main);
        // Opening the screen starts the server. If the service is already running, the request
        // only re-posts its notification.
        SmsService.StartSmsService(this);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        FragmentManager fm = getFragmentManager();
        // The fragment manager restores an existing fragment after recreation, so a new list is
        // added only when the container is empty; this avoids stacking two lists.
        if (fm.findFragmentById(R.id.smsView) == null) {
            SmsListFragment list = new SmsListFragment();
            fm.beginTransaction().add(R.id.smsView, list).commit();
        }

        // The receivers are created here but registered only in onStart, so broadcasts sent while
        // the activity is stopped are not received.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadSmsList();
                displayCurrentStats();
            }
        };
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                displayCurrentStats();
            }
        };

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSmsList();
            }
        });

        ImageButton prevButton = (ImageButton) findViewById(R.id.previous);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevSmsList();
            }
        });
        Button latestButton = (Button) findViewById(R.id.latest);
        latestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latestSmsList();
            }
        });
    }
    /**
     * Returns null when the fragment is missing or has no view yet, so the paging helpers below do
     * nothing until the list is displayed.
     */
    private SmsListFragment getSmsListFragment() {
        SmsListFragment fragment = (SmsListFragment)getFragmentManager().findFragmentById(R.id.smsView);
        if (fragment == null || fragment.getView() == null) {
            fragment = null;
        }
        return fragment;
    }
    private void prevSmsList(){
        SmsListFragment f = getSmsListFragment();
        if (f != null) {
            f.previous();
        }
    }
    private void nextSmsList(){
        SmsListFragment f = getSmsListFragment();
        if (f != null) {
            f.next();
        }
    }
    private void latestSmsList(){
        SmsListFragment f = getSmsListFragment();
        if (f != null) {
            f.reload();
        }
    }
    /**
     * Takes the activity as a parameter, so it can be called without a MainActivity instance; f
     * must not be null. Latest and previous are shown or hidden together based on isHasPrevious,
     * and GONE frees their layout space instead of leaving a gap.
     */
    public static void setButtonVisibility(Activity activity, SmsListFragment f) {
        ImageButton next = (ImageButton) activity.findViewById(R.id.next);
        ImageButton prev = (ImageButton) activity.findViewById(R.id.previous);
        Button latest = (Button) activity.findViewById(R.id.latest);
        if (f.isHasNext()) {
            next.setVisibility(View.VISIBLE);
        } else {
            next.setVisibility(View.GONE);
        }
        if (f.isHasPrevious()) {
            latest.setVisibility(View.VISIBLE);
            prev.setVisibility(View.VISIBLE);
        } else {
            latest.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
        }
    }
    private void reloadSmsList(){

        SmsListFragment f = getSmsListFragment();
        if (f != null) {
            f.reload();
        }
    }
    @Override
    protected void onStart() {
        // Pairs with onStop, so the receivers only update views while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(SmsDbHelper.SMS_LIST_UPDATED));
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiReceiver, new IntentFilter(SmsService.WIFI_CHANGE));
        super.onStart();
    }
    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiReceiver);
        super.onStop();
    }
    @Override
    protected void onResume() {
        Logging.Log("on resume");
        // Each resume sends one screen-view hit under this screen name.
        mTracker.setScreenName("Image~MainActivity");
        mTracker.send( new HitBuilders.ScreenViewBuilder().build());
        super.onResume();

        // Refreshes the status here because WIFI_CHANGE broadcasts sent while the activity was
        // stopped were missed.
        displayCurrentStats();
    }
    /**
     * Derives the status only from Connection.getAddress. A null address shows "Not running" in
     * red and "Unconnectable" in both address fields. Any other address shows "Running" in green.
     * The sent count is read from Storage, so a stored 5 displays "(5 sent) ".
     */
    private void displayCurrentStats() {
        Storage storage = new Storage(this);
        String address = Connection.getAddress(this);
        if (address == null) {
            address = "Unconnectable";
            setText(R.id.runningStatus,"Not running");
            setColor(R.id.runningStatus, Color.RED);
        } else {
            setText(R.id.runningStatus,"Running");
            setColor(R.id.runningStatus, Color.GREEN);
        }
        setText(R.id.addressStatus, address);
        setText(R.id.instructionsStatus, address);

        setText(R.id.sentSmsNumber,"("+storage.getSentSmsNumber().toString()+" sent) ");
    }

    private void setColor(int id, int color) {
        TextView view = (TextView) findViewById(id);
        view.setTextColor(color);
    }

    private void setText(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
    }
    private void setChecked(int id, Boolean status) {
        CheckBox check = (CheckBox) findViewById(id);
        check.setChecked(status);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. It opens the exit dialog, whose "Yes" also
        // stops the service.
        showExitDialog();
    }
    private void showExitDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Exit?");  //Set Alert dialog title here
        alert.setMessage(R.string.exit_message); //Message here

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The service is stopped before finishing, so its onDestroy unregisters its
                // receivers and stops the HTTP server, even though the activity closes.
                SmsService.StopSmsService(MainActivity.this);
                MainActivity.this.finish();
            }
        }); //End of alert.setPositiveButton

        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }); //End of alert.setNegativeButton
        alert.show();
    }
    @Override
    public void onDestroy() {
        Logging.Log("On Destroy");
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean ret;
        // Each handled item returns true to consume the click. Unknown items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_security:
                showSecurity();
                ret = true;
                break;
            // The action_settings item opens the instructions dialog.
            case R.id.action_settings:
                showHelp();
                ret = true;
                break;
            case R.id.action_exit:
                showExitDialog();
                ret =  true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    private void showSecurity() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Show Security Help")
                .build());

        final Dialog alert = new Dialog(this);
        // Declared final so the click listeners below can use it when saving or clearing the
        // token.
        final Storage storage = new Storage(this);
        alert.setTitle("Security");
        alert.setContentView(R.layout.security_dialog);
        final CheckBox checkbox = (CheckBox) alert.findViewById(R.id.enable_security);
        final EditText textbox = (EditText) alert.findViewById(R.id.security_token);
        // Unchecking clears the text and any error and disables the field, so saving with the box
        // unchecked always stores a null token.
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                if (!checked) {
                    textbox.setText("");
                    textbox.setError(null);
                    textbox.setEnabled(false);
                } else {
                    textbox.setEnabled(true);
                }
            }
        });
        // A stored token means security is on, so the dialog opens checked with the token filled
        // in. With null, it opens unchecked with the field disabled.
        String token = storage.getToken();
        if (token != null) {
            textbox.setText(token);
            checkbox.setChecked(true);
        } else {
            textbox.setText("");
            textbox.setEnabled(false);
            checkbox.setChecked(false);
        }
        Button dialogButton = (Button) alert.findViewById(R.id.security_ok);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a token made only of spaces counts as empty and is
                // rejected with an error while the dialog stays open.
                String token = textbox.getText().toString().trim();
                if (checkbox.isChecked()) {
                    if ("".equals(token)) {
                        textbox.setError("Set a value for the token");
                        return;
                    }
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Setting token")
                            .build());
                    // HttpServer creates a Storage and reads the token on each request, so the new
                    // token takes effect on the next request without restarting the server.
                    storage.setToken(token);
                } else {
                    // A null token turns security off, and HttpServer then accepts requests
                    // without a token parameter.
                    storage.setToken(null);
                }
                alert.dismiss();
            }
        });

        alert.show();
    }
    private void showHelp() {
        mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Show Help")
                        .build()
        );

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.instructions); //Message here
        alert.setTitle("Instructions");  //Set Alert dialog title here

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }); //End of alert.setPositiveButton
        alert.show();
    }
}
