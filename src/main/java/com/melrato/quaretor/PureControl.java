/*
 * Session control around BluetoothLeService. PureControl_Start derives the link address and binds
 * the service or reuses it; the binding connects, and BluetoothLeService calls SendFirst once
 * notifications are on. SendFirst builds the first frame from GlobalVar.ble_Comm, chunks it and
 * hands it over for writing. A one-second watchdog on the main thread, or AllClear, ends the
 * session, and SessionEnd closes the link, resets the shared state and tells the screen.
 */
package com.melrato.quaretor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.quaretor.data_handle.GetBLE_Service;
import com.melrato.quaretor.data_handle.Pairing_data;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Drives one BLE session with a lock, a DeviceControlActivity without a screen: it binds
 * BluetoothLeService, connects to the lock a scan found and, once the lock's notifications are on,
 * sends the first frame that GlobalVar.ble_Comm asks for. BLE_UpdateData carries the session on.
 * Its state is static, so every instance controls the same session.
 */
public class PureControl {
	/**
	 * True while a manual scan runs; CountRun then advances nowCount instead of MonitorCount.
	 */
	public static boolean StartMonitor = false;
	public static int nowCount = 0;
	/** Seconds a manual scan may look for the lock, and a session may wait for its next notification. */
	private static final int TimeOut = 12;

	/**
	 * Every constructor call overwrites this, so getInstance returns the latest instance, and
	 * SendFirst uses the latest context.
	 */
	private static PureControl mInstance;
	private static BluetoothLeService mBluetoothLeService;
	private static String mOriginalAddr;
	private static ParseAdvertise.Advertise_Str mScanData;
	private static boolean mAutoConnect;
	/**
	 * Bound to the main looper, so CountRun always runs on the main thread, whatever thread calls
	 * Connect_Count.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private Context mContext;

	public PureControl(Context context) {
		mContext = context;
		mInstance = this;
	}

	public static PureControl getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PureControl(context);
		}
		return mInstance;
	}

	private static final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// Connects only once initialize has found an adapter, using the address and scan data
			// PureControl_Start stored before binding.
			if (mBluetoothLeService.initialize()) {
				mBluetoothLeService.connect(MyApp.mDeviceAddress, mOriginalAddr, mScanData, mAutoConnect);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Connects to the lock whose advertisement was parsed into GetAdvertise_Data. Addr_iOS is the
	 * MAC it advertises, Addr_Mask the same with the two high bits of the third octet cleared. Its
	 * link address is Addr_Mask turned around, octets 3 to 6 and then 1 and 2: the scans key a lock
	 * by the first 11 characters of the link address, which are Addr_Mask.substring(6, 17).
	 */
	public void PureControl_Start(String Addr_iOS, String Addr_Mask, boolean AutoConnect, Context context,
			ParseAdvertise.Advertise_Str GetAdvertise_Data) {
		// With Addr_Mask "AA:BB:CC:DD:EE:FF", the first part is "CC:DD:EE:FF" and the second is
		// "AA:BB", giving "CC:DD:EE:FF:AA:BB".
		MyApp.mDeviceAddress = Addr_Mask.substring(6, 17) + ":" + Addr_Mask.substring(0, 5);
		mOriginalAddr = Addr_iOS;
		mScanData = GetAdvertise_Data;
		mAutoConnect = AutoConnect;
		file_stream.writeText_continue("Info", "ble_write.txt", "Connect: " + MyApp.mDeviceAddress + "\n", true);
		// The first start binds and lets the connection callback connect; later starts reuse the
		// bound service directly.
		if (mBluetoothLeService == null) {
			Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
			context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			mBluetoothLeService.connect(MyApp.mDeviceAddress, mOriginalAddr, mScanData, mAutoConnect);
		}
	}

