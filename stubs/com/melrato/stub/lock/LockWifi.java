/*
 * The Wi-Fi side of the lock stand-in (DoorLock): its module on the cloud relay. connect(backend)
 * puts it on the backend replacement's relay, with the other modules connected there; the app's
 * downlinks for the lock reach answer(), and what the module sends on its own (run()) goes out
 * through BackendReplacement.push.
 *
 * It is on line once the lock got, over BLE, an SSID (0x20) and a password (0x21), neither empty,
 * and a setup token (0x27), or joined another module's gateway, and is in Wi-Fi (0x07) or gateway
 * (0x0b) mode; the lock's advertisement says whether; off line it answers nothing. On line, the
 * lock holds its link's state as its own parameters (12 Wi-Fi on; or 0e gateway on, and the
 * gateway's 37 to 3b and 3d, the key the gateway shares with the app sealed with K), which the app
 * reads over BLE; in gateway mode run() also reports them through an uplink (command 02). A lock
 * in gateway mode told to add itself to a gateway there is (0c) joins another module's gateway.
 * Told to diagnose (35), it reports its link's signal strengths (signal()): the access point's as
 * the lock hears it (22, as -dBm) and the lock's (36, dBm).
 *
 * Downlink frame (comm_request.CombineWifiComm): prefix, type 1, serial 4, [status 1 when type is
 * 1], command 1, length 2, payload, CRC-16 2 over all before it. A lock command's payload is the
 * rolling number 4, then AES(K) of: rolling 4, lock serial 4, command 1, data, CRC 2 (K the admin's
 * key, agreed at pairing). Commands:
 *  03 unlock (start 4, end 4, Unix seconds): an open window unlocks now, a later one waits for its
 *     start; 08 cancel unlock: drops the waiting unlock of the same lock serial; 04 get logs;
 *  type 01 command 01, the app's log response (next log number 4): the logs before it were read.
 * A gateway frame (prefix "melrato/gateway", for the downlink's gateway id) has no rolling number;
 * its payload is AES(gateway key) of: serial 4, command 1 (02 take, 03 release), DID 16, CRC 2.
 * Uplink frame (as comm_request.UpdateDB_WifiResponse reads it): header 13, type 0, serial 4 (the
 * downlink's for an answer), command 01 (logs), length 2, rolling 4, AES(K) of: rolling 4, lock
 * serial 4, command 1, first log number 4, log length 2, the logs (6 bytes each), CRC 2, zero
 * padding to the block; CRC-16 2 of the frame.
 */
package com.melrato.stub.lock;

