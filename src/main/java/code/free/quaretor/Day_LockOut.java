/*
 * Shows and edits the weekday mask of one 4-byte access right, chosen by a list position, for a
 * device DID and client FID passed in the fragment's arguments. ReRun copies those arguments into
 * static fields. Setting then binds the views, prints the start and end times and loads the seven
 * day flags into WeekEnable. Each day row's click flips one flag through SetWeekView, which
 * rewrites the right's WeekMark and broadcasts it. SaveAR is static and reads the same fields, so
 * it needs onCreateView to have run first; it stores the right, pushes it over Wi-Fi and marks the
 * client synced.
 */
package code.free.quaretor;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.param.Parameter_Setting;
import quaretor.wifi.comm.Wifi_Sync;
import quaretor.wifi.comm.password_class;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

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

public class Day_LockOut extends Fragment {
	ListView lv;
	private LinearLayout ll;

	private TextView tv_startShow, tv_endShow;
	private ImageView img_mon, img_tue, img_wed, img_thu, img_fri, img_sat, img_sun;
	private RelativeLayout rl_mon, rl_tue, rl_wed, rl_thu, rl_fri, rl_sat, rl_sun;
	private API_DBHelper helper;
	//
	private static FragmentActivity fa;
	private List<HashMap<String, Object>> mData;
	/**
	 * Device and client identifiers from the arguments; SaveAR skips the database update when
	 * either is empty and skips the client push when the FID is empty.
	 */
	private static String get_DID_Str = "", get_FID_Str = "";
	/**
	 * Index into the parallel lists of get_AR (StartTime, EndTime, WeekMark, SuspendFlag) that
	 * this screen edits.
	 */
	private static int get_AR_Position = 0;
	private static AccessRight_4byte.temp_AR_4byte get_AR = null;
	/**
	 * Seven "1"/"0" strings, Monday at index 0 through Sunday at 6. Being static, the list
	 * outlives instances, so Setting overwrites existing slots instead of appending past seven.
	 */
	private static ArrayList<String> WeekEnable = new ArrayList<String>();
	/**
	 * Picks the extra SaveAR steps: "Admin" writes the week byte as a device parameter and
	 * "ChannelMode" sends a broadcast.
	 */
	private static String AdminComm = "";

