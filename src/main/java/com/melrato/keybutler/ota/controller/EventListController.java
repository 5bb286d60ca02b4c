/*
 * Shows the stored events as a list fed by a cursor from VisibleEventKeeper, and opens a briefing
 * screen for the event that is tapped. When there are no rows, a text view is shown in place of
 * the list. Marking all events as read can start from the caption text or from a broadcast while
 * the fragment is resumed. Both paths go through one confirm dialog, which cancels notifications,
 * marks every event read, refreshes the badges and rebuilds the list. The fragment owns one open
 * cursor at a time and publishes itself in Controllers.eventList until onDestroy clears it.
 */
package com.melrato.keybutler.ota.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.NotificationSender;

import nfc.api.ui.SwipeExtend;

public class EventListController extends Fragment implements View.OnClickListener{

    private static final String TAG = EventListController.class.getSimpleName();

    /**
     * Set from getActivity() in onCreateView and used for the keeper, the adapter, receivers,
     * dialogs and UI-thread posts, so it must be set before initList runs.
     */
    private FragmentActivity fa;

    private SwipeRefreshLayout ll;
    private ListView mList;
    private VisibleEventKeeper mKeeper;
    /**
     * Replaced on every initList after the previous cursor is closed; the click handler reads rows
     * from it by list position, so it must be the same cursor the adapter was built on.
     */
    private Cursor mCursor;
    private CursorAdapter mAdapter;
    private TextView displayText;

    /**
     * Scroll snapshot taken in onStop and reapplied by restorePosition; for example, row 5 at the
     * top, scrolled 30 px off screen, is saved as 5 and -30.
     */
    private int mTopPosition;
    private int mTopY;

    private BroadcastReceiver ReadAll_receive;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.fa = super.getActivity();

        MyLog.d(TAG, "onCreate");
        ll = (SwipeRefreshLayout) inflater.inflate(R.layout.ota_event_list, container, false);

        findViews();
        initCaptionBar();
        initList();

        // The registration is cleared again in onDestroy.
        Controllers.eventList = this;
        new SwipeExtend((SwipeRefreshLayout)ll.findViewById(R.id.SwipeLayoutList), mList, fa, true);
        return ll;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new receiver is created and registered on each onResume, so the one removed here is
        // always the one registered by the latest resume.
        fa.unregisterReceiver(ReadAll_receive);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter localIntentFilter = new IntentFilter("com.android.ReadAll");
        ReadAll_receive = new ReadAll_Reciver();
        fa.registerReceiver(ReadAll_receive, localIntentFilter);
    }

    private class ReadAll_Reciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception raised while building the dialog is discarded, so the broadcast
                // then has no visible effect.
                showMarkAllConfirmDialog();
            } catch (Exception e) {
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        MyLog.d(TAG, "onStart");
    }

    /**
     * Rebuilds the list first and only then reapplies the saved scroll, so the position is applied
     * to the new adapter and is not lost when the adapter is replaced.
     */
    public void onRestart() {
        MyLog.d(TAG, "onRestart");
        initList();
        restorePosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.d(TAG, "onStop");
        storePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG, "onDestroy");
        Controllers.eventList = null;
        // Closes the last cursor opened by initList.
        tryCloseCursor();
    }

    public void refreshForNewEvent() {
        MyLog.d(TAG, "refresh");
        // Posts the rebuild to the UI thread, because initList touches views and may be reached
        // from another thread.
        fa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initList();
            }
        });
    }

    private void findViews() {
        mList = (ListView) ll.findViewById(R.id.dataList);
    }

    private void initCaptionBar() {
        ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.markAllText).setVisibility(View.VISIBLE);
        ll.findViewById(R.id.markAllSep).setVisibility(View.VISIBLE);

        ((TextView)ll.findViewById(R.id.titleText)).setText(R.string.Tran_Event);
        ll.findViewById(R.id.markAllText).setOnClickListener(onMarkAllClick);
    }

    public void initList() {
        MyLog.d(TAG, "initList");
        mKeeper = VisibleEventKeeper.singleton(fa);
        tryCloseCursor();
        mCursor = mKeeper.getAllToCursor(false);

        // An empty result shows the empty text and hides the list; otherwise the visibilities are
        // swapped back.
        if (mCursor.getCount() == 0) {
            displayText = (TextView) ll.findViewById(R.id.displayText);
            displayText.setVisibility(View.VISIBLE);
            ll.findViewById(R.id.dataList).setVisibility(View.GONE);
        } else {
            // The empty text is hidden again in this branch.
            ll.findViewById(R.id.displayText).setVisibility(View.GONE);
            ll.findViewById(R.id.dataList).setVisibility(View.VISIBLE);
        }

        mAdapter = new EventCursorAdapter(fa, mCursor, 0);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mOnItemClick);
    }

    private void storePosition() {
        mTopPosition = mList.getFirstVisiblePosition();
        View v = mList.getChildAt(0);
        // getTop of the first child is negative when that row is partly scrolled off; it becomes 0
        // when the list has no children.
        mTopY = (v == null) ? 0 : v.getTop();
    }

    private void restorePosition() {
        mList.setSelectionFromTop(mTopPosition, mTopY);
    }

    private void tryCloseCursor() {
        // The cursor is null before the first load, and the isClosed check stops a cursor that is
        // already closed from being closed a second time.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The shared cursor is moved to the tapped row before inflating, which works because
            // the adapter rows map one to one onto cursor rows.
            mCursor.moveToPosition(position);
            Event e = EventInflater.inflateFromDB(fa.getApplicationContext(), mCursor);

            Bundle bundle = new Bundle();
            // The event travels to BriefingController as a JSON string under the key "EVENT".
            bundle.putString("EVENT", Json.toString(e));
            Fragment a_BriefingActivityFragment = new BriefingController();
            Fragment_Initial.Initial_FragParam(fa, a_BriefingActivityFragment, bundle, true,"a_BriefingActivityFragment");

            // Reset unread event count
            QuaretorMain_1.UpdateBroadcast("UpdateEventQty", fa);

        }
    };

    private View.OnClickListener onMarkAllClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            showMarkAllConfirmDialog();
        }

    };

    public void showMarkAllConfirmDialog() {
        final CustomDialog cd = new CustomDialog(fa);
        cd.show();
        cd.setTitleText(R.string.mark_all);
        cd.setMessageText(R.string.mark_all_content);
        cd.setPositiveButton(R.string.confirm, new CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean checked) {
                cd.dismiss();
                onMarkAllConfirm();
                // Reset unread event count
                QuaretorMain_1.UpdateBroadcast("UpdateEventQty", fa);
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cd.dismiss();
            }
        });
    }

    private void onMarkAllConfirm() {
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(fa);
        // The unread IDs are collected before setAllAsRead, because afterward no event is unread
        // and their notifications could no longer be found.
        String[] eventIDs = keeper.getAllUnreadIDs();

        for (String ID : eventIDs) {
            // Each notification is cancelled by the String hash of its event ID.
            NotificationSender.cancel(fa, ID.hashCode());
        }

        keeper.setAllAsRead();
        Event.refreshUIForBadgeNumbers(fa);
        // The list is rebuilt last so the rows reflect the new read state.
        initList();
    }

    @Override
    public void onClick(View v) {
    }



}