import com.melrato.stub.backend.BackendReplacement;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LockWifi implements BackendReplacement.WifiSide {
	private static final byte[] LOCK_PREFIX = "melrato/quaretor".getBytes();
	private static final byte[] GATEWAY_PREFIX = "melrato/gateway".getBytes();
	/** Its gateway's model (not 00000000 or 00000001, so downlinks name the gateway) and firmware. */
	private static final byte[] GATEWAY_MODEL = {0, 0, 0, 2}, GATEWAY_FW = "G1.00".getBytes();
	private static final byte[] HEADER = "melrato/odin/".getBytes();

	private final DoorLock lock;
	private BackendReplacement backend;
	/** Unlocks waiting for their start, by lock serial: start, end (Unix seconds). */
	private final Map<Integer, int[]> waiting = new HashMap<>();
	/** The first log the app has not read. */
	private int unread = 1;
	private int serial = 0x10000;
	/** In gateway mode: the key the gateway shares with the app (param 3d), whether it reported itself, released. */
	private byte[] macKey;
	private boolean reported, released;
	/** Its link's signal strengths in dBm: the access point's as the lock hears it, and the lock's. */
	private volatile int apRssi = -50, lockRssi = -50;

	LockWifi(DoorLock lock) {
		this.lock = lock;
	}

	/** The modules on each backend's relay; their gateways are in range of one another's locks. */
	private static final Map<BackendReplacement, List<LockWifi>> relays = new WeakHashMap<>();
	private List<LockWifi> relay = new ArrayList<>();
	/** The module whose gateway the lock is on: its own, or another's it joined. */
	private LockWifi host = this;

	/** Puts this module on the backend's relay: a downlink goes to the module it is for. */
	public void connect(BackendReplacement backend) {
		List<LockWifi> all;
		synchronized (relays) {
			all = relays.computeIfAbsent(backend, b -> new CopyOnWriteArrayList<>());
			all.add(this);
		}
		synchronized (this) {
			this.backend = backend;
			relay = all;
		}
		backend.setWifiSide((DID, gatewayId, data) -> {
			for (LockWifi m : all) {
				BackendReplacement.Frame[] a = m.answer(DID, gatewayId, data);
				if (a != null)
					return a;
			}
			return null;
		});
	}

	/** Its waiting unlocks start when due and new logs go up; what a module does on its own. */
	public void run() {
		List<BackendReplacement.Frame> up = new ArrayList<>();
		synchronized (this) {
			link();
			if (online() && gatewayMode() && !reported) {
				reported = true;
				up.add(gatewayParams(serial++));
			}
			if (online() && tick())
				up.add(logs(serial++, 0));
		}
		backend.push(up.toArray(new BackendReplacement.Frame[0]));
	}

	/** The id of the gateway the lock is on, as hex; null when it is on none. */
	public synchronized String gateway() {
		return online() && gatewayMode() ? hex(gatewayId()) : null;
	}

	/** Sets its link's signal strengths in dBm: the access point's as the lock hears it, and the lock's. */
	public void signal(int ap, int lock) {
		apRssi = ap;
		lockRssi = lock;
	}

	/** The unlocks waiting for their start. */
	public synchronized int waitingUnlocks() {
		return waiting.size();
	}

	@Override
	public synchronized BackendReplacement.Frame[] answer(String DID, String gatewayId, String data) {
		link();
		byte[] f = hex(data);
		String did = hex(lock.did());
		boolean toGateway = startsWith(f, GATEWAY_PREFIX);
		if (!online() || !toGateway && !startsWith(f, LOCK_PREFIX) || DID != null && !DID.isEmpty() && !DID.equals(did)
				|| crc(Arrays.copyOf(f, f.length - 2)) != ByteBuffer.wrap(f, f.length - 2, 2).getShort())
			return null;
		int head = (toGateway ? GATEWAY_PREFIX : LOCK_PREFIX).length;
		ByteBuffer b = ByteBuffer.wrap(f, head, f.length - 2 - head);
		byte type = b.get();
		int downSerial = b.getInt();
		if (type == 0x01)
			b.get(); // status
		b.get(); // the command, which the sealed part repeats
		byte[] payload = new byte[b.getShort() & 0xFFFF];
		b.get(payload);
		if (toGateway) {
			gatewayCommand(gatewayId, payload);
			return null;
		}
		byte[] key = lock.adminKey();
		if (key == null || ByteBuffer.wrap(payload).getInt() != lock.rolling())
			return null;
		byte[] m = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(payload, 4, payload.length));
		ByteBuffer p = ByteBuffer.wrap(m);
		p.getInt();
		int lockSerial = p.getInt();
		byte cmd = p.get();
		if (type == 0x01 && cmd == 0x01) {
			unread = Math.max(unread, p.getInt());
			return null;
		}
		if (cmd == 0x03)
			waiting.put(lockSerial, new int[] {p.getInt(), p.getInt()});
		else if (cmd == 0x08)
			waiting.remove(lockSerial);
		else if (cmd != 0x04)
			return null;
		return tick() || cmd == 0x04 ? new BackendReplacement.Frame[] {logs(downSerial, lockSerial)} : null;
	}

	/** Due unlocks are done (late ones dropped); whether there are logs the app has not read. */
	private boolean tick() {
		int now = (int) (System.currentTimeMillis() / 1000);
		for (Integer s : new ArrayList<>(waiting.keySet())) {
			int[] w = waiting.get(s);
			if (w[1] < now)
				waiting.remove(s);
			else if (w[0] <= now) {
				waiting.remove(s);
				lock.remoteUnlock();
			}
		}
		return !lock.logsFrom(unread).isEmpty();
	}

	private BackendReplacement.Frame logs(int upSerial, int lockSerial) {
		List<byte[]> logs = lock.logsFrom(unread);
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.writeBytes(ByteBuffer.allocate(15).putInt(lock.rolling()).putInt(lockSerial).put((byte) 0x01)
				.putInt(unread).putShort((short) (logs.size() * 6)).array());
		for (byte[] log : logs)
			m.writeBytes(log);
		return uplink(upSerial, (byte) 0x01, m);
	}

	/** A general uplink (type 0) of the command: the data m with its CRC, sealed with the admin's key. */
	private BackendReplacement.Frame uplink(int upSerial, byte cmd, ByteArrayOutputStream m) {
		m.writeBytes(ByteBuffer.allocate(2).putShort(crc(m.toByteArray())).array());
		byte[] sealed = aes(Cipher.ENCRYPT_MODE, lock.adminKey(), Arrays.copyOf(m.toByteArray(), (m.size() + 15) / 16 * 16));
		ByteBuffer f = ByteBuffer.allocate(HEADER.length + 8 + 4 + sealed.length + 2);
		f.put(HEADER).put((byte) 0x00).putInt(upSerial).put(cmd).putShort((short) (4 + sealed.length))
				.putInt(lock.rolling()).put(sealed);
		f.putShort(crc(Arrays.copyOf(f.array(), f.position())));
		return new BackendReplacement.Frame(hex(lock.did()), hex(f.array()));
	}

	/**
	 * A command to the lock's gateway, sealed with the key it shares with the app: serial 4, command
	 * 1 (02 take a lock, 03 release it), DID 16. The gateway releases or takes this lock.
	 */
	private void gatewayCommand(String gatewayId, byte[] payload) {
		if (!gatewayMode() || !hex(gatewayId()).equals(gatewayId))
			return;
		ByteBuffer p = ByteBuffer.wrap(aes(Cipher.DECRYPT_MODE, gatewayKey(), payload));
		p.getInt();
		byte cmd = p.get();
		byte[] DID = new byte[16];
		p.get(DID);
		if (Arrays.equals(DID, lock.did()) && (cmd == 0x02 || cmd == 0x03)) {
			released = cmd == 0x03;
			lock.report(0x0e, new byte[] {(byte) (released ? 0 : 1)});
		}
	}

	/**
	 * On line, the lock holds its link's state: Wi-Fi on (12), or its gateway on (0e) and the gateway's
	 * parameters. Told to add itself to a gateway there is (0c), it joins another module's on-line gateway.
	 */
	private void link() {
		if (!online())
			return;
		byte[] join = lock.property(0x0c);
		if (gatewayMode() && join != null && join.length > 0 && join[0] == 1) {
			for (LockWifi m : relay)
				if (m != this && m.gateway() != null && host == this) {
					host = m;
					reported = false;
				}
			lock.report(0x0c, new byte[] {0});
		}
		byte[][] params = gatewayMode() ? gatewayParams() : new byte[][] {{0x12}, {1}};
		for (int i = 0; i < params.length; i += 2)
			lock.report(params[i][0], params[i + 1]);
	}

	/** Gateway on (0e), its model (37), code version (38), id (39), MAC (3a), firmware (3b), and the shared key sealed with the admin's key (3d). */
	private byte[][] gatewayParams() {
		return new byte[][] {{0x0e}, {1}, {0x37}, GATEWAY_MODEL, {0x38}, {1}, {0x39}, gatewayId(),
				{0x3a}, Arrays.copyOfRange(host.lock.did(), 10, 16), {0x3b}, GATEWAY_FW, {0x3d}, aes(Cipher.ENCRYPT_MODE, lock.adminKey(), gatewayKey())};
	}

	/** The key of the gateway the lock is on, which the gateway shares with the app. */
	private byte[] gatewayKey() {
		if (host != this)
			return host.ownKey();
		if (macKey == null) {
			macKey = new byte[16];
			new SecureRandom().nextBytes(macKey);
		}
		return macKey;
	}

	private synchronized byte[] ownKey() {
		return gatewayKey();
	}

	/**
	 * The gateway's parameters as the lock reports them (command 02): rolling 4, serial 4, command 1,
	 * 4 spare, count 1, then per parameter ID 1, length 1, value, time 4.
	 */
	private BackendReplacement.Frame gatewayParams(int upSerial) {
		byte[][] params = gatewayParams();
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.writeBytes(ByteBuffer.allocate(14).putInt(lock.rolling()).putInt(0).put((byte) 0x02).putInt(0)
				.put((byte) (params.length / 2)).array());
		for (int i = 0; i < params.length; i += 2) {
			m.write(params[i][0]);
			m.write(params[i + 1].length);
			m.writeBytes(params[i + 1]);
			m.writeBytes(ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)).array());
		}
		return uplink(upSerial, (byte) 0x02, m);
	}

	/** Its gateway's id: the last 4 bytes of the MAC of the lock whose gateway it is. */
	private byte[] gatewayId() {
		return Arrays.copyOfRange(host.lock.did(), 12, 16);
	}

	private boolean gatewayMode() {
		byte[] gateway = lock.property(0x0b);
		return gateway != null && gateway.length > 0 && gateway[0] == 1;
	}

	/** A diagnosis (35) on line: the lock holds its link's signal strengths (22, 36). */
	void diagnose() {
		if (online()) {
			lock.report(0x22, new byte[] {(byte) -apRssi});
			lock.report(0x36, new byte[] {(byte) lockRssi});
		}
	}

	boolean online() {
		byte[] wifi = lock.property(0x07), ssid = lock.property(0x20), password = lock.property(0x21);
		return (host != this || ssid != null && ssid.length > 0 && password != null && password.length > 0 && lock.property(0x27) != null)
				&& (wifi != null && wifi.length > 0 && wifi[0] == 1 || gatewayMode() && !released);
	}

	/** CRC-16/CCITT-FALSE, as the app's CallCRC. */
	static short crc(byte[] data) {
		int c = 0xFFFF;
		for (byte x : data) {
			c ^= (x & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
		}
		return (short) c;
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean startsWith(byte[] f, byte[] prefix) {
		return f.length > prefix.length + 2 && Arrays.equals(Arrays.copyOf(f, prefix.length), prefix);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
