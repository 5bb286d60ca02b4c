/*
 * Shows and edits the weekly time slots of a 4-byte access right for one lock (DID) and client
 * (FID) as a list, with one row per slot holding seven day cells and a suspend toggle. Setting
 * reads the fragment arguments into static fields. ReRun then fills the parallel lists
 * WeekSuspend, WeekValue and TimeTitle, either from the AR_Data passed in or from
 * tbAccessRight_4byte, and MyAdapter draws rows from those lists and mData. Tapping a row opens
 * Day_LockOut with the same data, while the toggles and the action dialog change suspend flags and
 * broadcast AR_Data. The static SaveAR and GetPublicKey use the same static DID, FID, Command_Type
 * and AR_Data, and GetPublicKey builds an encrypted Credential on a worker thread and queues an
 * update request.
 */
package code.free.quaretor;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.Wifi_Sync;
import quaretor.wifi.comm.password_class;

import com.melrato.quaretor.showMsg.CodeFreeActionDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.P2P_Activity;
import com.melrato.ble.lime.R;
import com.melrato.ble.lime.SectionedListAdapter;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateCredential;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;

import java.lang.Thread.UncaughtExceptionHandler;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class Code_FreeMode extends Fragment {
	private LinearLayout ll;
	private RelativeLayout rl_action;
	/**
	 * One map per row, built by getData; getView reads the suspend icon id from it, so it must be
	 * rebuilt whenever WeekSuspend changes.
	 */
	private List<HashMap<String, Object>> mData;
	private API_DBHelper helper;
	private int BODY_TEXT_COLOR;

	/**
	 * Static so that SaveAR, GetPublicKey and OTA_AR_toClient_Cred can reach the host activity; it
	 * holds the activity from the latest onCreateView.
	 */
	private static FragmentActivity fa;
	private MyAdapter adapter;
	private ImageView saveBtn;

	/**
	 * Slot data as parallel lists StartTime, EndTime, WeekMark and SuspendFlag, where index i
	 * describes slot i; it is shared with the static save and credential paths.
	 */
	private static AccessRight_4byte.temp_AR_4byte AR_Data = new AccessRight_4byte.temp_AR_4byte();
	private static String get_DID_Str = "";
	private static String get_FID_Str = "";
	/**
	 * Mode given by the caller; it decides whether slots come from AR_Data or the database, and
	 * how SaveAR stores them.
	 */
	private static String Command_Type = "";
	private static String Account = "";
	private static String UserNM = "";
	private CodeFreeActionDialog action_dlg;
	private ActionHandler mMsg_action;

	/**
	 * Parallel lists read by position in the adapter: WeekValue holds the seven-character day
	 * mask, WeekSuspend holds "0" or "1", and TimeTitle holds the "start ~ end" text of each row.
	 */
	private List<String> WeekValue = new ArrayList<String>();
	private List<String> WeekSuspend = new ArrayList<String>();
	private List<String> TimeTitle = new ArrayList<String>();
	private ListView listView;
	ListView lv;

	/**
	 * Set only in ClientShow_AR mode, where it hides the row controls and keeps only slots whose
	 * suspend flag is "0".
	 */
	private boolean IsClientShow=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Assigned first because the crash handler and the click listeners below use fa.
		fa = super.getActivity();
		ll=(LinearLayout)inflater.inflate(R.layout.activity_code_free, container, false);

		// 加入攔截強制關閉，存檔log
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// This handler replaces the default for every thread in the process. The log is
				// written only when GlobalVar.WriteDebug is the string "true", but the activity is
				// finished and the process exits with status 1 in every case.
				String msg = ex.toString();
				if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true"))
				file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- ParamActivity,"
						+ MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n"
						+ msg, true);
				fa.finish();
				System.exit(1);
			}
		});
		// Setting must run before ReRun, because it assigns rl_action and the static fields that
		// ReRun reads.
		Setting();
		ReRun();

		return ll;
	}

	@Override
	public void onDestroy() {
		// contains also matches Command_IPA_Pass, so both card modes leave the converted AR_Data
		// in AccessRight_4byte.temp_AccessData when the fragment is destroyed.
		if (Command_Type != null && Command_Type.contains("Command_IPA")) {
			AccessRight_4byte AR_Obj = new AccessRight_4byte();
			AccessRight_4byte.temp_AccessData = AR_Obj.Other4_To_Byte(AR_Data);
		}
		super.onDestroy();
	}

	private void ReRun() {
		// Cleared first because AssignSuspend calls ReRun again; without clearing, every row would
		// be appended a second time.
		WeekSuspend.clear();
		WeekValue.clear();
		TimeTitle.clear();

		// In these modes the slots come from the AR_Data held in memory, which may already be
		// edited, and the database is not read.
		if (Command_Type != null
				&& (Command_Type.contains("Command_IPA") || Command_Type.equals("Add_Client") || Command_Type
						.equals("ChannelMode"))) {
			for (int i = 0; i < AR_Data.StartTime.size(); i++) {
				String Suspend = AR_Data.SuspendFlag.get(i);
				int StartTime = AR_Data.StartTime.get(i);
				int EndTime = AR_Data.EndTime.get(i);
				String WeekMark = AR_Data.WeekMark.get(i);
				AccessRight_4byte AR_Obj = new AccessRight_4byte();
				String AR_Desc = AR_Obj.TimeDescription(StartTime) + " ~ " + AR_Obj.TimeDescription(EndTime);
				WeekSuspend.add(i, Suspend);
				WeekValue.add(i, WeekMark);
				TimeTitle.add(i, AR_Desc);
			}
		} else {
			// Must be set before getAR_fromDB, which reads IsClientShow to decide which rows to
			// keep.
			if (Command_Type != null && Command_Type.contains("ClientShow_AR")) {
				IsClientShow = true;
				rl_action.setVisibility(View.GONE);
			}

			String selectQuery = "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?";
			// getAR_fromDB replaces AR_Data with the stored rows, so the AR_Data from the
			// arguments is dropped in this branch.
			getAR_fromDB(selectQuery, new String[] { get_DID_Str, get_FID_Str });
		}

		// 顯現表格內容
		mData = getData(WeekSuspend, WeekValue, TimeTitle, AR_Data);// 獲取資料
		// A new adapter is created on each ReRun, so after AssignSuspend the list is bound again
		// rather than just notified.
		adapter = new MyAdapter(fa);
		listView = (ListView) ll.findViewById(R.id.dataList_CodeFree);
		listView.setAdapter(adapter);// 裝配器

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	private void Setting() {
		Bundle bundle = getArguments();
		// getArguments must not return null here. A missing DID becomes "", while a missing
		// FID_Str keeps the static value left by an earlier instance.
		get_DID_Str = bundle.getString("DID");
		if (get_DID_Str == null)
			get_DID_Str = "";
		if (bundle.getString("FID_Str") != null)
			get_FID_Str = bundle.getString("FID_Str");
		// The key ends with a space; itemClicked writes the same key for Day_LockOut, so the two
		// must stay identical.
		Command_Type = bundle.getString("Command_OTA_IPA ");

		AR_Data = (AccessRight_4byte.temp_AR_4byte) bundle.getSerializable("4byte_AR_Data");

		rl_action = (RelativeLayout) ll.findViewById(R.id.rl_action);
		rl_action.setOnClickListener(OnActionClick);

			// The page status is broadcast only when StatusPage does not contain Day_LockOut; each
			// known Command_Type sends its own status string, and any other type sends nothing.
			if (!QuaretorMain_1.StatusPage.contains("Day_LockOut")) {
			if (Command_Type != null && Command_Type.equals("Add_Client")) {
				Account = bundle.getString("email_mode");
				UserNM = bundle.getString("ClientNM");
				QuaretorMain_1.UpdateBroadcast("ActiveAR_Phone", fa);
			} else if (Command_Type != null && Command_Type.equals("Command_IPA")) {
				QuaretorMain_1.UpdateBroadcast("ActiveAR_Card", fa);
			} else if (Command_Type != null && Command_Type.equals("Command_IPA_Pass")) {
				QuaretorMain_1.UpdateBroadcast("ActiveAR_Pass", fa);
			} else if (Command_Type != null && Command_Type.equals("Update_AR")) {
				QuaretorMain_1.UpdateBroadcast("Update_4byteAR", fa);
			}
		} else {
			if (QuaretorMain_1.StatusPage.equals("Day_LockOut_Card") || QuaretorMain_1.StatusPage.equals("Day_LockOut_Add_Client"))
				;
			else if (QuaretorMain_1.StatusPage.equals("Day_LockOut_Pass"))
				;
		}
	}

	/**
	 * Stores AR_Data according to Command_Type. Card and Add_Client modes keep the converted bytes
	 * in AccessRight_4byte.temp_AccessData, and ChannelMode stores them as model parameter 25 and
	 * then syncs over Wi-Fi. Every other mode updates from the device data, sends the client
	 * update, queues a new credential and sets AccessSync. The method is static and uses only the
	 * static fields.
	 */
	public static void SaveAR() {
		AccessRight_4byte AR_Obj = new AccessRight_4byte();
		if (Command_Type != null && (Command_Type.equals("Command_IPA") || Command_Type.equals("Add_Client"))) {
			AR_Data = AR_Obj.Other4_To_Byte(AR_Data);
			AccessRight_4byte.temp_AccessData = AR_Data;
		} else if (Command_Type != null && Command_Type.equals("ChannelMode")) {
			AR_Data = AR_Obj.Other4_To_Byte(AR_Data);
			// Slot i fills bytes 4i to 4i+3, so slot 2 goes to bytes 8 to 11; the buffer has room
			// for ten slots, and any unused tail stays zero.
			byte[] Temp_AR = new byte[40];
			for (int i = 0; i < AR_Data.AR_4byte.size(); i++) {
				for (int j = 0; j < 4; j++)
					Temp_AR[j + i * 4] = AR_Data.AR_4byte.get(i)[j];
			}
			byte[] ChannelByte = AR_Obj.AR_Portion(get_DID_Str, get_FID_Str, Temp_AR);
			String Value_Str = String_Byte.bytArrayToHex(ChannelByte);
			ContentValues data = new ContentValues();
			data.put("Value", ChannelByte);
			data.put("Value_Str", Value_Str);
			// ParamSync is set to "1" on the row for parameter 25 before Wifi_SyncParam runs for
			// the same DID.
			data.put("ParamSync", "1");
			Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= '25'",
					new String[] { get_DID_Str }, MyApp.mContext, false, data, "tbModalParam");
			Wifi_Sync Wifi_Obj = new Wifi_Sync();
			Wifi_Obj.Wifi_SyncParam(get_DID_Str, "", MyApp.mContext);
		} else {
			AR_Obj.UpdateARfromDevice(AR_Data, get_DID_Str, get_FID_Str,true);
			AccessRight_4byte AR_4byte_Obj = new AccessRight_4byte();
			byte[] AR_4byte = AR_4byte_Obj.AR_Portion(get_DID_Str, get_FID_Str, null);
			Wifi_Sync Wifi_Obj = new Wifi_Sync();

			password_class newPassword = new password_class();
			newPassword.Access_Data = AR_4byte;
			newPassword.FID_Str = get_FID_Str;
			// With an empty FID no credential is built or sent, but AccessSync is still set on the
			// matching tbClientList rows.
			if (!get_FID_Str.equals("")) {
				GetPublicKey(get_DID_Str, get_FID_Str);
				Wifi_Obj.Wifi_UpdateClient2(get_DID_Str, get_FID_Str, newPassword, fa);
			}

			ContentValues data_access = new ContentValues();
			data_access.put("AccessSync",
					"1");

			Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ? ",
					new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, false, data_access,
					"tbClientList");
		}
	}

	/**
	 * Draws one day cell: "1" gives white text on blue, and any other character gives black text
	 * on white.
	 */
	private void SetWeekView(TextView inputView, String Value) {
		if (Value.equals("1")) {
			inputView.setTextColor(Color.WHITE);
			inputView.setBackgroundColor(Color.BLUE);
		} else {
			inputView.setTextColor(Color.BLACK);
			inputView.setBackgroundColor(Color.WHITE);
		}
	}

	public void setOnItemClickListener(SectionedListAdapter.onItemClickListener listener) {
	}

	/**
	 * Builds one map per slot from the parallel lists, and all three lists must be at least as
	 * long as WeekValue. The icon id is stored under c_ckButton for flag "0" and under n_ckButton
	 * otherwise, so flags "0","1" give c_ckButton in row 0 and n_ckButton in row 1.
	 */
	private List<HashMap<String, Object>> getData(List<String> WeekSuspend, List<String> WeekValue,
			List<String> TimeTitle, AccessRight_4byte.temp_AR_4byte get_AR) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = null;
		for (int i = 0; i < WeekValue.size(); i++) {
			map = new HashMap<String, Object>();
			map.put("suspend", WeekSuspend.get(i));
			map.put("value", WeekValue.get(i));
			map.put("TimeTitle", TimeTitle.get(i));
			map.put("temp_AR", get_AR);
			if (WeekSuspend.get(i).equals("0"))
				map.put("c_ckButton", R.drawable.check_button_c);
			else
				map.put("n_ckButton", R.drawable.check_button_n);
			list.add(map);
		}
		return list;
	}

	/**
	 * Caches the row views so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		View rl_mainCode;
		ImageView cbImg_day_lockout, enter_btn;
		TextView tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat, tv_sun, tv_week_title;

		public ViewHolder(View v) {
			rl_mainCode = v.findViewById(R.id.rl_mainCode);
			cbImg_day_lockout = (ImageView) v.findViewById(R.id.cbImg_day_lockout);
			enter_btn = (ImageView) v.findViewById(R.id.enter_btn);
			tv_mon = (TextView) v.findViewById(R.id.tv_mon);
			tv_tue = (TextView) v.findViewById(R.id.tv_tue);
			tv_wed = (TextView) v.findViewById(R.id.tv_wed);
			tv_thu = (TextView) v.findViewById(R.id.tv_thu);
			tv_fri = (TextView) v.findViewById(R.id.tv_fri);
			tv_sat = (TextView) v.findViewById(R.id.tv_sat);
			tv_sun = (TextView) v.findViewById(R.id.tv_sun);

			tv_week_title = (TextView) v.findViewById(R.id.tv_week_title);
		}

	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private int selectedItem;
		public MyAdapter(Context mContext) {
			super();
			mInflater = LayoutInflater.from(mContext);
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Resources r = mContext.getResources();
			// Writes the colour into the outer fragment's field.
			BODY_TEXT_COLOR = r.getColor(R.color.table_content_text_color);
		}

		@Override
		public int getCount() {
			// The row count follows mData, while getView reads WeekSuspend, WeekValue and
			// TimeTitle by position, so all of them must stay the same length.
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setSelectedItem(int selectedItem) {
			this.selectedItem = selectedItem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.week_param, parent, false);
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// The listeners are set on every bind; they find their row through getPositionForView
			// on the clicked view's parent, not through a stored position.
			vh.rl_mainCode.setOnClickListener(itemClicked);
			vh.cbImg_day_lockout.setOnClickListener(EnableCheck);

			// Only the last row gets list_btn_bg; with three rows, position 2 gets it and
			// positions 0 and 1 get list_body_bg.
			if (getCount() == position + 1) {
				vh.rl_mainCode.setBackgroundResource(R.drawable.list_btn_bg);
			} else {
				vh.rl_mainCode.setBackgroundResource(R.drawable.list_body_bg);
			}
			
			vh.rl_mainCode.setPadding(0, 0, 0, 0);
			LayoutParams lps=(LayoutParams)vh.rl_mainCode.getLayoutParams();
			lps.setMargins(0, 0, 0, 0);
			vh.rl_mainCode.setLayoutParams(lps);
			
			// A flag other than "1" or "0" leaves the icon from the recycled view in place.
			if (WeekSuspend.get(position).equals("1"))
				vh.cbImg_day_lockout.setBackgroundResource((Integer) mData.get(position).get("n_ckButton"));
			else if (WeekSuspend.get(position).equals("0"))
				vh.cbImg_day_lockout.setBackgroundResource((Integer) mData.get(position).get("c_ckButton"));

			// In client-view mode the toggle and arrow are hidden and the row cannot be tapped;
			// IsClientShow only ever changes to true, so nothing turns these back on.
			if(IsClientShow){
				vh.cbImg_day_lockout.setVisibility(View.INVISIBLE);
				vh.enter_btn.setVisibility(View.INVISIBLE);
				vh.rl_mainCode.setEnabled(false);
			}

			vh.tv_week_title.setText(TimeTitle.get(position));

			// Character i of the mask drives day i, starting at Monday, so "1000011" highlights
			// Mon, Sat and Sun; the mask needs at least seven characters or substring throws.
			for (int i = 0; i < 7; i++) {
				switch (i) {
				case 0:
					SetWeekView(vh.tv_mon, WeekValue.get(position).substring(i, i + 1));
					break;
				case 1:
					SetWeekView(vh.tv_tue, WeekValue.get(position).substring(i, i + 1));
					break;
				case 2:
					SetWeekView(vh.tv_wed, WeekValue.get(position).substring(i, i + 1));
					break;
				case 3:
					SetWeekView(vh.tv_thu, WeekValue.get(position).substring(i, i + 1));
					break;
				case 4:
					SetWeekView(vh.tv_fri, WeekValue.get(position).substring(i, i + 1));
					break;
				case 5:
					SetWeekView(vh.tv_sat, WeekValue.get(position).substring(i, i + 1));
					break;
				case 6:
					SetWeekView(vh.tv_sun, WeekValue.get(position).substring(i, i + 1));
					break;
				}

			}

			return convertView;
		}
	}

	public void showInfo(int position) {
		@SuppressWarnings("unused")
		List<HashMap<String, Object>> mData = getData(null, null, null, null); // 取得資料
	}

	/**
	 * Opens Day_LockOut to edit one slot, passing the whole AR_Data and the row position.
	 * ChannelMode is passed on unchanged and every other mode becomes OTA_Client; the broadcast
	 * afterwards reports which Day_LockOut page is showing.
	 */
	OnClickListener itemClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = listView.getPositionForView((View) v.getParent());

			Bundle bundle = new Bundle();
			bundle.putString("DID", get_DID_Str);
			bundle.putString("FID_Str", get_FID_Str);
			if (Command_Type != null && Command_Type.equals("ChannelMode"))
				bundle.putString("Command_OTA_IPA ", "ChannelMode");
			else
				bundle.putString("Command_OTA_IPA ", "OTA_Client");
			bundle.putSerializable("4byte_AR_Data", AR_Data);
			bundle.putInt("4byte_AR_Position", position);
			
			Day_LockOut Day_LockOutFragment = new Day_LockOut();
			Fragment_Initial.Initial_FragParam(fa, Day_LockOutFragment, bundle, true,
					"Code_FreeModeFragmentFragment");

			if (Command_Type != null) {
				if (Command_Type.equals("Add_Client"))
					QuaretorMain_1.UpdateBroadcast("Day_LockOut_Add_Client", fa);
				else if (Command_Type.equals("Command_IPA"))
					QuaretorMain_1.UpdateBroadcast("Day_LockOut_Card", fa);
				else if (Command_Type.equals("Command_IPA_Pass"))
					QuaretorMain_1.UpdateBroadcast("Day_LockOut_Pass", fa);
				else if (Command_Type.equals("Update_AR"))
					QuaretorMain_1.UpdateBroadcast("Day_LockOut_UpdateAR", fa);
			}

		}
	};

	/**
	 * Flips the row's flag: "0" becomes "1", and any other value becomes "0". AR_Data is updated
	 * to match, so the broadcast and a later SaveAR see the change.
	 */
	OnClickListener EnableCheck = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = listView.getPositionForView((View) v.getParent());

			if (WeekSuspend.get(position).equals("0"))
				WeekSuspend.set(position, "1");
			else
				WeekSuspend.set(position, "0");
			AR_Data.SuspendFlag.set(position, WeekSuspend.get(position));

			// Rebuilt because getView reads the icon under a key that depends on the flag; an old
			// map holds only the other key and would give null.
			mData = Code_FreeMode.this.getData(WeekSuspend, WeekValue, TimeTitle, AR_Data);// 獲取資料
			BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
			adapter.notifyDataSetChanged();

			QuaretorMain_1.UpdateBroadcast_4byteARs("4byte_CodeFree", AR_Data, fa);

		}
	};
	/**
	 * The dialog is created once and then reused; it reports the user's choice as ActionHandler
	 * messages.
	 */
	OnClickListener OnActionClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			mMsg_action = new ActionHandler();
			if (action_dlg == null)
				action_dlg = new CodeFreeActionDialog(mMsg_action, fa);
			action_dlg.show();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		@SuppressWarnings("unused")
		API_AllActivity api_act = new API_AllActivity(fa);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Sets the same suspend flag on every slot. It writes the flag to all tbAccessRight_4byte rows
	 * of this DID and FID and copies it into AR_Data. ReRun then rebuilds the list from the
	 * database or from AR_Data, depending on the mode, before AR_Data is broadcast.
	 */
	private void AssignSuspend(String Flag) {
		ContentValues data_access = new ContentValues();
		data_access.put("SuspendFlag", Flag);
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str=?",
				new String[] { get_DID_Str, get_FID_Str }, fa, false, data_access, "tbAccessRight_4byte");
		for (int i = 0; i < AR_Data.SuspendFlag.size(); i++)
			AR_Data.SuspendFlag.set(i, Flag);
		ReRun();
		QuaretorMain_1.UpdateBroadcast_4byteARs("4byte_CodeFree", AR_Data, fa);
	}

	class ActionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 sets every flag to "0" and message 2 sets every flag to "1"; other codes
			// change nothing.
			switch (msg.what) {
			case 1:
				AssignSuspend("0");
				break;
			case 2:
				AssignSuspend("1");
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Replaces AR_Data with the stored rows and appends to the display lists, which ReRun has
	 * already cleared. Columns are read by index: 5 is the week mask, 6 the start time, 7 the end
	 * time and 10 the suspend flag.
	 */
	private void getAR_fromDB(String selectQuery, String[] inputParam) {
		AR_Data = new AccessRight_4byte.temp_AR_4byte();
		Cursor access_cursor = Infos.singleton().W_db_Open("Run", selectQuery, inputParam, MyApp.mContext, true, null, "");
		int AR_Qty = access_cursor.getCount();
		access_cursor.moveToFirst();
		for (int i = 0, client_count = 0; i < AR_Qty; i++) {
			String Suspend;
			// A null flag gives "1", a stored "1" gives "1", and any other text gives "0".
			if (access_cursor.getString(10) != null) {
				if (access_cursor.getString(10).equals("1"))
					Suspend = "1";
				else
					Suspend = "0";
			} else
				Suspend = "1";
			int StartTime = access_cursor.getInt(6);
			int EndTime = access_cursor.getInt(7);
			String WeekMark = access_cursor.getString(5);

			AccessRight_4byte AR_Obj = new AccessRight_4byte();
			String AR_Desc = AR_Obj.TimeDescription(StartTime) + " ~ " + AR_Obj.TimeDescription(EndTime);

			// Normal mode keeps every row at index i. Client-view mode keeps only rows with flag
			// "0" and packs them using client_count, so flags 1,0,0 put rows 1 and 2 at list
			// positions 0 and 1, keeping AR_Data and the lists aligned.
			if (!IsClientShow) {
			AR_Data.StartTime.add(StartTime);
			AR_Data.EndTime.add(EndTime);
			AR_Data.WeekMark.add(WeekMark);
			AR_Data.SuspendFlag.add(Suspend);

			WeekSuspend.add(i, Suspend);
			WeekValue.add(i, WeekMark);
			TimeTitle.add(i, AR_Desc);

			}else{
				if(Suspend.equals("0")){	// only list the enabled ones
					AR_Data.StartTime.add(StartTime);
					AR_Data.EndTime.add(EndTime);
					AR_Data.WeekMark.add(WeekMark);
					AR_Data.SuspendFlag.add(Suspend);

					WeekSuspend.add(client_count, Suspend);
					WeekValue.add(client_count, WeekMark);
					TimeTitle.add(client_count, AR_Desc);
					client_count++;
				}
			}
			
			access_cursor.moveToNext();
		}
		access_cursor.close();
	}

	/**
	 * This runs on a worker thread, for the lock and client given (kept in the static DID and FID,
	 * which the credential is built from). Any failure is only printed.
	 */
	public static void GetPublicKey(final String DID_Str, final String FID_Str) {
		// The thread reads these static fields when it runs, not the parameters.
		get_DID_Str = DID_Str;
		get_FID_Str = FID_Str;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 產生Credential
					Infos mInfos = Infos.singleton(MyApp.mContext);
					// The new value is written to CommSeq_SN before the credential is built,
					// because OTA_AR_toClient_Cred reads it back from that row as seq_number.
					int CommSN = mInfos.getAddCommSN(get_DID_Str, 1);
					/* 更新 DB 裏 CommSeq_SN */
					ContentValues data_device = new ContentValues();
					data_device.put("CommSeq_SN", CommSN);
					Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?",
							new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, false,
							data_device, "tbClientList");

					String eMail = Infos.singleton(MyApp.mContext).GetEmailByFID(get_FID_Str); // FID

					String selectQuery = "select SN_Str from tbClientList where DID_Str= ? and FID_Str= ?";
					Cursor cursor1 = Infos.singleton().W_db_Open("Run",
							selectQuery, new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, true,
							null, "");
					// 取存在資料庫裡SN
					cursor1.moveToFirst();
					String _SN = cursor1.getString(0);
					// A four-character SN keeps its last two characters, so "0A1B" becomes "1B",
					// and other lengths pass through unchanged. The client row must exist, because
					// the cursor is read at its first row.
					if (_SN.length() == 4)
						_SN = _SN.substring(2, 4);
					cursor1.close();
					Credential cre_data = OTA_AR_toClient_Cred(_SN, MyApp.mContext);
					Request_UpdateCredential request = new Request_UpdateCredential(MyApp.mContext, eMail, cre_data, get_FID_Str);
					/* 將Request丟到PendingPool */
					PendingRequestMaker.singleton(MyApp.mContext).put(request);
				} catch (Exception e) {
					// A failure after the CommSeq_SN update leaves that update in place.
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 釋出權限
	private static Credential OTA_AR_toClient_Cred(String SN_Str, Context mContext) throws Exception {
		// Builds the Credential for the static DID and FID. The stored slots become padded
		// access-right bytes, which AR_Portion combines and AR_Portion_Mask masks. Two credential
		// blobs are made from the result, and both are AES-encrypted with the admin key.
		Infos mInfos = Infos.singleton(mContext);

		AccessRight_4byte AR_4byte_Obj = new AccessRight_4byte();
		String selectQuery = "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?";
		Cursor cursor = Infos.singleton().W_db_Open("Run",
				selectQuery, new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, true, null, "");
		byte[] AccessRight_Pad = AR_4byte_Obj.TransferDB_ToByte(cursor);
		cursor.close();
		byte[] AdminKey = null;
		// If getting the key throws, the exception is ignored and AdminKey stays null for the
		// encryption calls below.
		try {
			/* 取得DID_FID_Key */
			AdminKey = mInfos.getDID_FID_Key(get_DID_Str);
		} catch (Exception e) {

		}

		byte[] FID_byte = String_Byte.HextoByteArray(get_FID_Str);
		byte[] Combine_byte = AR_4byte_Obj.AR_Portion(get_DID_Str, get_FID_Str,
				AccessRight_Pad);

		Combine_byte = AR_4byte_Obj.AR_Portion_Mask(Combine_byte);
		byte[] Credential1 = P2P_Activity.CredentialData(Combine_byte, null, FID_byte, get_DID_Str, mInfos);

		byte[] Credential_2 = P2P_Activity.TID_Credential(Combine_byte, get_DID_Str, get_FID_Str, mInfos);

		/* 加密Credential */
		Credential1 = AESencrypt.AES_encrypt(Credential1, AdminKey);

		Credential_2 = AESencrypt.AES_encrypt(Credential_2, AdminKey);
		// Copies the 16 bytes at offsets 20 to 35 of the encrypted second blob, so that blob must
		// be at least 36 bytes long.
		byte[] TID_Key_byte = new byte[16];
		for (int i = 0; i < 16; i++) {
			TID_Key_byte[i] = Credential_2[i + 20];
		}

		byte[] RandomKey = new byte[16];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(RandomKey);

		/* 將TID_Key加密 */
		byte[] S2_byte = NDKactivity.CallAesEncrypt(TID_Key_byte, AdminKey);

		Credential cre_data = new Credential();
		/* Set DID */
		cre_data.DID = get_DID_Str;
		// Only the key encrypted through NDKactivity is stored, as hex.
		cre_data.S2_DID_TID_Key = String_Byte.bytArrayToHex(S2_byte);
		cre_data.DID_TID_SN = SN_Str;
		cre_data.rolling_number = Integer.toString(Infos.singleton(mContext).getAdminRollingNO(get_DID_Str));
		Cursor sn_cursor = Infos.singleton().W_db_Open("Run",
				"select CommSeq_SN from tbClientList where DID_Str= ? and FID_Str= ?",
				new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, true, null, "");
		sn_cursor.moveToFirst();
		// Reads the CommSeq_SN that GetPublicKey wrote just before this call; the row must exist.
		cre_data.seq_number = Integer.toString(sn_cursor.getInt(0));
		sn_cursor.close();
		// enc_access_right holds the second blob and enc_access_right_v2 the first, both as hex,
		// while dec_access_right holds the unencrypted padded bytes.
		cre_data.enc_access_right = String_Byte.bytArrayToHex(Credential_2);
		cre_data.enc_access_right_v2 = String_Byte.bytArrayToHex(Credential1);
		cre_data.dec_access_right = String_Byte.bytArrayToHex(AccessRight_Pad);
		cre_data.message = "";
		/* Get LockVersion */
		int LockVersion = new ParamConvert(fa).getLockVersion(get_DID_Str);
		/* LockVersion >= 7 */
		if (LockVersion >= 7) {
			// Lock version 7 or higher gives credential version "2", so 7 gives "2" and 6 gives
			// "1". ParamConvert is built with the static fa, so a Code_FreeMode view must have
			// been created first.
			cre_data.version = "2";
		} else {
			cre_data.version = "1";
		}

		return cre_data;
	}
}
