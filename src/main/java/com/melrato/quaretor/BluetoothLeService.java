/*
 * Paces frame writes to the lock's pair characteristic. A caller writes chunk 0, then each write
 * callback writes the next chunk until the list runs out and PackDone is set. Connection changes
 * update the static NowState and GlobalVar flags. A drop outside a reconnect ends the session,
 * while a drop during Re_Connect is recovered by sending chunk 0 again once notifications are back
 * on. Setup must run in this order before any frame can go out: initialize, connect, service
 * discovery, then the notification descriptor write.
 */
package com.melrato.quaretor;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melrato.quaretor.data_handle.BLE_UpdateData;

import java.util.Arrays;
import java.util.UUID;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

/**
 * Keeps the GATT link to one lock (after the BluetoothLeGatt sample). The link and the UUIDs are
 * static, so the data handlers write through the class; PureControl binds the service and drives
 * the session. Every frame is a ByteWrape.BLE_Send chunk list in GlobalVar.Transfer_byte: the first
 * chunk is written by the caller, the write callback writes the rest, and every notification goes
 * to BLE_UpdateData.UpdateBLE_Status.
 */
public class BluetoothLeService extends Service {

	/**
	 * Same numbers as BluetoothProfile's states; NowState only ever holds one of these two.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 2;

	// The locks advertise 16-bit service UUIDs 0x88A0..0x88F0 (ParseAdvertise.Advertise_Service_filter):
	// a paired lock advertises its GATT service 0x88A0, a woken lock 0x88B0, a lock in pairing mode 0x88F0.
	public static UUID UUID_Pair_Service = UUID.fromString("000088a0-0000-1000-8000-00805f9b34fb");
	/**
	 * Characteristic 0x88A1 inside the pair service: every chunk is written to it, and its
	 * notifications carry the lock's replies.
	 */
	public static UUID UUID_Pair_Characteristic = UUID.fromString("000088a1-0000-1000-8000-00805f9b34fb");
	public static UUID UUID_Manual_Service = UUID.fromString("000088b0-0000-1000-8000-00805f9b34fb");
	public static UUID UUID_f0_Service = UUID.fromString("000088f0-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard client characteristic configuration descriptor; writing the enable value to it
	 * turns notifications on at the lock.
	 */
	public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Static so the static write methods and PureControl reach the same link; it is null between
	 * close and the next connect, and every user checks for that.
	 */
	public static BluetoothGatt mBluetoothGatt;
	public static int NowState = STATE_DISCONNECTED;

	/**
	 * The without-response batch and the index of its next chunk, kept apart from Transfer_byte
	 * and IncreaseSN so a batch leaves the frame pacing untouched.
	 */
	private static byte[][] withoutChunks;
	private static int withoutIndex;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The link address, original address and scan data from connect, passed along with every
	 * notification.
	 */
	private String mBluetoothDeviceAddress;
	private String OriginalAddr;
	private ParseAdvertise.Advertise_Str ScanData;

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closing when the last client unbinds releases the GATT client together with the binding.
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			file_stream.writeText_continue("Info", "ble_write.txt", "ConnectionState: " + newState + "\n", true);
			// Callbacks from a GATT object that a newer connect replaced, or that close released,
			// are dropped here, so they cannot change NowState or end the current session.
			if (gatt != mBluetoothGatt) {
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				NowState = STATE_CONNECTED;
				GlobalVar.BLE_DisConnected = false;
				// Discovery is the next step; its callback turns notifications on.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				NowState = STATE_DISCONNECTED;
				GlobalVar.BLE_DisConnected = true;
				// a link dropped while Re_Connect makes it again keeps its session
				if (GlobalVar.Re_Connecting.equals("")) {
					PureControl.SessionEnd();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// If discovery fails or the pair service is missing, notifications stay off and no
			// frame is ever sent on this link.
			if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(UUID_Pair_Service) != null) {
				BluetoothGattCharacteristic charac = gatt.getService(UUID_Pair_Service).getCharacteristic(UUID_Pair_Characteristic);
				gatt.setCharacteristicNotification(charac, true);
				BluetoothGattDescriptor descriptor = charac.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// The result arrives in onDescriptorWrite, which is what starts sending.
				gatt.writeDescriptor(descriptor);
			}
		}

		// Notifications are on: a new link sends the session's first frame, a link made again by
		// Re_Connect sends the current frame again.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (GlobalVar.Re_Connecting.equals("")) {
				PureControl.getInstance(BluetoothLeService.this).SendFirst();
			} else {
				// Clearing the reason first means a later drop ends the session again. IncreaseSN
				// is 1 because chunk 0 is written here, so the callback continues from chunk 1.
				GlobalVar.Re_Connecting = "";
				GlobalVar.IncreaseSN = 1;
				writeCharacteristic_data(GlobalVar.Transfer_byte[0], false);
			}
		}

		// Paces the chunks of GlobalVar.Transfer_byte (or of a without-response batch); PackDone once
		// the last chunk of GlobalVar.Transfer_byte is written.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Batch path: IncreaseSN and PackDone are left alone. With 3 chunks, chunk 0 was
			// written by writeCharac_withoutResponse; the callbacks then write chunks 1 and 2 and
			// stop once the index reaches 3.
			if (GlobalVar.fromWithout) {
				if (withoutChunks != null && withoutIndex < withoutChunks.length) {
					byte[] next = withoutChunks[withoutIndex];
					withoutIndex++;
					write(next, characteristic.getWriteType());
				}
				return;
			}
			if (GlobalVar.Transfer_byte == null) {
				return;
			}
			// With 3 chunks and IncreaseSN at 1, the callbacks write chunk 1 (SN becomes 2) and
			// chunk 2 (SN becomes 3); the next callback sees 3 equal to the length and sets
			// PackDone.
			if (GlobalVar.IncreaseSN < GlobalVar.Transfer_byte.length) {
				byte[] next = GlobalVar.Transfer_byte[GlobalVar.IncreaseSN];
				GlobalVar.IncreaseSN++;
				// Reuses the write type of the chunk just written, so a frame keeps the type its
				// first chunk was sent with.
				write(next, characteristic.getWriteType());
			} else {
				GlobalVar.PackDone = true;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			BLE_UpdateData.UpdateBLE_Status(characteristic, gatt, mBluetoothDeviceAddress, GlobalVar.ble_Comm,
					mBluetoothAdapter, OriginalAddr, BluetoothLeService.this, ScanData, BluetoothLeService.this);
		}
	};

	/**
	 * Fetches the adapter on every call; returns false when the device has no Bluetooth manager or
	 * adapter, and connect refuses to run until an adapter is set.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Opens a new link to address (a link left from an earlier session is closed first). The
	 * original address and the advertisement are what the pairing stores for the lock.
	 */
	public boolean connect(String address, String OriginalAddress, ParseAdvertise.Advertise_Str GetScanData, boolean AutoConnect) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// Closing first keeps at most one GATT object alive; late callbacks from the old one fail
		// the gatt check.
		close();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothDeviceAddress = address;
		OriginalAddr = OriginalAddress;
		ScanData = GetScanData;
		// Returns at once; the connection state arrives later through mGattCallback.
		mBluetoothGatt = device.connectGatt(this, AutoConnect, mGattCallback);
		return true;
	}

	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		// Keeps the GATT object; the resulting disconnected callback ends the session unless
		// Re_Connecting is set.
		mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		// The gatt check drops any callback from the closed object, so the state has to be reset
		// here.
		NowState = STATE_DISCONNECTED;
	}

	/**
	 * Enables notifications of the characteristic (every caller passes enabled true). Its client
	 * configuration descriptor is written only when that changes, so a write that follows at once
	 * does not overlap it.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null && !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	private static void write(byte[] chunk, int WriteType) {
		// Without a link or a discovered pair service the chunk is dropped and no write callback
		// follows, so nothing more of the frame is paced.
		if (mBluetoothGatt == null || mBluetoothGatt.getService(UUID_Pair_Service) == null) {
			return;
		}
		BluetoothGattCharacteristic charac = mBluetoothGatt.getService(UUID_Pair_Service).getCharacteristic(UUID_Pair_Characteristic);
		// The characteristic object persists between writes, so its write type is set again for
		// each chunk.
		charac.setWriteType(WriteType);
		charac.setValue(chunk);
		mBluetoothGatt.writeCharacteristic(charac);
	}

	/**
	 * Writes one chunk with response; the write callback then writes the following chunks of
	 * GlobalVar.Transfer_byte from index IncreaseSN. Reliable is not used (every caller passes false).
	 */
	public static void writeCharacteristic_data(byte[] chunk, boolean Reliable) {
		// Clearing fromWithout routes the callbacks to Transfer_byte; clearing PackDone keeps it
		// false until the last chunk is written.
		GlobalVar.fromWithout = false;
		GlobalVar.PackDone = false;
		write(chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	}

	/**
	 * Writes all chunks without response, one after another, outside the GlobalVar.Transfer_byte
	 * pacing.
	 */
	public static void writeCharac_withoutResponse(byte[][] chunks) {
		GlobalVar.fromWithout = true;
		withoutChunks = chunks;
		withoutIndex = 0;
		// An empty array only switches the callbacks into batch mode; nothing is written.
		// Otherwise the index starts at 1 because chunk 0 goes out here.
		if (chunks.length > 0) {
			withoutIndex = 1;
			write(chunks[0], BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
	}

	/**
	 * Writes one chunk without response; the write callback paces the rest of
	 * GlobalVar.Transfer_byte the same way.
	 */
	public static void writeCharac_withoutResponse_single(byte[] chunk) {
		GlobalVar.fromWithout = false;
		GlobalVar.PackDone = false;
		write(chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	}

	/**
	 * Connects the link again; once notifications are back on, the current frame is sent again.
	 */
	public static void Re_Connect(String reason) {
		file_stream.writeText_continue("Info", "ble_write.txt", "Re_Connect: " + reason + "\n", true);
		// Without a GATT object only the log line is written and Re_Connecting is left unchanged.
		if (mBluetoothGatt != null) {
			GlobalVar.Re_Connecting = reason;
			mBluetoothGatt.connect();
		}
	}
}
