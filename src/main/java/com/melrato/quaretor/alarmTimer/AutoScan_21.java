/*
 * Runs Bluetooth LE scans and turns matching advertisements into a lock connection. The
 * no-argument constructor builds the filters and scanner, then starts ScanBLE, which reruns every
 * 1000 ms on the static handler and opens a 500 ms scan window through PureScan and scanLeDevice.
 * The boolean constructor runs a single 12000 ms scan instead. Every scan result is handled on its
 * own thread, which looks the device up in tbDeviceList, picks one connect case and calls
 * Auto_connect, which starts PureControl on a further thread. Those threads share the static
 * scanner, mScanning, MyApp.BLE_Block and the GlobalVar flags, and each connect case claims
 * BLE_Block so that later results stop connecting.
 */
package com.melrato.quaretor.alarmTimer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nfc.api.API_MimeTypeParse;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class AutoScan_21 {

	private static Context mContext;

	private static BluetoothLeScanner scanner;

	private Handler mHandler;

	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set back to true once a scan window ends and false while one is running. The periodic scan
	 * only starts a scan when it is true; a manual job starts its own even during a periodic window.
	 */
	public static boolean mScanning = true;

	/**
	 * new Handler() binds to the Looper of the thread that first loads this class, so ScanBLE and
	 * its rescheduling run on that thread.
	 */
	private static Handler handler = new Handler();
	private int SCAN_PERIOD = 500;

	public int interval_time = 1000;
	/**
	 * Length in milliseconds of the single scan started by the manual constructor, against 500 ms
	 * for each periodic window.
	 */
	private int Manual_SCAN_PERIOD = 12000;

	private static ScanSettings scanSettings;
	private List<ScanFilter> scanFilters;

	public ParseAdvertise.Advertise_Str GetAdvertise_Data;
	private BluetoothManager bluetoothManager;

	public AutoScan_21() {
		scanFilters = new ArrayList<ScanFilter>();
		if (MyApp.SupportBLE) {
			mContext = MyApp.mContext;
			PrepareScaner();
			// A delay of 0 runs the first ScanBLE pass on the handler's next loop; after that it
			// reposts itself.
			handler.postDelayed(ScanBLE, 0);

		}

	}

	/**
	 * With IsManual false, or without BLE support, nothing is set up and no scan starts.
	 */
	public AutoScan_21(boolean IsManual) {
		scanFilters = new ArrayList<ScanFilter>();
		if (MyApp.SupportBLE && IsManual) {
			mContext = MyApp.mContext;
			bluetoothManager = (BluetoothManager) mContext.getSystemService(
					Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			Manual_ScanLeDevice(true);
			// These run right after the scan has started, without waiting for any result.
			PureControl.StartMonitor = true;
			PureControl.Connect_Count();
		}

	}

	private Runnable ScanBLE = new Runnable() {
		public void run() {
			try {
				if (!MyApp.BLE_Block
						&& (mBluetoothAdapter != null)
						&& (mBluetoothAdapter.isEnabled())
						&& (mContext != null)
						&& Infos.singleton().isRegistered()) {
					// A scan is wanted when any registered lock has auto-unlock on, when
					// MyApp.IsAutoScan is set, or when ble_Comm is "Pairing".
					boolean AutoUnlock = false;
					AutoUnlock = Infos.singleton().getAnyLock_Auto();
					if (MyApp.IsAutoScan
							|| GlobalVar.ble_Comm.equals("Pairing")) {
						AutoUnlock = true;
					}
					if ((AutoUnlock == true)
							&& (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
						PureScan("", mContext);
				}
				handler.postDelayed(this, 1000);

			} catch (Exception e) {

			}

		}

	};

	/**
	 * MAC_Str and getContext are not read; the adapter is fetched again from mContext each pass.
	 */
	private void PureScan(String MAC_Str, Context getContext) {
		mHandler = new Handler();
		BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Without an adapter Bluetooth is not supported on this device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(mContext, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				// mScanning is passed as the flag, so a new window opens only after the previous
				// window's stop task has reset it to true.
				scanLeDevice(mScanning);
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Starts a BLE scan that is stopped again after SCAN_PERIOD.
	 **/
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = true;

					if ((scanner != null) && (scanCallback != null)) {
						scanner.stopScan(scanCallback);
					}
				}
			}, SCAN_PERIOD);
			mScanning = false;
			if ((scanFilters == null) || (scanSettings == null)) {
				PrepareScaner();
			}

			// Filters and settings are static or per-instance state built by PrepareScaner before
			// this call.
			scanner.startScan(scanFilters, scanSettings, scanCallback);

		}
	}

	/**
	 * Sets up the low-latency settings, three service UUID filters and the scanner; a result
	 * matching any one filter is reported. Each call appends three more filters to scanFilters.
	 */
	private void PrepareScaner() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
		scanSettingsBuilder
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		scanSettings = scanSettingsBuilder.build();
		ScanFilter scanFilter = new ScanFilter.Builder()
				.setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_Pair_Service))
				.build();
		scanFilters.add(scanFilter);

		scanFilter = new ScanFilter.Builder()
				.setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_Manual_Service))
				.build();
		scanFilters.add(scanFilter);
		scanFilter = new ScanFilter.Builder()
				.setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_f0_Service))
				.build();
		scanFilters.add(scanFilter);
		scanner = BluetoothAdapter.getDefaultAdapter()
				.getBluetoothLeScanner();
	}

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);

			// getScanRecord() can be null, and such results are skipped.
			if (result.getScanRecord() == null) {
				return;
			}
			// The record bytes are taken here on the callback thread and then handed to the worker
			// thread.
			final byte[] getScanData = result.getScanRecord()
					.getBytes();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Reset on every result that has a scan record.
					GlobalVar.BT_NoWork_Count = 0;
					// Device info
					result.getRssi();

					final String AddrStr = result.getDevice().getAddress();

					// Keeps the first 11 characters of the address, e.g. "AA:BB:CC:DD:EE:FF"
					// becomes "AA:BB:CC:DD", which is the form matched against MACID.
					String getMAC = AddrStr.substring(0, 11);

					String DID_Str;
					String MACID_fromDB;
					Cursor Device_cursor = null;
					Cursor Manual_cursor = null;

					try {
						Device_cursor = Infos
								.singleton()
								.W_db_Open(
										"Run",
										"SELECT MACID, DID_Str FROM tbDeviceList where MACID=?",
										new String[] { getMAC },
										mContext, true, null, "");

						// A null DID is replaced with "" so that it can be passed as a query
						// argument.
						if (GlobalVar.OpenLock_DID == null) {
							GlobalVar.OpenLock_DID = "";
						}
						Manual_cursor = Infos
								.singleton()
								.W_db_Open(
										"Run",
										"SELECT DID_Str, MACID, OriginalMACID FROM tbDeviceList where DID_Str=? and MACID= ?",
										new String[] { GlobalVar.OpenLock_DID, getMAC },
										mContext, true, null, "");

						file_stream
								.writeText_continue("Info", "Mac.txt",
										"Addr_Mask: " + getMAC + "\n",
										true);
						// Any known device gets its advertisement parsed with false as the last
						// flag, whatever the connect checks below decide.
						if (Device_cursor.getCount() > 0) {
							Device_cursor.moveToFirst();
							if (Device_cursor.getString(1) != null) {
								ParseAdvertise.AdvertiseData(getScanData,
										result.getDevice().getAddress(),
										Device_cursor.getString(1),
										mContext, false);
							}

						}

						// Each result runs on its own thread, so the lock makes the test of
						// BLE_Block and its setting a single step, and only one thread can claim
						// the connection.
						synchronized (AutoScan_21.class) {
						if (ParseAdvertise
								.Advertise_Service_filter(getScanData)
								&& !MyApp.BLE_Block) {

							// MultiUser Manual Lock
							if (GlobalVar.ble_Comm.equals("Command_IPA")
									&& (Manual_cursor.getCount() > 0)) {
								MyApp.BLE_Block = true;
								PureControl.StartMonitor = false;
								GlobalVar.BLE_DisConnected = true;

								Manual_cursor.moveToFirst();
								DID_Str = Manual_cursor.getString(0);
								String OriginalMACID = Manual_cursor
										.getString(2);
								MACID_fromDB = Manual_cursor.getString(1);
								// The connect address is the first six characters of OriginalMACID
								// followed by the stored MACID.
								MACID_fromDB = OriginalMACID.substring(0, 6)
										+ MACID_fromDB;
								GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
								GetAdvertise_Data = ParseAdvertise
										.AdvertiseData(getScanData, result
												.getDevice().getAddress(),
												DID_Str, mContext, true);
								Auto_connect(MACID_fromDB, OriginalMACID);

							} else if (GlobalVar.ManualLock
									&& (Manual_cursor.getCount() > 0)
									&& !GlobalVar.ble_Comm.equals("FW_Update")
									&& !GlobalVar.ble_Comm.equals("Pairing")) {
								MyApp.BLE_Block = true;
								PureControl.StartMonitor = false;
								GlobalVar.BLE_DisConnected = true;

								Manual_cursor.moveToFirst();
								DID_Str = Manual_cursor.getString(0);
								String OriginalMACID = Manual_cursor
										.getString(2);
								MACID_fromDB = Manual_cursor.getString(1);
								MACID_fromDB = OriginalMACID.substring(0, 6)
										+ MACID_fromDB;
								GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
								// Unlike the branch above, the advertisement is parsed against the
								// rebuilt address rather than the address seen in the scan.
								GetAdvertise_Data = ParseAdvertise
										.AdvertiseData(getScanData,
												MACID_fromDB,
												DID_Str, mContext, true);
								file_stream
										.writeText_continue(
												"Info",
												"ble_write.txt",
												"before Auto MAC Addr: " + MACID_fromDB
														+ "\n", true);
								Auto_connect(MACID_fromDB, OriginalMACID);

							} else if (GlobalVar.ManualLock
									&& (GlobalVar.ble_Comm.equals("Pairing") || GlobalVar.ble_Comm
											.equals("FW_Update"))
									&& (getScanData[6] == (byte) 0x88)
									&& (getScanData[5] == (byte) 0xF0)) {
								MyApp.BLE_Block = true;
								PureControl.StartMonitor = false;
								GlobalVar.BLE_DisConnected = true;

								GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
								GetAdvertise_Data = ParseAdvertise
										.AdvertiseData(getScanData, result
												.getDevice().getAddress(),
												"", mContext, true);
								// Empty arguments make Auto_connect take both addresses from
								// GetAdvertise_Data.
								Auto_connect("", "");

							} else if (!GlobalVar.ManualLock
									&& (Device_cursor.getCount() > 0)) {

								if ((Device_cursor.getCount() > 0)) {

									Device_cursor.moveToFirst();
									String DID_Modal = Device_cursor.getString(
											1).substring(0, 4);
									DID_Str = Device_cursor.getString(1);
									// Auto-unlock needs the switch in Settings (tbSecurity.GIN) as well as the lock's own.
									Cursor Setting_cursor = Infos.singleton().W_db_Open("Run",
											"SELECT GIN FROM tbSecurity", null, mContext, true, null, "");
									// An empty tbSecurity table makes moveToFirst false, so
									// SetAuto is false.
									boolean SetAuto = Setting_cursor.moveToFirst()
											&& "1".equals(Setting_cursor.getString(0))
											&& Infos.singleton().getAutounlock_Check(DID_Str);
									Setting_cursor.close();
									// Unlock stays false unless SetAuto holds and the model prefix
									// is not "0420"; only then is Proximity asked.
									boolean Unlock = false;

									// 20.4 not use Rssi
									if (DID_Modal.equals("0420")) {
										Unlock = false;
									} else if (SetAuto) {
										Unlock = ParseAdvertise
												.Proximity(AddrStr);
									}

									// BLE_Block is checked again in case the connection was claimed
									// since the outer check.
									if (Unlock
											&& (SetAuto)
											&& (Device_cursor
													.getCount() > 0)
											&& !MyApp.BLE_Block) {

										if (Unlock) {

											MyApp.BLE_Block = true;

											PureControl.StartMonitor = false;
											GlobalVar.BLE_DisConnected = true;
											// Marks the running command so that later passes see
											// auto-unlock in progress.
											GlobalVar.ble_Comm = "AutoUnlock";
										}

										// The RSSI history starts again for the next proximity
										// check.
										ParseAdvertise.Rssi_array = new ParseAdvertise.Rssi_get();
										file_stream.writeText_continue(
												"Info",
												"ble_unlock.txt",
												"Inside GlobalVar.BLE_Block: "
														+ MyApp.BLE_Block + "\n",
												true);
										GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
										GetAdvertise_Data = ParseAdvertise
												.AdvertiseData(getScanData,
														result.getDevice()
																.getAddress(),
														DID_Str, mContext, true);

										// Auto_connect reads this DID when it parses the MIME
										// type.
										GlobalVar.OpenLock_DID = DID_Str;
										Auto_connect("", "");

									}

								}
							}

						}
						}
					} catch (Exception e) {
					}
					// Cursors are closed here after both normal completion and a caught exception.
					if (Device_cursor != null)
						Device_cursor.close();
					if (Manual_cursor != null)
						Manual_cursor.close();

				}
			}).start();
		}
	};

	/**
	 * On a null adapter it fetches the adapter again and returns without scanning, so the manual
	 * scan does not run.
	 */
	private void Manual_ScanLeDevice(final boolean enable) {
		if (enable) {
			mHandler = new Handler();
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				bluetoothManager = (BluetoothManager) mContext
						.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				return;
			}

			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = true;

					if ((scanner != null) && (scanCallback != null)) {
						scanner.stopScan(scanCallback);
					}
				}
			}, Manual_SCAN_PERIOD);
			mScanning = false;
			// scanFilters is never null because both constructors create it, so PrepareScaner runs
			// here only while scanSettings is still unset.
			if ((scanFilters == null) || (scanSettings == null)) {
				PrepareScaner();
			}
			scanner.startScan(scanFilters, scanSettings, scanCallback);

		}

	}

	/**
	 * Connects on a new thread. With a non-empty MACID it uses the given pair of addresses; with
	 * an empty one it uses the first entries of GetAdvertise_Data.MacID and MacID_Mask, which the
	 * calling branch set just before.
	 */
	private void Auto_connect(final String MACID, final String OriginalMACID) {
		new Thread(new Runnable() {
			public void run() {
				// auto Connect
				String Addr_Mask, Addr_iOS;
				// Every caller sets this flag true before calling, so the block normally runs.
				if (GlobalVar.BLE_DisConnected) {

					try {
						API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType,
								GlobalVar.OpenLock_DID, mContext);
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					// Scanning and discovery are stopped before PureControl starts connecting to
					// the lock.
					SCAN_PERIOD = 500;
					mBluetoothAdapter.cancelDiscovery();
					if ((scanner != null) && (scanCallback != null)) {
						scanner.stopScan(scanCallback);

					}
					if (!MACID.equals("")) {
						Addr_iOS = OriginalMACID;
						Addr_Mask = MACID;
					} else {
						Addr_iOS = GetAdvertise_Data.MacID.get(0).toString();
						Addr_Mask = GetAdvertise_Data.MacID_Mask.get(0)
								.toString();
					}

					file_stream.writeText_continue("Info", "ble_write.txt",
							"Addr_Mask: " + Addr_Mask + "\n", true);
					file_stream.writeText_continue("Info", "ble_write.txt",
							"Addr_iOS: " + Addr_iOS + "\n", true);
					file_stream.writeText_continue("Info1", "UnlockTime.txt",
							"Before Connect: "
									+ MyApp.mSDF_min.format(new Date(System
											.currentTimeMillis())) + "\n",
							true);
					// PureControl receives both addresses and the parsed advertisement.
					PureControl nowPureScan = new PureControl(mContext);

					nowPureScan.PureControl_Start(Addr_iOS, Addr_Mask, false,
							mContext, GetAdvertise_Data);

				}

			}
		}).start();

	}



}
