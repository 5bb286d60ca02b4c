/*
 * A fragment that shows one event passed in its arguments as a server JSON string, marks it read,
 * and for first-credential events lets the user accept or reject it. onCreateView inflates the
 * layout, parses the event, hides the caption-bar menu, cancels the event's notification, stores
 * the read flag and hands itself to the event through setBriefing; each public set method reveals
 * and fills one layout section. Accept and reject run a Task that reports the choice off the UI
 * thread and answers its Result with navigation, an abort dialog or a retry dialog.
 */
package com.melrato.keybutler.ota.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.model.event.Event_FirstCredential;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.ui.Dialogs;
import com.melrato.keybutler.util.ui.NotificationSender;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

import ralroRio.nfc.AppSetupActivity;

public class BriefingController extends Fragment {

    private FragmentActivity fa;
    /**
     * Root of the inflated layout; every section lookup goes through it.
     */
    private LinearLayout ll;

    private Event mEvent;
    /**
     * Holds the BriefingHideHead argument; the exact value "Show" both reveals the event head and
     * makes a successful report finish the activity.
     */
    private String IsHide = "";

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    View.OnClickListener onAcceptClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons become unclickable before the task starts so another tap cannot send a
            // second report while one runs; they are made clickable again only on WRITING_FAILED.
            disableAllButtons();
            new Task(true).execute();
        }
    };

    View.OnClickListener onRejectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            disableAllButtons();
            new Task(false).execute();
        }
    };

    /**
     * Retry after a writing failure starts a Task with true, so it sends an accept; noAskAgain is
     * not used.
     */
    private CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
        @Override
        public void onClick(boolean noAskAgain) {
            disableAllButtons();
            new Task(true).execute();
        }
    };

    /**
     * Serves as the abort dialog's action and pops the fragment back stack rather than finishing
     * the activity.
     */
    private View.OnClickListener finishActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = fa.getSupportFragmentManager();
            fm.popBackStack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler becomes the process-wide default for every thread; an uncaught throwable is
        // logged to log_monitor1.txt when GlobalVar.WriteDebug is "true", then the activity
        // finishes and the process exits with status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // 打印錯誤訊息
                String msg = e.toString();
                if (GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true")) {
                    file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- BriefingController," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
                }
                // 結束程式
                fa.finish();
                System.exit(1);
            }
        });
        fa = super.getActivity();

        // Inflation must precede initData, which looks up the event head in ll, and initData must
        // precede the notification, read and title steps, which all use mEvent.
        ll = (LinearLayout) inflater.inflate(R.layout.ota_event, container, false);

        initVariable();
        initData();
        initCaptionBar();
        cancelNotification();
        setReadOnApp();

        // views region..
        setTopBar(mEvent.title());

        // other views from mEvent
        mEvent.setBriefing(this);

        return ll;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initData() {
        Bundle bundle = getArguments();
        // EventInflater.inflateFromServer turns the EVENT JSON string into mEvent; the head is
        // made visible only for "Show", otherwise left as the layout declares it.
        String eventString = bundle.getString("EVENT");
        IsHide = bundle.getString("BriefingHideHead");
        if (IsHide != null && IsHide.equals("Show"))
            ll.findViewById(R.id.event_head).setVisibility(View.VISIBLE);
        mEvent = EventInflater.inflateFromServer(fa, eventString);
    }

    public void setTopBar(String text) {
        try {
            // fill title
            TextView title = (TextView) ll.findViewById(R.id.titleText);
            // Any exception here, including one from the QuaretorMain_1 broadcast, is swallowed so
            // the title cannot break view creation.
            title.setText(text);
            QuaretorMain_1.UpdateBroadcast_withTitle("Event_Brief", text, fa);
        } catch (Exception e) {
        }
    }

    public void setTime(String time) {
        // Each setter makes its section visible before filling it, so sections an event never sets
        // stay as the layout declares them.
        ll.findViewById(R.id.timeSection).setVisibility(View.VISIBLE);

        TextView timeText = (TextView) ll.findViewById(R.id.time);
        timeText.setText(time);
    }

    public void setAdmin(String email, String name) {
        ll.findViewById(R.id.adminSection).setVisibility(View.VISIBLE);
        TextView adminEmailText = (TextView) ll.findViewById(R.id.adminEmail);
        adminEmailText.setText(email);
        TextView adminNameText = (TextView) ll.findViewById(R.id.adminName);
        adminNameText.setText(name);
    }

    public void setClient(String email, String name) {
        ll.findViewById(R.id.clientSection).setVisibility(View.VISIBLE);
        TextView clientEmailText = (TextView) ll.findViewById(R.id.clientEmail);
        clientEmailText.setText(email);
        TextView clientNameText = (TextView) ll.findViewById(R.id.clientName);
        clientNameText.setText(name);
    }

    public void setLock(String lock) {
        ll.findViewById(R.id.lockNameSection).setVisibility(View.VISIBLE);

        TextView lockText = (TextView) ll.findViewById(R.id.lockName);
        lockText.setText(lock);
    }

    public void setAccessRight(String accessRight) {
        ll.findViewById(R.id.accessRightSection).setVisibility(View.VISIBLE);

        TextView accessRightText = (TextView) ll.findViewById(R.id.accessRight);
        accessRightText.setText(accessRight);
    }

    public void setMessage(String message) {
        ll.findViewById(R.id.messageSection).setVisibility(View.VISIBLE);

        TextView messageText = (TextView) ll.findViewById(R.id.message);
        messageText.setText(message);
    }

    public void showFirstCredentialButtons() {
        // Accept and reject listeners are attached only here, and the Task they start casts mEvent
        // to Event_FirstCredential.
        ll.findViewById(R.id.acceptButton).setVisibility(View.VISIBLE);
        ll.findViewById(R.id.rejectButton).setVisibility(View.VISIBLE);
        ll.findViewById(R.id.acceptButton).setOnClickListener(onAcceptClick);
        ll.findViewById(R.id.rejectButton).setOnClickListener(onRejectClick);
    }

    public void setResult(String text) {
        ll.findViewById(R.id.resultSection).setVisibility(View.VISIBLE);

        TextView resultText = (TextView) ll.findViewById(R.id.result);
        resultText.setText(text);
    }

    public void setDetails(String text) {
        ll.findViewById(R.id.detailsSection).setVisibility(View.VISIBLE);

        TextView detailsText = (TextView) ll.findViewById(R.id.details);
        detailsText.setText(text);
    }


    private void initCaptionBar() {
        ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);

        ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the app setup when the app is not running yet.
     */
    private void initVariable() {
        if (!MyApp.IsAppRun) {
            Intent intentAS = new Intent(fa, AppSetupActivity.class);
            MyApp.NowState = "closeMain";
            startActivity(intentAS);
        }
    }

    private void cancelNotification() {
        // The notification id is the hash code of idForDB(), so the same event always maps to the
        // same id.
        NotificationSender.cancel(fa, mEvent.idForDB().hashCode());
    }

    private void setReadOnApp() {
        // The read flag is set on the in-memory event, written through VisibleEventKeeper, and
        // badge counts are refreshed afterwards so they reflect the update.
        mEvent.isReadOnApp = true;
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(fa);
        keeper.update(mEvent);

        Event.refreshUIForBadgeNumbers(fa);
    }

    private void disableAllButtons() {
        ll.findViewById(R.id.acceptButton).setClickable(false);
        ll.findViewById(R.id.rejectButton).setClickable(false);
    }

    private void enableAllButtons() {
        ll.findViewById(R.id.acceptButton).setClickable(true);
        ll.findViewById(R.id.rejectButton).setClickable(true);
    }

    ////////////////////// inner class //////////////////////

    private class Task extends AsyncTask<Void, Long, Result> {

        private boolean mAccept;

        Task(boolean accept) {
            mAccept = accept;
        }

        @Override
        protected Result doInBackground(Void... v) {

            // The cast throws ClassCastException for any other event type; reportResult runs on
            // the background thread and its Result goes to onPostExecute.
            Event_FirstCredential e = (Event_FirstCredential) mEvent;
            Result r = e.reportResult(mAccept);
            return r;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs on the UI thread; SUCCESS finishes the activity only when the head was shown,
            // then sets QuaretorMain_1 to HomePage with AcceptDone and broadcasts
            // com.android.tabPage.
            switch (result) {
                case SUCCESS:
                    if (IsHide != null && IsHide.equals("Show")) {
                        fa.finish();
                    }
                    QuaretorMain_1.StatusPage = "AcceptDone";
                    QuaretorMain_1.NowPage = "HomePage";
                    Intent updateNowPageBroadcast = new Intent("com.android.tabPage");
                    fa.sendBroadcast(updateNowPageBroadcast);
                    break;
                case ABORT_ACTION:
                    Dialogs.showAbortActionDialog(fa, finishActivity);
                    break;
                case WRITING_FAILED:
                    enableAllButtons();
                    Dialogs.showWritingFailedDialog(fa, onRetry, null);
                    break;
                default:
                    // Any other Result throws on the UI thread, which reaches the default handler
                    // set in onCreateView and ends the process.
                    throw new IllegalArgumentException();
            }
        }
    }
}
