/*
 * Lets the user view and edit a device's daylight saving settings and writes them back to two
 * local database tables. On view creation, initSetting binds the views and click handlers and
 * decodes the stored hex value of parameter "33" into a start hour and start and end dates.
 * initData then reads the DST_Enable code from tbDeviceList to set the two checkbox states, and
 * falls back to now and tomorrow when no dates are set. Picker dialogs replace the start and end
 * calendars, validateEnd keeps their order and refreshDateTimeTexts redraws the labels, and each
 * change calls QuaretorMain_1.UpdateBroadcast with "DST_Confirm". The static SaveDST encodes the
 * flags and dates back into both tables from static fields, so it needs a fragment to have filled
 * them first.
 */
package com.melrato.keybutler.accessright;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import quaretor.param.GetParam;
import quaretor.server.time_zone.time_zone_handle;

import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.manager.Base;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class DayLightSave extends Fragment {
    //初始變數設定
    private FragmentActivity fa;
    private LinearLayout ll, ll_hide_gateway, ll_hide_disable, ll_DayLight_default, ll_endable,ll_start_date,ll_end_date,ll_start_hr;
    private ImageView img_dst_default, img_dst_enable;
    /**
     * Static so that SaveDST can read the start hour text; they refer to the views of the most
     * recently created fragment.
     */
    private static TextView tv_daylight_start_hr, tv_period;
    private TextView tv_daylight_startdate, tv_daylight_enddate;
    /**
     * Device id from the "DID" argument; it keys every database read and write here, and is static
     * so SaveDST can use it without an instance.
     */
    private static String get_DID_Str = "";
    /**
     * The two flags together form the code stored in tbDeviceList.DST_Enable: recommended and off
     * is 0, recommended and on is 1, custom and off is 2, custom and on is 3.
     */
    private static boolean UseRecommandDST = true, DST_Enable = false;//UseRecommandDST=true 時,代表使用預設地區的DST設定
 //時間設定
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /* The begin of the event. */
    private static Calendar mBegin;
    /* The end of the event. */
    private static Calendar mEnd;
    Calendar c;
    DatePicker datepicker;
    TimePicker timepicker;
    View.OnClickListener onBeginHeaderClicked=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginPickers();
        }
    };

    View.OnClickListener onEndHeaderClicked=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndPickers();
        }
    };

    private DateTimeDialog.Callback onBeginDialogConfirm= new DateTimeDialog.Callback() {
        @Override
        public void onConfirm(Calendar current) {
            //DST開始
            mBegin=current;
            // Hour and minute are zeroed (seconds are left as picked), so a pick at 14:25 becomes
            // 00:00 of that day before validateEnd compares it.
            mBegin.set(Calendar.MINUTE, 0);
            mBegin.set(Calendar.HOUR_OF_DAY, 0);
            validateEnd();
            refreshDateTimeTexts();
            QuaretorMain_1.UpdateBroadcast("DST_Confirm", fa);
        }
    };

    private DateTimeDialog.Callback onEndDialogConfirm= new DateTimeDialog.Callback() {
        @Override
        public void onConfirm(Calendar current) {
            //DST結束
            mEnd=current;
            mEnd.set(Calendar.MINUTE, 0);
            mEnd.set(Calendar.HOUR_OF_DAY, 0);
            validateEnd();
            refreshDateTimeTexts();
            QuaretorMain_1.UpdateBroadcast("DST_Confirm", fa);
        }
    };

    /**
     * Toggles forced DST. Turning it off also reruns initSetting, which reloads the hour and dates
     * from the stored parameter when a valid one exists.
     */
    View.OnClickListener onDST_Enable =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(DST_Enable){//true,需要關閉
                DST_Enable=false;//關閉夏令時間功能,強迫不使用夏令時間功能
                img_dst_enable.setImageResource(R.drawable.check_button_n);
                ll_hide_disable.setVisibility(LinearLayout.GONE);
                initSetting();
            }else{//false:DST_Enable未開啟, 強迫使用夏令時間
                DST_Enable=true;
                img_dst_enable.setImageResource(R.drawable.check_button_c);
                ll_hide_disable.setVisibility(LinearLayout.VISIBLE);
            }
            QuaretorMain_1.UpdateBroadcast("DST_Confirm", fa);
        }
    };

    /**
     * Toggles between the recommended regional setting and custom dates. Switching to custom shows
     * the custom section and reruns initSetting to reload the stored period; switching back only
     * shows the Daylight_None text.
     */
    View.OnClickListener onDST_Default =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(UseRecommandDST){//true:使用建議值,
                UseRecommandDST=false;//改為false 您須要自行設定
                img_dst_default.setImageResource(R.drawable.check_button_n);
                ll_hide_gateway.setVisibility(LinearLayout.VISIBLE);
                initSetting();
            }else{//false:未使用建議值, 改為使用建議值true
                UseRecommandDST=true;
                img_dst_default.setImageResource(R.drawable.check_button_c);
                ll_hide_gateway.setVisibility(LinearLayout.GONE);
                tv_period.setText(R.string.Daylight_None);
            }
            QuaretorMain_1.UpdateBroadcast("DST_Confirm", fa);
        }
    };

    View.OnClickListener onPickNumberClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chosen hour arrives later through NumberPickerHandler, so the broadcast below
            // fires before the hour label changes.
            callPicker("24");
            QuaretorMain_1.UpdateBroadcast("DST_Confirm", fa);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.daylight_save,container,false);
        tv_daylight_startdate=(TextView)ll.findViewById(R.id.tv_daylight_startdate);
        tv_daylight_enddate=(TextView)ll.findViewById(R.id.tv_daylight_enddate);


        Bundle bundle = getArguments();
        // The fragment must be created with arguments holding "DID"; with no arguments,
        // getArguments returns null and this line throws.
        get_DID_Str = bundle.getString("DID");
        // Installs a process-wide default handler: an uncaught exception on any thread is appended
        // to log_monitor1.txt when GlobalVar.WriteDebug is "true", then the activity finishes and
        // the process exits with status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                String msg =ex.toString();
                if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true"))
                    file_stream.writeText_continue("Info","log_monitor1.txt","Uncatched Except- ParamActivity,"+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+msg,true);
                fa.finish();
                System.exit(1);

            }
        });

        // initSetting must come first: initData uses the views it looks up and may override the
        // checkbox images and visibility it set.
        initSetting();//將控制屬性綁在物件上
        initData();//從資料庫撈出是否需要夏令時間,給予啟動存在與否
        return ll;
    }

    @Override
    public void onResume() {
        super.onResume();
        API_AllActivity A = new API_AllActivity(fa);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called again by both toggles; each call looks the views up anew, rebinds the same listeners
     * and redecodes the stored parameter.
     */
    private void initSetting() {
        //將控制屬性綁在物件上
        ll_hide_gateway=(LinearLayout)ll.findViewById(R.id.ll_hide_gateway);
        ll_hide_disable=(LinearLayout)ll.findViewById(R.id.ll_hide_disable);
        ll_DayLight_default=(LinearLayout)ll.findViewById(R.id.ll_DayLight_default);
        ll_endable=(LinearLayout)ll.findViewById(R.id.ll_endable);
        ll_start_date=(LinearLayout)ll.findViewById(R.id.ll_start_date);
        ll_end_date=(LinearLayout)ll.findViewById(R.id.ll_end_date);
        ll_start_hr=(LinearLayout)ll.findViewById(R.id.ll_start_hr);
        img_dst_default=(ImageView)ll.findViewById(R.id.img_dst_default);
        img_dst_enable=(ImageView)ll.findViewById(R.id.img_dst_enable);
        tv_period=(TextView)ll.findViewById(R.id.tv_period);
        tv_daylight_start_hr=(TextView) ll.findViewById(R.id.tv_daylight_start_hr);

        ll_DayLight_default.setOnClickListener(onDST_Default);
        ll_endable.setOnClickListener(onDST_Enable);
        ll_start_date.setOnClickListener(onBeginHeaderClicked);
        ll_end_date.setOnClickListener(onEndHeaderClicked);
        ll_start_hr.setOnClickListener(onPickNumberClick);

        if(DST_Enable){
            img_dst_enable.setImageResource(R.drawable.check_button_c);
            ll_hide_disable.setVisibility(LinearLayout.VISIBLE);
        }else{
            img_dst_enable.setImageResource(R.drawable.check_button_n);
            ll_hide_disable.setVisibility(LinearLayout.GONE);
        }
        //局部變數
        String DST_Data=new GetParam().GetValue(get_DID_Str, "33");
        // When this check fails, mBegin, mEnd and the labels keep their previous values, which
        // lets initData fill in defaults.
        if(DST_Data!=null && !DST_Data.equals("")&& !DST_Data.contains("000000000000")) {
            byte[] DST_byte = String_Byte.HextoByteArray(DST_Data);

            int Start_Hr = (int) DST_byte[0];
            int StartDate_int = (int) String_Byte.BytesToInt(new byte[]{DST_byte[1], DST_byte[2], DST_byte[3], DST_byte[4]});
            int EndDate_int = (int) String_Byte.BytesToInt(new byte[]{DST_byte[5], DST_byte[6], DST_byte[7], DST_byte[8]});
            // Seconds are widened to long before multiplying by 1000, so a value such as
            // 1700000000 becomes 1700000000000 ms without int overflow.
            long StartDate = (long) StartDate_int * 1000;
            long EndDate = (long) EndDate_int * 1000;
            tv_daylight_start_hr.setText(Integer.toString(Start_Hr));
            Calendar calendar_start = Calendar.getInstance();
            calendar_start.setTimeInMillis(StartDate);
            mBegin = calendar_start;
            String date_start_str = dateFormat.format(calendar_start.getTime());

            Calendar calendar_end = Calendar.getInstance();
            calendar_end.setTimeInMillis(EndDate);
            mEnd = calendar_end;

            //--這裡要調整時區的問題--
            int DST_Effect_Hr = AdjstDST_TimeZone(mBegin);
            // Hour is set to 11 plus the regional DST offset, which is 0 outside the region's DST;
            // an offset of 1 gives 12:00. SaveDST uses 11 minus the offset.
            mBegin.set(Calendar.HOUR_OF_DAY, DST_Effect_Hr + 11);

            DST_Effect_Hr = AdjstDST_TimeZone(mEnd);
            mEnd.set(Calendar.HOUR_OF_DAY, DST_Effect_Hr + 11);


            String date_start_end = dateFormat.format(calendar_end.getTime());
            try {

                Date date = dateFormat.parse(date_start_str);
                date_start_str.substring(0,4);
                date_start_str.substring(5,7);
                date_start_str.substring(8,10);

                // Characters 5 to 9 of a yyyy/MM/dd string are the MM/dd part, so the period reads
                // as start MM/dd, a tilde, then end MM/dd.
                tv_period.setText(date_start_str.substring(5,10) + "~" + date_start_end.substring(5,10));

            } catch (ParseException e) {
                e.printStackTrace();
            }



        }
    }

    /**
     * Maps the stored code on the device's SN_Str '0000' row back onto the two flags and their
     * views. A null or "0" gives the defaults; another value outside 1 to 3, or no row, leaves the
     * static flags as they were.
     */
    private void initData() {

        //(1)是否需要夏令時間功能,有勾選,代表想要使用DST,但若"建議時間"可用，則需要顯示

        Cursor cursor_enable = Infos.singleton().W_db_Open("Run", "SELECT DST_Enable FROM tbDeviceList where DID_Str=? and SN_Str="+"'0000'", new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
        // getCount guards the read, so getString is only called when a row exists.
        cursor_enable.moveToFirst();
        if(cursor_enable.getCount()>0) {
            String getValue=cursor_enable.getString(0);
            if(getValue==null || getValue.equals("0")) {
                //預設值
                UseRecommandDST = true;
                DST_Enable = false;
                ll_hide_gateway.setVisibility(LinearLayout.GONE);
                img_dst_default.setImageResource(R.drawable.check_button_c);
            }else if(getValue.equals("1")) {
                //使用預設地區的DST設定 &DST_Enable=True
                UseRecommandDST = true;
                DST_Enable = true;
                ll_hide_gateway.setVisibility(LinearLayout.GONE);
                img_dst_default.setImageResource(R.drawable.check_button_c);
                img_dst_enable.setImageResource(R.drawable.check_button_c);
                ll_hide_disable.setVisibility(LinearLayout.VISIBLE);
            }else if(getValue.equals("2")) {
                //不使用預設地區的DST設定 &DST_Enable=False
                UseRecommandDST = false;
                DST_Enable = false; //false代表,不使用DST功能,無論上述預設地區DST設定的值
                ll_hide_gateway.setVisibility(LinearLayout.VISIBLE);
                img_dst_default.setImageResource(R.drawable.check_button_n);
                img_dst_enable.setImageResource(R.drawable.check_button_n);
            }else if(getValue.equals("3")) {//:use DST
                //不使用預設地區的DST設定 &DST_Enable=True
                UseRecommandDST = false;
                DST_Enable = true;
                ll_hide_gateway.setVisibility(LinearLayout.VISIBLE);
                img_dst_default.setImageResource(R.drawable.check_button_n);
                img_dst_enable.setImageResource(R.drawable.check_button_c);
                ll_hide_disable.setVisibility(LinearLayout.VISIBLE);
            }
        }
        cursor_enable.close();

        // Defaults apply only when nothing was decoded and no earlier instance left the static
        // calendars set: begin is now to the minute and end is one day later. Setting DATE to
        // nowDay+1 relies on the lenient Calendar, so day 31 rolls over to the 1st of the next
        // month.
        if(mBegin==null || mEnd==null){//預設值為1天
            c = Calendar.getInstance();
            int nowYear = c.get(Calendar.YEAR);
            int nowMon = c.get(Calendar.MONTH);
            int nowDay = c.get(Calendar.DAY_OF_MONTH);
            int nowHour = c.get(Calendar.HOUR_OF_DAY);
            int nowMin = c.get(Calendar.MINUTE);
            mBegin=new GregorianCalendar();
            mBegin.set(Calendar.YEAR,nowYear);
            mBegin.set(Calendar.MONTH,nowMon);
            mBegin.set(Calendar.DATE,nowDay);
            mBegin.set(Calendar.HOUR_OF_DAY,nowHour);
            mBegin.set(Calendar.MINUTE, nowMin);
            mEnd=(Calendar) mBegin.clone();
            mEnd.set(Calendar.DATE,nowDay+1);
        }
        if(tv_daylight_start_hr.getText().toString()==null || tv_daylight_start_hr.getText().toString().equals("")) {
            // Shows 0 as the start hour when none was decoded, so SaveDST can still parse the
            // label.
            tv_daylight_start_hr.setText("0");
        }
        tv_daylight_startdate.setText(Dates.toString(mBegin,"MM/dd"));
        tv_daylight_enddate.setText(Dates.toString(mEnd,"MM/dd"));

    }//end init_Data



    /**
     * Keeps the end after the start within one year, since the pickers hide the year. Equal dates
     * push the end one day on; an end before the start moves to the next year after the start's
     * year; an end in a later year than the start comes back one year unless that puts it at or
     * before the start.
     */
    private void validateEnd(){
        if(mBegin.compareTo(mEnd)==0){
            mEnd= (Calendar) mBegin.clone();
            mEnd.add(Calendar.DATE,1);//日期+1
            mEnd.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
            mEnd.set(Calendar.MINUTE, 00);
        }else if(mBegin.compareTo(mEnd)>0){
            int nowYear=mBegin.get(Calendar.YEAR);
            // A begin in November and an end in March of the same year put the end in March of the
            // following year.
            mEnd.set(Calendar.YEAR,nowYear+1);
        }else if(mEnd.get(Calendar.YEAR)>mBegin.get(Calendar.YEAR)){
            int nowyear=mEnd.get(Calendar.YEAR);
            mEnd.set(Calendar.YEAR,nowyear-1);
            // With a begin in March of year Y and an end in April of Y+1, the end moves back to
            // April of Y. With an end in February of Y+1, moving back would land before the begin,
            // so Y+1 is restored.
            if(mBegin.compareTo(mEnd)>=0){
                mEnd.set(Calendar.YEAR,nowyear);
            }
        }
    }

    //更新 DateTime 文字
    private void refreshDateTimeTexts() {
        tv_daylight_startdate.setText(Dates.toString(mBegin,"MM/dd"));
        Calendar temp=(Calendar) mEnd.clone();

        temp.add(Calendar.DATE, 0);
        tv_daylight_enddate.setText(Dates.toString(temp,"MM/dd"));
        String Start_desc=tv_daylight_startdate.getText().toString();
        String End_desc=tv_daylight_enddate.getText().toString();
        // The period reuses the two freshly set labels, giving "MM/dd~MM/dd".
        tv_period.setText(""+Start_desc+"~"+End_desc);
    }



    /**
     * Runs without an instance on the static fields left by the last fragment. In custom mode it
     * needs non-null calendars and a numeric hour label, or it throws.
     */
    public static void SaveDST(){
        ContentValues data = new ContentValues();
        int i;
        String Value_Str;
        byte[] Value = new byte[9];

        if(!UseRecommandDST){//不使用建議值時,才存入設定值 (1)起始時段1byte (2)起始時間4byte (3)結束時間4byte


            // Both calendars are changed in place to hour 11 minus the regional offset before
            // conversion, so their values stay changed after saving.
            int DST_Effect_Hr=AdjstDST_TimeZone(mBegin);
            mBegin.set(Calendar.HOUR_OF_DAY, 11-DST_Effect_Hr);

            DST_Effect_Hr=AdjstDST_TimeZone(mEnd);
            mEnd.set(Calendar.HOUR_OF_DAY, 11-DST_Effect_Hr);

            int StartHr=Integer.parseInt(tv_daylight_start_hr.getText().toString());
            // Epoch seconds are cast to int to fill the four-byte slots that initSetting decodes.
            int StartTime=(int)(mBegin.getTimeInMillis()/1000);
            int EndTime=(int)(mEnd.getTimeInMillis()/1000);
            byte[] StatByte=String_Byte.IntToBytes(StartTime);
            byte[] EndByte=String_Byte.IntToBytes(EndTime);


            // Layout: byte 0 is the start hour, bytes 1 to 4 the start time and bytes 5 to 8 the
            // end time.
            Value[0]=(byte)StartHr;
            //起始日期
            for (i=0;i<4;i++){
                Value[1+i]=StatByte[i];
            }
            //結束日期
            for (i=0;i<4;i++){
                Value[5+i]=EndByte[i];
            }
            Value_Str=String_Byte.bytArrayToHex(Value);
            data.put("Value", Value);
            data.put("Value_Str", Value_Str);
        }else{//勾選使用建議值,不存入陣列
            // The recommended setting stores nine zero bytes instead of dates.
            Value=new byte[9];
            Value_Str=String_Byte.bytArrayToHex(Value);
            data.put("Value", Value);
            data.put("Value_Str", Value_Str);
        }
        // Marks the device's tbModalParam row for parameter "33" with ParamSync "1" together with
        // the new value.
        data.put("ParamSync", "1");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[]{get_DID_Str, "33"}, MyApp.mContext, false, data, "tbModalParam");

        //開始更新tbDeviceList的DST_Enable
        data=new ContentValues();

        //將DST_Enable寫回去
        if(UseRecommandDST && !DST_Enable) { //Settig:0
            // Exactly one branch matches, because the four flag combinations map to the codes 0 to
            // 3 that initData reads back.
            data.put("DST_Enable", "0");
        }
        else if (UseRecommandDST && DST_Enable) {//Setting:1
            data.put("DST_Enable", "1");
        }
        else if (!UseRecommandDST && !DST_Enable) {//Setting:2
            data.put("DST_Enable", "2");
        }
        else if (!UseRecommandDST && DST_Enable) {//Setting:3
            data.put("DST_Enable", "3");
        }
        // Writes to the same tbDeviceList row, with SN_Str '0000', that initData reads.
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str='0000'", new String[]{get_DID_Str}, MyApp.mContext, false, data, "tbDeviceList");

    }//SaveDST


    /**
     * Returns the regional DST offset in hours for the given date. It takes the tenth byte of the
     * array from getDST_Period(""), or 0 when IsInDST reports the date is outside DST.
     */
    private static int AdjstDST_TimeZone(Calendar InputCal){
        time_zone_handle getTimeZone=new time_zone_handle();
        byte[] DST_Data=getTimeZone.getDST_Period("");//取得目前的地區DST的設定結果

        int DST_Effect_Hr=DST_Data[9];
        if(!getTimeZone.IsInDST(InputCal.getTime())){
            DST_Effect_Hr=0;
        }
        return DST_Effect_Hr;
    }//end AdjustTimeZone()

    private void showBeginPickers(){
        try{
                // The earliest start is today at midnight. The year picker is hidden, which is why
                // validateEnd adjusts years itself.
                Calendar min=Calendar.getInstance();
                min.set(Calendar.HOUR_OF_DAY, 0);
                min.set(Calendar.MINUTE, 0);
                min.clear(Calendar.SECOND);
                min.clear(Calendar.MILLISECOND);
                /* 設定開始時間 */
                DateTimeDialog dialog = new DateTimeDialog.Builder(fa)
                        .initialDate(mBegin)
                        .minDate(min)
                        .maxDate(Base.getMaxCalendar())
                        .isAllDay(false)
                        .title(fa.getString(R.string.start))
                        .callback(onBeginDialogConfirm)
                        .build();
                dialog.hideYearPicker();
                dialog.hideTimePickerIfNeeded(true);
                dialog.show();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void showEndPickers(){
        try {
            // The earliest end offered is one minute after the start.
            Calendar min = (Calendar) mBegin.clone();
            min.add(Calendar.MINUTE, 1);
            // When the end equals exactly the start plus one minute, it is moved 10 seconds later
            // before being used as the dialog's initial date.
            if (mEnd.equals(min)) {//如果結束時間等於開始時間+1分鐘, 結束時間加10秒
                mEnd.add(Calendar.SECOND, 10);
            }
            DateTimeDialog dialog = new DateTimeDialog.Builder(fa)
                    .initialDate(mEnd)
                    .minDate(min)
                    .maxDate(Base.getMaxCalendar())
                    .isAllDay(false)
                    .title(fa.getString(R.string.end))
                    .callback(onEndDialogConfirm)
                    .build();
            dialog.hideYearPicker();
            dialog.hideTimePickerIfNeeded(true);
            dialog.show();


        }catch (Exception e){
            // Any failure while building or showing the dialog is only printed, and no dialog
            // appears.
            e.printStackTrace();
        }
    }

    private void callPicker(String setDateType) {
        // A new handler is made for each call. number_picker delivers the chosen value to it as a
        // Message.
        mMsg_picker=new NumberPickerHandler();
        number_picker number_picker_dlg=new number_picker(mMsg_picker,setDateType,fa);
        number_picker_dlg.show();
    }

    /**
     * The no-argument Handler binds to the creating thread's Looper, here the UI thread from the
     * click. It writes the int stored under number_picker.setValue as the start hour, which
     * SaveDST later parses.
     */
    class NumberPickerHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int nowInt = msg.getData().getInt(number_picker.setValue);
            tv_daylight_start_hr.setText(Integer.toString(nowInt));
        }
    }
    private NumberPickerHandler mMsg_picker;
}
