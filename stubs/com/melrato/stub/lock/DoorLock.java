/*
 * Stands in for the door lock: the BLE peripheral the app pairs with, authenticates to, syncs and
 * unlocks (protocol version 7). It keeps its own state: the paired admin, its clients (client
 * number, FID, key), its log and the unlock count.
 *
 * Radio: advertisement() is what it advertises (ParseAdvertise's layout: 16-bit service UUID
 * 0x88F0 in pairing mode and 0x88A0 once paired, then its MAC, versions, capability (0x04, its
 * Wi-Fi module), model, lock and Wi-Fi status: 0x00 while its Wi-Fi side is on line, else 0x04,
 * set-up failed); service() is its GATT service with one write/notify characteristic; when the
 * app opens a link, link(gatt, appCallback) gives the callback that the link reports to. Every
 * event reaches the app's callback later, on the lock's own radio thread, as it does from a real
 * stack; an exception thrown by the app's callback is logged, as BluetoothGatt did.
 *
 * Frames: the app writes 0xA1, length, payload in 20-byte chunks, payload = 0x80, version, class,
 * cmd, data length, data. The lock notifies 0xA2, length, status, class, cmd, data length, data,
 * in 20-byte chunks. Keys: K = HMAC-SHA256(App_Key, DID | RL | app random | app time | 0x01)[0..16]
 * is agreed at pairing; the natives of KeyButler_1.c derive the same on the app side.
 *  01 01 pairing: the DIN must match (else 0x07), the lock must be in pairing mode (else 0x06).
 *        Data: DID, lock random RL, client number 0, rolling number (4), sequence hash key at 97,
 *        sequence number (4) at 113.
 *  01 02 pair finish: the MAC sent (advertised order) must be the lock's; the admin is then paired.
 *  02 01/07/08/09 auth: the lock's DID must be listed (else 0x01), the FID known (else 0x06).
 *        Data: DID, HMAC(K, app challenge)[0..16], the lock's challenge, lock name, firmware,
 *        battery, number of logs held (2).
 *  05 03 sync: its first 16 bytes must be HMAC(K, lock challenge)[0..16] (else 0x06); action 0
 *        unlocks (count, log event 1), action 1 makes it wait for a card. The admin's client changes
 *        at 26 (count, then 9 bytes each: client number, mask, entry control, mask 2, entry control 2,
 *        command number; mask bit 7 adds a 22-byte access right) set a client's right, suspend
 *        (mask bit 2) or restore it, or delete it (mask bit 0, entry control 0xFF). Data: the number
 *        of clients it took in since the last sync, log count, offset of the first log number, those
 *        clients as the app reads them (client number, mask, entry controls, FID, command number, name
 *        length, name, access right with version and length, its time, sequence number), the first
 *        log number (4), the logs from the number asked for (6 bytes each: client number, event,
 *        time; none while clients are reported); status bit 4 when more logs are left.
 *  05 0C the admin sets the lock's name: name 16; the lock keeps it (the auth reply's name).
 *  05 0D the admin adds a keypad code: sequence 4, FID 16, masks and entry controls 4, access
 *        right 22, code length, code, name length, name; a code another FID holds is refused
 *        (0x07); a new one gets the next client number after the client slots.
 *  04 01 the admin fetches client keys (TIDs): response as in sync; data: a random key, then per free
 *        client slot (5 in all) its key sealed with the admin's key K (AES) and its client number,
 *        18 bytes each; status 1 when no slot is left. 04 02: the admin took them.
 *  05 0B set property: count, then parameter ID, length, value for each; the lock keeps them. With
 *        35 (diagnose) at 1, its Wi-Fi side reports its link's signal strengths (22 and 36).
 *  05 07 get property: count, parameter IDs; data: each one's value as length, bytes (0x80 the
 *        firmware, unset ones empty).
 *  05 06 firmware block: action (3 query, 0 first block, 1 next block), block number (2), size,
 *        192 bytes of the image. Data: the number of the block it wants next (2). A query starts a
 *        new image at block 0; a block of another number is asked again. The image's header gives
 *        its length (bytes 4-7) and version text (from byte 16); once the image is whole the lock
 *        runs it: status 0x40, and its firmware (0x80, the auth reply) is that version. The app
 *        looks for a lock to update among those in set-up mode (0x88F0): setupMode() is its set
 *        button. The lock runs the new image once the reply is sent: it restarts (the link drops)
 *        out of set-up mode.
 *  anything else: status 0x06.
 * Its NFC side is com.melrato.stub.nfc.NfcTag, which hands requests on to tap().
 */