	public Day_LockOut() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a static field so the static SaveAR and the crash handler can reach the host
		// activity.
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.a_day_lockout, container, false);

		// Replaces the process-wide default handler, not just this fragment's: any uncaught
		// exception on any thread is logged when debug writing is "true", then ends the app.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if (GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true"))
					file_stream.writeText_continue("Info",
							"log_monitor1.txt", "Uncatched Except- ParamActivity," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);

				// Finishes the activity and then kills the process with status 1, so nothing after
				// the crash keeps running.
				fa.finish();//when error close activity
				System.exit(1);
			}
		});

		ReRun();

		return ll;
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		new API_AllActivity(fa);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * getArguments must be non-null and hold "4byte_AR_Data", or Setting fails on get_AR.
	 */
	private void ReRun() {
		Bundle bundle = this.getArguments();
		get_DID_Str = bundle.getString("DID");
		// The key includes a trailing space, so the sender must use exactly the same string for
		// AdminComm to be set.
		AdminComm = bundle.getString("Command_OTA_IPA ");
		get_FID_Str = bundle.getString("FID_Str");
		get_AR = (AccessRight_4byte.temp_AR_4byte) bundle.getSerializable("4byte_AR_Data");
		get_AR_Position = bundle.getInt("4byte_AR_Position");

		Setting();
	}

	private void Setting() {
		tv_startShow = (TextView) ll.findViewById(R.id.tv_startShow);
		tv_endShow = (TextView) ll.findViewById(R.id.tv_endShow);
		img_mon = (ImageView) ll.findViewById(R.id.img_mon);
		img_tue = (ImageView) ll.findViewById(R.id.img_tue);
		img_wed = (ImageView) ll.findViewById(R.id.img_wed);
		img_thu = (ImageView) ll.findViewById(R.id.img_thu);
		img_fri = (ImageView) ll.findViewById(R.id.img_fri);
		img_sat = (ImageView) ll.findViewById(R.id.img_sat);
		img_sun = (ImageView) ll.findViewById(R.id.img_sun);
		rl_mon = (RelativeLayout) ll.findViewById(R.id.rl_mon);
		rl_tue = (RelativeLayout) ll.findViewById(R.id.rl_tue);
		rl_wed = (RelativeLayout) ll.findViewById(R.id.rl_wed);
		rl_thu = (RelativeLayout) ll.findViewById(R.id.rl_thu);
		rl_fri = (RelativeLayout) ll.findViewById(R.id.rl_fri);
		rl_sat = (RelativeLayout) ll.findViewById(R.id.rl_sat);
		rl_sun = (RelativeLayout) ll.findViewById(R.id.rl_sun);
		rl_mon.setOnClickListener(MonClick);
		rl_tue.setOnClickListener(TueClick);
		rl_wed.setOnClickListener(WedClick);
		rl_thu.setOnClickListener(ThuClick);
		rl_fri.setOnClickListener(FriClick);
		rl_sat.setOnClickListener(SatClick);
		rl_sun.setOnClickListener(SunClick);

		AccessRight_4byte AR_Obj = new AccessRight_4byte();
		// Start and end values for this position are turned into display text by TimeDescription.
		String Start_Str = AR_Obj.TimeDescription(get_AR.StartTime.get(get_AR_Position).intValue());
		String End_Str = AR_Obj.TimeDescription(get_AR.EndTime.get(get_AR_Position).intValue());
		tv_startShow.setText(Start_Str);
		tv_endShow.setText(End_Str);

		// WeekMark must have at least seven characters or substring throws. With "1000001", only
		// the Monday and Sunday images get the checked drawable.
		String WeekMark = get_AR.WeekMark.get(get_AR_Position);
		for(int i = 0; i <  7; i ++) {
			switch(i) {
			case 0:
				SetWeekView(img_mon, WeekMark.substring(i, i + 1), 0, false);
				break;
			case 1:
				SetWeekView(img_tue, WeekMark.substring(i, i + 1), 0, false);
				break;
			case 2:
				SetWeekView(img_wed, WeekMark.substring(i, i + 1), 0, false);
				break;
			case 3:
				SetWeekView(img_thu, WeekMark.substring(i, i + 1), 0, false);
				break;
			case 4:
				SetWeekView(img_fri, WeekMark.substring(i, i + 1), 0, false);
				break;
			case 5:
				SetWeekView(img_sat, WeekMark.substring(i, i + 1), 0, false);
				break;
			case 6:
				SetWeekView(img_sun, WeekMark.substring(i, i + 1), 0, false);
				break;
			default:break;
			}

			// The first time the list is filled, it grows to seven entries. Later calls replace
			// them in place.
			if(WeekEnable.size() >= i + 1)
				WeekEnable.set(i, WeekMark.substring(i, i + 1));
			else
				WeekEnable.add(WeekMark.substring(i, i + 1));
		}

		// counts the synced access rights; the result is not used
		Cursor cursor_access = Infos.singleton().W_db_Open("Run", "SELECT count(*) FROM tbAccessRight_4byte where "+
				"DID_Str=? and FID_Str= ? and Access_Sync='1'"
				, new String[] {get_DID_Str, get_FID_Str}, fa , true, null, "");
		cursor_access.moveToFirst();
		cursor_access.getInt(0);
		cursor_access.close();
	}

	View.OnClickListener MonClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SetWeekView(img_mon, WeekEnable.get(0),0, true);
		}
	};

	View.OnClickListener TueClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SetWeekView(img_tue, WeekEnable.get(1), 1, true);
		}
	};

	View.OnClickListener WedClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SetWeekView(img_wed, WeekEnable.get(2), 2, true);
		}
	};

	View.OnClickListener ThuClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SetWeekView(img_thu, WeekEnable.get(3), 3, true);
		}
	};

	View.OnClickListener FriClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SetWeekView(img_fri, WeekEnable.get(4), 4, true);
		}
	};

	View.OnClickListener SatClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SetWeekView(img_sat, WeekEnable.get(5), 5, true);
		}
	};

	View.OnClickListener SunClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SetWeekView(img_sun, WeekEnable.get(6), 6, true);
		}
	};

	/**
	 * With IsSet false, it only draws Value ("1" is checked). With IsSet true, Value is the day's
	 * state before the click: it flips that state, rebuilds the whole mask and broadcasts the
	 * changed right.
	 */
	private void SetWeekView(ImageView inputView, String Value, int index, boolean IsSet) {
		if(IsSet) {
			// For example, with "1" on Monday, the click shows the unchecked image and stores "0".
			if(Value.equals("1")) {
				inputView.setImageResource(R.drawable.check_button_n);
				WeekEnable.set(index, "0");
			}
			else {
				inputView.setImageResource(R.drawable.check_button_c);
				WeekEnable.set(index, "1");
			}

			new AccessRight_4byte();
			String WeekMark = "";
			// The mask is rebuilt from all seven flags in order. From "1000001", unchecking Monday
			// gives "0000001".
			for(int i = 0; i <  7; i ++){
				if(WeekEnable.get(i).equals("1"))
					WeekMark += "1";
				else
					WeekMark += "0";
			}
			get_AR.WeekMark.set(get_AR_Position, WeekMark);

			// Only the in-memory right and the broadcast change here. Nothing is stored until
			// SaveAR runs.
			QuaretorMain_1.UpdateBroadcast_4byteARs("4byte_Lockout", get_AR, fa);
		}
		else {
			if(Value.equals("1"))
				inputView.setImageResource(R.drawable.check_button_c);
			else
				inputView.setImageResource(R.drawable.check_button_n);
		}
	}

	/**
	 * Relies on the static fields from the last ReRun and on fa being set; get_AR must be
	 * non-null.
	 */
	public static void SaveAR() {
		AccessRight_4byte AR_Obj = new AccessRight_4byte();
		// Clears the suspend flag of the edited entry before it is stored or sent.
		get_AR.SuspendFlag.set(get_AR_Position, "0");

		if(!get_DID_Str.equals("") && !get_FID_Str.equals("")) {
			//update to DB
			AR_Obj.UpdateARfromDevice(get_AR, get_DID_Str, get_FID_Str, true);
		}

		if(AdminComm != null && AdminComm.equals("Admin")) {

			// The admin path reads WeekMark entry 0, not get_AR_Position, and sends it as one byte
			// in two hex characters.
			String WeekMark = get_AR.WeekMark.get(0);
			byte Week_byte = AR_Obj.TransferWeekToByte(WeekMark, false);
			String Value_Str = String_Byte.bytArrayToHex(new byte[] {Week_byte});
			Parameter_Setting ClientSet = new Parameter_Setting();
			ClientSet.UpdateDB(get_DID_Str, Value_Str, "0f");
			new Wifi_Sync().Wifi_SyncParam(get_DID_Str, "", MyApp.mContext);
		}

		//update to client

		if(get_FID_Str != null && !get_FID_Str.equals("")) {
			// Rebuilds the client's access bytes from the stored data for this DID and FID, which
			// is why the database update above comes first.
			byte[] AR_4byte = AR_Obj.AR_Portion(get_DID_Str, get_FID_Str, null);
			Wifi_Sync Wifi_Obj = new Wifi_Sync();
			password_class newPassword = new password_class();
			newPassword.Access_Data = AR_4byte;
			newPassword.FID_Str = get_FID_Str;
			Wifi_Obj.Wifi_UpdateClient2(get_DID_Str, get_FID_Str, newPassword, fa);
			Code_FreeMode.GetPublicKey(get_DID_Str, get_FID_Str);

			ContentValues data = new ContentValues();
			data = new ContentValues();
			data.put("AccessSync", "1");
			// Marks the client row as synced after the Wi-Fi update and key request are issued.
			Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ? ",
					new String[]{get_DID_Str, get_FID_Str},  MyApp.mContext, false, data, "tbClientList");
		}

		// Runs after the database and client steps, so the broadcast carries the right with its
		// suspend flag cleared.
		if(AdminComm != null && AdminComm.equals("ChannelMode")) {
			QuaretorMain_1.UpdateBroadcast_4byteARs("ChannelMode", get_AR, fa);
		}
	}
}
