/*
 * A fragment that collects a start date, start hour and duration for a device, shows its stored
 * net-code standard, and asks a web API to generate a net code. Picker dialogs report back through
 * NumberPickerHandler messages 1 to 4, which write into text views. The Send button later parses
 * those same text views, so they are the shared state between picking and sending. SendCode
 * performs the request on a new thread, and GenerateNetcode formats the result and posts it as
 * message 40 to the MyHandler instance. The Type field carries 0 for all-time or 1 for one-time,
 * and is set by fillDB or by the option toggle.
 */
package quaretor.melrato.quaretor.netcode;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.time_zone.time_zone_handle;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.manager.Base;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.NetcodeSettings;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.String_Byte;

public class Netcode_Setting extends Fragment {
    /**
     * This handler is built with the no-argument Handler constructor, so it binds to the looper of
     * the creating thread. Every instance is created from a click or dialog callback on the UI
     * thread, so its text updates run there.
     */
    class NumberPickerHandler
            extends Handler {
            @Override
            public void handleMessage(Message msg) {
                msg.getData().getInt( number_picker.setValue );
                int nowInt;
                switch (msg.what) {
                    case 1://set Date
                        tv_StartDate.setText(Dates.toString(mBegin, DateFormat));
                        break;
                    case 2://Duration Day
                        nowInt =
                                msg.getData().getInt( number_picker.setValue );
                        tv_DurationDay.setText( Integer.toString( nowInt ) );
                        // A duration of at least one day hides the hour rows; for example, picking
                        // 2 hides them and picking 0 shows them again. Hidden rows keep their
                        // earlier text, and onSendBtn still reads that text.
                        if (nowInt > 0) {
                            ll_duration_hour.setVisibility( View.GONE );
                            ll_start_hour.setVisibility( View.GONE );
                        }
                        else {
                            ll_duration_hour.setVisibility( View.VISIBLE );
                            ll_start_hour.setVisibility( View.VISIBLE );
                        }
                        break;
                    case 3://Duration Hour
                        nowInt =
                                msg.getData().getInt( number_picker.setValue );
                        tv_DurationHour.setText( Integer.toString( nowInt ) );
                        break;
                    case 4://Start Hour
                        nowInt =
                                msg.getData().getInt( number_picker.setValue );
                        tv_StartHour.setText( Integer.toString( nowInt ) );
                        break;
                }
                super.handleMessage( msg );
            }
        }
    