	/**
	 * The session's first frame: pairing with the name and DIN being entered, or the auth request
	 * that starts an unlock, a sync or (StartFW) a firmware update.
	 */
	void SendFirst() {
		byte[] FirstFrame;
		try {
			// Only "Pairing" builds a pairing frame; every other ble_Comm value, including an
			// empty one, builds an auth frame.
			if (GlobalVar.ble_Comm.equals("Pairing")) {
				GlobalVar.ActMode = "Pairing";
				FirstFrame = Pairing_data.Pairing_BLE(MyApp.pairing_din.getText().toString(),
						MyApp.pairing_nm.getText().toString(), null, mContext);
			} else {
				boolean IsFW = GlobalVar.ble_Comm.equals("FW_Update") || GlobalVar.ble_Comm.equals("Command_FW_Keep");
				GlobalVar.ActMode = IsFW ? "StartFW" : "Auth";
				// OpenLock_DID is a hex string turned into bytes.
				FirstFrame = Auth_data.Auth_Out(null, IsFW, String_Byte.HextoByteArray(GlobalVar.OpenLock_DID),
						MyApp.mDeviceAddress, mContext);
			}
		} catch (Exception e) {
			// A frame that cannot be built ends the session instead of leaving the link idle.
			AllClear("SendFirst: " + e);
			return;
		}
		// The pacing state is reset before the new chunk list replaces the old one, so the write
		// callback starts over at chunk 0.
		GlobalVar.goFlow = true;
		GlobalVar.Get_byte = null;
		GlobalVar.IncreaseSN = 0;
		GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FirstFrame);
		// The write itself goes through GetBLE_Service, given the pair service, its characteristic
		// and the bound service.
		GetBLE_Service.BLE_Service(BluetoothLeService.UUID_Pair_Service, BluetoothLeService.UUID_Pair_Characteristic,
				mBluetoothLeService, false);
	}

	/**
	 * Watchdog of a manual scan and the session it starts: nowCount counts the seconds of scanning,
	 * GlobalVar.MonitorCount (reset by every notification) those of a session waiting for the lock.
	 * Either reaching TimeOut ends the session.
	 */
	public static void Connect_Count() {
		// Removing any pending run first keeps a single one-second chain, however often this is
		// called.
		nowCount = 0;
		GlobalVar.MonitorCount = 0;
		handler.removeCallbacks(CountRun);
		handler.postDelayed(CountRun, 1000);
	}

	private static Runnable CountRun = new Runnable() {
		@Override
		public void run() {
			// Scan counting comes first. When neither a scan nor a link is active, the chain stops
			// without posting again, and only a new Connect_Count restarts it.
			if (StartMonitor) {
				nowCount++;
			} else if (MyApp.BLE_Block) {
				GlobalVar.MonitorCount++;
			} else {
				return;
			}
			// With TimeOut 12 and no notification, MonitorCount reaches 12 on the twelfth run,
			// about 12 s in, and AllClear runs; the chain is not posted again after that.
			if (nowCount >= TimeOut || GlobalVar.MonitorCount >= TimeOut) {
				// The runnable is static and holds no context, so the app context is used.
				getInstance(MyApp.mContext).AllClear("Connect_Count");
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public void OnDisconnectClick(String reason) {
		file_stream.writeText_continue("Info", "ble_write.txt", "OnDisconnectClick: " + reason + "\n", true);
		if (mBluetoothLeService != null) {
			// Only drops the link; the disconnected callback then ends the session.
			mBluetoothLeService.disconnect();
		}
	}

	/**
	 * The session's large button: sends the first frame again.
	 */
	public void OnLargeClick(View v) {
		SendFirst();
	}

	/**
	 * Ends the session. A link that is up is dropped, and its disconnection (BluetoothLeService)
	 * ends the session once the notification being handled is done: the handlers go on reading
	 * the shared BLE state after calling this. Without a link the session ends at once, if a BLE job
	 * (ManualLock) or a link (BLE_Block) started one.
	 */
	public void AllClear(String reason) {
		file_stream.writeText_continue("Info", "ble_write.txt", "AllClear: " + reason + "\n", true);
		if (mBluetoothLeService != null && BluetoothLeService.NowState == BluetoothLeService.STATE_CONNECTED) {
			mBluetoothLeService.disconnect();
		} else if (GlobalVar.ManualLock || MyApp.BLE_Block) {
			SessionEnd();
		}
	}

	/**
	 * The link is closed, the shared BLE state reset, the background scan given back its automatic
	 * jobs (auto-unlock) and the screen told (message 4).
	 */
	static void SessionEnd() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.close();
		}
		new ClearGlobal_Var();
		GlobalVar.ManualLock = false;
		// QuaretorMain_1.mMsg must already be set, as DeviceScanActivity does, or this send
		// throws.
		Message m = new Message();
		m.what = 4;
		QuaretorMain_1.mMsg.sendMessage(m);
	}
}