package com.melrato.stub.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import android.util.Log;

import com.melrato.quaretor.BluetoothLeService;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nfc.api.API_SHA204;

/**
 * Plays the lock's side of the BLE and NFC exchanges, keeping all its state in one object whose
 * synchronized methods guard it. link() wraps the app's callback so that each characteristic write
 * reaches receive(), which gathers 20-byte chunks into a frame, has answer() dispatch it by class
 * and command, and queues the reply's chunks as notifications; the events run on the radio thread,
 * each after AIR_MS. tap() feeds the same answer() through one fixed Link that is never torn down,
 * so an NFC client stays authenticated from one tap to the next. A link must run auth before sync,
 * 04 01, 05 0B, 05 07 or 05 06, since those check the client and the challenge that auth sets on
 * the Link.
 */
public class DoorLock {
	private static final String TAG = "DoorLock";
	private static final byte VERSION = 0x07;
	private static final byte[] MODEL = {0x01, 0x02};
	private static final byte[] FW = "7.0.10".getBytes();
	/**
	 * Air time of one radio event: a connection interval. The app counts a chunk as sent only after its
	 * write call returns (Wait_run), so a write answered sooner than a thread pause could be sent twice.
	 */
	private static final long AIR_MS = 30;
	private static final int CLIENT_SLOTS = 5;

	private static class Client {
		byte number;
		byte[] FID;
		byte[] key;
	}

	private static class Link {
		BluetoothGatt gatt;
		BluetoothGattCallback app;
		volatile boolean up = true;
		volatile boolean notifying;
		ByteArrayOutputStream rx;
		Client client;
		byte[] challenge;
		List<Client> batch;
		boolean restart;
	}