    /**
     * mBegin holds the chosen start day. Both showBeginPickers and the date dialog's confirm
     * callback replace it.
     */
    private Calendar mBegin;
    /**
     * This one pattern both formats the date in the handler and parses it back in onSendBtn, so
     * the shown text must stay parseable by it.
     */
    private String DateFormat = "yyyy-MM-dd";
    private FragmentActivity fa;
    private LinearLayout ll, ll_Option;
    private String get_DID_Str = "";
    private Button SendBtn;
    private View ll_start_date, ll_duration_day, ll_duration_hour,
                 ll_start_hour;
    private TextView tv_timezone, tv_StartDate, tv_DurationDay,
                     tv_DurationHour, tv_StartHour, tv_net_standard, tv_one_alltime;
    /**
     * This is the Bundle key under which the formatted net code travels in message 40. It is
     * public so that the receiver of the message can read it.
     */
    public static String putNetCode_Value = "putNetCode_Value";
    private NumberPickerHandler mMsg_picker;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
        fa = super.getActivity();
        // Inflate the layout.
        ll =
                (LinearLayout)inflater.inflate( R.layout.a_netcode, container,
                                                false );
        Intent i = fa.getIntent();
        Bundle args = getArguments();
        if (i != null) {
            get_DID_Str = args.getString( "DID" );
            // The page tag "NetCode_Page" is passed to QuaretorMain_1 each time the view is
            // created with a host intent present.
            QuaretorMain_1.UpdateBroadcast( "NetCode_Page", fa );
        }
        Initial_set();
        // fillDB depends on the views found in Initial_set, so it must run after it.
        fillDB();
        return ll;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    // initial set
    private void Initial_set() {
        ll_start_date =
                (LinearLayout)ll.findViewById( R.id.ll_start_date );
        ll_duration_day =
                (LinearLayout)ll.findViewById( R.id.ll_duration_day );
        ll_duration_hour =
                (LinearLayout)ll.findViewById( R.id.ll_duration_hour );
        ll_start_hour =
                (LinearLayout)ll.findViewById( R.id.ll_start_hour );
        SendBtn = (Button)ll.findViewById( R.id.SendBtn );
        tv_net_standard =
                (TextView)ll.findViewById( R.id.tv_net_standard );
        ll_Option = (LinearLayout)ll.findViewById( R.id.ll_Option );

        ll_start_date.setOnClickListener( onPickNumberClick_Date );
        ll_duration_day.setOnClickListener( onPickNumberClick_DurationDay );
        ll_duration_hour.setOnClickListener( onPickNumberClick_DurationHour );
        ll_start_hour.setOnClickListener( onPickNumberClick_StartHour );
        ll_Option.setOnClickListener( onOption );

        // The option row starts hidden, and fillDB reveals it only for a stored mode other than
        // "02" or "03".
        ll_Option.setVisibility( View.GONE );
        SendBtn.setOnClickListener( onSendBtn );


        // The seconds and milliseconds are cleared so the default start carries no sub-minute
        // part.
        mBegin = Calendar.getInstance();
        mBegin.clear( Calendar.SECOND );
        mBegin.clear( Calendar.MILLISECOND );

        tv_timezone =
                (TextView)ll.findViewById( R.id.tv_timezone );
        tv_StartDate =
                (TextView)ll.findViewById( R.id.tv_StartDate );
        tv_DurationDay =
                (TextView)ll.findViewById( R.id.tv_DurationDay );
        tv_DurationHour =
                (TextView)ll.findViewById( R.id.tv_DurationHour );
        tv_StartHour =
                (TextView)ll.findViewById( R.id.tv_StartHour );
        tv_one_alltime =
                (TextView)ll.findViewById( R.id.tv_one_alltime );

    }

