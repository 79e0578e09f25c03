/*
 * Adapts Sms records to rows of the sms_list_fragment layout, showing the sent date converted to
 * local time, the number, the message and the id prefixed with '#'. setData replaces all contents,
 * and getView reuses recycled rows.
 */
package com.lannenia.sms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannenia.utils.Sms;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SmsArrayAdapter extends ArrayAdapter<Sms> {

    private final LayoutInflater inflater;
    /**
     * The default zone is captured once at construction, so the converted times do not follow a
     * later time-zone change.
     */
    private final TimeZone timeZoneServer = TimeZone.getDefault();
    /**
     * The same pattern is used both to parse the stored date and to format the shown date.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SmsArrayAdapter(Context context) {
        super(context, R.layout.sms_list_fragment);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Clears first, so the new list replaces the old one. Null data leaves the adapter empty.
     */
    public void setData(List<Sms> data) {
        clear();
        if (data != null) {
            for (Sms item : data) {
                add(item);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view;
        // A recycled row can be reused as is, because all four text fields are overwritten below.
        if (convertView == null) {
            view = inflater.inflate(R.layout.sms_list_fragment, parent, false);
        } else {
            view = convertView;
        }
        Sms item = getItem(position);
        ((TextView) view.findViewById(R.id.smsDate)).setText(getLocalTimeFromUtc(item.getSentDate()));
        ((TextView) view.findViewById(R.id.smsNumber)).setText(item.getNumber());
        ((TextView) view.findViewById(R.id.smsMessage)).setText(item.getMessage());
        ((TextView) view.findViewById(R.id.smsId)).setText("#"+Integer.toString(item.getId()));
        return view;
    }

    /**
     * Parses the string in the default zone, then adds that zone's offset at that instant. This
     * turns a stored UTC time into local wall time: at UTC+2, "10:00:00" on a given day shows as
     * "12:00:00". Unparseable or null input yields an empty string.
     */
    public String getLocalTimeFromUtc(String time) {
        String date;
        try {
            long sentTime = simpleDateFormat.parse(time).getTime();
            date = simpleDateFormat.format(new Date(sentTime + timeZoneServer.getOffset(sentTime)));
        } catch(Exception ex) {
            date = "";
        }
        return date;
    }
}
