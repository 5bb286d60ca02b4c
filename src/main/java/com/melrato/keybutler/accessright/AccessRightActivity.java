/*
 * Implements the access-right editing screen as a fragment. onCreateView reads the target device
 * ID and a command string from the fragment arguments. It then restores a schedule into the mode,
 * date-time, repeat and counting managers, either from AccessRight.temp_AccessData or from a
 * serialized AccessData argument. For code locks it swaps in a separate layout driven by
 * AccessRight_4byte.temp_AccessData. Almost all state is static so that the static confirm
 * listeners and onConfirm can run without an instance, so onCreateView must have run before any
 * confirm, and only the newest instance's values are current.
 */
package com.melrato.keybutler.accessright;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import code.free.quaretor.Code_FreeMode;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.lime.EditUserLockInfo;
import com.melrato.ble.lime.OTA_Access_Activity;
import com.melrato.ble.lime.P2P_Activity;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.manager.CountingManager;
import com.melrato.keybutler.accessright.manager.DateTimeManager;
import com.melrato.keybutler.accessright.manager.DurationManager;
import com.melrato.keybutler.accessright.manager.ModeManager;
import com.melrato.keybutler.accessright.manager.MonthManager;
import com.melrato.keybutler.accessright.manager.RepeatManager;
import com.melrato.keybutler.accessright.manager.WeekManager;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.ota.controller.MessageController;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.Dialogs;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.API_OTA_Prepare;

public class AccessRightActivity extends Fragment {
	
	/**
	 * Set from getActivity() on every onCreateView; every static method below uses it for context,
	 * fragment transactions and broadcasts.
	 */
	public static FragmentActivity fa;
	public final static String TAG = AccessRightActivity.class.getSimpleName();

	/**
	 * The value 4 switches the caption title, forces the save button and enables onBackPressed;
	 * any other value only matters when it is forwarded in the message bundle.
	 */
	private static int mAccessMode = 0;
	private static String get_DID_Str = "";
	private static String get_FID_Str = "";
	/**
	 * Read from the argument key "Command_OTA_IPA " including its trailing space; the code-lock
	 * listeners below write the same key with the same space, so both spellings must stay
	 * identical.
	 */
	private static String GetIPA_Command = "";
	private static String UserNM = "";
	private static String Account = "";
	/**
	 * Created in onCreateView; onConfirm dereferences it, so calling onConfirm before any view was
	 * created throws.
	 */
	private static ParamConvert getParam_Obj ;
	
	public LinearLayout ll;

	private LinearLayout rl_AccessPattern ;
	private LinearLayout rl_AR_Type ;
	private TextView tv_AR_pattern ;
	private TextView tv_AR_Type ;

	private BroadcastReceiver IPA_receive;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		fa = super.getActivity();

		// This first layout receives the caption and manager containers; for code locks it is
		// replaced further down after the managers were already bound to it.
		ll = (LinearLayout) inflater.inflate(R.layout.access_right, container, false);

		Intent i = fa.getIntent();
		Bundle args = getArguments();
		if (i != null) {	
			mAccessMode = args.getInt("access_mode", 0);
			MyLog.d(TAG, "access mode = " + mAccessMode);
			get_DID_Str = args.getString("DID");
			get_FID_Str = args.getString("FID_Str");
			
			GetIPA_Command = args.getString("Command_OTA_IPA ");
			// Account and UserNM are only refreshed for Add_Client, so other commands leave the
			// static values from an earlier instance in place.
			if (GetIPA_Command.equals("Add_Client"))
			{
				Account = args.getString("email_mode");
				UserNM = args.getString("ClientNM");
			}
		}
		
		AccessData ad;
		// Pending bytes longer than 16 take priority over the ACCESS_DATA argument; they are
		// converted with AR_PortionToAR before being decoded into AccessData.
		if(AccessRight.temp_AccessData != null && AccessRight.temp_AccessData.length > 16 ){
			byte[] AccessData1 = new AccessRight(fa).AR_PortionToAR(AccessRight.temp_AccessData, false);
			
			ad = AccessRight.ToAccessData(AccessData1);
			initManagersWith(ad);
		}
		else
		{
			ad = (AccessData) args.getSerializable("ACCESS_DATA");
			// With no stored bytes and no argument, the screen starts from ALL_TIME defaults.
			if (ad == null) resetManagersWith(Mode.ALL_TIME);
			else initManagersWith(ad);
		}
		
