/*
 * Shows a list of locks or of clients, read from the local SQLite tables, and reacts to taps on
 * it; an integer mode taken from the fragment arguments decides which list is built. onCreateView
 * reads the mode and fills parallel lists (names, DID strings, battery, sync and suspend flags)
 * through GetLockList or through GetClientList and then FillData. It wraps those lists into
 * SectionData for SectionedListAdapter. The click listeners map a row's dataIndex back into the
 * same lists to open other fragments, start BLE scans through GlobalVar flags, queue delete
 * requests or update tbClientList and tbDeviceList. In mode 5 a registered receiver rewrites the
 * firmware status of each row as firmware-info broadcasts arrive. State is shared through static
 * fields of GlobalVar, MyApp and QuaretorMain_1 as well as this fragment's own fields.
 */
package com.melrato.quaretor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import quaretor.melrato.quaretor.netcode.Netcode_Setting;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.IPA_Pass_Activity;
import quaretor.wifi.comm.IPA_Pass_Activity_007;
import quaretor.wifi.comm.Wifi_Sync;
import quaretor.wifi.comm.Wifi_Unlock;

import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.a_DeleteableListInfo;
import com.melrato.ble.lime.DeleteableListInfo;
import com.melrato.ble.lime.EditUserLockInfo;
import com.melrato.ble.lime.GuestAccessLockInfo;
import com.melrato.ble.lime.LogList;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.OnlyTextMessage;
import com.melrato.ble.lime.P2P_Activity;
import com.melrato.ble.lime.R;
import com.melrato.ble.lime.SectionedListAdapter;
import com.melrato.ble.lime.SectionedListAdapter.BaseItemData;
import com.melrato.ble.lime.SectionedListAdapter.LockItemData;
import com.melrato.ble.lime.SectionedListAdapter.SectionData;
import com.melrato.ble.lime.SectionedListAdapter.SelectedSectionData;
import com.melrato.ble.lime.UserInfoWrapper;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Downloader;
import com.melrato.keybutler.util.ui.NotificationSender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_FW_Query;
import nfc.api.API_General_Fun;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.ui.SwipeExtend;

/**
 * Fragment whose content and tap behaviour both depend on mode. Every listener reads the parallel
 * lists that onCreateView (or ReRun) filled, so a row's dataIndex is only meaningful while those
 * lists keep the order they were built in.
 */
