/*
 * Drives Bluetooth LE scanning for registered locks and starts a connection when a scanned lock
 * qualifies. The no-argument constructor starts a tick that repeats every second and runs a 500 ms
 * scan. The manual constructor stops any running scan and starts a 12 second one. Each
 * advertisement is handled on its own thread: it is matched against tbDeviceList by address, and
 * depending on GlobalVar.ble_Comm, GlobalVar.ManualLock and signal strength it may set
 * MyApp.BLE_Block and call Auto_connect, which hands off to PureControl. mScanning, mContext,
 * handler and GetAdvertise_Data are static, so every instance shares them.
 */
package com.melrato.quaretor.alarmTimer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.API_MimeTypeParse;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class AutoScan {
	/**
	 * Starts true, is set false when a scan starts and set back to true by that scan's delayed
	 * stop. Because it is passed as the enable flag, a new scan is skipped while the previous one
	 * is still running.
	 */
	public static boolean mScanning = true;
	private static Context mContext;
	/**
	 * Length in milliseconds of each scan started by the one-second tick. Auto_connect sets it
	 * back to 500.
	 */
	private int SCAN_PERIOD = 500;
	public int interval_time = 1000;
	/**
	 * Created with the no-argument Handler constructor when the class loads, so it posts to the
	 * looper of the thread that loaded the class.
	 */
	private static Handler handler = new Handler();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager bluetoothManager;
	/**
	 * Filled by the scan threads and read by Auto_connect when it gets an empty MACID, so the last
	 * qualifying advertisement wins.
	 */
	public static ParseAdvertise.Advertise_Str GetAdvertise_Data;
	// Manual Lock------------------------------
	private int Manual_SCAN_PERIOD = 12000;
	private Handler mHandler;

	/**
	 * Reposts itself every 1000 ms whether or not it scanned, so the loop keeps running after the
	 * first post.
	 */
	private Runnable ScanBLE = new Runnable() {
		@Override
		public void run() {
			if ((MyApp.BLE_Block == false) && (mBluetoothAdapter.isEnabled())
					&& (mContext != null)
					&& (Infos.singleton().isRegistered())) {
				Infos.singleton().getAnyLock_Auto();
				// AutoUnlock is a constant false here, so the scan depends only on IsAutoScan or a
				// "Pairing" command, and only runs below API level 21.
				boolean AutoUnlock = false;
				if ((AutoUnlock || MyApp.IsAutoScan || GlobalVar.ble_Comm
						.equals("Pairing")) && (Build.VERSION.SDK_INT < 21)) {

					PureScan("", mContext);
				}
			}
			handler.postDelayed(this, 1000);
		}
	};

	public AutoScan() {
		if (MyApp.SupportBLE) {
			mContext = MyApp.mContext;
			bluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			handler.postDelayed(ScanBLE, 0);
		}

	}

	/**
	 * Does nothing unless BLE is supported and IsManual is true. Stopping the callback first keeps
	 * an earlier scan from feeding the same callback while the 12 second scan runs.
	 */
	public AutoScan(boolean IsManual) {
		if (MyApp.SupportBLE && IsManual) {
			mContext = MyApp.mContext;
			bluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			try {
				if ((mBluetoothAdapter != null) && (mLeScanCallback != null)) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			} catch (Exception ex) {

			}

			if (BluetoothLeService.mBluetoothGatt == null) {
				Manual_ScanLeDevice(mScanning);
			} else {
				Manual_ScanLeDevice(mScanning);
			}
			// Monitoring is enabled only after the scan has been requested, and the branches that
			// start a connection switch it off again.
			PureControl.StartMonitor = true;
			PureControl.Connect_Count();
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			final byte[] getScanData = scanRecord;
			// Each advertisement gets a new thread, so the database queries and file writes stay
			// off the callback thread.
			new Thread(new Runnable() {
				public void run() {
					GlobalVar.BT_NoWork_Count = 0;
					int get_Rssi = rssi;
					String AddrStr = device.getAddress();
					// Keeps the first four octets with their separators, e.g. "AA:BB:CC:DD:EE:FF"
					// becomes "AA:BB:CC:DD", which is the form the MACID column is queried with.
					String getMAC = AddrStr.substring(0, 11);
					try {
						Cursor Device_cursor = Infos.singleton().W_db_Open(
								"Run",
								"SELECT MACID, DID_Str FROM tbDeviceList where MACID=?",
								new String[] { getMAC }, mContext, true, null,
								"");

						// Replaces null so the selection arguments for the next query hold no null
						// entry.
						if (GlobalVar.OpenLock_DID == null) {
							GlobalVar.OpenLock_DID = "";
						}
						// Matches only when the scanned address belongs to the lock currently
						// chosen in OpenLock_DID.
						Cursor Manual_cursor = Infos
								.singleton()
								.W_db_Open(
										"Run",
										"SELECT DID_Str, MACID, OriginalMACID FROM tbDeviceList where DID_Str=? and MACID= ?",
										new String[] { GlobalVar.OpenLock_DID,
												getMAC }, mContext, true, null,
										"");
						file_stream.writeText_continue("Info", "Mac.txt",
								"Addr_Mask: " + getMAC + "\n", true);
						// For any registered device, the advertisement is parsed with its stored
						// DID and false as the last argument, and the result is not kept.
						if (Device_cursor.getCount() > 0) {
							Device_cursor.moveToFirst();
							if (Device_cursor.getString(1) != null) {
								ParseAdvertise.AdvertiseData(getScanData,
										device.getAddress(),
										Device_cursor.getString(1), mContext,
										false);
							}

						}

						// The branches below are exclusive; the first one that matches decides
						// whether a connection starts.
						if (ParseAdvertise
								.Advertise_Service_filter(getScanData)
								&& (!MyApp.BLE_Block)
								&& (!MyApp.BLE_Block)) {
							if (GlobalVar.ble_Comm.equals("Command_IPA")
									&& (Manual_cursor.getCount() > 0)) {
								MyApp.BLE_Block = true;
								PureControl.StartMonitor = false;
								GlobalVar.BLE_DisConnected = true;
								Manual_cursor.moveToFirst();
								String DID_Str = Manual_cursor.getString(0);
								String OriginalMACID = Manual_cursor
										.getString(2);
								String MACID_fromDB = Manual_cursor
										.getString(1);
								// Rebuilds a full address from the stored prefix and the original
								// address: OriginalMACID "11:22:33:44:55:66" and MACID
								// "AA:BB:CC:DD" give "11:22:AA:BB:CC:DD".
								MACID_fromDB = OriginalMACID.substring(0, 6)
										+ MACID_fromDB;
								GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
								GetAdvertise_Data = ParseAdvertise
										.AdvertiseData(getScanData,
												device.getAddress(), DID_Str,
												mContext, true);
								Auto_connect(MACID_fromDB, OriginalMACID);
							} else if (GlobalVar.ManualLock
									&& (Manual_cursor.getCount() > 0)
									&& !GlobalVar.ble_Comm.equals("FW_Update")) {
								MyApp.BLE_Block = true;
								PureControl.StartMonitor = false;
								GlobalVar.BLE_DisConnected = true;
								Manual_cursor.moveToFirst();
								String DID_Str = Manual_cursor.getString(0);
								String OriginalMACID = Manual_cursor
										.getString(2);
								String MACID_fromDB = Manual_cursor
										.getString(1);
								MACID_fromDB = OriginalMACID.substring(0, 6)
										+ MACID_fromDB;
								GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
								GetAdvertise_Data = ParseAdvertise
										.AdvertiseData(getScanData,
												device.getAddress(), DID_Str,
												mContext, true);
								file_stream.writeText_continue("Info",
										"getMac.txt",
										"before Auto device MAC Addr: "
												+ device.getAddress() + "\n",
										true);
								file_stream
										.writeText_continue("Info",
												"getMac.txt",
												"before Auto DB MAC Addr: "
														+ MACID_fromDB + "\n",
												true);
								Auto_connect(MACID_fromDB, OriginalMACID);
							} else if (GlobalVar.ManualLock
									&& (GlobalVar.ble_Comm.equals("Pairing") || GlobalVar.ble_Comm
											.equals("FW_Update"))
									&& (getScanData[6] == (byte) 0x88)
									&& (getScanData[5] == (byte) 0xf0)) {
								MyApp.BLE_Block = true;
								PureControl.StartMonitor = false;
								GlobalVar.BLE_DisConnected = true;
								GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
								GetAdvertise_Data = ParseAdvertise
										.AdvertiseData(getScanData,
												device.getAddress(), "",
												mContext, true);
								Auto_connect("", "");
							} else if (!GlobalVar.ManualLock
									&& (Device_cursor.getCount() > 0)
									&& (Device_cursor.getCount() > 0)) {

								Device_cursor.moveToFirst();
								String DID_Modal = Device_cursor.getString(1)
										.substring(0, 4);
								String DID_Str = Device_cursor.getString(1);
								boolean SetAuto = Infos.singleton()
										.getAutounlock_Check(DID_Str);
								boolean AutoUnlock = false;

								// Model "0420" collects RSSI samples per transmitter, keyed by the
								// fifth octet of the address: "AA:BB:CC:DD:01:FF" gives "01",
								// which is stored as an outside sample. RSSI values of 127 and 0
								// are discarded.
								if (DID_Modal.equals("0420")) {
									if ((rssi != 127) && (rssi != 0)) {
										ParseAdvertise.Rssi_array.ID_Type
												.add(AddrStr.substring(12, 14));
										String ID_Type = AddrStr.substring(12,
												14);
										if (ID_Type.equals("01")) {
											ParseAdvertise.Rssi_array.Rssi_01
													.add(rssi);
										} else if (ID_Type.equals("02")) {
											ParseAdvertise.Rssi_array.Rssi_02
													.add(rssi);
										}
										file_stream.writeText_continue(
												"Info",
												"get_rssi.txt",
												MyApp.mSDF_min
														.format(new Date(
																System.currentTimeMillis()))
														+ ":"
														+ AddrStr
														+ ":"
														+ Integer
																.toString(rssi)
														+ "\n", true);
										// Decides only after both transmitters have at least two
										// samples. The first two "02" samples count as inside and
										// the first two "01" samples as outside. The buffer is
										// then replaced so the next decision uses fresh samples.
										if ((ParseAdvertise.Rssi_array.Rssi_01
												.size() >= 2)
												&& (ParseAdvertise.Rssi_array.Rssi_02
														.size() >= 2)) {
											// 判斷機制
											int Inside_01 = ParseAdvertise.Rssi_array.Rssi_02
													.get(0).intValue();
											int Inside_02 = ParseAdvertise.Rssi_array.Rssi_02
													.get(1).intValue();
											int Outside_01 = ParseAdvertise.Rssi_array.Rssi_01
													.get(0).intValue();
											int Outside_02 = ParseAdvertise.Rssi_array.Rssi_01
													.get(1).intValue();

											if (ParseAdvertise.LDA_Result(
													Outside_01, Outside_02,
													Inside_01, Inside_02)) {
												AutoUnlock = true;
											} else {
												AutoUnlock = false;
											}
											ParseAdvertise.Rssi_array = new ParseAdvertise.Rssi_get();
										}
									}
								}
								// Other models use ParseAdvertise.Proximity, and only when
								// auto-unlock is enabled for the DID.
								if (!DID_Modal.equals("0420") && SetAuto) {
									AutoUnlock = ParseAdvertise
											.Proximity(AddrStr);
								}
								if ((AutoUnlock && SetAuto)) {
									if ((Device_cursor.getCount() > 0)
											&& (!MyApp.BLE_Block)) {
										if (AutoUnlock) {
											MyApp.BLE_Block = true;
											PureControl.StartMonitor = false;
											GlobalVar.BLE_DisConnected = true;
											// Marks the command as "AutoUnlock" and blocks further
											// scan handling until the flag is cleared.
											GlobalVar.ble_Comm = "AutoUnlock";
										}
										ParseAdvertise.Rssi_array = new ParseAdvertise.Rssi_get();
										file_stream
												.writeText_continue(
														"Info",
														"ble_unlock.txt",
														"Inside GlobalVar.BLE_Block: "
																+ MyApp.BLE_Block
																+ "\n", true);

										GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
										GetAdvertise_Data = ParseAdvertise
												.AdvertiseData(getScanData,
														device.getAddress(),
														DID_Str, mContext, true);
										// Stores the matched DID in OpenLock_DID, which
										// Auto_connect passes to ParseMimeType.
										GlobalVar.OpenLock_DID = DID_Str;
										Log.i("Rssi",
												AddrStr
														+ ": "
														+ MyApp.mSDF_min
																.format(new Date(
																		System.currentTimeMillis()))
														+ ", "
														+ Integer
																.toString(get_Rssi));
									}

								}
							}
						}

						Device_cursor.close();
						Manual_cursor.close();
					} catch (Exception ex) {

					}

				}
			}).start();
		}

	};

	/**
	 * If the adapter is null, it fetches a fresh adapter and returns without scanning, so the next
	 * one-second tick retries.
	 */
	private void PureScan(String MAC_Str, Context getContext) {
		mHandler = new Handler();
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Check if Bluetooth hardware exists.
		// If bluetooth is not supported, exit.
		if (mBluetoothAdapter == null) {
			bluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			return;
		} else {
			try {
				scanLeDevice(mScanning);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Schedules the stop before starting the scan, so each scan ends after SCAN_PERIOD
	 * milliseconds and clears the way for the next one.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = true;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, SCAN_PERIOD);
			mScanning = false;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	// For Manual Open Lock Behavior
	private void Manual_ScanLeDevice(final boolean enable) {
		// Works like scanLeDevice but lasts 12 seconds and creates its own handler and adapter
		// first.
		if (enable) {
			mHandler = new Handler();
			mBluetoothAdapter = bluetoothManager.getAdapter();

			// Check if Bluetooth hardware exists.
			// If bluetooth is not supported, exit.
			if (mBluetoothAdapter == null) {
				bluetoothManager = (BluetoothManager) mContext
						.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				return;
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mScanning = true;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}, Manual_SCAN_PERIOD);
				mScanning = false;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		}
	}

	private void Auto_connect(final String MACID, final String OriginalMACID) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs only when the matching branch has set BLE_DisConnected. Failures in
				// ParseMimeType are printed and do not stop the connection.
				if (GlobalVar.BLE_DisConnected) {
					try {
						API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType,
								GlobalVar.OpenLock_DID, mContext);
					} catch (Exception ex) {

						ex.printStackTrace();
					}
					SCAN_PERIOD = 500;
					// Discovery and LE scanning are stopped before connecting.
					mBluetoothAdapter.cancelDiscovery();
					if ((mBluetoothAdapter != null)
							&& (mLeScanCallback != null)) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
					String Addr_iOS;
					String Addr_Mask;
					// A non-empty MACID means the addresses come from the database. Otherwise the
					// first entries of the last parsed advertisement are used.
					if (!MACID.equals("")) {
						Addr_iOS = OriginalMACID;
						Addr_Mask = MACID;
					} else {
						Addr_iOS = GetAdvertise_Data.MacID.get(0).toString();
						Addr_Mask = GetAdvertise_Data.MacID_Mask.get(0)
								.toString();
					}

					file_stream.writeText_continue("Info", "ble_write.txt",
							"Auto LockNM: " + GlobalVar.OpenLock_DID + "\n",
							true);
					file_stream.writeText_continue("Info", "ble_write.txt",
							"Addr_Mask: " + Addr_Mask + "\n", true);
					file_stream.writeText_continue("Info", "ble_write.txt",
							"Addr_iOS: " + Addr_iOS + "\n", true);
					file_stream.writeText_continue(
							"Info1",
							"UnlockTime.txt",
							"Before Connect: "
									+ MyApp.mSDF_min.format(new Date(System
											.currentTimeMillis())) + "\n", true);
					// The connection receives the original address, the masked address and the
					// parsed advertisement.
					PureControl nowPureScan = new PureControl(mContext);
					nowPureScan.PureControl_Start(Addr_iOS, Addr_Mask, false,
							mContext, GetAdvertise_Data);
				}
			}
		}).start();
	}

	/**
	 * Reuses the GATT object held by BluetoothLeService and asks it to connect again.
	 */
	private void ReConnect() {
		BluetoothLeService.mBluetoothGatt.connect();
	}

}