		// For these commands and mode 4 the save button is shown at once; otherwise it only
		// appears once setModified is called.
		if ((mAccessMode == 4) || (GetIPA_Command != null && GetIPA_Command.equals("Command_IPA_Pass")) 
				||(GetIPA_Command != null && GetIPA_Command.equals("Command_IPA"))
				|| (GetIPA_Command != null && GetIPA_Command.equals("AR_Update")) 
				|| (GetIPA_Command != null && GetIPA_Command.equals("Add_Client")))
		{
			showSaveButton();
		}
		
		// Sent on every view creation with no extras.
		Intent intent = new Intent("com.android.tabPage");
		fa.sendBroadcast(intent);
		
		getParam_Obj  = new ParamConvert(fa);
		// Code locks return the access_right_07 layout instead, wiring its pattern and type rows
		// to the two listeners at the end of this class; Setting must run after the TextViews are
		// found because it writes into them.
		if(getParam_Obj.IsCodeLock(get_DID_Str))
		{
			ll = (LinearLayout) inflater.inflate(R.layout.access_right_07, container, false);
			rl_AccessPattern = (LinearLayout)ll.findViewById(R.id.rl_AccessPattern);
			rl_AR_Type = (LinearLayout)ll.findViewById(R.id.rl_AR_Type);
			rl_AccessPattern.setOnClickListener(onCodeLock_Click);
			rl_AR_Type.setOnClickListener(OnAR_Type);
			tv_AR_pattern = (TextView)ll.findViewById(R.id.tv_AR_pattern);
			tv_AR_Type = (TextView)ll.findViewById(R.id.tv_AR_Type);
			Setting();
			
		}			
		