public class QuaretorActivity extends Fragment implements View.OnClickListener {

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};

	/**
	 * Broadcast action the mode-5 firmware receiver listens for; Url_Recive reads the Url_info and
	 * Url_info_status extras from it.
	 */
	public static final String RECI_COAST = "com.android.http";
	/**
	 * Registered only in mode 5. onDestroyView unregisters it and sets it to null, so it is never
	 * unregistered twice.
	 */
	private BroadcastReceiver myrecive;
	private SwipeRefreshLayout ll;
	private FragmentActivity fa;
	private RelativeLayout list_head;
	private TextView displayText;
	private ListView lv;
	private SectionedListAdapter mAdapter;
	private Parcelable state;
	/**
	 * Date format for the battery label that UpdateBattery shows when a lock has no usable log
	 * entry; it yields today's date as yyyy/MM/dd.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * List selector: 1 and 8 build a client list; 2, 4, 5, 6, 7, 11, 12 and 13 build a single lock
	 * list; 3 and 9 build an owned-lock section plus a shared-lock section. Any other value builds
	 * no rows.
	 */
	private int mode = 0;

	/**
	 * Static, but onCreateView and ReRun replace it with a fresh instance. In mode 5 its FW_All,
	 * FW_New and Url_Ver lists get one entry per kept row, at the same index as DID_Str_Admin.
	 */
	private static UserInfoWrapper.FW_List FWList = new UserInfoWrapper.FW_List();
	/**
	 * Client FID for each row of the client list; filled by GetClientList in cursor order, so
	 * index j is row j.
	 */
	private ArrayList<String> FID_Str_List = new ArrayList<String>();
	/**
	 * Display name for each client row: NickNM when it is non-empty, otherwise UserName. FillData
	 * replaces it with the device name on owner rows.
	 */
	private ArrayList<String> ClientData = new ArrayList<String>();
	/**
	 * LowBattery value per owned lock, at the DID_Str_Admin index. UpdateBattery may set entries
	 * back to 0.
	 */
	private ArrayList<Integer> Battery = new ArrayList<Integer>();
	/**
	 * DID strings of the owned-lock section, indexed by row position within that section.
	 */
	private ArrayList<String> DID_Str_Admin = new ArrayList<String>();
	/**
	 * DID strings of the shared-lock section, filled by GetLockList("Client").
	 */
	private ArrayList<String> DID_Str_Client = new ArrayList<String>();
	/**
	 * DID strings for the single-list modes and the client list; the rows are built from the same
	 * pass, so row positions match.
	 */
	private ArrayList<String> DID_Str_All = new ArrayList<String>();
	/**
	 * Last-activity label per owned lock, built by UpdateBattery at the same index as
	 * DID_Str_Admin.
	 */
	private ArrayList<String> Battery_Date = new ArrayList<String>();

	private Downloader mDownloader;
	private String now_FW_ver;
	private ScrollView scroller;
	/**
	 * Set when the owned-lock section came out empty. Tap handlers check it before indexing
	 * DID_Str_Admin.
	 */
	private boolean Admin_zeroTag = false;
	private boolean Client_zeroTag;
	/**
	 * Parallel per-client lists (type, status, access sync, suspend state, delete flag, model
	 * prefix). They are filled first by GetClientList and then corrected index by index by
	 * FillData.
	 */
	private UserInfoWrapper.ClientDeleteList ClientDelete = new UserInfoWrapper.ClientDeleteList();

	private ArrayList<String> LockOtp = new ArrayList<String>();
	/**
	 * Parallel per-lock lists. GetLockList clears most of them on every call, so after a "Client"
	 * pass they describe shared locks only.
	 */
	private UserInfoWrapper.LockDeleteList LockDelete = new UserInfoWrapper.LockDeleteList();
	/**
	 * Param_Mute holds one value per owned lock, filled by GetParamList.
	 */
	private UserInfoWrapper.ParamList GetParamList = new UserInfoWrapper.ParamList();
	/**
	 * Set by onStop and cleared in onResume, so onResume can tell that the page is coming back
	 * from being stopped.
	 */
	private boolean Refresh = false;
	/**
	 * Ensures the Wi-Fi prompt from Url_Recive appears at most once per receiver registration.
	 */
	private boolean StopReceiver = false;
	/**
	 * Section shared by the single-list modes and by Url_Recive, which clears and refills it in
	 * mode 5. The client and two-section modes build local sections with the same name instead.
	 */
	private SectionData dataA = new SectionData();
	private boolean Email_Exist = false;
	private String Account = "";
	private byte[] PubKey = null;
	private String FID_Str = "";
	private String UserNM = "";
	private String get_DID_Str = "";
	private String get_FID_Str = "";
	/**
	 * Tap handlers ask this adapter whether Bluetooth is on; when it is off they broadcast
	 * "Re_Create" instead of scanning.
	 */
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Used by the tap handlers to decide which IPA fragment class opens, through IsProtocol_07 on
	 * the chosen DID.
	 */
	private ParamConvert getParam_Obj = new ParamConvert(MyApp.mContext);
	/**
	 * Recreated on every onResume; mode 7 uses it for its warnings, and onDestroy dismisses it.
	 */
	private a_CustomDialog dlg;
	/**
	 * Receives what=1 from onResume when MyApp.NowState is NO_TID.
	 */
	private Handler mMsg;
	static Handler mHandlerTime = new Handler();

	/**
	 * Builds the list for the current mode. The mode is read from the activity intent and then
	 * overwritten by the fragment argument "input_mode", so callers must pass that argument. The
	 * order matters: the data lists are cleared, the adapter is chosen (the "FW_Update" variant
	 * only for mode 5), the rows are built, and only then is the adapter set on the ListView.
	 * Example: input_mode 3 gives one section of owned locks and one of shared locks, with
	 * long-press removal.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Kept in a field because the listeners, the receiver and the helper methods all run
		// queries and start UI through this activity.
		fa = super.getActivity();
		ll = (SwipeRefreshLayout) inflater.inflate(R.layout.a_only_list_page, container, false);
		// Loads MyApp.LockMac when it is empty; its DID_Str and TYPE lists supply UnlockStatus for
		// lock rows later on.
		if (MyApp.LockMac.DID_Str.size() == 0) MyApp.getLock();
		//Catch Exception
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			// Installed as the default handler for every thread in the process. It optionally
			// appends the exception text to log_monitor1.txt when GlobalVar.WriteDebug is "true",
			// then finishes the activity and exits with status 1.
			@Override
			public void uncaughtException(Thread thread,
					final Throwable ex) {
				final String msg = ex.toString();
				if (GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true")) file_stream.writeText_continue("Info","log_monitor1.txt", "Uncatched Except- QuaretorActivity," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
				fa.finish();
				System.exit(1);
			}
		});

		// Posted to from onResume; at present every message falls through to the default handling.
		mMsg = new MyHandler_1(fa);

		list_head = (RelativeLayout) ll.findViewById(R.id.list_head);
		// The header row is not used by this page.
		list_head.setVisibility(View.GONE);
		displayText = (TextView) ll.findViewById(R.id.displayText);
		lv = (ListView) ll.findViewById(R.id.dataList);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Clears the notification when the activity was opened from one that carries a
		// NOTIFICATION_ID extra.
		removeNotificationIfExist(fa.getIntent());

		// The fragment's fields outlive its view, so the DID lists are cleared before being
		// refilled; otherwise a second onCreateView would append duplicates and shift every index.
		DID_Str_Admin.clear();
		DID_Str_Client.clear();
		DID_Str_All.clear();
		FWList = new UserInfoWrapper.FW_List();

		Intent i = fa.getIntent();
		if (i != null) {
			mode = i.getIntExtra("input_mode", 0);
			Bundle args = getArguments();
			// The argument value wins over the intent extra read just before it.
			mode = args.getInt("input_mode");

			if (mode == 5) {
				mAdapter = new SectionedListAdapter(fa, "FW_Update");
			}
			else {
				mAdapter = new SectionedListAdapter(fa, "");
			}

			// Client list. GetClientList must run before FillData because FillData overwrites
			// entries, by index, in lists that GetClientList created. ClientData's size then sets
			// the number of rows.
			if (mode == 1 || mode == 8) {
				// This local section shadows the field dataA, so Url_Recive never touches the
				// client list.
				SectionData dataA = new SectionData();
				dataA.dataList = new ArrayList<BaseItemData>();
				GetClientList();
				FillData(lv, "EditClient");
				String Access_S = "";
				// Qty counts clients, but a client whose type code matches none of the branches
				// below gets no row.
				int Qty = ClientData.size();
				for (int j = 0; j < Qty; j++) {
					String unRead = "";
					Access_S = ClientDelete.AccessSync.get(j);
					String ClientStatus = ClientDelete.ClientStatus.get(j);
					String Model = ClientDelete.DID_Model.get(j);
					String UnlockStatus = "";
					String ClientSuspend = ClientDelete.ClientSuspend.get(j);

					// NO is "1" when FillData saw DeleteCheck above 0. Such rows use item types
					// 10–14, 23 and 25 with the checked flag set and no access-sync value;
					// otherwise types 5–9, 22 and 24 are used. Mapping: C→5/10, M→6/11, P→7/12,
					// F→8/13, O→22/23, Q→24/25, 2→9/14. Owner rows marked "Admin" are always type
					// 1.
					if (!ClientDelete.NO.get(j).equals("1")) {
						if (ClientDelete.ClientStatus.get(j).equals("Admin"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 1, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));

						else {
							if (ClientDelete.ClientType.get(j).equals("C"))
								dataA.dataList.add(new BaseItemData(ClientData.get(j), 5, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if (ClientDelete.ClientType.get(j).equals("M"))
								dataA.dataList.add(new BaseItemData(ClientData.get(j), 6, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if (ClientDelete.ClientType.get(j).equals("P"))
								dataA.dataList.add(new BaseItemData(ClientData.get(j), 7, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if (ClientDelete.ClientType.get(j).equals("F"))
								dataA.dataList.add(new BaseItemData(ClientData.get(j), 8, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if (ClientDelete.ClientType.get(j).equals("O"))
								dataA.dataList.add(new BaseItemData(ClientData.get(j), 22, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if (ClientDelete.ClientType.get(j).equals("Q"))
								dataA.dataList.add(new BaseItemData(ClientData.get(j), 24, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if (ClientDelete.ClientType.get(j).equals("2"))
								dataA.dataList.add(new BaseItemData(ClientData.get(j), 9, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						}
					} else {
						if (ClientDelete.ClientStatus.get(j).equals("Admin"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 1, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("C"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 10, true, "", "", "", "", "", unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("M"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 11, true, "", "", "", "", "", unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("P"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 12, true, "", "", "", "", "", unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("F"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 13, true, "", "", "", "", "", unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("O"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 23, true, "", "", "", "", "", unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("Q"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 25, true, "", "", "", "", "", unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("2"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 14, true, "", "", "", "", "", unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientStatus.get(j).equals("Admin"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 1, false, "", "", "", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
					}
				}
				// With no clients the list is hidden and the NoClient text is shown instead.
				if (Qty > 0) {
					ArrayList<SectionData> testUserData = new ArrayList<SectionData>();
					testUserData.add(dataA);
					mAdapter.setActionMode(1);
					mAdapter.setOnItemClickListener(onItemClick);
					mAdapter.setSectionList(testUserData);
				} else {
					lv.setVisibility(View.GONE);
					displayText.setVisibility(View.VISIBLE);
					displayText.setText(R.string.NoClient);
				}
			} else if (mode == 2 || mode == 4 || mode == 5 || mode == 6 || mode == 7 || mode==11|| mode==12 || mode==13) {
				// Only mode 2 marks the home page as current.
				if (mode == 2)
					QuaretorMain_1.NowPage= "HomePage";
				dataA.dataList = new ArrayList<BaseItemData>();
				// In these modes GetLockList picks its query from the mode, fills LockData,
				// ModalType and DID_Str_All, and drops locks that Xml_FilterLock rejects. Qty is
				// therefore the count after filtering.
				GetLockList("All");
				int Qty = LockDelete.LockData.size();
				// Clears any access data left by an earlier access-right edit.
				AccessRight_4byte.temp_AccessData = null;

				// Lock pickers for modes 11, 12 and 13. The "Client_SelectLock" page update is
				// broadcast unless the status page is already one of the listed pages; mode 13
				// also skips NetCode_Page.
				if(mode==11) {
					mAdapter.setOnItemClickListener(onItemClick);

					if (!QuaretorMain_1.StatusPage.equals("Client_Access") && !QuaretorMain_1.StatusPage.equals("IPA_Password") && !QuaretorMain_1.StatusPage.equals("IPA_Card") && !QuaretorMain_1.StatusPage.equals("Client_Choose") && !QuaretorMain_1.StatusPage.equals("ClientInfo"))
						QuaretorMain_1.UpdateBroadcast("Client_SelectLock", fa);

					for (int j = 0; j < Qty; j++)
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), "", "", false, "", "", "", "", "", "", "", "", "", ""));
				}
				else if(mode==12) {

					mAdapter.setOnItemClickListener(onItemClick);

					if (!QuaretorMain_1.StatusPage.equals("Client_Access") && !QuaretorMain_1.StatusPage.equals("IPA_Password") && !QuaretorMain_1.StatusPage.equals("IPA_Card") && !QuaretorMain_1.StatusPage.equals("Client_Choose") && !QuaretorMain_1.StatusPage.equals("ClientInfo"))
						QuaretorMain_1.UpdateBroadcast("Client_SelectLock", fa);

					for (int j = 0; j < Qty; j++)
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), "", "", false, "", "", "", "", "", "", "", "", "", ""));
				}
				else if(mode==13) {

					mAdapter.setOnItemClickListener(onItemClick);

					if (!QuaretorMain_1.StatusPage.equals("Client_Access") && !QuaretorMain_1.StatusPage.equals("IPA_Password") && !QuaretorMain_1.StatusPage.equals("IPA_Card") && !QuaretorMain_1.StatusPage.equals("Client_Choose") && !QuaretorMain_1.StatusPage.equals("ClientInfo") && !QuaretorMain_1.StatusPage.equals("NetCode_Page") )
						QuaretorMain_1.UpdateBroadcast("Client_SelectLock", fa);

					for (int j = 0; j < Qty; j++)
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), "", "", false, "", "", "", "", "", "", "", "", "", ""));
				}
				else if (mode == 5) {
					((TextView) ll.findViewById(R.id.titleText))
							.setText(R.string.UI_FW_Update);
					// Mode 5 lists owned locks with their installed firmware (FW_All) and a status
					// (FW_New, "  " at first). GetLockList added the FW entries only for kept
					// rows, so index j lines up with LockData.
					mAdapter.setOnItemClickListener(onItemClick);
					int j=0;
					for (j = 0; j < Qty; j++) {
						dataA.dataList.add(new LockItemData(LockDelete.LockData
								.get(j), 1, 5, false, "", LockDelete.ModalType
								.get(j), FWList.FW_All.get(j), "", false,
								FWList.FW_New.get(j), "", "", "", "", "", "", "",
								"", ""));
					}

					// The receiver is registered before the queries start, so replies that arrive
					// early still update the rows.
					IntentFilter filter = new IntentFilter(RECI_COAST);

					myrecive = new Url_Recive();
					StopReceiver = false;
					fa.registerReceiver(myrecive, filter);
					// Same lock filter as GetLockList uses for mode 5. One API_FW_Query runs per
					// distinct lock, given the four-character DID prefix (the same prefix stored
					// in ModalType) and the installed FW_Ver.
					String selectQuery = "SELECT distinct DID_Str, FW_Ver FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' and Otp1<>'0' and Otp1 is not null";
					Cursor modal_cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");
					modal_cursor.moveToFirst();
					for (j = 0; j < modal_cursor.getCount(); j++) {
						API_FW_Query FW_Obj = new API_FW_Query(fa, modal_cursor.getString(0).substring(0, 4), modal_cursor.getString(1), false);
						modal_cursor.moveToNext();
					}
					modal_cursor.close();
				} else if (mode == 6) {
					((TextView) ll.findViewById(R.id.titleText)).setText(R.string.UI_title_P2P);
					// P2P mode: only locks that passed the Mimetype test in GetLockList are
					// listed.
					mAdapter.setOnItemClickListener(onItemClick);

					for (int j = 0; j < Qty; j++)
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), "", "", false, "", "", "", "", "", "", "", "", "", ""));
				} else if (mode == 7) {
					// Add-client lock picker; the Client_SelectLock update is skipped for the same
					// pages as above, apart from Client_Choose.
					if (!QuaretorMain_1.StatusPage.equals("Client_Access") && !QuaretorMain_1.StatusPage.equals("IPA_Password") && !QuaretorMain_1.StatusPage.equals("IPA_Card") && !QuaretorMain_1.StatusPage.equals("ClientInfo"))
						QuaretorMain_1.UpdateBroadcast("Client_SelectLock", fa);
					((TextView) ll.findViewById(R.id.titleText)).setText(R.string.Tran_UI_AddNewClient_title);
					mAdapter.setOnItemClickListener(onItemClick);
					for (int j = 0; j < Qty; j++)
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), "", "", false, "", "", "", "", "", "", "", "", "", ""));
				} else {
					((TextView) ll.findViewById(R.id.titleText)).setText(R.string.title_add_lock);
					// Modes 2 and 4 come here; mode 4 then changes the title and action mode
					// below.
					for (int j = 0; j < Qty; j++)
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, 5, false, "", LockDelete.ModalType.get(j), "", "", false, "", "", "", "", "", "", "", "", "", ""));
				}
				ArrayList<SectionData> testLockData = new ArrayList<SectionData>();
				testLockData.add(dataA);

				// Mode 4 overrides the add-lock title set in the last branch and uses action mode
				// 1.
				if (mode == 4) {
					((TextView) ll.findViewById(R.id.titleText))
							.setText(R.string.view_log);
					mAdapter.setActionMode(1);
					mAdapter.setOnItemClickListener(onItemClick);
				}
				mAdapter.setSectionList(testLockData);
			} else if (mode == 3 || mode==9) {
				// Two-section layout. The "All" pass leaves DID_Str_All filled. The "Admin" pass
				// then clears LockData and ModalType and refills them with owned locks only, along
				// with DID_Str_Admin, battery, labels, mute values and sync indicators.
				ArrayList<SectionData> testLockData = new ArrayList<SectionData>();
				SectionData dataA = new SectionData();
				dataA.dataList = new ArrayList<BaseItemData>();
				GetLockList("All");
				GetLockList("Admin");
				if (LockDelete.LockData.size() != 0) {
					for (int j = 0; j < LockDelete.LockData.size(); j++) {
						Admin_zeroTag=false;
						// A lock shows as muted only when parameter 00 is "01"; GetParamList
						// stores "0" when the parameter row is missing.
						boolean MuteV = GetParamList.Param_Mute.get(j).equals("01") ? true : false;
						String Access_S = LockDelete.AccessSync.get(j);
						String unRead = "";
						String UnlockStatus = "";

						// UnlockStatus is the LockMac.TYPE entry at the position of this lock's
						// DID in LockMac.DID_Str. It stays empty when the DID is absent, and any
						// exception is swallowed so one bad entry does not abort the list.
						try {
							int LockIndex= MyApp.LockMac.DID_Str.indexOf(DID_Str_Admin.get(j));
							if (LockIndex>=0)
								UnlockStatus= MyApp.LockMac.TYPE.get(LockIndex);
						}catch (Exception e){}

						// NO "1" comes from NeedDel_Sync being "1" and switches the row from item
						// type 1 to type 4.
						if (LockDelete.NO.get(j).equals("1"))
							dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 4, Battery.get(j), false, LockDelete.sync_indicator.get(j), LockDelete.ModalType.get(j), "", Battery_Date.get(j), MuteV, "", "", Access_S, LockDelete.Lock_Type.get(j), LockDelete.Wifi_Type.get(j), unRead, "", "",UnlockStatus,""));
						else
							dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, Battery.get(j), false, LockDelete.sync_indicator.get(j), LockDelete.ModalType.get(j), "", Battery_Date.get(j), MuteV, "", "", Access_S, LockDelete.Lock_Type.get(j), LockDelete.Wifi_Type.get(j), unRead, "", "",UnlockStatus,""));
					}
					testLockData.add(dataA);
				}
				else {
					// No owned locks: the list is hidden and NoLock is shown. The flag keeps tap
					// handlers away from the empty DID_Str_Admin.
					Admin_zeroTag=true;
					dataA = new SectionData();
					lv.setVisibility(View.GONE);
					displayText.setVisibility(View.VISIBLE);
					displayText.setText(R.string.NoLock);
				}
				// The shared section starts fresh. GetLockList("Client") clears LockData again, so
				// the indices below refer to shared locks only.
				dataA = new SectionData();
				dataA.dataList = new ArrayList<BaseItemData>();
				GetLockList("Client");
				if (LockDelete.LockData.size() != 0) {
					for (int j = 0; j < LockDelete.LockData.size(); j++) {
						Client_zeroTag=false ;
						String unRead = "";
						String UnlockStatus="";

						try {
							int LockIndex= MyApp.LockMac.DID_Str.indexOf(DID_Str_Client.get(j));
							if (LockIndex>=0)
								UnlockStatus= MyApp.LockMac.TYPE.get(LockIndex);
						}catch (Exception e){}

						// Shared rows are item type 2. The last argument is "R" or "S", taken from
						// the SuspendFlag column of the same query.
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 2, 5, false, "", LockDelete.ModalType_client.get(j), "", "", false, "", "", "", "", "", unRead, "","",UnlockStatus,ClientDelete.ClientSuspend.get(j)));
					}
					testLockData.add(dataA);
					// The list is shown again when shared locks exist, even if the owned section
					// was empty and had hidden it.
					lv.setVisibility(View.VISIBLE);
					displayText.setVisibility(View.GONE);
				}
				else {
					Client_zeroTag=true;
				}
				// Long-press removal is offered only in this layout.
				mAdapter.setOnLongItemClickListener(onLongLockClick);
				mAdapter.setOnItemClickListener(onItemClick);
				mAdapter.setSectionList(testLockData);
			}
		}
		lv.setAdapter(mAdapter);
		// Attaches pull-to-refresh behaviour to the list.
		new SwipeExtend((SwipeRefreshLayout) ll.findViewById(R.id.SwipeLayoutList),
				lv, fa, false);
		GetHorizontalScrollView	view = (GetHorizontalScrollView) ll.findViewById(R.id.scroller);
		return ll;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Attached to the left menu button by ReRun; it finishes the host activity.
	 */
	View.OnClickListener onHomeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mode == 2)
			{
				Intent resultIntent = new Intent();
				resultIntent.putExtra("return_home", true);
			}
			fa.finish();
		}
	};

	/**
	 * Long press in mode 3 on a lock row asks for confirmation and then removes the lock through
	 * API_General_Fun.DeleteClientLock. Type 2 rows look up DID_Str_Client, types 1 and 4 look up
	 * DID_Str_Admin, and nothing happens when the matching section is empty.
	 */
	SectionedListAdapter.onLongItemClickListener onLongLockClick=new SectionedListAdapter.onLongItemClickListener() {
		@Override
		public void onLockClick(SelectedSectionData data) {
			// Long press on a lock asks whether to remove it
			if (mode == 3) {
				if (data.item.itemDataType == 1 ||
						data.item.itemDataType == 2 ||
						data.item.itemDataType == 4) {
					boolean CommitHide=false;
					String nowDID_Str = "";

					if (data.item.itemDataType == 2 && !Client_zeroTag) {
						GlobalVar.DID_Get_Str = DID_Str_Client.get(data.dataIndex);
						nowDID_Str = DID_Str_Client.get(data.dataIndex);
						CommitHide = true;
					}
					if ((data.item.itemDataType == 1 ||
							data.item.itemDataType == 4) && !Admin_zeroTag) {
						GlobalVar.DID_Get_Str = DID_Str_Admin.get(data.dataIndex);
						nowDID_Str = DID_Str_Admin.get(data.dataIndex);
						CommitHide = true;
					}
					if (CommitHide) {
						// The hex DID is turned into bytes before the dialog opens, so the final
						// array can be captured by the Yes handler.
						final byte[] DID_byte = String_Byte.HextoByteArray(nowDID_Str);

						if (nowDID_Str != null) {
							final a_CustomDialog dlg_info = new a_CustomDialog(fa);
							dlg_info.show();
							dlg_info.setProgressBar(false);
							dlg_info.setTitle(R.string.Tran_DeleteLock_title);
							dlg_info.setMessageText(R.string.Tran_DeleteLock_cont1);
							dlg_info.setMessageICon(R.drawable.message_warning);
							// The drawable name is "icon_admin_lock_" plus the first four
							// characters of the DID. getIdentifier returns 0 when no such resource
							// exists in the named package.
							String image_str = "icon_admin_lock_"+nowDID_Str.substring(0,4);
							int resID = getResources().getIdentifier(image_str,"drawable","com.melrato.keybutler");
							dlg_info.setICon(resID);
							dlg_info.setPositiveButton(R.string.yes,
									new a_CustomDialog.onPositiveClickListener() {
										@Override
										public void onClick(boolean NoPara) {
											API_General_Fun.DeleteClientLock(DID_byte, true, -1, fa, false);
											// Recreating the activity rebuilds the fragment, so
											// the list is queried again without the removed lock.
											fa.recreate();
										}
									}, true, R.string.cancel);
						}
					}
				}
			}
		}

		@Override
		public void onLockClick(SelectedSectionData data, boolean Hide) {

		}
	};

	// Handles taps on list rows and on their icons
	SectionedListAdapter.onItemClickListener onItemClick=new SectionedListAdapter.onItemClickListener() {
		// Handles a tap on a row body. Each mode maps dataIndex into the list that was filled in
		// the same order as the rows: DID_Str_All for the single-list modes, DID_Str_Admin or
		// DID_Str_Client for the two sections, and FID_Str_List for clients. Mode 1 rows are
		// handled only by the icon handler below.
		@Override
		public void onItemClick(SelectedSectionData data) {
			// Mode 11 opens the IPA screen for the chosen lock. The bundle key has a trailing
			// space, so the receiving fragment has to read exactly that string.
			if (mode == 11) {
				get_DID_Str = DID_Str_All.get(data.dataIndex);
				Bundle bundle = new Bundle();
				bundle.putString("DID", get_DID_Str);
				bundle.putString("Command_OTA_IPA ", "Command_IPA");
				QuaretorMain_1.NowPage = "Client_IPA";
				// Locks for which IsProtocol_07 is true get IPA_Pass_Activity_007; the others get
				// IPA_Pass_Activity. Both are opened under the same fragment tag.
				if (getParam_Obj.IsProtocol_07(get_DID_Str)) {
					IPA_Pass_Activity_007 f = new IPA_Pass_Activity_007();
					Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "IPA_Pass_ActivityFragment");
				} else {
					IPA_Pass_Activity f = new IPA_Pass_Activity();
					Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "IPA_Pass_ActivityFragment");
				}
			}
			else if (mode == 12) {
				get_DID_Str = DID_Str_All.get(data.dataIndex);
				Bundle bundle = new Bundle();
				bundle.putString("DID", get_DID_Str);
				bundle.putString("Command_OTA_IPA ", "Command_IPA_Pass");
				QuaretorMain_1.NowPage = "Client_Password";
				if (getParam_Obj.IsProtocol_07(get_DID_Str)) {
					IPA_Pass_Activity_007 f = new IPA_Pass_Activity_007();
					Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "IPA_Pass_ActivityFragment");
				} else {
					IPA_Pass_Activity f = new IPA_Pass_Activity();
					Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "IPA_Pass_ActivityFragment");
				}
			}
			else if (mode == 13) {
				// Mode 13 opens Netcode_Setting only when Infos reports the netcode of this lock
				// as synced; otherwise it shows a message asking for a sync.
				get_DID_Str = DID_Str_All.get(data.dataIndex);
				QuaretorMain_1.NowPage = "NetCode";
				if (Infos.singleton().IsNetCodeSynced(get_DID_Str)) {
					Bundle bundle = new Bundle();
					bundle.putString("DID", get_DID_Str);
					bundle.putString("Command_OTA_IPA ", "Command_NetCode");
					Netcode_Setting f = new Netcode_Setting();
					Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "Netcode_SettingFragment");
				} else {
					new MyHandler(fa, null, "", "");
					// QuaretorMain_1.mMsg is pointed at MyHandler.getInstance() after a MyHandler
					// is constructed, and only then is ShowMsg called; this same sequence is used
					// by every message below.
					QuaretorMain_1.mMsg = MyHandler.getInstance();
					MyHandler.ShowMsg(fa.getString(R.string.SyncNetCode_title), fa.getString(R.string.SyncNetCode_cont), fa.getString(R.string.cancel), false, fa);
				}
			}
			else if (mode != 1) {
				// Mode 3 tap means unlock over Bluetooth. When Bluetooth is off, "Re_Create" is
				// broadcast instead. Otherwise GlobalVar is set to a manual Unlock of this DID and
				// a scanner starts, whose class depends on the API level.
				if (mode == 3) {
					if (data.item.itemDataType == 1 || data.item.itemDataType == 4) {
						if (!mBluetoothAdapter.isEnabled()) {
							QuaretorMain_1.UpdateBroadcast("Re_Create", fa);
						} else {
							get_DID_Str = DID_Str_Admin.get(data.dataIndex);
							String nowDID_Str = DID_Str_Admin.get(data.dataIndex);
							Cursor temp_cursor = Infos.singleton().W_db_Open("Run", "SELECT MACID FROM tbDeviceList"
											+ " where DID_Str=?",
									new String[]{get_DID_Str}, fa, true, null, "");
							temp_cursor.moveToFirst();
							if (temp_cursor.getCount() > 0) {
								temp_cursor.getString(0);
							}
							temp_cursor.close();
							// ClearGlobal_Var runs before ManualLock, ble_Comm and OpenLock_DID
							// are assigned, and the scanner is created only after all three are
							// set.
							new ClearGlobal_Var();
							GlobalVar.ManualLock = true;
							GlobalVar.ble_Comm = "Unlock";
							GlobalVar.OpenLock_DID = get_DID_Str;
							// API 21 and above use AutoScan_21; older systems use AutoScan.
							if (Build.VERSION.SDK_INT >= 21) {
								new AutoScan_21(true);
							} else {
								new AutoScan(true);
							}
							// Appends a start timestamp to UnlockTime.txt; only owned-lock unlocks
							// are logged this way.
							file_stream.writeText_continue("Info1", "UnlockTime.txt", "Start: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
							new MyHandler(fa, null, "", get_DID_Str);
							QuaretorMain_1.mMsg = MyHandler.getInstance();
							MyHandler.ShowMsg(fa.getString(R.string.ShowUnlock_title), fa.getString(R.string.ShowUnlock_title), fa.getString(R.string.close), true, fa);
						}
					}
					else if (data.item.itemDataType == 2) {
						if (!mBluetoothAdapter.isEnabled()) {
							QuaretorMain_1.UpdateBroadcast("Re_Create", fa);
						} else {
							get_DID_Str = DID_Str_Client.get(data.dataIndex);
							Cursor temp_cursor = Infos.singleton().W_db_Open("Run", "SELECT MACID FROM tbDeviceList"
											+ " where DID_Str=?",
									new String[]{get_DID_Str}, fa, true, null, "");
							temp_cursor.moveToFirst();
							if (temp_cursor.getCount() > 0) {
								temp_cursor.getString(0);
							}
							temp_cursor.close();
							new ClearGlobal_Var();
							GlobalVar.ManualLock = true;
							GlobalVar.ble_Comm = "Unlock";
							GlobalVar.OpenLock_DID = get_DID_Str;
							if (Build.VERSION.SDK_INT >= 21) {
								new AutoScan_21(true);
							} else {
								new AutoScan(true);
							}
							new MyHandler(fa, null, "", get_DID_Str);
							QuaretorMain_1.mMsg = MyHandler.getInstance();
							MyHandler.ShowMsg(fa.getString(R.string.ShowUnlock_title), fa.getString(R.string.ShowUnlock_title), fa.getString(R.string.ShowUnlock_title), true, fa);
						}
					}
				}
				else if (mode == 4)
				{
					// Mode 4 opens the log list activity for the chosen lock through
					// GlobalVar.DID_Get_Str.
					GlobalVar.DID_Get_Str =DID_Str_All.get(data.dataIndex);
					// Log
					Intent i = new Intent(fa, LogList.class);
					i.putExtra("input_mode", 0);
					startActivity(i);
				}
				else if (mode==5) {
					// Mode 5 tap: skipped when the owned list is empty. In mode 5, DID_Str_Admin
					// and FWList.Url_Ver were filled row by row, so the index matches.
					if (!Admin_zeroTag) {
						MyApp.NowState = "";
						GlobalVar.DID_Get_Str = DID_Str_Admin.get(data.dataIndex);
						Intent i = new Intent(fa, OnlyTextMessage.class);
						// Url_Ver stays "" until Url_Recive sees a broadcast for this lock's
						// model.
						now_FW_ver = FWList.Url_Ver.get(data.dataIndex);
						i.putExtra("input_mode", 4);
						i.putExtra("getFW", now_FW_ver);
						Bundle bundle = new Bundle();
						bundle.putInt("input_mode", 5);
						// A new mode-5 instance of this fragment is pushed onto the back stack
						// before the message activity starts.
						Fragment QuaretorActivityFragment = new QuaretorActivity();
						Fragment_Initial.Initial_FragParam(fa, QuaretorActivityFragment, bundle, true, "QuaretorActivityFragment");
						startActivity(i);
					}
				}
				else if (mode == 6) {

					// Mode 6 opens the P2P activity for the chosen lock through
					// GlobalVar.DID_Get_Str.
					GlobalVar.DID_Get_Str =DID_Str_All.get(data.dataIndex);
					Intent i = new Intent(fa, P2P_Activity.class);
					startActivity(i);
				}

				else if (mode == 7) {
					// Mode 7 adds a client to the chosen lock. This requires a tbPRC_TID row for
					// the lock; without one, ErrorStatus becomes NO_TID and a message is shown.
					// The email, public key, FID and name of the new client come from the fragment
					// arguments.
					Email_Exist = false;
					GlobalVar.DID_Get_Str =DID_Str_All.get(data.dataIndex);
					ContentValues data_client = new ContentValues();

					Cursor PRC_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID"
									+ " where DID_Str=? ",
							new String[]{GlobalVar.DID_Get_Str}, fa, true, null, "");
					if (PRC_cursor.getCount() > 0) {
						if (fa.getIntent() != null) {
							Bundle args = getArguments();
							Account = args.getString("email_mode");
							PubKey = args.getByteArray("PublicKey");
							// The FID is lower-cased before it is compared with FID_Str in
							// tbClientList and passed on.
							FID_Str = args.getString("FID_Str").toLowerCase();
							UserNM = args.getString("ClientNM");

							ParamConvert Param_Obj = new ParamConvert(fa);
							boolean Is07= Param_Obj.IsProtocol_07(GlobalVar.DID_Get_Str);
							int ClientPotocolVer= args.getInt("ClientVer");
							// When IsProtocol_07 holds for the lock and the client's ClientVer
							// argument is below 7, only a warning is shown; the flow continues.
							if (Is07 && ClientPotocolVer<7) {
								dlg.show();
								dlg.setProgressBar(false);
								dlg.setTitleText(R.string.NotLastVersion);
								dlg.setMessageText(R.string.NotLastVersion_cont);
								dlg.setMessageICon(R.drawable.message_warning);
							}

							//check if Email is used...
							Cursor cursor_client = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList"
											+ " where DID_Str=? and (FID_Str= ? or Email= ?)and (ClientStatus<>'D') and (ClientStatus<>'E') and (ClientStatus<>'F')",
									new String[]{GlobalVar.DID_Get_Str, FID_Str,Account}, fa, true, null, "");
							// An active client row (status not D, E or F) matching this FID or
							// email counts as an existing client. Its Email is overwritten, a
							// warning is shown and Email_Exist blocks the add.
							if (cursor_client.getCount() > 0) {
								data_client.put("Email", Account);
								Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?",
										new String[]{GlobalVar.DID_Get_Str , FID_Str}, fa,
										false, data_client, "tbClientList");
								dlg.show();
								dlg.setProgressBar(false);
								dlg.setTitleText(R.string.UI_OTA_EmailExist);
								dlg.setMessageText(R.string.UI_OTA_EmailExist_cont);
								dlg.setMessageICon(R.drawable.message_warning);
								Email_Exist = true;
							} else {

								String selectQuery = "SELECT DID_Str, FID FROM tbClientList"
										+ " where DID_Str= ? and Email= ? and ClientStatus='F'";
								// Otherwise a row with status F and the same email also blocks the
								// add; its cancel button dismisses the dialog and closes this
								// cursor.
								final Cursor cursor_float = Infos.singleton().W_db_Open("Run",
										selectQuery, new String[]{GlobalVar.DID_Get_Str, Account},
										fa, true, null, "");
								if (cursor_float.getCount() > 0) {

									cursor_float.moveToFirst();
									dlg.show();
									dlg.setProgressBar(false);
									dlg.setTitleText(R.string.UI_OTA_EmailExist);
									dlg.setMessageText(R.string.UI_OTA_EmailExist_cont);
									dlg.setMessageICon(R.drawable.message_warning);
									Email_Exist = true;
									dlg.setNegativeButton(
											R.string.cancel, new android.view.View.OnClickListener() {
												@Override
												public void onClick(
														View v) {
													dlg.dismiss();
													cursor_float.close();
													Email_Exist = true;
												}

											});
								}

							}
							cursor_client.close();
							// AccessRightActivity opens in Add_Client mode only when neither check
							// found an existing entry.
							if (!Email_Exist) {
								Bundle bundle = new Bundle();
								bundle.putString("DID", GlobalVar.DID_Get_Str);
								bundle.putInt("input_mode", 7);
								bundle.putString("email_mode", Account);
								bundle.putByteArray("PublicKey", PubKey);
								bundle.putString("FID_Str", FID_Str);
								bundle.putString("ClientNM", UserNM);
								bundle.putString("Command_OTA_IPA ", "Add_Client");
								AccessRightActivity f = new AccessRightActivity();
								Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "AccessRightActivityFragment");
							}
						}
					}
					else
					{
						// Read by onResume and other pages to report that the lock has no TID
						// entry.
						GlobalVar.ErrorStatus="NO_TID";

						new MyHandler(fa, null, "", GlobalVar.DID_Get_Str);
						QuaretorMain_1.mMsg = MyHandler.getInstance();
						MyHandler.ShowMsg(fa.getString(R.string.UI_NO_TID_title), fa.getString(R.string.UI_NO_TID_cont1) , fa.getString(R.string.close), false, fa);
					}

					PRC_cursor.close();
				}
				else if (mode == 8) {

					// Mode 8 picks a client: GlobalVar.FID_Other keeps the chosen FID, the
					// client's email is looked up, and the host activity finishes.
					GlobalVar.FID_Other =FID_Str_List.get(data.dataIndex);
					String Email="";
					String selectQuery = "SELECT Email FROM tbClientList"
							+ " where FID_Str=? ";
					Cursor cursor_email = Infos.singleton().W_db_Open("Run",
							selectQuery, new String[]{GlobalVar.FID_Other},
							fa, true, null, "");
					if (cursor_email.getCount() > 0) {
						cursor_email.moveToFirst();
						Email=cursor_email.getString(0);
					}
					cursor_email.close();

					Intent i = new Intent();
					i.putExtra("Account", Email);
					fa.finish();

				}
			}
		}

		@Override
		public void onItemClick(SelectedSectionData data, boolean delete) {

		}

		// Handles a tap on one of a row's icons, chosen by IndexImage. 0 opens client edit or lock
		// info, 1 toggles suspend, 2 opens the log, 3 runs a sync-only scan, 4 deletes a client
		// and 5 opens Wi-Fi unlock. Any other value opens delete-list screens in modes 1 and 3.
		@Override
		public void onItemClick(SelectedSectionData data,
				int IndexImage) {

			final Infos mInfos =Infos.singleton(fa);
			String Str="";
			String FID_Str = "";

			if (IndexImage == 0) {
				// Client list: EditUserLockInfo opens for the DID and FID of the tapped client
				// row.
				if(mode==1 && !Client_zeroTag) {
					get_FID_Str =FID_Str_List.get(data.dataIndex);
					get_DID_Str =DID_Str_All.get(data.dataIndex);

					Bundle bundle = new Bundle();
					bundle.putInt("input_mode", 0);
					bundle.putString("DID", get_DID_Str);
					bundle.putString("FID_Str", get_FID_Str);

					EditUserLockInfo f = new EditUserLockInfo();
					Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "EditUserLockInfoFragment");
				}
				else if(Admin_zeroTag && Client_zeroTag) {
				}
				else {
					// Lock info: owned rows (types 1 and 4) open a_DeleteableListInfo with
					// input_mode 1. Shared rows (type 2) open GuestAccessLockInfo with input_mode
					// 0 and this device's own FID. get_DID_Str keeps its earlier value when the
					// matching section is empty.
					Bundle bundle = new Bundle();
					bundle.putInt("input_mode", 1);

					if ((data.item.itemDataType == 1 || data.item.itemDataType == 4) && !Admin_zeroTag) {
						get_DID_Str =DID_Str_Admin.get(data.dataIndex);
					}

					if (data.item.itemDataType == 2 && !Client_zeroTag) {
						get_DID_Str =DID_Str_Client.get(data.dataIndex);
						bundle.putInt("input_mode", 0);
					}

					Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT DID FROM tbDeviceList"
									+ " where DID_Str=? ",
							new String[]{get_DID_Str}, fa, true, null, "");
					cursor.moveToFirst();
					if (cursor.getCount() > 0) {
						GlobalVar.DID_Get_OTA=cursor.getBlob(0).toString();
					}
					cursor.close();

					GlobalVar.DID_Get_Str = get_DID_Str;
					bundle.putString("DID", get_DID_Str);

					//edit main host
					if (data.item.itemDataType == 1
							|| data.item.itemDataType == 4) {
						a_DeleteableListInfo f = new a_DeleteableListInfo();
						Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "a_DeleteableListInfoFragment");
					}
					else {
						// The FID passed here is the local account's FID from Infos, not one read
						// from the row.
						FID_Str=Infos.singleton(fa).getFid();
						bundle.putString("FID_Str",FID_Str);
						GuestAccessLockInfo f = new GuestAccessLockInfo();
						Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "GuestAccessLockInfoFragment");
					}
				}
			} else if (IndexImage == 2) {
				// Log
				String nowDID_Str=DID_Str_Admin.get(data.dataIndex);
				// Log icon: opens LogList for the owned lock at this row and marks PageLog as the
				// current page.
				Bundle bundle = new Bundle();
				bundle.putInt("input_mode", 0);
				bundle.putString("DID", nowDID_Str);
				LogList f = new LogList();
				Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "LogListFragment");
				QuaretorMain_1.NowPage="PageLog";
			} else if (IndexImage == 3) {
				// Sync icon: the same scan path as an unlock, but ble_Comm is "Sync_Only" and the
				// target is always the owned lock at this row. Here ble_Comm is assigned before
				// ClearGlobal_Var runs.
				if (!mBluetoothAdapter.isEnabled()) {
					QuaretorMain_1.UpdateBroadcast("Re_Create",fa);
				} else {
					GlobalVar.ble_Comm = "Sync_Only";
					new ClearGlobal_Var();
					GlobalVar.ManualLock = true;

					GlobalVar.OpenLock_DID = DID_Str_Admin.get(data.dataIndex);

					if (Build.VERSION.SDK_INT >= 21) {
						AutoScan_21 Scan_21;
						Scan_21 = new AutoScan_21(true);
					} else {
						AutoScan Scan;
						Scan = new AutoScan(true);
					}
					new MyHandler(fa, null, "", "");
					QuaretorMain_1.mMsg = MyHandler.getInstance();
					MyHandler.ShowMsg(fa.getString(R.string.SyncOnly_title), fa.getString(R.string.SyncOnly_cont) , fa.getString(R.string.cancel), true, fa);
				}

			} else if (IndexImage == 4) {
				// Delete-client icon. Both ids are stored in fields, and the Yes handler reads
				// those fields when it is pressed, not when the dialog opens.
				get_DID_Str =DID_Str_All.get(data.dataIndex);
				get_FID_Str =FID_Str_List.get(data.dataIndex);

				final a_CustomDialog dlg_info = new a_CustomDialog(fa);
				dlg_info.show();
				dlg_info.setProgressBar(false);
				// The warning text is filled with the client's name looked up by FID.
				String ClientNM= Infos.singleton(fa).getUserNameByFID(get_FID_Str);
				dlg_info.setTitleText(R.string.warning);
				dlg_info.setMessageText(String.format(
						getString(R.string.note_action_apply_after_touch_lock),
						ClientNM));
				dlg_info.setMessageICon(R.drawable.message_warning);
				dlg_info.setPositiveButton(R.string.yes,
						new a_CustomDialog.onPositiveClickListener() {
							@Override
							public void onClick(boolean TranOK) {
								// The delete request carries the FID bytes, the next command SN
								// from getAddCommSN and the lock's current admin rolling number,
								// and is queued through PendingRequestMaker.
								byte[] FID_byte = String_Byte.HextoByteArray(get_FID_Str);
								int OTA_CommSN = mInfos.getAddCommSN(get_DID_Str, 1);
								int RollingNO = mInfos.getAdminRollingNO(get_DID_Str);
								Request_DeleteClient request = new Request_DeleteClient(fa,get_DID_Str,FID_byte,
										OTA_CommSN, RollingNO);
								PendingRequestMaker.singleton(fa).put(request);

								// The client row is marked DeleteCheck 1 and status D. FillData
								// later turns DeleteCheck into NO "1", which selects the checked
								// item types.
								ContentValues data = new ContentValues();
								data.put("DeleteCheck", "1");
								data.put("ClientStatus", "D");

								Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?",
										new String[]{get_DID_Str, get_FID_Str}, fa,
										false, data, "tbClientList");

								data.clear();
								// NeedDel_Sync on the device row makes GetLockList mark the lock
								// with NO "1", so it shows as item type 4 until the delete is
								// synced.
								data.put("NeedDel_Sync", "1");
								Infos.singleton().W_db_Open("Update", "DID_Str= ? ",
										new String[]{get_DID_Str}, fa,
										false, data, "tbDeviceList");

								// The Client_Refresh status plus the com.android.tabPage broadcast
								// ask the tab page to reload.
								QuaretorMain_1.StatusPage= "Client_Refresh";
								Intent intent= new Intent("com.android.tabPage");
								fa.sendBroadcast(intent);

								String selectQuery = "SELECT * FROM tbModalParam where DID_Str= ? and (ParamID_Str='12' and Value_Str='01')" ;
								Cursor cursor5= Infos.singleton().W_db_Open("Run",selectQuery,new String[]{get_DID_Str},fa,true,null,"");
								if (cursor5.getCount()>=0) {
									{
										// The Wi-Fi delete uses Wifi_DeletClient2 for locks where
										// IsProtocol_07 holds and Wifi_DeletClient for the others.
										// PendingRequestService is then started to send the queued
										// request.
										ParamConvert getParam_Obj= new ParamConvert(MyApp.mContext);
										Wifi_Sync Wifi_Obj= new Wifi_Sync();
										if (getParam_Obj.IsProtocol_07(get_DID_Str))
											Wifi_Obj.Wifi_DeletClient2(get_DID_Str, get_FID_Str, fa);
										else
											Wifi_Obj.Wifi_DeletClient(get_DID_Str, get_FID_Str, fa);
									}
									PendingRequestService.start(fa);
								}
								cursor5.close();

							}
						}, true, R.string.cancel);

			} else if (IndexImage==5) {
				// Wi-Fi unlock opens only when IsWifiAvailable reports the lock reachable over
				// Wi-Fi; otherwise a message is shown.
				String nowDID_Str = DID_Str_Admin.get(data.dataIndex);

				if (Infos.singleton().IsWifiAvailable(nowDID_Str,true)) {
					Bundle bundle = new Bundle();
					bundle.putString("DID", nowDID_Str);
					Wifi_Unlock f = new Wifi_Unlock();
					Fragment_Initial.Initial_FragParam(fa, f, bundle, true, "Wifi_UnlockFragment");
				} else {
					new MyHandler(fa, null, "", nowDID_Str);
					QuaretorMain_1.mMsg = MyHandler.getInstance();
					MyHandler.ShowMsg(fa.getString(R.string.Wifi_NotEnable_title), fa.getString(R.string.Wifi_NotEnable_cont)  , fa.getString(R.string.close), false, fa);
				}
			}
			else if (IndexImage==1) {
				// Suspend toggle for the client on this row of the client list.
				get_DID_Str = DID_Str_All.get(data.dataIndex);
				get_FID_Str = FID_Str_List.get(data.dataIndex);

				ContentValues data_device = new ContentValues();
				// When the stored suspend value contains "1" the client is resumed (SuspendFlag
				// 0); otherwise it is suspended (SuspendFlag 1).
				String ClientSuspend=Infos.singleton().getClientSuspend(get_DID_Str,get_FID_Str);
				if (ClientSuspend.contains("1"))
					data_device.put("SuspendFlag","0");
				else
					data_device.put("SuspendFlag","1");
				// SuspendSync 1 is set on both the client row and the device row, so the change is
				// marked for syncing; GetClientList shows it as a trailing F.
				data_device.put("SuspendSync","1");
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?",
						new String[]{get_DID_Str, get_FID_Str}, fa,
						false, data_device, "tbClientList");
				data_device.clear();
				data_device.put("SuspendSync","1");
				Infos.singleton().W_db_Open("Update", "DID_Str= ? ",
						new String[]{get_DID_Str}, fa,
						false, data_device, "tbDeviceList");

				Cursor temp_cursor = Infos.singleton().W_db_Open("Run", "SELECT MACID FROM tbDeviceList"
								+ " where DID_Str=?",
						new String[]{get_DID_Str}, fa, true, null, "");
				temp_cursor.moveToFirst();
				if (temp_cursor.getCount() > 0) {
					Str = temp_cursor.getString(0);
				}
				temp_cursor.close();

				// The tab page is asked to reload before the Wi-Fi suspend call is made.
				QuaretorMain_1.StatusPage= "Client_Refresh";
				Intent intent= new Intent("com.android.tabPage");
				fa.sendBroadcast(intent);

				String selectQuery = "SELECT * FROM tbModalParam where DID_Str= ? and (ParamID_Str='12' and Value_Str='01')" ;
				Cursor cursor3= Infos.singleton().W_db_Open("Run",selectQuery,new String[]{get_DID_Str},fa,true,null,"");
				if (cursor3.getCount()>=0)
				{
					Wifi_Sync Wifi_Obj= new Wifi_Sync();
					Wifi_Obj.Wifi_ClientSuspend(get_DID_Str,get_FID_Str,fa);
				}
				cursor3.close();
			} else {

				// Mode 1 opens DeleteableListInfo for the tapped client, passing DID and FID
				// through GlobalVar.
				if(mode==1) {
					GlobalVar.DID_Get_Str =DID_Str_All.get(data.dataIndex);
					GlobalVar.FID_Other = FID_Str_List.get(data.dataIndex);
					Intent i = new Intent(fa, DeleteableListInfo.class);
					i.putExtra("input_mode", 0);
					startActivity(i);
				}
				else if (mode == 3 && !Admin_zeroTag) {
					// Mode 3 owned row: the DID blob is read into GlobalVar.DID_Get_OTA, then
					// a_DeleteableListInfo (input_mode 1) replaces realtabcontent.
					if (data.item.itemDataType == 1
							|| data.item.itemDataType == 4) {
						{
							GlobalVar.DID_Get_Str = DID_Str_Admin.get(data.dataIndex);
							String selectQuery = "SELECT DID FROM tbDeviceList" + " where DID_Str=? ";
							Cursor cursor_get_DID_Byte = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{GlobalVar.DID_Get_Str}, fa, true, null, "");

							if (cursor_get_DID_Byte.getCount() > 0) {
								cursor_get_DID_Byte.moveToFirst();
								byte[] DID = cursor_get_DID_Byte.getBlob(0);
								GlobalVar.DID_Get_OTA=DID.toString();

							}
							cursor_get_DID_Byte.close();

							// The new fragment is also kept in GlobalVar.a_DeleteableListFragment
							// so other code can reach it.
							GlobalVar.a_DeleteableListFragment = new a_DeleteableListInfo();
							FragmentManager fm = getFragmentManager();
							FragmentTransaction transaction = fm.beginTransaction();
							Bundle bundle = new Bundle();
							bundle.putInt("input_mode", 1);
							GlobalVar.a_DeleteableListFragment.setArguments(bundle);
							// replace plus addToBackStack lets Back return to this list.
							transaction.replace(R.id.realtabcontent,GlobalVar.a_DeleteableListFragment);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					}
				}
			}

		}
	};


	/**
	 * Restores the scroll position, recreates the dialog and consumes one-shot state left in
	 * MyApp.NowState and the restart flags. In mode 5 it also resumes the downloader.
	 */
	@SuppressLint("NewApi") @Override
	public void onResume() {
		super.onResume();

		// Example: position_index 7 with only 5 rows scrolls to the top instead of past the end.
		if (lv != null) {
			if (lv.getCount() > MyApp.position_index)
				lv.setSelectionFromTop(MyApp.position_index, 0);
			else
				lv.setSelectionFromTop(0, 0);
		}

		// The previous dialog is dismissed before being replaced, so none stays on screen
		// unreferenced.
		if (dlg != null) {
			dlg.dismiss();
		}
		dlg = new a_CustomDialog(fa);

		if (MyApp.Sync_Restart != null) {
			// Unless a sync restart is pending or the page is returning from onStop, a leftover
			// ShowP2P_Msg state is cleared.
			if (!MyApp.Sync_Restart.equals("true") && !Refresh) {
				if (MyApp.NowState.equals("ShowP2P_Msg"))
					MyApp.NowState = "";

			}
		}

		// ErrorStatus is cleared on every resume except while a P2P message is pending.
		if (MyApp.NowState != null) {
			if (!MyApp.NowState.equals("ShowP2P_Msg"))
				GlobalVar.ErrorStatus = "";

			// A firmware state of KeepUpdate or StartFW is turned into NotUpdate when the page
			// comes back.
			if (MyApp.NowState.equals("KeepUpdate") || MyApp.NowState.equals("StartFW"))
				MyApp.NowState = "NotUpdate";

			// NO_TID is handled once: a what=1 message is posted and NowState is cleared so the
			// next resume does not repeat it.
			if (MyApp.NowState.equals("NO_TID")) {
				GlobalVar.ErrorStatus = "NO_TID";
				Message m = new Message();
				m.what = 1;
				mMsg.sendMessage(m);
				MyApp.NowState = "";
			}
		}

		// Runs only when the adapter and all four MyApp flags are non-null; it resets the restart
		// flags and Refresh.
		if ((mAdapter != null) && MyApp.State_ReStart!= null && MyApp.ClosePage!=null && MyApp.Sync_Restart!=null && MyApp.NowPage != null) {
			if (MyApp.State_ReStart.equals("true") || MyApp.Sync_Restart.equals("true")) {
			}
			MyApp.State_ReStart= "";
			MyApp.Sync_Restart = "";
			Refresh = false;

			// An OpenList pairing state is consumed here.
			if (MyApp.StartPairing != null ) {
				if (MyApp.StartPairing.equals("OpenList"))
					MyApp.StartPairing = "";
			}
			if (mode!=0) {
				if (mode == 1) {
					String selectQuery = "select * FROM tbClientList where SN_Str<>'00' and SN_Str<>'0000'";
					Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");
					cursor.close();
				} else if (mode == 4) {
					String selectQuery = "select * FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0'";
					Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");
					cursor.close();
				} else if (mode == 3) {
					String selectQuery = "select * FROM tbDeviceList where HideLock<>'0'";
					Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");
					cursor.close();
				}
				else if (mode==6) {
					String selectQuery = "select * FROM tbDeviceList where HideLock<>'0' and CAST(substr(Mimetype, 24, 2) as integer)%2= 1";
					Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");
					cursor.close();
				}
				else if(mode == 7) {
					String selectQuery = "select * FROM tbDeviceList where HideLock<>'0' and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 and Otp1='1'";
					Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");
					cursor.close();
				}
				else
				{
					String selectQuery = "select * FROM tbDeviceList where HideLock<>'0'";
					Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");
					cursor.close();
				}
			}
		}

		// In mode 5 a downloader that is set is told to listen again; any exception from listen is
		// ignored.
		if (mode==5) {
			if (mDownloader != null) {

				try {
					mDownloader.listen();
				} catch (Exception e) {
				}
			}
		}

		new API_AllActivity(fa);
	}

	/**
	 * Marks the page and sets Refresh, so the next onResume knows the page was stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		MyApp.NowPage="OnlyListData";
		Refresh = true;
	}

	/**
	 * Pairs with the registration in mode 5; the receiver is dropped with the view because it
	 * writes into the adapter and dataA.
	 */
	@Override
	public void onDestroyView() {
		if (myrecive != null) {
			fa.unregisterReceiver(myrecive);
			myrecive = null;
		}
		super.onDestroyView();
	}

	/**
	 * A dialog still showing is dismissed before the fragment goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (dlg!=null && dlg.isShowing())
		{
			dlg.dismiss();
			dlg=null;
		}
		super.onDestroy();
		MyApp.NowPage="OnlyListData";
	}


	/**
	 * Fills the lock lists for one pass. The query is chosen by mode first and by Type second, so
	 * modes 5, 6, 7, 11, 12 and 13 ignore Type. Each row then goes to the Admin, Client or other
	 * branch by Type alone. Example: mode 4 with "All" runs the owned-lock join query but stores
	 * its rows in DID_Str_All, because Type is not "Admin".
	 */
	private void GetLockList(String Type) {
		LockDelete.LockData.clear();
		LockDelete.NO.clear();
		LockDelete.ModalType.clear();
		LockDelete.ModalType_client.clear();
		LockDelete.AccessSync.clear();

		Battery.clear();
		LockOtp.clear();

		String selectQuery="";
		// Modes 5, 11, 12 and 13 list owned (SN_Str 00 or 0000), visible locks whose Otp1 is
		// neither 0 nor null. Mode 6 instead keeps locks whose Mimetype characters 24–25 form an
		// odd number: "03" is kept, "02" is dropped.
		if (mode == 5 || mode==11 || mode==12)
			selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' and Otp1<>'0' and Otp1 is not null";
		else if (mode == 13)
			selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' and Otp1<>'0' and Otp1 is not null";
		else if (mode == 6)
			selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str, substr(Mimetype, 25, 1) FROM tbDeviceList where (SN_Str='00' or SN_Str='0000')  and CAST(substr(Mimetype, 24, 2) as integer)%2= 1 and HideLock<>'0'";
		else if (mode == 7)
			selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' and Otp1<>'0'";
		else if (Type.equals("All") && mode != 4)
			selectQuery = "SELECT DeviceNM, LowBattery, DID_Str, SN_Str FROM tbDeviceList where HideLock<>'0'";
		else if (Type.equals("Admin") || mode == 4) {
			// Only the Admin pass fills sync_indicator, so it is cleared only here.
			LockDelete.sync_indicator.clear();
			// The left join plus group by gives one row per owned lock, with the SUM of its
			// clients' AccessSync values; a lock without clients gets a null sum.
			selectQuery = "SELECT tbDeviceList.DeviceNM, tbDeviceList.LowBattery, tbDeviceList.DID_Str, tbDeviceList.SN_Str, tbDeviceList.NeedDel_Sync, SUM(tbClientList.AccessSync),  tbDeviceList.Otp1, tbDeviceList.OTA_Lock , tbDeviceList.WifiEnable FROM tbDeviceList "
					+ " left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) "
					+ " where (tbDeviceList.SN_Str='00' or tbDeviceList.SN_Str='0000') and tbDeviceList.HideLock<>'0' group by tbDeviceList.DID_Str";
		}
		else if (Type.equals("Client")) {
			ClientDelete.ClientSuspend.clear();
			// Shared locks are those whose SN_Str is not 00 or 0000. The join can yield one row
			// per client entry of the same lock.
			selectQuery = "SELECT tbDeviceList.DeviceNM, tbDeviceList.LowBattery, tbDeviceList.DID_Str, tbDeviceList.SN_Str, tbDeviceList.Lock_NickNM, tbClientList.SuspendFlag FROM tbDeviceList "
					+ " left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) "
					+ "where (tbDeviceList.SN_Str<>'00' and tbDeviceList.SN_Str<>'0000') and tbDeviceList.HideLock<>'0'";
		}

		// Columns 0–3 are name, battery or firmware, DID_Str and SN_Str in every query, so the
		// shared code below reads the same positions.
		Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");
		int cursor_qty = cursor.getCount();

		if (cursor_qty > 0) {
			for (int i = 0; i < cursor_qty; i++) {
				// The cursor is positioned by index on each pass, so the continue after a filtered
				// row does not skip the next row.
				cursor.moveToPosition(i);
				LockDelete.LockData.add(cursor.getString(0));

				// Battery is collected only in the Admin pass outside mode 4.
				if ((Type.equals("Admin")) && mode != 4 ) {
					// A stored LowBattery of 5 is written back as 0 and listed as 0.
					if (cursor.getInt(1) == 5) {
						ContentValues data = new ContentValues();
						data.put("LowBattery", 0);
						Infos.singleton().W_db_Open("Update", "DID_Str= ? ",
								new String[]{get_DID_Str}, MyApp.mContext, false,
								data, "tbDeviceList");
						Battery.add(0);
					} else
						Battery.add(cursor.getInt(1));
				}

				if (Type.equals("Admin")) {
					DID_Str_Admin.add(cursor.getString(2));

					// NeedDel_Sync "1" becomes NO "1", which turns the row into item type 4.
					if (cursor.getString(4).equals("1")) {
						LockDelete.NO.add("1");
					} else {
						LockDelete.NO.add("0");
					}
					// Placeholder that the ParamSync check at the end replaces with "1" or "0" at
					// the same index.
					LockDelete.sync_indicator.add("0");

					// The first four characters of DID_Str are kept as the lock's ModalType; the
					// icon and firmware code use the same prefix.
					LockDelete.ModalType.add(cursor.getString(2).substring(0, 4));
					LockDelete.AccessSync.add(cursor.getString(5));

					// Lock_Type precedence: Otp1 "1" gives O, otherwise OTA_Lock "1" gives F,
					// otherwise N.
					String ClaimLock = cursor.getString(6);
					String IsOTA = cursor.getString(7);

					if (ClaimLock != null && ClaimLock.equals("1"))
						LockDelete.Lock_Type.add("O");
					else if (IsOTA != null && IsOTA.equals("1"))
						LockDelete.Lock_Type.add("F");
					else
						LockDelete.Lock_Type.add("N");

					// WifiEnable "1" or "2" marks the lock as Wi-Fi capable ("1"); null or any
					// other value gives "0".
					String IsWifi = cursor.getString(8);

					if (IsWifi != null && (IsWifi.equals("1") || IsWifi.equals("2")))
						LockDelete.Wifi_Type.add("1");
					else
						LockDelete.Wifi_Type.add("0");

				} else if (Type.equals("Client")) {
					// Shared locks keep their DID and prefix in separate client lists, so the
					// owned-lock lists are not overwritten.
					DID_Str_Client.add(cursor.getString(2));
					LockDelete.ModalType_client.add(cursor.getString(2).substring(0, 4));

					// A non-blank Lock_NickNM replaces DeviceNM as the shown name.
					if (!cursor.getString(4).trim().equals("")) {
						LockDelete.LockData.set(i, cursor.getString(4).trim());
					}
					// Suspend state for a shared lock: "R" when SuspendFlag is "1", "S" otherwise,
					// including null.
					String SuspendStatus="S";
					if (cursor.getString(5)!=null) {
						if (cursor.getString(5).equals("1"))
							SuspendStatus= "R";
					}
					ClientDelete.ClientSuspend.add(SuspendStatus);
				} else {
					String nowDID_Str=cursor.getString(2);
					DID_Str_All.add(nowDID_Str);
					LockDelete.ModalType.add(nowDID_Str.substring(0, 4));

					// Drop locks rejected by the xml lock filter
					ParamConvert Xml_Obj= new ParamConvert(MyApp.mContext);
					// The entries just added for this row are removed from the end of each list,
					// and the rest of the row is skipped.
					if (!Xml_Obj.Xml_FilterLock(nowDID_Str)) {
						// The three entries just added for this row are removed from the end, so
						// all lists keep the same length. Example: if the third of five rows is
						// rejected, each list ends with four entries.
						LockDelete.LockData.remove(LockDelete.LockData.size() - 1);
						DID_Str_All.remove(DID_Str_All.size() - 1);
						LockDelete.ModalType.remove(LockDelete.ModalType.size() - 1);
						continue;
					}

					// The mode-5 firmware lists get entries only for rows that pass the filter,
					// keeping FW_All, FW_New and Url_Ver aligned with DID_Str_Admin. A FW_Ver of
					// four characters or fewer is shown as "none": "1.0" gives "none", while a
					// longer value is trimmed and kept.
					if (mode == 5) {
						DID_Str_Admin.add(cursor.getString(2));
						if (cursor.getString(1).length() > 4)
							FWList.FW_All.add(cursor.getString(1).trim());
						else
							FWList.FW_All.add("none");
						FWList.FW_New.add("  ");
						FWList.Url_Ver.add("");
					}
				}

			}
		}

		cursor.close();
		// After an Admin pass with at least one owned lock, battery labels and mute values are
		// refreshed first, and then each lock's ParamSync total is checked.
		if (Type.equals("Admin")&& DID_Str_Admin.size() > 0) {
			UpdateBattery();
			GetParamList();
			//Check Param Sync
			selectQuery = "SELECT DID_Str, ParamSync, SUM(ParamSync) FROM tbModalParam where DID_Str= ?";
			Cursor Param_cursor= null;
			for (int i=0 ; i<DID_Str_Admin.size();i++) {
				Param_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str_Admin.get(i)}, fa, true, null, "");
				Param_cursor.moveToFirst();

				// A lock shows the sync indicator when the sum of its ParamSync values is above 0.
				if (LockDelete.sync_indicator.size() > 0) {
					if (Param_cursor.getCount() > 0 && Param_cursor.getInt(2) > 0)
					{
						LockDelete.sync_indicator.set(i, "1");
					}
					else
					{
						LockDelete.sync_indicator.set(i, "0");
					}
				}
			}

			if (Param_cursor!=null)
				Param_cursor.close();
		}

	}

	//Client and Staff Info
	private void GetClientList()
	{
		// Fills the client lists in cursor order. The local account's FID from tbSecurity is read
		// as hex; mode 8 uses it to leave the user out. Every list gets exactly one entry per row,
		// so FillData can set by index.
		ClientData.clear();
		DID_Str_All.clear();
		ClientDelete.Delete_List.clear();
		ClientDelete.NO.clear();
		ClientDelete.ClientType.clear();
		ClientDelete.AccessSync.clear();
		ClientDelete.ClientSuspend.clear();
		ClientDelete.ClientStatus.clear();
		ClientDelete.DID_Model.clear();
		FID_Str_List.clear();

		Cursor cursor_param = Infos.singleton().W_db_Open("Run", "select FID from tbSecurity", null, fa , true,null,"");
		cursor_param.moveToFirst();
		String MyFID_Str ="";
		MyFID_Str = String_Byte.bytArrayToHex(cursor_param.getBlob(0));

		String selectQuery = "";
		// Mode 8 lists other people with an email on visible locks where Otp1 is not 0, one row
		// per FID. Other modes list every row, owner rows included, of visible locks that have
		// more than one tbClientList row, ordered by DID then SN.
		if (mode == 8) {
			selectQuery = "SELECT DID_Str, UserName, FID_Str, NickNM, IsCard, AccessSync, ClientStatus, SuspendFlag, SuspendSync FROM tbClientList"
					+ " where (SN_Str<>'00' and SN_Str<>'0000') and Email<> '' "
					+ " and FID_Str<> '" + MyFID_Str + "'"
					+ " and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0') "
					+ " group by FID_Str";
		} else {

			selectQuery = "SELECT DID_Str, UserName, FID_Str, NickNM, IsCard, AccessSync, ClientStatus, SuspendFlag, SuspendSync FROM tbClientList where "
					+ " DID_Str in (select DID_Str from tbClientList group by DID_Str HAVING COUNT(DID_Str) > 1) "
					+ " and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0') "
					+ " order by DID_Str, SN_Str";
		}

		Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");

		cursor.moveToFirst();
		if (cursor.getCount() > 0)
		{
			for(int i = 0; i < (cursor.getCount()); i++)
			{

				FID_Str_List.add(cursor.getString(2));

				// NickNM is shown when it is set; otherwise UserName.
				if (cursor.getString(3) != null && !cursor.getString(3).equals(""))
					ClientData.add(cursor.getString(3));
				else
					ClientData.add(cursor.getString(1));

				DID_Str_All.add(cursor.getString(0));
				ClientDelete.Delete_List.add("");
				// Delete_List, NO and DID_Model start as placeholders that FillData overwrites at
				// the same index.
				ClientDelete.NO.add("0");
				if (cursor.getString(4) != null)
					ClientDelete.ClientType.add(cursor.getString(4));
				else
					ClientDelete.ClientType.add("");

				ClientDelete.AccessSync.add(cursor.getString(5));

				if (cursor.getString(6) != null)
					ClientDelete.ClientStatus.add(cursor.getString(6));
				else
					ClientDelete.ClientStatus.add("");

				// R/S: suspended or not, a trailing F marks a pending suspend sync
				String SuspendStatus="S";
				// Example: SuspendFlag "1" with SuspendSync "1" gives "RF"; SuspendFlag "0" with
				// SuspendSync null gives "S"; a null SuspendFlag gives "S" whatever SuspendSync
				// holds.
				if (cursor.getString(7) != null ) {
					if (cursor.getString(7).equals("1"))
					{
						if (cursor.getString(8) != null) {
							if (cursor.getString(8).equals("1"))
								SuspendStatus= "RF";
							else
								SuspendStatus= "R";
						}
						else
						{
							SuspendStatus= "R";
						}
					}
					else
					{
						if (cursor.getString(8) != null) {
							if (cursor.getString(8).equals("1"))
								SuspendStatus= "SF";
							else
								SuspendStatus= "S";
						}
						else
						{
							SuspendStatus= "S";
						}
					}
				}
				ClientDelete.ClientSuspend.add(SuspendStatus);
				ClientDelete.DID_Model.add("");
				cursor.moveToNext();
			}
		}
		cursor_param.close();
		cursor.close();

	}

	/**
	 * Must run right after GetClientList. Its query uses the same filter, grouping and order, so
	 * cursor row i is the same client as list index i. It sets the delete flag, marks owner rows
	 * as Admin and stores each row's DID prefix.
	 */
	void FillData(ListView lv, String Type) {
		Cursor cursor_param = Infos.singleton().W_db_Open("Run", "select FID from tbSecurity", null, fa , true,null,"");
		cursor_param.moveToFirst();
		String MyFID_Str ="";
		MyFID_Str = String_Byte.bytArrayToHex(cursor_param.getBlob(0));

		String selectQuery ="";
		// In mode 8, column 2 is SUM(DeleteCheck) over the person's rows, so a pending delete on
		// any lock marks the person.
		if (mode == 8)
		{
			selectQuery = "SELECT DeleteCheck, DID_Str, SUM(DeleteCheck), SUM(AccessSync) FROM tbClientList"
					+ " where (SN_Str<>'00' and SN_Str<>'0000') and Email<> '' "
					+ "and FID_Str<> '" + MyFID_Str + "'"
					+ " and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0') "
					+ " group by FID_Str";
		}
		else
			selectQuery = "SELECT tbClientList.DeleteCheck, tbClientList.DID_Str, tbClientList.DeleteCheck, tbClientList.AccessSync, tbClientList.SN_Str, tbDeviceList.DeviceNM FROM tbClientList "
					+ " left join tbDeviceList on tbClientList.DID_Str= tbDeviceList.DID_Str "
					+ " where "
					+ "   tbClientList.DID_Str in (select DID_Str from tbClientList group by DID_Str HAVING COUNT(DID_Str) > 1) "
					+ " and tbClientList.DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0') "
					+ " order by tbClientList.DID_Str, tbClientList.SN_Str";

		Cursor cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa , true,null,"");

		cursor.moveToFirst();
		for(int i = 0; i < (cursor.getCount()); i++)
		{
			// A DeleteCheck (or sum) above 0 sets NO to "1"; null or 0 sets "0".
			if (cursor.getInt(2)>0)
			{
				ClientDelete.Delete_List.set(i, cursor.getString(1));
				ClientDelete.NO.set(i, "1");
			}
			else
			{
				ClientDelete.Delete_List.set(i, cursor.getString(1));
				ClientDelete.NO.set(i, "0");
			}

			// Mode 8's query has no column 4, and the mode test comes first, so getString(4) is
			// never read there. Owner rows (SN 00 or 0000) are shown with the device name and
			// status Admin.
			if (mode != 8 && (cursor.getString(4).equals("00")  || cursor.getString(4).equals("0000")))
			{
				ClientDelete.ClientStatus.set(i, "Admin");
				ClientData.set(i, cursor.getString(5));
			}

			// The four-character DID prefix of the row is stored as its model.
			String DID_Model = cursor.getString(1).substring(0, 4);
			ClientDelete.DID_Model.set(i, DID_Model);

			cursor.moveToNext();

		}
		cursor_param.close();
		cursor.close();

	}

	/**
	 * Refreshes the Wi-Fi parameters of each owned lock, then reads parameter 00 for each one into
	 * Param_Mute, using "0" when the row is missing. Param_Mute ends with exactly one entry per
	 * DID_Str_Admin index.
	 */
	private void GetParamList() {
		Cursor Param_cursor= null;

		API_DBHelper helper = API_DBHelper.getInstance(fa);
		// The writable database is opened before any parameter is checked or read.
		helper.getWritableDatabase();

		for (int i=0 ; i<DID_Str_Admin.size();i++)
			a_API_SetProperty.CheckWifi_Param(DID_Str_Admin.get(i),fa);

		GetParamList.Param_Mute.clear();
		String selectQuery = "SELECT DID_Str, ParamID_Str, Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str='00'" ;
		for (int i=0; i<DID_Str_Admin.size();i++) {
			Param_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str_Admin.get(i)}, fa, true, null, "");
			Param_cursor.moveToFirst();
			if (Param_cursor.getCount()>0)
			{
				GetParamList.Param_Mute.add(Param_cursor.getString(2));
			}
			else
			{
				GetParamList.Param_Mute.add("0");
			}
			Param_cursor.close();
		}
		Param_cursor.close();
	}

	/**
	 * Builds Battery_Date from the newest non-OTA log event of each owned lock. When that event is
	 * older than 90 days, the lock's battery value is reset to 0 in the list and in tbDeviceList.
	 * Battery must already hold an entry at each index, which the Admin pass provides.
	 */
	private void UpdateBattery()
	{
		Battery_Date.clear();
		// Log rows whose OTA_log is empty or null are counted; the newest by SN is taken.
		String selectQuery = "SELECT EventTime FROM tbLog where DID_Str=? " + "and (OTA_log = '' or OTA_log is null) order by SN Desc limit 1";
		Cursor Log_cursor= null;

		for (int i=0 ; i<DID_Str_Admin.size();i++)
		{
			Log_cursor = Infos.singleton().W_db_Open("Run", selectQuery,new String[]{DID_Str_Admin.get(i)}, fa , true,null,"");

			if (Log_cursor.getCount()>0) {
				Log_cursor.moveToFirst();
				{
					// EventTime is in milliseconds, so this span is in seconds.
					long SpanTime=(System.currentTimeMillis()-Log_cursor.getLong(0))/1000;
					// 3 × 30 days = 7,776,000 seconds.
					long three_month=3*30*24*60*60;

					if (SpanTime>three_month) {
						ContentValues data_device = new ContentValues();
						GlobalVar.MK_lowBattery = 0;
						Battery.set(i, 0);
						data_device.put("LowBattery", 0);
						Infos.singleton().W_db_Open("Update", "DID_Str=? and (SN_Str='00' or SN_Str='0000')",new String[]{DID_Str_Admin.get(i)}, fa,
								false,data_device,"tbDeviceList");
					}
					// Whole days since the event, rounded down: 30 hours gives 1, 5 hours gives 0.
					int DiffDay =(int) ((System.currentTimeMillis()- Log_cursor.getLong(0))/((long) 60*60*1000*24));
					// The first ten characters of MyApp.mSDF output are compared, so "today" means
					// the same calendar date, not within 24 hours.
					String Date_Str =MyApp.mSDF.format(new Date(Log_cursor.getLong(0))).substring(0, 10);
					String Now_Date= MyApp.mSDF.format(new Date(System.currentTimeMillis())).substring(0, 10);
					String Batt_Date="";
					// Same date shows the Mute_Day text.
					if (Date_Str.equals(Now_Date))
					{
						Batt_Date =getString(R.string.Mute_Day);
					}
					else
					{
						// A different date less than 24 hours ago gives DiffDay 0 and is shown as
						// "1" plus the Mute_Ago text.
						if (DiffDay>0)
							Batt_Date =Integer.toString(DiffDay) + " "+ getString(R.string.Mute_Ago);
						else
							Batt_Date ="1 "+getString(R.string.Mute_Ago);
					}
					// Inserting at i, which equals the current size, keeps each label at the index
					// of its lock.
					Battery_Date.add(i,Batt_Date);
					Log_cursor.close();
				}
			}
			else
			{
				// Without a log entry the label is today's date as yyyy/MM/dd.
				String Batt_Date=df.format(new Date(System.currentTimeMillis()));
				Battery_Date.add(i,Batt_Date);
				Log_cursor.close();
			}
		}

		if (Log_cursor!=null)
			Log_cursor.close();

	}

	/**
	 * When Wi-Fi is not connected, shows a dialog whose close button asks WifiManager to turn
	 * Wi-Fi on.
	 */
	private void ShowWifi(String Connect)
	{
		// get Wifi status
		final WifiManager wifi = (WifiManager) fa.getSystemService(Context.WIFI_SERVICE);

		if ( !Wifi_isConnected(fa)) {

			a_CustomDialog dlg = new a_CustomDialog(fa);
			dlg.show();
			dlg.setMessageText(R.string.Tran_Wifi_disable_content_1);
			dlg.setTitleText(R.string.Tran_Wifi_disable_title);
			dlg.setPositiveButton(R.string.close,
					new a_CustomDialog.onPositiveClickListener() {

						@Override
						public void onClick(boolean NoParam) {
							wifi.setWifiEnabled(true);

						}
					}, false, 0);
		}
	}

	/**
	 * Connected state of the Wi-Fi network; false when the service or its network info is missing.
	 */
	private boolean Wifi_isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if (connectivityManager != null) {
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}

		if (networkInfo==null)
		{
			return false;
		}
		else
		{
			return networkInfo.isConnected();
		}
	}

	/**
	 * Handles one firmware-info broadcast in mode 5. When Url_info cannot be parsed and is not
	 * "default", the Wi-Fi prompt is shown once. Otherwise every owned-lock row is rebuilt into
	 * dataA, the section the adapter shows in mode 5, with its FW_New status. Statuses are kept in
	 * FWList, so earlier broadcasts' results survive.
	 */
	private class Url_Recive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Url_info holds the JSON payload; Url_info_status can be "NOT FOUND".
			String getUrl = intent.getStringExtra("Url_info");
			String status = intent.getStringExtra("Url_info_status");
			Json.toObject(getUrl,
					SimpleFirmware.class);
			SimpleFirmware new_f = Json.toObject(getUrl,
					SimpleFirmware.class);

			// A null parse result with any payload other than "default" means the server reply
			// could not be read.
			if (new_f == null && !getUrl.equals("default")) {
				if (!StopReceiver)
					ShowWifi("NG");
				StopReceiver = true;
			} else {
				// dataA is emptied and refilled in full from FWList, since every row may change.
				dataA.dataList.clear();
				for (int i = 0; i < DID_Str_Admin.size(); i++) {
					boolean newVersion1 = false;
					boolean newVersion2 = false;
					String FilePath = GlobalVar.imagePhth + "FW/"
							+ DID_Str_Admin.get(i).substring(0, 4);
					String FileNM = a_API_SetProperty.ModalTypeTable(
							DID_Str_Admin.get(i), "file");

					// A lock counts as having an update when either the downloaded file at
					// FW/<prefix> or the reported version is newer than its installed FW_All.
					if (new_f != null) {
						newVersion1 = file_stream.CheckVersion(FilePath,
								FileNM, FWList.FW_All.get(i), false);
						newVersion2 = file_stream.CompareVersion(new_f.version,
								FWList.FW_All.get(i),false);
					} else {
						newVersion1 = false;
						newVersion2 = false;
					}

					// NOT FOUND marks as up to date only the rows that have no Url_Ver yet,
					// leaving results from earlier broadcasts alone.
					if (status.equals("NOT FOUND")) {

						if (FWList.Url_Ver.get(i).equals("")) {
							String getFW_Status = context.getResources()
									.getString(R.string.FWUpdated);
							FWList.FW_New.set(i, getFW_Status);
						}

					} else {

						// Only locks whose DID prefix equals the payload's model change; they
						// record the reported version as their Url_Ver.
						if (DID_Str_Admin.get(i).subSequence(0, 4)
								.equals(new_f.model)) {
							FWList.Url_Ver.set(i, new_f.version);

							if (newVersion1 || newVersion2) {
								String getFW_Status = context.getResources()
										.getString(R.string.FW_Available);
								FWList.FW_New.set(i, getFW_Status);
							} else {

								String getFW_Status = context.getResources()
										.getString(R.string.FWUpdated);
								FWList.FW_New.set(i, getFW_Status);

							}
						}

					}

					dataA.dataList
							.add(new LockItemData(LockDelete.LockData.get(i), 1,
									5, false, "",
									LockDelete.ModalType.get(i),
									FWList.FW_All.get(i), "", false,
									FWList.FW_New.get(i), "", "", "", "", "", "",
									"", "", ""));
				}
			}
			// The adapter is refreshed in every case, including after the Wi-Fi prompt.
			mAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Handler whose switch has only the default case, so every message, what=1 included, goes to
	 * Handler's default handling.
	 */
	class MyHandler_1 extends Handler {
		private Context mContext;

		public MyHandler_1 (Context context) {
			mContext =context;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				default:
					super.handleMessage(msg);
			}
		}

	}

	/**
	 * Cancels the notification whose id came in the NOTIFICATION_ID extra; without that extra
	 * nothing is cancelled.
	 */
	private void removeNotificationIfExist(Intent intent) {

		if (intent.hasExtra("NOTIFICATION_ID")) {

			int id = intent.getIntExtra("NOTIFICATION_ID", -1);

			NotificationSender.cancel(fa, id);
		}
	}

	/**
	 * Rebuilds the list in place using the activity intent's input_mode instead of the fragment
	 * arguments, hides the side menu buttons and builds the same row types as onCreateView. Unlike
	 * onCreateView, it takes unRead from ClientDelete and LockDelete, and its mode 3/9 path runs
	 * only the Admin and Client passes.
	 */
	private void ReRun() {
		mMsg = new MyHandler_1(fa);

		ll.findViewById(R.id.rightMenuSep).setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.GONE);

		ll.findViewById(R.id.leftMenuSep).setVisibility(View.GONE);
		ll.findViewById(R.id.leftMenuBtn).setVisibility(View.GONE);
		// The home listener is attached even though the button was just hidden.
		ll.findViewById(R.id.leftMenuBtn).setOnClickListener(onHomeClick);

		ListView lv = (ListView) ll.findViewById(R.id.dataList);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		removeNotificationIfExist(fa.getIntent());

		DID_Str_Admin.clear();
		DID_Str_Client.clear();
		DID_Str_All.clear();
		FWList = new UserInfoWrapper.FW_List();

		Intent i = fa.getIntent();

		if (i != null) {
			// The mode here comes from the intent extra, defaulting to 0, which builds no rows.
			mode = i.getIntExtra("input_mode", 0);

			if (mode == 5) {
				mAdapter = new SectionedListAdapter(fa, "FW_Update");

			}
			else
				mAdapter = new SectionedListAdapter(fa, "");

			if (mode == 1 || mode == 8) {
				String GetTitle = getString(R.string.edit_user);
				((TextView) ll.findViewById(R.id.titleText)).setText(GetTitle);
				SectionData dataA = new SectionData();
				dataA.dataList = new ArrayList<BaseItemData>();

				GetClientList();
				FillData(lv, "EditClient");
				String Access_S = "";
				int Qty = ClientData.size();

				for (int j = 0; j < Qty; j++) {
					Access_S = ClientDelete.AccessSync.get(j);
					// The unRead value comes from ClientDelete.unRead at the same index instead of
					// being left empty.
					String unRead = ClientDelete.unRead.get(j);
					String ClientStatus = ClientDelete.ClientStatus.get(j);
					String Model = ClientDelete.DID_Model.get(j);
					String UnlockStatus = "";
					String ClientSuspend = ClientDelete.ClientSuspend.get(j);

					// indexOf returns -1 for a DID missing from LockMac, leaving UnlockStatus
					// empty.
					int LockIndex= MyApp.LockMac.DID_Str.indexOf(DID_Str_All.get(j));
					if (LockIndex>=0)
						UnlockStatus= MyApp.LockMac.TYPE.get(LockIndex);

					if (!ClientDelete.NO.get(j).equals("1")) {
						if (ClientDelete.ClientStatus.get(j).equals("Admin"))
							dataA.dataList.add(new BaseItemData(ClientData
									.get(j), 1, false, "", "","", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));

						else {
							if (ClientDelete.ClientType.get(j).equals("C"))
								dataA.dataList.add(new BaseItemData(ClientData
										.get(j), 5, false, "", "","", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if(ClientDelete.ClientType.get(j).equals("M"))
								dataA.dataList.add(new BaseItemData(ClientData
										.get(j), 6, false, "", "","", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if(ClientDelete.ClientType.get(j).equals("P"))
								dataA.dataList.add(new BaseItemData(ClientData
										.get(j), 7, false, "", "","", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if(ClientDelete.ClientType.get(j).equals("F"))
								dataA.dataList.add(new BaseItemData(ClientData
										.get(j), 8, false, "", "","", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if (ClientDelete.ClientType.get(j).equals("O"))
								dataA.dataList.add(new BaseItemData(ClientData
										.get(j), 22, false, "", "","", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if (ClientDelete.ClientType.get(j).equals("Q"))
								dataA.dataList.add(new BaseItemData(ClientData
										.get(j), 24, false, "", "","", "",Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
							else if (ClientDelete.ClientType.get(j).equals("2"))
								dataA.dataList.add(new BaseItemData(ClientData
										.get(j), 9, false, "", "","", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						}
					} else {
						if (ClientDelete.ClientStatus.get(j).equals("Admin"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 1, false, "", "","", "", Access_S, unRead, ClientStatus,Model,UnlockStatus,ClientSuspend));
						else if(ClientDelete.ClientType.get(j).equals("C"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 10, true, "", "","", "","", unRead, ClientStatus, Model,UnlockStatus,ClientSuspend));
						else if(ClientDelete.ClientType.get(j).equals("M"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 11, true, "", "","", "","", unRead, ClientStatus, Model,UnlockStatus,ClientSuspend));
						else if(ClientDelete.ClientType.get(j).equals("P"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 12, true, "", "","", "","", unRead, ClientStatus, Model,UnlockStatus,ClientSuspend));
						else if(ClientDelete.ClientType.get(j).equals("F"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 13, true, "", "","", "","", unRead, ClientStatus, Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("O"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 23, true, "", "","", "","", unRead, ClientStatus, Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("Q"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 25, true, "", "","", "","", unRead, ClientStatus, Model,UnlockStatus,ClientSuspend));
						else if (ClientDelete.ClientType.get(j).equals("2"))
							dataA.dataList.add(new BaseItemData(ClientData.get(j), 14, true, "", "","", "","", unRead, ClientStatus, Model,UnlockStatus,ClientSuspend));
					}


				}

				ArrayList<SectionData> testUserData = new ArrayList<SectionData>();
				testUserData.add(dataA);
				mAdapter.setActionMode(1);
				mAdapter.setOnItemClickListener(onItemClick);
				mAdapter.setSectionList(testUserData);
			}
			else if (mode == 2 || mode == 4 || mode == 5 || mode == 6
					|| mode == 7) {
				// Same lock-list path as onCreateView, restricted to modes 2, 4, 5, 6 and 7.
				dataA.dataList = new ArrayList<BaseItemData>();
				GetLockList("All");

				int Qty = LockDelete.LockData.size();

				if (mode == 5) {
					((TextView) ll.findViewById(R.id.titleText))
							.setText(R.string.UI_FW_Update);
					mAdapter.setOnItemClickListener(onItemClick);
					int j=0;
					for (j = 0; j < Qty; j++) {
						dataA.dataList.add(new LockItemData(LockDelete.LockData
								.get(j),
								1, 5, false, "",
								LockDelete.ModalType.get(j),
								FWList.FW_All.get(j), "", false,
								FWList.FW_New.get(j), "", "", "", "", "", "", "",
								"", ""));
					}

					IntentFilter filter = new IntentFilter(RECI_COAST);

					myrecive = new Url_Recive();
					StopReceiver = false;
					fa.registerReceiver(myrecive, filter);
					String selectQuery = "SELECT distinct DID_Str, FW_Ver FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' and Otp1<>'0' and Otp1 is not null";
					Cursor modal_cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, fa, true, null, "");
					modal_cursor.moveToFirst();
					for (j = 0; j < modal_cursor.getCount(); j++) {
						API_FW_Query FW_Obj = new API_FW_Query(fa, modal_cursor.getString(0).substring(0, 4), modal_cursor.getString(1), false);
						modal_cursor.moveToNext();
					}
					modal_cursor.close();
				}
				else if (mode == 6) {
					((TextView) ll.findViewById(R.id.titleText)).setText(R.string.UI_title_P2P);
					mAdapter.setOnItemClickListener(onItemClick);

					for (int j = 0; j < Qty; j++)
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, 5, false, "",
								LockDelete.ModalType.get(j), "", "", false,
								"", "", "", "", "", "", "", "", "", ""));
				}
				else if (mode == 7) {
					((TextView) ll.findViewById(R.id.titleText)).setText(R.string.Tran_UI_AddNewClient_title);
					mAdapter.setOnItemClickListener(onItemClick);
					for (int j = 0; j < Qty; j++)
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, 5, false, "",
								LockDelete.ModalType.get(j), "", "", false,
								"", "", "", "", "", "", "", "", "", ""));
				}

				else {
					((TextView) ll.findViewById(R.id.titleText)).setText(R.string.title_add_lock);
					for (int j = 0; j < Qty; j++)
						dataA.dataList.add(new LockItemData(LockDelete.LockData.get(j), 1, 5, false, "",
								LockDelete.ModalType.get(j), "", "", false,
								"", "", "", "", "", "", "", "", "", ""));
				}

				ArrayList<SectionData> testLockData = new ArrayList<SectionData>();
				testLockData.add(dataA);

				if (mode == 4) {
					((TextView) ll.findViewById(R.id.titleText)).setText(R.string.view_log);
					mAdapter.setActionMode(1);
					mAdapter.setOnItemClickListener(onItemClick);
				}

				mAdapter.setSectionList(testLockData);
			} else if (mode == 3 || mode == 9) {
				ArrayList<SectionData> testLockData = new ArrayList<SectionData>();
				((TextView) ll.findViewById(R.id.titleText))
						.setText(R.string.title_edit_lock);
				SectionData dataA = new SectionData();
				dataA.dataList = new ArrayList<BaseItemData>();
				// Only the Admin pass runs before the owned section is built, so DID_Str_All is
				// not refilled here.
				GetLockList("Admin");

				if (LockDelete.LockData.size() != 0) {
					for (int j = 0; j < LockDelete.LockData.size(); j++) {
						Admin_zeroTag=false;
						boolean MuteV = GetParamList.Param_Mute.get(j).equals(
								"01") ? true : false;
						String Access_S = LockDelete.AccessSync.get(j);
						String unRead = LockDelete.unRead.get(j);

						if (LockDelete.NO.get(j).equals("1"))
							dataA.dataList
									.add(new LockItemData(
											LockDelete.LockData.get(j),
											4,
											Battery.get(j), false,
											LockDelete.sync_indicator.get(j),
											LockDelete.ModalType.get(j), "",
											Battery_Date.get(j), MuteV, "", "",
											Access_S, LockDelete.Lock_Type.get(j), LockDelete.Wifi_Type.get(j), unRead,
											"", "", "", ""));
						else
							dataA.dataList
									.add(new LockItemData(
											LockDelete.LockData.get(j),
											1,
											Battery.get(j), false,
											LockDelete.sync_indicator.get(j),
											LockDelete.ModalType.get(j), "",
											Battery_Date.get(j), MuteV, "", "",
											Access_S, LockDelete.Lock_Type.get(j), LockDelete.Wifi_Type.get(j), unRead,
											"", "", "", ""));
					}

					testLockData.add(dataA);
				}
				else {
					Admin_zeroTag=true;
					dataA = new SectionData();
				}

				//Get Shared device List
				dataA = new SectionData();
				dataA.dataList = new ArrayList<BaseItemData>();
				GetLockList("Client");

				if (LockDelete.LockData.size() != 0) {
					for (int j = 0; j < LockDelete.LockData.size(); j++) {
						Client_zeroTag=false ;
						String unRead = LockDelete.unRead.get(j);

						dataA.dataList
								.add(new LockItemData(
										LockDelete.LockData.get(j),
										2,
										5, false, "",
										LockDelete.ModalType_client.get(j),
										"", "", false, "", "",
										"", "", "", unRead, "", "", "", ""));
					}
					testLockData.add(dataA);
				}
				else {
					Client_zeroTag=true;
				}

				mAdapter.setOnLongItemClickListener(onLongLockClick);
				mAdapter.setOnItemClickListener(onItemClick);
				mAdapter.setSectionList(testLockData);
			}
		}
		lv.setAdapter(mAdapter);
	}
}