    private void fillDB() {
        time_zone_handle TimeZone = new time_zone_handle();
        String Now_TimeZone = TimeZone.getNow_TimeZone();
        tv_timezone.setText( "GMT " + Now_TimeZone );


        // This query reads the mode that Netcode_Activity.saveValue writes for ParamID_Str '06'.
        String selectQuery =
                "SELECT Value_Str FROM tbModalParam where DID_Str=? and ParamID_Str='06'";
        Cursor cursor =
                Infos.singleton().W_db_Open( "Run", selectQuery,
                                             new String[] { get_DID_Str },
                                             MyApp.mContext, true, null, "" );
        // With no matching row, the label keeps its layout text and Type stays 0.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String getNetMode = cursor.getString( 0 );
            if (getNetMode != null) {
                // "02" means all-time (Type 0) and "03" means one-time (Type 1). Any other value,
                // such as "01", shows the generic standard, reveals the option toggle and starts
                // at all-time. A null Value_Str shows the generic label and leaves the toggle
                // hidden.
                if (getNetMode.equals( "02" )) {
                    tv_net_standard.setText( R.string.NetCode_standard_all );
                    Type = 0;
                }
                else if (getNetMode.equals( "03" )) {
                    tv_net_standard.setText( R.string.NetCode_standard_one );
                    Type = 1;
                }
                else {
                    tv_net_standard.setText( R.string.NetCode_standard );
                    ll_Option.setVisibility( View.VISIBLE );
                    Type = 0;
                }
            }
            else {
                tv_net_standard.setText( R.string.NetCode_standard );
            }
        }
        cursor.close();
    }

    /**
     * OptionType and Type change together, and "All_Time" matches Type 0. The toggle is visible
     * only when fillDB chose Type 0, so the pair starts in step.
     */
    private String OptionType = "All_Time";
    private int Type = 0;
    View.OnClickListener onOption = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if (OptionType.equals( "All_Time" )) {
                    OptionType = "One_Time";
                    Type = 1;
                }
                else {
                    OptionType = "All_Time";
                    Type = 0;
                }
                Show_Option();
            }
        };

    /**
     * Show_Option only relabels the toggle; the value that is sent comes from Type.
     */
    private void Show_Option() {
        if (OptionType.equals( "One_Time" ))
            tv_one_alltime.setText( R.string.NetCode_standard_one );
        else
            tv_one_alltime.setText( R.string.NetCode_standard_all );
    }

    View.OnClickListener onPickNumberClick_Date = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                showBeginPickers();
            }
        };

    View.OnClickListener onPickNumberClick_DurationDay =
        new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                callPicker( "2" );
            }
        };
    View.OnClickListener onPickNumberClick_DurationHour =
        new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                callPicker( "3" );
            }
        };
    View.OnClickListener onPickNumberClick_StartHour =
        new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                callPicker( "4" );
            }
        };

    /**
     * The send path runs only over Wi-Fi. It rebuilds every argument from the visible text views
     * and the stored device record.
     */
    View.OnClickListener onSendBtn = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if (Check_Wifi.isWifiConnected( fa )) {

                    SimpleDateFormat format =
                        new SimpleDateFormat( DateFormat );
                    int startDate = 0;
                    try {
                        // The date text is parsed at midnight in the default time zone and
                        // converted to whole seconds since the epoch. If parsing fails, the stack
                        // trace is printed and startDate stays 0.
                        startDate =
                                (int)(format.parse( tv_StartDate.getText().toString() ).getTime() /
                                1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int category = 0;
                    int type = Type; //00: all time  01:oneTime
                    int durationDay = 0;
                    // An empty view counts as 0. Otherwise parseInt needs digits only, which the
                    // pickers supply.
                    if (tv_DurationDay.getText().toString() != null &&
                        !tv_DurationDay.getText().toString().equals( "" )) {
                        durationDay =
                                Integer.parseInt( tv_DurationDay.getText().toString() );
                    }
                    int durationHour = 0;
                    String HourStr = tv_DurationHour.getText().toString();
                    if (tv_DurationHour.getText().toString() != null &&
                        !tv_DurationHour.getText().toString().equals( "" )) {
                        durationHour =
                                Integer.parseInt( tv_DurationHour.getText().toString() );
                    }
                    int StartHour = 0;
                    if (tv_StartHour.getText().toString() != null &&
                        !tv_StartHour.getText().toString().equals( "" )) {
                        StartHour =
                                Integer.parseInt( tv_StartHour.getText().toString() );
                    }
                    // The request sends the zone ID from getNowTimeZoneID, not the offset text
                    // that fillDB shows.
                    time_zone_handle TimeZone = new time_zone_handle();
                    String timezone = TimeZone.getNowTimeZoneID();

                    // The stored pairing-time bytes are converted with String_Byte.BytesToInt and
                    // narrowed to int.
                    int PairingTime =
                        (int)String_Byte.BytesToInt( Infos.singleton().getPairTime_DID( get_DID_Str ) );

                    String MacID =
                        Infos.singleton().getOriginalMACID( get_DID_Str );
                    String FW_Ver =
                        Infos.singleton().getFW_Version( get_DID_Str );

                    SendCode( category, type, startDate, durationDay,
                              durationHour, timezone, StartHour, get_DID_Str,
                              PairingTime, MacID, FW_Ver ); //get_DID_Str = deviceID
                }
                else {
                    // Without Wi-Fi, a MyHandler is constructed before getInstance() is stored in
                    // QuaretorMain_1.mMsg, and the connection-failed message is shown.
                    new MyHandler( fa, null, "", "" );
                    QuaretorMain_1.mMsg = MyHandler.getInstance();
                    MyHandler.ShowMsg( fa.getString( R.string.connection_failed ),
                                       fa.getString( R.string.check_network_availability ),
                                       fa.getString( R.string.cancel ), true,
                                       fa );
                }
            }
        };

    /**
     * Each call makes a fresh handler for its picker. The codes "2", "3" and "4" line up with
     * handler cases 2, 3 and 4.
     */
    private void callPicker( String setDateType ) {
        mMsg_picker = new NumberPickerHandler();
        number_picker number_picker_dlg =
                new number_picker( mMsg_picker, setDateType, fa );
        number_picker_dlg.show();

    }

    /**
     * Confirming the date stores the Calendar and then posts message 1, so the start-date text is
     * refreshed through the handler and not set directly.
     */
    private DateTimeDialog.Callback onSetDateConfirm =
        new DateTimeDialog.Callback() {
            @Override
            public void onConfirm( Calendar current ) {

                mBegin = current;

                mMsg_picker = new NumberPickerHandler();
                Message m = new Message();
                m.what = 1;
                mMsg_picker.sendMessage( m );
            }
        };

    /**
     * mBegin is reset to today at 00:00 and used as the initial and minimum date, so earlier days
     * cannot be picked. The upper bound comes from Base.getMaxCalendar().
     */
    private void showBeginPickers() {
        try {
            mBegin = Calendar.getInstance();
            mBegin.set( Calendar.HOUR_OF_DAY, 0 );
            mBegin.set( Calendar.MINUTE, 0 );
            mBegin.clear( Calendar.SECOND );
            mBegin.clear( Calendar.MILLISECOND );
            DateTimeDialog dialog =
                new DateTimeDialog.Builder( fa ).initialDate( mBegin ).initialTime( mBegin ).minDate( mBegin ).maxDate( Base.getMaxCalendar() ).isAllDay( true ).title( fa.getString( R.string.start ) ).callback( onSetDateConfirm ).build();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The API call runs on a new thread each time, so it stays off the UI thread. The start hour
     * is folded into start: for example, a start hour of 8 adds 8 × 3600 = 28800 seconds to the
     * midnight timestamp.
     */
    public void SendCode( final int category, final int type,
                          final int startDate, final int durationDay,
                          final int durationHour, final String timezone,
                          final int StartHour, final String DID_str,
                          final int PairingTime, final String MacID,
                          final String FW_Ver ) {
        new Thread( new Runnable() {
                @Override
                public void run() {

                    NetcodeSettings set = new NetcodeSettings();
                    set.category = category;
                    set.type = type;
                    set.start = startDate + (StartHour * 60 * 60);
                    set.durationDay = durationDay;
                    set.durationHour = durationHour;
                    set.timezone = timezone;
                    set.DID = DID_str;

                    set.pairingTime = PairingTime;
                    set.macAddress = MacID;
                    set.firmwareVersion = FW_Ver;

                    ResultWithData<String> rd =
                        UtilityApi.getNetcode( Infos.singleton().getToken(),
                                               set.toApiData() );
                    // On success the code goes to GenerateNetcode. REQUEST_DATA_INVALID shows
                    // nothing, and every other result shows the connection-failed message from
                    // this worker thread.
                    if (rd.result == Result.SUCCESS) {
                        String netcode = rd.data;
                        GenerateNetcode( netcode ); // to QuareTorMain_1
                    }
                    else if (rd.result != Result.REQUEST_DATA_INVALID) {

                        QuaretorMain_1.mMsg = MyHandler.getInstance();
                        MyHandler.ShowMsg( fa.getString( R.string.connection_failed ),
                                           fa.getString( R.string.check_network_availability ),
                                           fa.getString( R.string.cancel ),
                                           true, fa );

                    }
                    else {
                    }
                }
            } ).start();
    }


    /**
     * Splitting the code with a space makes it easier to read. An 8-character code such as
     * "12345678" becomes "1234 5678", and any other length splits after five, so "1234567890"
     * becomes "12345 67890". The code must be at least five characters long, or substring throws.
     */
    private void GenerateNetcode( String NetCode_Value ) {
        int CodeLength = NetCode_Value.length();
        String NetCode_Txt = "";
        if (CodeLength == 8) {
            NetCode_Txt =
                    NetCode_Value.substring( 0, 4 ) + " " + NetCode_Value.substring( 4,
                                                                                     8 );
        }
        else {
            NetCode_Txt =
                    NetCode_Value.substring( 0, 5 ) + " " + NetCode_Value.substring( 5,
                                                                                     CodeLength );
        }
        Bundle bundle = new Bundle();
        bundle.putString( putNetCode_Value, NetCode_Txt );
        Message m = new Message();
        // Message 40 is queued on the MyHandler instance. Its looper, not this worker thread, runs
        // the handling.
        m.what = 40;
        m.setData( bundle );
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage( m );

    }


}