	private final String din;
	private final byte[] mac;
	private final byte[] did = new byte[16];
	private final BluetoothDevice device;
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic charac;
	private final SecureRandom random = new SecureRandom();
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "DoorLock radio");
		t.setDaemon(true);
		return t;
	});

	private byte[] name = new byte[16];
	private Client admin;
	private Client pendingAdmin;
	private final List<Client> clients = new ArrayList<>();
	/** Client slots whose keys (TIDs) the admin fetched, to hand on to its clients. */
	private final List<Client> slots = new ArrayList<>();
	private final List<byte[]> logs = new ArrayList<>();
	private final Map<Byte, byte[]> properties = new HashMap<>();
	private int rolling;
	private int unlockCount;
	/** The client changes a sync brought: each client number's access right (22 bytes), the suspended ones. */
	private final Map<Byte, byte[]> rights = new HashMap<>();
	private final List<Byte> suspended = new ArrayList<>();
	private boolean learningCard;
	/** Keypad codes the admin added (05 0D): name, code digits; and name, the code's FID. */
	private final Map<String, byte[]> codes = new HashMap<>();
	private final Map<String, byte[]> codeFIDs = new HashMap<>();
	private final Map<String, Integer> codeNumbers = new HashMap<>();
	/** Clients the lock took in since the last sync, as the next sync reports them. */
	private final List<byte[]> reports = new ArrayList<>();
	private volatile Link link;
	private final Link tap = new Link();
	private ScanResult advertisement;
	/** The firmware image being received, and the image the lock runs (null: the one it was made with). */
	private ByteArrayOutputStream image;
	private byte[] firmware;
	private boolean setup;

	/** A lock in pairing mode; mac is its MAC, first octet first, din the code printed on it. */
	public DoorLock(byte[] mac, String din) {
		this.mac = mac.clone();
		this.din = din;
		System.arraycopy(MODEL, 0, did, 0, 2);
		System.arraycopy(mac, 0, did, 10, 6);
		// its link address: the MAC with the two high bits of octet 3 cleared, octets 3 to 6 then 1 and 2
		byte[] a = {mac[2], mac[3], mac[4], mac[5], mac[0], mac[1]};
		a[0] &= 0x3f;
		StringBuilder sb = new StringBuilder();
		for (byte b : a)
			sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xFF));
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sb.toString());
		service = new BluetoothGattService(BluetoothLeService.UUID_Pair_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		charac = new BluetoothGattCharacteristic(BluetoothLeService.UUID_Pair_Characteristic,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		charac.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
		service.addCharacteristic(charac);
		properties.put((byte) 0x80, FW);
		properties.put((byte) 0x33, new byte[9]); // daylight saving as made: the recommended one (no period of its own)
		properties.put((byte) 0x28, new byte[] {0x00, 0x00, 0x23}); // keypad light as made: off (mode 0), then its 2 bytes
	}

	public BluetoothDevice device() {
		return device;
	}

	public BluetoothGattService service() {
		return service;
	}

	public BluetoothGattCharacteristic characteristic() {
		return charac;
	}

	public synchronized byte[] did() {
		return did.clone();
	}

	public synchronized byte[] adminFID() {
		return admin == null ? null : admin.FID.clone();
	}

	/** The value of the lock's parameter id, or null if unset. */
	public synchronized byte[] property(int id) {
		byte[] v = properties.get((byte) id);
		return v == null ? null : v.clone();
	}

	/** The lock's set button: it advertises set-up mode (0x88F0) until it runs a new firmware. */
	public synchronized void setupMode() {
		setup = true;
	}

	/** The firmware image the lock took last over BLE, or null. */
	public synchronized byte[] firmware() {
		return firmware == null ? null : firmware.clone();
	}

	public synchronized int unlockCount() {
		return unlockCount;
	}

	/** The lock's name: the one given at pairing, or by 05 0C since. */
	public synchronized String name() {
		return new String(name).trim();
	}

	/** The access right (22 bytes) the lock holds for the client numbered client, or null. */
	public synchronized byte[] rights(int client) {
		byte[] r = rights.get((byte) client);
		return r == null ? null : r.clone();
	}

	public synchronized boolean suspended(int client) {
		return suspended.contains((byte) client);
	}

	/** The digits of the keypad code added under that name, or null (never added, or deleted). */
	public synchronized byte[] code(String name) {
		byte[] c = codes.get(name);
		return c == null ? null : c.clone();
	}

	/** The client number the lock gave the keypad code added under that name. */
	public synchronized int number(String name) {
		return codeNumbers.get(name);
	}

	/** True once a sync asked the lock (action 1) to take the next card presented to it. */
	public synchronized boolean learningCard() {
		return learningCard;
	}

	/** Logs an unlock by the client numbered client: the app's, or one at the door, which the app reads on its next sync. */
	public synchronized void logUnlock(int client) {
		byte[] log = new byte[6];
		log[0] = (byte) client;
		log[1] = 0x01;
		System.arraycopy(be((int) (System.currentTimeMillis() / 1000)), 0, log, 2, 4);
		logs.add(log);
	}

	/** The current advertisement; a new ScanResult only when its content changes. */
	public synchronized ScanResult advertisement() {
		long uuid = (admin == null || setup ? BluetoothLeService.UUID_f0_Service : BluetoothLeService.UUID_Pair_Service)
				.getMostSignificantBits() >>> 32;
		byte[] b = new byte[25];
		b[0] = 0x02; b[1] = 0x01; b[2] = 0x06;                       // flags
		b[3] = 0x03; b[4] = 0x03; b[5] = (byte) uuid; b[6] = (byte) (uuid >> 8); // 16-bit service UUID
		b[7] = 0x11; b[8] = (byte) 0xFF; b[9] = (byte) 0xFF; b[10] = (byte) 0xFF; // manufacturer data
		for (int i = 0; i < 6; i++)
			b[16 - i] = mac[i];                                       // MAC, little-endian
		b[17] = VERSION;                                              // start version
		b[18] = VERSION;                                              // end version
		b[19] = 0x04;                                                 // capability: a Wi-Fi module
		b[20] = MODEL[0]; b[21] = MODEL[1];
		b[22] = 0x01; b[23] = 0x00;                                   // locked
		b[24] = (byte) (wifi().online() ? 0x00 : 0x04);               // Wi-Fi status: link up, or set-up failed
		if (advertisement == null || !Arrays.equals(advertisement.getScanRecord().getBytes(), b))
			advertisement = new ScanResult(device, ScanRecord.parseFromBytes(b), -50, SystemClock.elapsedRealtimeNanos());
		return advertisement;
	}

	/**
	 * A link the app opened: returns the callback that the link must report to; every event goes on
	 * to appCallback on the radio thread. The characteristic writes are the app's frames.
	 */
	public synchronized BluetoothGattCallback link(final BluetoothGatt gatt, final BluetoothGattCallback appCallback) {
		final Link l = new Link();
		l.gatt = gatt;
		l.app = appCallback;
		link = l;
		return new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
				deliver(l, () -> l.app.onConnectionStateChange(gatt, status, newState), true);
				if (newState == BluetoothProfile.STATE_DISCONNECTED)
					l.up = false;
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, final int status) {
				deliver(l, () -> l.app.onServicesDiscovered(gatt, status), false);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
				l.notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				deliver(l, () -> l.app.onDescriptorWrite(gatt, descriptor, status), false);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
				byte[] chunk = characteristic.getValue().clone();
				deliver(l, () -> l.app.onCharacteristicWrite(gatt, characteristic, status), false);
				receive(l, chunk);
			}
		};
	}

	private void deliver(final Link l, final Runnable event, final boolean always) {
		radio.schedule(() -> {
			if (!always && (!l.up || link != l))
				return;
			try {
				event.run();
			} catch (Exception e) {
				Log.w(TAG, "Unhandled exception in callback", e);
			}
		}, AIR_MS, TimeUnit.MILLISECONDS);
	}

	private synchronized void receive(Link l, byte[] chunk) {
		if (!l.up)
			return;
		if (l.rx == null) {
			if ((chunk[0] & 0xFF) != 0xA1)
				return;
			l.rx = new ByteArrayOutputStream();
		}
		l.rx.write(chunk, 0, chunk.length);
		byte[] f = l.rx.toByteArray();
		if (f.length < (f[1] & 0xFF) + 2)
			return;
		l.rx = null;
		byte[] reply = answer(l, Arrays.copyOfRange(f, 2, (f[1] & 0xFF) + 2));
		for (int i = 0; i < reply.length; i += 20) {
			final byte[] part = Arrays.copyOfRange(reply, i, Math.min(i + 20, reply.length));
			deliver(l, () -> {
				if (l.notifying) {
					charac.setValue(part);
					l.app.onCharacteristicChanged(l.gatt, charac, part);
				}
			}, false);
		}
		if (l.restart)
			deliver(l, () -> {
				l.up = false;
				l.app.onConnectionStateChange(l.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
			}, true);
	}

	/**
	 * A request that came over the lock's NFC side (com.melrato.stub.nfc.NfcTag), p as answer takes
	 * it; returns the reply frame as it is notified over BLE. A tap is one link. Pairing over NFC has
	 * no pair finish: the reply read ends it.
	 */
	public synchronized byte[] tap(byte[] p) {
		byte[] r = answer(tap, p);
		if (p[2] == 0x01 && p[3] == 0x01 && r[2] == 0x00)
			paired();
		return r;
	}

	/** p = 0x80, version, class, cmd, data length, data. */
	private byte[] answer(Link l, byte[] p) {
		byte cls = p[2], cmd = p[3];
		byte[] d = Arrays.copyOfRange(p, Math.min(5, p.length), p.length);
		if (cls == 0x01 && cmd == 0x01)
			return pairing(d);
		if (cls == 0x01 && cmd == 0x02)
			return pairFinish(d);
		if (cls == 0x02 && (cmd == 0x01 || cmd == 0x07 || cmd == 0x08 || cmd == 0x09))
			return auth(l, cmd, d);
		if (cls == 0x05 && cmd == 0x03)
			return sync(l, d);
		if (cls == 0x04 && cmd == 0x01)
			return tids(l, d);
		if (cls == 0x04 && cmd == 0x02)
			return tidsTaken(l);
		if (cls == 0x05 && cmd == 0x0B && l.client != null)
			return setProperty(d);
		if (cls == 0x05 && cmd == 0x07 && l.client != null)
			return getProperty(d);
		if (cls == 0x05 && cmd == 0x06 && l.client != null)
			return firmwareBlock(l, d);
		if (cls == 0x05 && cmd == 0x0D && l.client == admin)
			return addCode(d);
		if (cls == 0x05 && cmd == 0x0C && l.client == admin) {
			name = Arrays.copyOf(d, 16);
			return reply(0x00, 5, 0x0C, new byte[0]);
		}
		return reply(0x06, cls, cmd, new byte[0]);
	}

	/** DIN 16, lock name 16, FID 16, time 4, user name 16, app key seed 16, app random 16. */
	private byte[] pairing(byte[] d) {
		if (admin != null)
			return reply(0x06, 1, 1, new byte[0]);
		if (!new String(d, 0, 16).trim().equals(din))
			return reply(0x07, 1, 1, new byte[0]);
		byte[] RL = new byte[16];
		random.nextBytes(RL);
		rolling++;
		Client c = new Client();
		c.number = 0;
		c.FID = Arrays.copyOfRange(d, 32, 48);
		c.key = Arrays.copyOf(hmac(API_SHA204.App_Key,
				did, RL, Arrays.copyOfRange(d, 84, 100), Arrays.copyOfRange(d, 48, 52), new byte[] {0x01}), 16);
		pendingAdmin = c;
		name = Arrays.copyOfRange(d, 16, 32);
		byte[] seqHashKey = new byte[16];
		random.nextBytes(seqHashKey);
		byte[] r = new byte[117];
		System.arraycopy(did, 0, r, 0, 16);
		System.arraycopy(RL, 0, r, 16, 16);
		r[32] = c.number;
		System.arraycopy(be(rolling), 0, r, 33, 4);
		System.arraycopy(seqHashKey, 0, r, 97, 16);
		System.arraycopy(be(0), 0, r, 113, 4);
		return reply(0x00, 1, 1, r);
	}

	/** Flags, time zone, DST start 4, DST end 4, DST hour, MAC 6 (advertised order). */
	private byte[] pairFinish(byte[] d) {
		byte[] m = new byte[6];
		for (int i = 0; i < 6; i++)
			m[i] = mac[5 - i];
		if (pendingAdmin == null || !Arrays.equals(Arrays.copyOfRange(d, 11, 17), m))
			return reply(0x06, 1, 2, new byte[0]);
		paired();
		return reply(0x00, 1, 2, new byte[0]);
	}

	private void paired() {
		admin = pendingAdmin;
		pendingAdmin = null;
		clients.clear();
		clients.add(admin);
	}

	/** FID 16, app challenge 16, time 4, then DID 16 + client number 1 for each lock asked. */
	private byte[] auth(Link l, byte cmd, byte[] d) {
		boolean listed = false;
		for (int i = 36; i + 16 <= d.length; i += 17)
			listed |= Arrays.equals(Arrays.copyOfRange(d, i, i + 16), did);
		if (!listed)
			return reply(0x01, 2, cmd, new byte[0]);
		l.client = null;
		for (Client c : clients)
			if (Arrays.equals(c.FID, Arrays.copyOfRange(d, 0, 16)))
				l.client = c;
		if (l.client == null)
			return reply(0x06, 2, cmd, new byte[0]);
		l.challenge = new byte[16];
		random.nextBytes(l.challenge);
		byte[] r = new byte[83];
		System.arraycopy(did, 0, r, 0, 16);
		System.arraycopy(hmac(l.client.key, Arrays.copyOfRange(d, 16, 32)), 0, r, 16, 16);
		System.arraycopy(l.challenge, 0, r, 32, 16);
		System.arraycopy(name, 0, r, 48, 16);
		System.arraycopy(properties.get((byte) 0x80), 0, r, 64, Math.min(16, properties.get((byte) 0x80).length));
		r[80] = 0x64;
		r[81] = (byte) (logs.size() >> 8);
		r[82] = (byte) logs.size();
		return reply(0x00, 2, cmd, r);
	}

	/** Response 16, action 1, first log number wanted 4, most logs 1, app's last log number 4, changes... */
	private byte[] sync(Link l, byte[] d) {
		if (l.client == null || !Arrays.equals(Arrays.copyOf(hmac(l.client.key, l.challenge), 16), Arrays.copyOf(d, 16)))
			return reply(0x06, 5, 3, new byte[0]);
		if (d[16] == 0x00) {
			unlockCount++;
			logUnlock(l.client.number);
		}
		if (d[16] == 0x01)
			learningCard = true;
		if (l.client == admin)
			clientChanges(d);
		int from = Math.max(1, ((d[17] & 0xFF) << 24) | ((d[18] & 0xFF) << 16) | ((d[19] & 0xFF) << 8) | (d[20] & 0xFF));
		// the clients it took in come first, without logs: those follow on the next sync
		ByteArrayOutputStream taken = new ByteArrayOutputStream();
		for (byte[] c : reports)
			taken.write(c, 0, c.length);
		int n = reports.isEmpty() ? Math.max(0, Math.min(d[21] & 0xFF, logs.size() - from + 1)) : 0;
		byte[] r = new byte[7 + taken.size() + n * 6];
		r[0] = (byte) reports.size();
		r[1] = (byte) n;
		r[2] = (byte) (3 + taken.size());
		System.arraycopy(taken.toByteArray(), 0, r, 3, taken.size());
		System.arraycopy(be(from), 0, r, 3 + taken.size(), 4);
		for (int i = 0; i < n; i++)
			System.arraycopy(logs.get(from - 1 + i), 0, r, 7 + taken.size() + i * 6, 6);
		reports.clear();
		return reply(from - 1 + n < logs.size() ? 0x10 : 0x00, 5, 3, r);
	}

	/**
	 * The admin's client changes at 26: their count, then per change the client number, mask, entry
	 * control, mask 2, entry control 2, the command number (4); mask bit 7 adds the access right (22
	 * bytes), mask bit 2 (suspend) takes entry control bit 2, mask bit 0 with entry control 0xFF deletes.
	 */
	private void clientChanges(byte[] d) {
		for (int i = 0, at = 27; i < (d[26] & 0xFF) && at + 9 <= d.length; i++) {
			byte number = d[at], mask = d[at + 1], ctrl = d[at + 2];
			at += 9;
			if ((mask & 0x80) != 0) {
				rights.put(number, Arrays.copyOfRange(d, at, at + 22));
				at += 22;
			}
			if ((mask & 0x04) != 0) {
				suspended.remove((Byte) number);
				if ((ctrl & 0x04) != 0)
					suspended.add(number);
			}
			if ((mask & 0x01) != 0 && ctrl == (byte) 0xFF) {
				rights.remove(number);
				suspended.remove((Byte) number);
				codeNumbers.entrySet().removeIf(c -> c.getValue() == (number & 0xFF) && codes.remove(c.getKey()) != null);
			}
		}
	}

	/**
	 * Response 16, most TIDs wanted 1; the admin only. Data: a random key 16, then per free client slot
	 * its key sealed with the admin's key (AES) 16, its client number 1 and 1 spare byte. Status 1 when
	 * no slot is left.
	 */
	private byte[] tids(Link l, byte[] d) {
		if (l.client == null || l.client != admin || !Arrays.equals(Arrays.copyOf(hmac(admin.key, l.challenge), 16), Arrays.copyOf(d, 16)))
			return reply(0x06, 4, 1, new byte[0]);
		int n = Math.min(d[16] & 0xFF, CLIENT_SLOTS - slots.size());
		if (n <= 0)
			return reply(0x01, 4, 1, new byte[0]);
		byte[] r = new byte[16 + 18 * n];
		random.nextBytes(r);
		l.batch = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Client c = new Client();
			c.number = (byte) (slots.size() + 1 + i);
			c.key = new byte[16];
			random.nextBytes(c.key);
			System.arraycopy(aes(admin.key, c.key), 0, r, 16 + 18 * i, 16);
			r[32 + 18 * i] = c.number;
			r[33 + 18 * i] = 0;
			l.batch.add(c);
		}
		return reply(0x00, 4, 1, r);
	}

	/** The admin took the TIDs last sent: their slots are handed out. */
	private byte[] tidsTaken(Link l) {
		if (l.batch == null)
			return reply(0x06, 4, 2, new byte[0]);
		slots.addAll(l.batch);
		l.batch = null;
		return reply(0x00, 4, 2, new byte[0]);
	}

	/**
	 * Sequence 4, FID 16, mask, entry control, mask 2, entry control 2, access right 22, code length,
	 * code, name length, name: the lock keeps the code; a code another FID holds is refused (0x07).
	 */
	private byte[] addCode(byte[] d) {
		byte[] FID = Arrays.copyOfRange(d, 4, 20);
		int at = 4 + 16 + 4 + 22;
		byte[] code = Arrays.copyOfRange(d, at + 1, at + 1 + (d[at] & 0xFF));
		at += 1 + code.length;
		String name = new String(d, at + 1, d[at] & 0xFF).trim();
		for (Map.Entry<String, byte[]> c : codes.entrySet())
			if (Arrays.equals(c.getValue(), code) && !Arrays.equals(codeFIDs.get(c.getKey()), FID))
				return reply(0x07, 5, 0x0D, new byte[0]);
		if (!codes.containsKey(name)) {
			// reported as: client number, mask, entry control, mask 2, entry control 2 (as sent), FID,
			// command number, name length, name, the access right (version, length, 16 bytes), its
			// time, the sequence number
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			codeNumbers.put(name, CLIENT_SLOTS + 1 + codes.size());
			rights.put((byte) (CLIENT_SLOTS + 1 + codes.size()), Arrays.copyOfRange(d, 24, 46));
			c.write(codeNumbers.get(name));
			c.write(d, 20, 4);
			c.write(FID, 0, 16);
			c.write(d, 0, 4);
			c.write(d[at]);
			c.write(d, at + 1, d[at] & 0xFF);
			c.write(d, 24, 22);
			c.write(d, 0, 4);
			reports.add(c.toByteArray());
		}
		codes.put(name, code);
		codeFIDs.put(name, FID);
		return reply(0x00, 5, 0x0D, new byte[0]);
	}

	/** Count, then parameter ID, length, value for each: the lock keeps them; a diagnosis asked (35 at 1) goes to its Wi-Fi side. */
	private synchronized byte[] setProperty(byte[] d) {
		for (int i = 0, at = 1; i < (d[0] & 0xFF); i++, at += 2 + (d[at + 1] & 0xFF))
			properties.put(d[at], Arrays.copyOfRange(d, at + 2, at + 2 + (d[at + 1] & 0xFF)));
		if (Arrays.equals(properties.get((byte) 0x35), new byte[] {1}))
			wifi().diagnose();
		return reply(0x00, 5, 0x0B, new byte[0]);
	}

	/** Count, parameter IDs: each one's value as length, bytes (firmware 0x80; unset ones empty). */
	private byte[] getProperty(byte[] d) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		for (int i = 1; i <= (d[0] & 0xFF) && i < d.length; i++) {
			byte[] v = properties.containsKey(d[i]) ? properties.get(d[i]) : new byte[0];
			r.write(v.length);
			r.write(v, 0, v.length);
		}
		return reply(0x00, 5, 7, r.toByteArray());
	}

	/** Action, block number 2, size, the block: answers the number of the block wanted next. */
	private synchronized byte[] firmwareBlock(Link l, byte[] d) {
		int block = ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
		if (d[0] == 0x03)
			image = new ByteArrayOutputStream();
		else if (image != null && (d[0] == 0x00 || d[0] == 0x01) && block == image.size() / 192)
			image.write(d, 4, Math.min(d[3] & 0xFF, d.length - 4));
		int next = image == null ? 0 : image.size() / 192;
		byte[] r = {(byte) (next >> 8), (byte) next};
		if (image == null || image.size() < 32)
			return reply(0x00, 5, 6, r);
		byte[] got = image.toByteArray();
		int length = ((got[4] & 0xFF) << 24) | ((got[5] & 0xFF) << 16) | ((got[6] & 0xFF) << 8) | (got[7] & 0xFF);
		if (got.length < length)
			return reply(0x00, 5, 6, r);
		firmware = Arrays.copyOf(got, length);
		image = null;
		setup = false;
		l.restart = true;
		properties.put((byte) 0x80, new String(firmware, 16, 16).trim().getBytes());
		return reply(0x40, 5, 6, r);
	}

	// ---------------------------------------------------------------- its Wi-Fi side

	private LockWifi wifi;

	/** Its Wi-Fi module (LockWifi), which the cloud relay reaches. */
	public synchronized LockWifi wifi() {
		if (wifi == null)
			wifi = new LockWifi(this);
		return wifi;
	}

	/** The admin's key, agreed at pairing; null before. */
	synchronized byte[] adminKey() {
		return admin == null ? null : admin.key.clone();
	}

	/** A parameter the lock sets itself (its Wi-Fi side's link state). */
	synchronized void report(int id, byte[] value) {
		properties.put((byte) id, value.clone());
	}

	synchronized int rolling() {
		return rolling;
	}

	/** An unlock asked over Wi-Fi: counted and logged (event 97, remote unlocking) by the admin. */
	synchronized void remoteUnlock() {
		unlockCount++;
		logUnlock(0);
		logs.get(logs.size() - 1)[1] = 97;
	}

	/** Its logs from number from (the first is 1) on. */
	synchronized List<byte[]> logsFrom(int from) {
		List<byte[]> r = new ArrayList<>();
		for (int i = Math.max(1, from); i <= logs.size(); i++)
			r.add(logs.get(i - 1).clone());
		return r;
	}

	private static byte[] reply(int status, int cls, int cmd, byte[] data) {
		byte[] f = new byte[6 + data.length];
		f[0] = (byte) 0xA2;
		f[1] = (byte) (f.length - 2);
		f[2] = (byte) status;
		f[3] = (byte) cls;
		f[4] = (byte) cmd;
		f[5] = (byte) data.length;
		System.arraycopy(data, 0, f, 6, data.length);
		return f;
	}

	private static byte[] be(int v) {
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	private static byte[] aes(byte[] key, byte[] block) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return c.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, byte[]... parts) {
		try {
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(new SecretKeySpec(key, "HmacSHA256"));
			for (byte[] p : parts)
				m.update(p);
			return m.doFinal();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