		return ll;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		{
			// The status page is left alone while one of these three pages is active; otherwise
			// AR_Update maps to Client_Access_Update, either IPA command to Client_Access_IPA, and
			// everything else to Client_Access.
			if( (!QuaretorMain_1.StatusPage.equals("Client_Message") )
					&& (!QuaretorMain_1.StatusPage.equals("ActiveAR_Phone")) 
					&& (!QuaretorMain_1.StatusPage.equals("SelectClientType_Phone"))
					
				)
			{
				if( GetIPA_Command.equals("AR_Update") )
					QuaretorMain_1.StatusPage = "Client_Access_Update"; 
				else
					if ( (GetIPA_Command.equals("Command_IPA")) || (GetIPA_Command.equals("Command_IPA_Pass")) )
						QuaretorMain_1.StatusPage = "Client_Access_IPA";
					else
						QuaretorMain_1.StatusPage = "Client_Access";
			}
		}
	}

	/**
	 * Does nothing unless mAccessMode is 4; then it replaces realtabcontent with a fresh
	 * OTA_Access_Activity whose arguments carry BACK_PRESSED set to this class's TAG.
	 */
	public void onBackPressed(){
		if(mAccessMode == 4){
			android.os.Bundle bundle = new Bundle();
			FragmentManager fragmentManager = (fa).getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			OTA_Access_Activity MessageFragment = new OTA_Access_Activity();
			transaction.replace(R.id.realtabcontent, MessageFragment);
			bundle.putString( "BACK_PRESSED", TAG);
			MessageFragment.setArguments(bundle);
			transaction.commit();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Clears the shared BLE command string whenever the fragment stops.
		GlobalVar.ble_Comm ="";
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Hides both menu buttons and separators. The save button therefore has to be shown after this
	 * runs, which onCreateView does by calling the manager setup before showSaveButton.
	 */
	private void initCaptionBar() {
		ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		TextView title = (TextView) ll.findViewById(R.id.titleText);
		if (mAccessMode == 4){
			title.setText(getString(R.string.UI_OTA_access_2));
		} else {
			title.setText(getString(R.string.access_right));
		}
	}
	/**
	 * ALL_TIME and ONE_TIME only replace the mode manager; the other managers keep whatever the
	 * static fields already hold. Each timed mode gets a default date-time manager, the matching
	 * repeat (NEVER, WEEKLY or MONTHLY) and an unlimited count, and any other mode throws.
	 */
	public void resetManagersWith(Mode mode) {
		initCaptionBar();
		mIsModified = false;
		
		mModeManager = new ModeManager(this, mode);
		if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
			
		} else {
			switch (mode) {
			case BY_DURATION:
				mDateTimeManager = getDefaultDurationManager();
				mRepeatManager = new RepeatManager(this, Repeat.NEVER, null, mDateTimeManager);
				break;
			case BY_WEEK:
				mDateTimeManager = getDefaultWeekManager();
				mRepeatManager = new RepeatManager(this, Repeat.WEEKLY, null, mDateTimeManager);
				break;
			case BY_MONTH:
				mDateTimeManager = getDefaultMonthManager();
				mRepeatManager = new RepeatManager(this, Repeat.MONTHLY, null, mDateTimeManager);
				break;
			default:
				throw new IllegalArgumentException("No such mode!");
			}
			
			mCountingManager = new CountingManager(this, Count.NO_LIMIT);
			// The repeat manager was built with the date-time manager, and this call links it back
			// so each side can reach the other.
			mDateTimeManager.setRepeatManager(mRepeatManager);
		}
		
		refreshContainers();
	}

	/**
	 * Decodes the AccessData into a parameter map with NDK_Convert2AccessData and rebuilds
	 * managers from its MODE, BEGIN_DATE_TIME, END_DATE_TIME, REPEAT, UNTIL and COUNT entries.
	 */
	private void initManagersWith(AccessData ad) {
		initCaptionBar();
		mIsModified = false;
		
		Map<String, Object> m = new NDK_Convert2AccessData().AccessData2Param(ad);
		
		Mode mode = (Mode) m.get("MODE");
		mModeManager = new ModeManager(this, mode);
		if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
			
		} else {
			// Only BY_DURATION builds a new date-time manager from the map here.
			if (mode == Mode.BY_DURATION) {
				Calendar begin = (Calendar) m.get("BEGIN_DATE_TIME");
				Calendar end = (Calendar) m.get("END_DATE_TIME");
				mDateTimeManager = new DurationManager(this, begin, end);
			}
			Repeat repeat = (Repeat) m.get("REPEAT");
			// A null REPEAT skips creating the repeat and counting managers entirely.
			if(repeat == null) {
			
			} else {
				Calendar until = (Calendar) m.get("UNTIL");
				mRepeatManager = new RepeatManager(this, repeat, until, mDateTimeManager);
				mDateTimeManager.setRepeatManager(mRepeatManager);
				Count count = (Count) m.get("COUNT");
				mCountingManager = new CountingManager(this, count);
			}
		}
		
		refreshContainers();
	}

	
	
	/**
	 * Default window is today from 08:00 to 20:00. Cloning keeps the end on the same date, and
	 * seconds and milliseconds stay at the current clock values, e.g. 08:00:37 to 20:00:37.
	 */
	private DurationManager getDefaultDurationManager() {
		Calendar begin = new GregorianCalendar();
		begin.set(Calendar.HOUR_OF_DAY, 8);
		begin.set(Calendar.MINUTE, 0);
		Calendar end = (Calendar) begin.clone();
		end.set(Calendar.HOUR_OF_DAY, 20);
		end.set(Calendar.MINUTE, 0);
		
		return new DurationManager(this, begin, end);
	}
	
	/**
	 * Eight slots with indexes 1 through 5 set true and indexes 0, 6 and 7 false; WeekManager
	 * decides how the indexes map to days.
	 */
	private WeekManager getDefaultWeekManager() {
		boolean[] selectedDays = new boolean[8];
		selectedDays[1] = true;
		selectedDays[2] = true;
		selectedDays[3] = true;
		selectedDays[4] = true;
		selectedDays[5] = true;
		
		Calendar beginDate = new GregorianCalendar();
		// beginTime is its own calendar on today's date, so only its hour and minute differ from
		// beginDate.
		Calendar beginTime = new GregorianCalendar();
		beginTime.set(Calendar.HOUR_OF_DAY, 8);
		beginTime.set(Calendar.MINUTE, 0);
		
		
		Calendar endTime = (Calendar) beginTime.clone();
		endTime.set(Calendar.HOUR_OF_DAY, 20);
		endTime.set(Calendar.MINUTE, 0);
		
		
		return new WeekManager(this, selectedDays, beginDate, beginTime, endTime);
	}

	/**
	 * Thirty-two slots with indexes 1, 3 and 5 set true. The time range is again 08:00 to 20:00,
	 * and here it is cloned from beginDate so all three calendars share today's date.
	 */
	private MonthManager getDefaultMonthManager() {
		boolean[] selectedDays = new boolean[32];
		selectedDays[1] = true;
		selectedDays[3] = true;
		selectedDays[5] = true;
		
		Calendar beginDate = new GregorianCalendar();
		Calendar beginTime = (Calendar) beginDate.clone();
		beginTime.set(Calendar.HOUR_OF_DAY, 8);
		beginTime.set(Calendar.MINUTE, 0);
		
		Calendar endTime = (Calendar) beginTime.clone();
		endTime.set(Calendar.HOUR_OF_DAY, 20);
		endTime.set(Calendar.MINUTE, 0);
		
		return new MonthManager(this, selectedDays, beginDate, beginTime, endTime);
	}

	
	private static String getCountryId() {
		// Returns a time zone ID such as "Europe/Berlin", which is stored under COUNTRY_ID.
		return TimeZone.getDefault().getID();
	}
	
	/**
	 * Static, so every instance and the static confirm listeners share the managers last set by
	 * resetManagersWith or initManagersWith.
	 */
	private static RepeatManager mRepeatManager;
	private static CountingManager mCountingManager;
	private static DateTimeManager mDateTimeManager;
	private static ModeManager mModeManager;

	
	/**
	 * Simple modes hide all three containers. Timed modes only make the date-time container
	 * visible and leave repeat and counting in whatever visibility they already have.
	 */
	private void refreshContainers() {
		Mode m = mModeManager.getMode();
		if (m == Mode.ALL_TIME || m == Mode.ONE_TIME) {
			ll.findViewById(R.id.date_time_container).setVisibility(View.INVISIBLE);
			ll.findViewById(R.id.repeat_container).setVisibility(View.INVISIBLE);
			ll.findViewById(R.id.counting_container).setVisibility(View.INVISIBLE);
		} else {
			ll.findViewById(R.id.date_time_container).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the map that onConfirmClick converts into AccessData: MODE, plus the date-time result
	 * and COUNTRY_ID for timed modes. Repeat, until and count are not included.
	 */
	private static Map<String, Object> collectAllData() {
		Map<String, Object> all = new HashMap<String, Object>();
		all.put("MODE", mModeManager.getMode());
		Mode m = mModeManager.getMode();
		if (m == Mode.ALL_TIME || m == Mode.ONE_TIME) {
			
		} else {
			all.putAll(mDateTimeManager.getResult());
			all.put("COUNTRY_ID", getCountryId());
		}
		
		return all;
	}

	/**
	 * Same as collectAllData but also adds REPEAT, UNTIL and COUNT, so timed modes need non-null
	 * repeat and counting managers here.
	 */
	private static Map<String, Object> collectAllData_NDK() {
		Map<String, Object> all = new HashMap<String, Object>();
		all.put("MODE", mModeManager.getMode());
		Mode m = mModeManager.getMode();
		if (m == Mode.ALL_TIME || m == Mode.ONE_TIME) {
			
		} else {
			all.putAll(mDateTimeManager.getResult());
			all.put("REPEAT", mRepeatManager.getRepeat());
			all.put("UNTIL", mRepeatManager.getUntil());
			all.put("COUNT", mCountingManager.getCount());
			all.put("COUNTRY_ID", getCountryId());
		}
		
		return all;
	}
	

	private static void saveAndFinish(AccessData data) {
		// Every command except Add_Client pops the back stack before the data is encoded.
		if(( GetIPA_Command != null) && (!GetIPA_Command.equals("Add_Client")))
		{
			FragmentManager fm = fa.getSupportFragmentManager();
			fm.popBackStack(); 
			
		}
		
		byte[] Access_byte = new NDK_Convert2AccessData().AccessData2Byte(data); 
		
		AccessRight AR16_Obj = new AccessRight(fa); 

		// The masked form is only used by the Add_Client branch; the other branches keep or
		// broadcast the unmasked Access_byte.
		byte[] Combine_byte = AR16_Obj.AR_Portion_mask(Access_byte);
		 
			// The two if chains test distinct strings, so at most one branch runs. AR_Update
			// stores the bytes, returns the data to EditUserLockInfo and broadcasts
			// ClientInfo_back.
			if (GetIPA_Command.equals("AR_Update")) 
			{
			 AccessRight.temp_AccessData = Access_byte;
			 EditUserLockInfo.BackFromAccess(data);
			 QuaretorMain_1.UpdateBroadcast_Access("ClientInfo_back", Access_byte, fa);
				 
			}				
			else if(GetIPA_Command.equals("Add_Client"))
			{
				Pass_to_Message(Combine_byte, Access_byte);
			}
		
		// Both IPA commands leave the raw bytes in AccessRight.temp_AccessData for the receiver of
		// the broadcast and differ only in the broadcast name.
		if (GetIPA_Command.equals("Command_IPA_Pass") )
		{
			AccessRight.temp_AccessData = Access_byte;			
			QuaretorMain_1.UpdateBroadcast("IPA_Password", fa);
		}
		else if(GetIPA_Command.equals("Command_IPA"))
		{
			AccessRight.temp_AccessData = Access_byte;
			QuaretorMain_1.UpdateBroadcast("IPA_Card", fa);
		}
	}
	
	/**
	 * Dumps each AccessData field plus a SummaryMaker summary to the debug log; MonthMark must
	 * hold at least four entries.
	 */
	private static void log(Map<String, Object> m, AccessData d) {
		MyLog.d("StartDate", "" + d.StartDate);
		MyLog.d("StartTime", "" + d.StartTime);
		MyLog.d("Duration", "" + d.Duration);
		MyLog.d("EndDate", "" + d.EndDate);
		MyLog.d("EndTime", "" + d.EndTime);
		MyLog.d("WeekMark", "" + (int) d.WeekMark);
		MyLog.d("MonthMark[0]", "" + (int) d.MonthMark[0]);
		MyLog.d("MonthMark[1]", "" + (int) d.MonthMark[1]);
		MyLog.d("MonthMark[2]", "" + (int) d.MonthMark[2]);
		MyLog.d("MonthMark[3]", "" + (int) d.MonthMark[3]);
		MyLog.d("PatternNO", "" + d.PatternNO);
		MyLog.d("Summary",	new SummaryMaker(fa.getApplicationContext(), d).make());			
	}

	/**
	 * Returns null when valid. Simple modes always pass; timed modes defer entirely to the
	 * date-time manager's check.
	 */
	private static String checkAllManagers() {
		Mode m = mModeManager.getMode();
		if (m == Mode.ALL_TIME || m == Mode.ONE_TIME) {
			
		} else {
			return mDateTimeManager.check();
		}
		
		return null;
	}
	
	
	
	/**
	 * Standard confirm path: validate, collect, convert to AccessData, save, then log. Any
	 * validation message is shown in a remind dialog and nothing is saved.
	 */
	private static View.OnClickListener onConfirmClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// check
			String error = checkAllManagers();
			if (error == null) {
				//save
				
				Map<String, Object> params = collectAllData();
				AccessData data = new NDK_Convert2AccessData().getAccessData(params); 
				saveAndFinish(data);
				
				log(params, data);
			 	
			} else {
				Dialogs.showConfirmDialog(fa, fa.getString(R.string.remind), error, null);
			}
		}
		
	};

	/**
	 * Reports whether setModified has been called since the managers were last reset or
	 * initialised.
	 */
	public boolean isModified() {
		return mIsModified;
	}

	public void setModified() {
		mIsModified = true;
		
		showSaveButton();
	}

	/**
	 * Wires the right caption button in the current ll to the standard confirm listener; for the
	 * two IPA commands it also sends an empty-named update broadcast.
	 */
	public void showSaveButton() {		
		ImageButton right = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(onConfirmClick);
		if(GetIPA_Command != null)
		{
			if ((GetIPA_Command.equals("Command_IPA_Pass")) ||(GetIPA_Command.equals("Command_IPA")))
			{
				QuaretorMain_1.UpdateBroadcast("", fa);
			}
		}
	}

	private boolean mIsModified;
	
	/**
	 * Static entry point that confirms without a view. It picks the code-lock listener whenever
	 * the stored DID is a code lock and passes a null View.
	 */
	public static void onConfirm() {
		if(! getParam_Obj.IsCodeLock(get_DID_Str))
			onConfirmClick.onClick(null);
		else
			 onConfirmClick_CodeLock.onClick(null);
	}
	
	/**
	 * Code-lock confirm path. It needs AccessRight_4byte.temp_AccessData to be non-null and builds
	 * a 52-byte buffer: four header bytes followed by the AR_Portion output.
	 */
	private static View.OnClickListener onConfirmClick_CodeLock = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// check
			String error = checkAllManagers();
			if (error == null) {
				


				byte[] Combine_byte = new byte[52];
				byte[] Temp_AR = new byte[40];
				
				
				byte[] entry_ctrl_byte = new byte[] {(byte) 0x80};
				byte[] Mask = new byte[] {(byte) 0x80}; 
				
				byte[] entry_ctrl_byte_2 = new byte[] {(byte) 0x00};
				byte[] Mask_2 = new byte[] {(byte) 0x00};
				
				
				// Header bytes 0 and 1 start at 0x80 and become 0x82 when AR_Type is "1"; bytes 2
				// and 3 start at 0 and become 0x04 when AR_Type is "2". Any other type leaves
				// 0x80, 0x80, 0x00, 0x00.
				if((AccessRight_4byte.temp_AccessData.AR_Type != null) && (AccessRight_4byte.temp_AccessData.AR_Type.equals("1")))
				{
					entry_ctrl_byte[0] +=2;
					Mask[0] +=2;
				}
				else if((AccessRight_4byte.temp_AccessData.AR_Type != null) && (AccessRight_4byte.temp_AccessData.AR_Type.equals("2")))
				{
					entry_ctrl_byte_2[0] += 4;
					Mask_2[0] +=4;
				}
				// Stored in the static AR_Type with null or empty turned into "0", because
				// Pass_to_Message later parses it into the credential's client_type.
				AR_Type = AccessRight_4byte.temp_AccessData.AR_Type;
				if((AR_Type == null) || (AR_Type.equals("")))
					AR_Type = "0";
				
				Combine_byte[0] = Mask[0];
				Combine_byte[1] = entry_ctrl_byte[0];
				Combine_byte[2] = Mask_2[0];
				Combine_byte[3] = entry_ctrl_byte_2[0];
				
				AccessRight_4byte AR_Obj = new AccessRight_4byte(); 
				
				// Each 4-byte entry is copied to offset i*4, so the 40-byte buffer holds at most
				// ten entries; an eleventh would overflow.
				for(int i=0; i<AccessRight_4byte.temp_AccessData.AR_4byte.size(); i++)
				{
					for(int j=0; j<4; j++)
						Temp_AR[ j + i*4] = AccessRight_4byte.temp_AccessData.AR_4byte.get(i)[j];
				}
				
				byte[] GetAccess = AR_Obj.AR_Portion(get_DID_Str, "", Temp_AR);
				// The AR_Portion result must fit the 48 bytes after the header, or this copy
				// overflows the 52-byte buffer.
				for(int j=0; j<GetAccess.length; j++)
				{
					Combine_byte[j+4] = GetAccess[j];
				}
				

				Pass_to_Message(Combine_byte, Temp_AR);
			
			} else {
				Dialogs.showConfirmDialog(fa, fa.getString(R.string.remind), error, null);
			}
		}
		
	};

	/**
	 * Builds the credential for a new client and opens MessageController with it. Access_byte is
	 * the encoded right sent onward, and plainAR is the unencoded form used for the summary text
	 * and dec_access_right.
	 */
	private static void Pass_to_Message(byte[] Access_byte, byte[] plainAR)
	{
		Infos mInfos = Infos.singleton(fa);
		//Set TID value
		API_DBHelper helper = API_DBHelper.getInstance(fa);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		byte[] UnGetTID_Data = null;
		byte[] GetTID_Data = null;

		try 
		{
			UnGetTID_Data = API_OTA_Prepare.Pass_OTA_TID_toClient(get_DID_Str, W_db, mInfos, Access_byte, fa);

			// Only byte 48 of the prepared TID data is kept; the array is then rebuilt as the
			// 16-byte DID, that byte, and the access bytes, e.g. 16 + 1 + 52 = 69 bytes for a
			// 52-byte input.
			byte SN = UnGetTID_Data[48];
			
			UnGetTID_Data = new byte[Access_byte.length+17] ;
			
			// The DID hex string must decode to at least 16 bytes. If anything in this block
			// throws, the trace is printed and UnGetTID_Data keeps whatever it held at that
			// moment.
			byte[] DID = String_Byte.HextoByteArray(get_DID_Str);
			
			for(int i=0; i<16; i++)
				UnGetTID_Data[i] = DID[i];
			
			UnGetTID_Data[16] = SN;
			
			for(int i=0; i<Access_byte.length; i++)
				UnGetTID_Data[i+17] = Access_byte[i];
		}
		catch (Exception e ) 
		{
			e.printStackTrace();
		}

		int OTA_CommSN = Infos.singleton(fa).getAddCommSN(get_DID_Str,1);
		String MimeType = Infos.singleton(fa).getMimeType(get_DID_Str);
		
		// Column 2 of the tbPRC_TID row goes into S2 and column 4 into TID_SN; without a row both
		// stay null.
		Cursor PRC_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? ", new String[]{get_DID_Str});
		PRC_cursor.moveToFirst(); 
		byte[] S2 = null;
		byte[] TID_SN = null;
		if(PRC_cursor.getCount() > 0)
		{  	
			S2 = PRC_cursor.getBlob(2);
			
			TID_SN = PRC_cursor.getBlob(4);
			
			// A two-byte TID_SN is trimmed to its second byte, e.g. {0x00, 0x05} becomes {0x05}.
			if(TID_SN.length == 2)
			{
				byte[] TID_SN1 = new byte[1];
				TID_SN1[0] = TID_SN[1];
				TID_SN = TID_SN1;				
			}
		}
		PRC_cursor.close(); 

		// This is the same array as Access_byte, not a copy.
		byte[] AccessRight_Pad = Access_byte;
		
		byte[] CredentialAccess = null;
		Cursor Device_cursor = W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{get_DID_Str});
		Device_cursor.moveToFirst();
		if(Device_cursor.getCount() > 0)
		{  	  		
	  		// Column 7 of the device row, combined with GlobalVar.simNum by Call_SSL.GetSID, gives
	  		// a 16-byte key (Arrays.copyOf truncates or zero-pads). That key decrypts column 8
	  		// into AdminKey.
	  		byte[] RandomKey = Device_cursor.getBlob(7);
			
			byte[] Pair_RandomSimNO = null;
			try {
				
					Pair_RandomSimNO  = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, RandomKey), 16);
				} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			byte[] AdminKey = null;
			
			try { AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO, Device_cursor.getBlob(8));	} 
			catch (Exception e) { e.printStackTrace(); }
			
			try { AESencrypt.AES_encrypt(AccessRight_Pad, AdminKey); } 
			catch (Exception e) { e.printStackTrace(); }
			
			byte[] S_TID_Key = S2; 
			// S2 from tbPRC_TID is decrypted with AdminKey into TID_Key, which is then used to
			// build the credential.
			byte[] TID_Key = NDKactivity.  CallAesDecrypt(AdminKey, S_TID_Key);			
			
			byte[] TID_Rand = null;

			CredentialAccess = P2P_Activity.CredentialData(AccessRight_Pad,	TID_Key, TID_Rand, get_DID_Str, mInfos);
			
			// After AES encryption with AdminKey, the result is cut back to the credential's
			// original length by copyOf.
			int CredentialLen = CredentialAccess.length;
			try { 
				CredentialAccess = Arrays.copyOf( AESencrypt.AES_encrypt(CredentialAccess, AdminKey), CredentialLen );
			} catch (Exception e) { e.printStackTrace(); }
			
			SecureRandom sr = new SecureRandom();
			byte[] PRC_Random = new byte[16];
			sr.nextBytes(PRC_Random);
			// From here on S2 holds the decrypted TID key rather than the raw blob, and that value
			// is what goes into S2_DID_TID_Key.
			S2 = TID_Key;
		}
		Device_cursor.close(); 

		int RollingNO = mInfos.getAdminRollingNO(get_DID_Str);
		
		Credential CredStr = new Credential();
		CredStr.DID = get_DID_Str;
		CredStr.S2_DID_TID_Key = String_Byte.bytArrayToHex(S2);
		CredStr.DID_TID_SN = String_Byte.bytArrayToHex(TID_SN);
		CredStr.rolling_number = Integer.toString(RollingNO);
		CredStr.seq_number = Integer.toString(OTA_CommSN);
		CredStr.enc_access_right = String_Byte.bytArrayToHex(CredentialAccess); 
		CredStr.dec_access_right = String_Byte.bytArrayToHex(plainAR);
		CredStr.message = "";
		
		// AR_Type must be numeric or parseInt throws; null or empty maps to 0.
		if((AR_Type == null) || (AR_Type.equals("")) )
			CredStr.client_type =  Integer.parseInt("0");
		else
			CredStr.client_type =  Integer.parseInt(AR_Type);
		
		
		int LockVersion = new ParamConvert(fa).getLockVersion(get_DID_Str);
		
		// Lock version 7 or higher gets credential version "2", anything lower "1", e.g. 6 gives
		// "1".
		if(LockVersion >= 7)
			CredStr.version ="2";
		else
			CredStr.version ="1";
		
		String Access_ReturnStr = GetAR_Str(plainAR);
			
		// Everything MessageController needs travels in this bundle; it is opened through
		// Fragment_Initial under the tag MessageActivityFragment.
		Bundle bundle = new Bundle();
		bundle.putString("DID", get_DID_Str);
		bundle.putString("Account", Account);
		bundle.putByteArray ( "CredentialData", GetTID_Data);
		bundle.putString("ProtocolVer", MimeType);
		bundle.putByteArray ( "UnCredentialData", UnGetTID_Data);
		bundle.putString("AccessRight", Access_ReturnStr);
		bundle.putInt("CommSN", OTA_CommSN);
		bundle.putString("FID_Str", get_FID_Str);
		bundle.putString("ClientNM", UserNM); 
		bundle.putInt("access_mode",mAccessMode);
		bundle.putSerializable("CredentialStr", CredStr); 
		bundle.putSerializable("AR_Type", AR_Type); 

		MessageController MessageActivityFragment = new MessageController(); 
		Fragment_Initial.Initial_FragParam(fa, MessageActivityFragment, bundle, true, "MessageActivityFragment"); 
			
		
	}
	
	/**
	 * Static, so its value survives across instances; the standard Add_Client path reuses whatever
	 * the last code-lock confirm stored.
	 */
	private static String AR_Type ="0"; //DEFAULT
	
	/**
	 * Decodes the bytes with Byte2AccessData and renders them with SummaryMaker into the text
	 * passed as AccessRight.
	 */
	private static String GetAR_Str(byte[] Access_byte)
	{
		AccessData tempAccess = new AccessData();		
		tempAccess = new NDK_Convert2AccessData().Byte2AccessData(Access_byte); 
		
		SummaryMaker GetAccessStr = new SummaryMaker(fa, tempAccess);			
	    String Access_ReturnStr = GetAccessStr.make();
		
		return Access_ReturnStr;	
	}
	
	// Opens the code-lock access pattern editor
	View.OnClickListener onCodeLock_Click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			// Ensures editable data exists and hands it to Code_FreeMode under 4byte_AR_Data. It
			// then clears the static field; the bundle still holds the object's reference.
			if(AccessRight_4byte.temp_AccessData == null)
			{
				AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(10);
			}
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("4byte_AR_Data", AccessRight_4byte.temp_AccessData);
			bundle.putString("Command_OTA_IPA ", "Add_Client");
			AccessRight_4byte.temp_AccessData = null;

		Code_FreeMode Code_FreeModeFragment = new Code_FreeMode();
		Fragment_Initial.Initial_FragParam(fa, Code_FreeModeFragment, bundle, true, "Code_FreeModeFragmentFragment");
		QuaretorMain_1.UpdateBroadcast("Code_FreeMode", fa);  
		}
	};
	
	/**
	 * Fills the code-lock labels. The pattern label counts entries whose SuspendFlag is not "1",
	 * e.g. flags "1", "0", "0" give 2 followed by the Access_ActivateQty string, and a count of
	 * zero shows "All Time".
	 */
	private void Setting() 
	{	
		
		int ActiveateQty = 0;		
		
		if (AccessRight_4byte.temp_AccessData != null) 
		{
			for(int i=0; i<AccessRight_4byte.temp_AccessData.SuspendFlag.size(); i++)				
			{
				if ( ! AccessRight_4byte.temp_AccessData.SuspendFlag.get(i).equals("1"))
					ActiveateQty++;
				
			}	
		}
		else
		{
			// When nothing is pending, default data from AssignedAR(10) is created here, so later
			// code-lock actions find it non-null.
			AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(10);
		}
		
		if(ActiveateQty > 0)
			tv_AR_pattern.setText(Integer.toString(ActiveateQty)+" "+fa.getString(R.string.Access_ActivateQty));
		else
			tv_AR_pattern.setText("All Time");
		
			
		
		// AR_Type "1" shows the one-time label and hides the pattern row, "2" shows the technician
		// label, any other value shows standard, and null leaves the label untouched.
		if(AccessRight_4byte.temp_AccessData.AR_Type != null)
		{
			if(AccessRight_4byte.temp_AccessData.AR_Type.equals("1"))
			{
				tv_AR_Type.setText(R.string.one_time);	
				rl_AccessPattern.setVisibility(View.INVISIBLE);
			}
			else if(AccessRight_4byte.temp_AccessData.AR_Type.equals("2"))
				tv_AR_Type.setText(R.string.AR_Technician);
			else
				tv_AR_Type.setText(R.string.AR_Standard);
		}
	}
	
	//AR_Type
	View.OnClickListener OnAR_Type = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			// Opens AR_Standard_Onece with the current DID and the Add_Client command, using the
			// same trailing-space key as onCreateView reads.
			Bundle bundle = new Bundle();
			bundle.putString("DID", get_DID_Str);
			bundle.putString("Command_OTA_IPA ", "Add_Client");

			AR_Standard_Onece AR_Standard_OneceFragment = new AR_Standard_Onece();
			Fragment_Initial.Initial_FragParam(fa, AR_Standard_OneceFragment, bundle, true, "AR_Standard_OneceFragment");
			
		}
	};
	
	
}
