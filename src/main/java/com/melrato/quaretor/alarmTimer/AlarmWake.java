/*
 * Runs a short Bluetooth LE scan each time a repeating wake-up alarm fires and, when an
 * advertisement matches a device stored in tbDeviceList under the current mode, starts a
 * connection to it. SetAlarm registers the repeating broadcast that reaches onReceive, which holds
 * a partial wake lock while PureScan calls scanLeDevice; scanLeDevice schedules its own stop after
 * SCAN_PERIOD. Each scan result is checked on its own thread against the database and the shared
 * flags in GlobalVar and MyApp. The first match to pass sets MyApp.BLE_Block, which holds off
 * further matches and further scans, before Auto_connect hands the parsed advertisement to
 * PureControl.
 */
package com.melrato.quaretor.alarmTimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class AlarmWake extends BroadcastReceiver {
    /**
     * Shared by every instance: true lets scanLeDevice start a scan, and it is false while one is
     * running; the delayed stop sets it back to true, so an alarm that fires mid-scan starts no
     * second scan.
     */
    private static boolean mScanning = true;
    /**
     * Set from MyApp.mContext in onReceive and used by the scan threads for database access and by
     * PureControl; onReceive starts no scan while it is null.
     */
    private static Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Last advertisement parsed for a match; it is written under the class lock just before
     * Auto_connect, which reads its first MacID and MacID_Mask entries on another thread.
     */
    public ParseAdvertise.Advertise_Str GetAdvertise_Data;
    public int interval_time = 1000;// millisecond
    /**
     * Created in PureScan on onReceive's thread, so the delayed scan stop runs on that thread's
     * looper.
     */
    private Handler mHandler;
    /**
     * The same callback instance must reach stopLeScan, which both the delayed stop and
     * Auto_connect pass.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            // The scan callback hands each result to a new thread so database lookups, file writes
            // and parsing stay off the callback; several such threads can run at once, so the
            // BLE_Block check and set, and the GetAdvertise_Data write, are done under a lock.
            final byte[] getScanData = scanRecord;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int get_Rssi = rssi;
                    final String AddrStr = device.getAddress();
                    // Keeps the first 11 characters of the address, e.g. AA:BB:CC:DD:EE:FF gives
                    // AA:BB:CC:DD, so devices are matched in MACID on their first four octets.
                    String getMAC = AddrStr.substring(0, 11);

                    try {
                        // Known-device lookup; its column 1, DID_Str, drives the auto-unlock
                        // branch below.
                        Cursor Device_cursor = Infos.singleton().W_db_Open("Run", "SELECT MACID, DID_Str FROM tbDeviceList where MACID=?", new String[]{(getMAC)}, mContext, true, null, "");
                        // Manual OpenLock
                        if (GlobalVar.OpenLock_DID == null) GlobalVar.OpenLock_DID = "";
                        // Matches only the device chosen for opening, by both its DID and MAC
                        // prefix; its count gates the Command_IPA and manual branches.
                        Cursor Manual_cursor = Infos.singleton().W_db_Open("Run", "SELECT DID_Str FROM tbDeviceList where DID_Str=? and MACID= ?", new String[]{(GlobalVar.OpenLock_DID), getMAC}, mContext, true, null, "");
                        if (Manual_cursor.getCount() > 0) {
                        }

                        // Every result is logged here, before any filter is applied.
                        file_stream.writeText_continue("Info", "Mac.txt", "Addr_Mask: " + getMAC + "\n", true);

                        // 其他條件的搜尋
                        if (Device_cursor.getCount() > 0) {
                            Device_cursor.moveToFirst();
                            // Known devices get their advertisement parsed with a final argument
                            // of false on every result, even when no connection follows; the
                            // connecting branches below pass true.
                            if (Device_cursor.getString(1) != null)
                                ParseAdvertise.AdvertiseData(getScanData, device.getAddress(), Device_cursor.getString(1), mContext, false);
                        }
                        // 廣告 filter
                        if (ParseAdvertise.Advertise_Service_filter(getScanData)) {
                            synchronized (AlarmWake.class) {
                            // Checking and setting BLE_Block inside this lock lets only one thread
                            // pick a device. The branches are tried in order, so Command_IPA
                            // (which does not look at ManualLock) comes before a manual open, then
                            // pairing, then auto-unlock.
                            if (!MyApp.BLE_Block &&!MyApp.BLE_Block) {
                                // "Command_IPA"
                                if (GlobalVar.ble_Comm.equals("Command_IPA") && Manual_cursor.getCount() > 0) {
                                    MyApp.BLE_Block = true;
                                    Manual_cursor.moveToFirst();
                                    String DID_Str = Manual_cursor.getString(0);
                                    GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
                                    GetAdvertise_Data = ParseAdvertise.AdvertiseData(getScanData, device.getAddress(), DID_Str, mContext, true);
                                    Auto_connect(device);
                                }
                                else if (GlobalVar.ManualLock && Manual_cursor.getCount() > 0&&!GlobalVar.ble_Comm.equals("FW_Update")) {
                                    // Manual open path: it needs ManualLock and the selected DID,
                                    // and is skipped while ble_Comm is FW_Update.
                                    MyApp.BLE_Block = true;
                                    Manual_cursor.moveToFirst();
                                    String DID_Str = Manual_cursor.getString(0);
                                    GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
                                    GetAdvertise_Data = ParseAdvertise.AdvertiseData(getScanData, device.getAddress(), DID_Str, mContext, true);

                                    file_stream.writeText_continue("Info", "ble_write.txt", "before Auto MAC Addr: " + device.getAddress() + "\n", true);
                                    Auto_connect(device);
                                } else if (rssi > -70 && GlobalVar.ManualLock && GlobalVar.ble_Comm.equals("Pairing") && getScanData[6] == (byte) 0x88 && getScanData[5] == (byte) 0xF0) {
                                    // Pairing path: no database match is needed, only ManualLock,
                                    // ble_Comm Pairing, a signal stronger than -70 dBm and two
                                    // fixed bytes at offsets 5 and 6 of the raw record. No DID is
                                    // known here, so an empty one is passed. A record shorter than
                                    // seven bytes throws, and the outer catch drops that result.
                                    MyApp.BLE_Block = true;
                                    GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
                                    GetAdvertise_Data = ParseAdvertise.AdvertiseData(getScanData, device.getAddress(), "", mContext, true);
                                    Auto_connect(device);
                                } else if ((!GlobalVar.ManualLock) && Device_cursor.getCount() > 0) {
                                    if (Device_cursor.getCount() > 0) {
                                        Device_cursor.moveToFirst();
                                        // The first four characters of DID_Str are taken as the
                                        // model; a DID_Str that is null or shorter than four
                                        // characters throws here, and the result is dropped by the
                                        // catch.
                                        String DID_Modal = Device_cursor.getString(1).substring(0, 4);
                                        String DID_Str = Device_cursor.getString(1);
                                        boolean SetAuto = Infos.singleton().getAutounlock_Check(DID_Str);
                                        boolean AutoUnlock = false;
                                        // Proximity is consulted only when auto-unlock is enabled
                                        // for this DID and the model is not 0420, so model 0420
                                        // never auto-unlocks here.
                                        if (!DID_Modal.equals("0420") && SetAuto) {
                                            AutoUnlock = ParseAdvertise.Proximity(AddrStr);
                                        }

                                        if (AutoUnlock && SetAuto && Device_cursor.getCount() > 0) {
                                            if (!MyApp.BLE_Block) {
                                                if (AutoUnlock) {
                                                    MyApp.BLE_Block = true;
                                                    GlobalVar.ble_Comm = "AutoUnlock";
                                                }
                                                ParseAdvertise.Rssi_array = new ParseAdvertise.Rssi_get();
                                                file_stream.writeText_continue("Info", "ble_unlock.txt", "Inside GlobalVar.BLE_Block: " + MyApp.BLE_Block + "\n", true);
                                                GetAdvertise_Data = new ParseAdvertise.Advertise_Str();
                                                GetAdvertise_Data = ParseAdvertise.AdvertiseData(getScanData, device.getAddress(), DID_Str, mContext, true);
                                                // Records the target DID, so later manual lookups
                                                // against OpenLock_DID select this device.
                                                GlobalVar.OpenLock_DID = DID_Str;

                                                Auto_connect(device);
                                                Log.i("Rssi", String.valueOf(AddrStr) + ": " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + ", " + Integer.toString(get_Rssi));
                                            }
                                        }
                                    }
                                }
                            }
                            }
                        }
                        Device_cursor.close();
                        Manual_cursor.close();
                    }catch (Exception e){}

                }
            }).start();

        }
    };
    private int SCAN_PERIOD = 500;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wake lock is released right after startLeScan returns, so it covers only starting
        // the scan, not the SCAN_PERIOD window that follows.
        if (MyApp.SupportBLE) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wl.acquire();
            mContext = MyApp.mContext;

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // No scan starts while a connection attempt holds BLE_Block.
            if (!MyApp.BLE_Block)
                if (mBluetoothAdapter.isEnabled()) {
                    if (mContext != null) {
                        PureScan("", mContext);

                        if (GlobalVar.ManualLock) {
                            SCAN_PERIOD = 500;
                            interval_time = 1000;
                        } else {
                            SCAN_PERIOD = 500;
                            interval_time = 1000;
                        }
                    }
                }
            wl.release();
        }
    }

    /**
     * The first broadcast fires immediately and then repeats every interval_time milliseconds,
     * waking the device (RTC_WAKEUP). Request code 0 and flags 0 must stay equal to those in
     * CancelAlarm.
     */
    public void SetAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmWake.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval_time, pi);
    }

    /**
     * Builds a PendingIntent equal to SetAlarm's (same component, request code 0), so
     * AlarmManager.cancel finds and removes that alarm.
     */
    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmWake.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private void PureScan(String MAC_Str, Context getContext) {
        mHandler = new Handler();
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            // With no adapter, no scan is started and the user sees a short message instead.
            Toast.makeText(mContext, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        } else {
            try {
                // Passing mScanning means nothing starts while an earlier scan has not yet been
                // stopped; any exception from starting the scan is dropped.
                scanLeDevice(mScanning);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The stop is posted before the scan starts, so each started scan ends after SCAN_PERIOD ms
     * (500 here), and mScanning returns to true for the next alarm.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = true;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            // Cleared before startLeScan, so an overlapping call sees a scan in progress.
            mScanning = false;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Runs on its own thread, so the scan thread leaves the class lock at once. When
     * GlobalVar.BLE_DisConnected is false nothing happens here, and BLE_Block stays as the caller
     * set it.
     */
    private void Auto_connect(BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (GlobalVar.BLE_DisConnected) {
                    SCAN_PERIOD = 500;
                    // Stops the scan early so no further results arrive while connecting; the
                    // delayed stop still runs later and resets mScanning.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    // Takes the first address entries from the advertisement that the caller
                    // parsed just before starting this thread.
                    String Addr_iOS = GetAdvertise_Data.MacID.get(0).toString();
                    String Addr_Mask = GetAdvertise_Data.MacID_Mask.get(0).toString();
                    file_stream.writeText_continue("Info", "ble_write.txt", "Addr_Mask: " + Addr_Mask + "\n", true);
                    file_stream.writeText_continue("Info", "ble_write.txt", "Addr_iOS: " + Addr_iOS + "\n", true);
                    // A new PureControl is created for each connection attempt and receives both
                    // address forms along with the parsed advertisement.
                    PureControl nowPureScan = new PureControl(mContext);
                    nowPureScan.PureControl_Start(Addr_iOS, Addr_Mask, false, mContext, GetAdvertise_Data);
                }
            }
        }).start();
    }
}
