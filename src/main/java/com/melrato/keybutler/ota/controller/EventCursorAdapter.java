/*
 * A CursorAdapter for the event list: newView inflates an item layout, and bindView rebuilds an
 * Event from the current cursor row with EventInflater.inflateFromDB, shows its sorting date as
 * yyyy-MM-dd and its title, and picks a background from its read state and row position.
 */
package com.melrato.keybutler.ota.controller;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Dates;

public class EventCursorAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    public EventCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View itemView, Context context, Cursor cursor) {
        TextView dateText = (TextView) itemView.findViewById(R.id.itemTime);
        TextView nameText = (TextView) itemView.findViewById(R.id.itemName);
        Event event = EventInflater.inflateFromDB(context, cursor);
        dateText.setText(Dates.toString(event.getSortingDate(), "yyyy-MM-dd"));
        // A failing title is only printed, so the row still gets its date and background.
        try {
            nameText.setText(event.title());
        }catch(Exception e){
            e.printStackTrace();
        }
        // Read rows get the same unrounded background whether last or not; only an unread last row
        // gets the bottom-rounded one.
        if (event.isReadOnApp) {
            if (isLastOne(cursor)) {
                itemView.setBackgroundResource(R.drawable.event_list_item_bg_read_no_rounded);
            } else {
                itemView.setBackgroundResource(R.drawable.event_list_item_bg_read_no_rounded);
            }
        } else {
            if (isLastOne(cursor)) {
                itemView.setBackgroundResource(R.drawable.event_list_item_bg_unread_bottom_rounded);
            } else {
                itemView.setBackgroundResource(R.drawable.event_list_item_bg_unread_no_rounded);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.ota_event_list_item, parent, false);
    }

    private boolean isLastOne(Cursor cursor) {
        // Cursor positions are zero-based, so with 5 rows only position 4 counts as the last.
        return getCount() == cursor.getPosition() + 1;
    }
}
