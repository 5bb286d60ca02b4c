/*
 * The Wi-Fi side of the lock stand-in (DoorLock): its module on the cloud relay. connect(backend)
 * makes it the backend replacement's Wi-Fi side; the app's downlinks for the lock reach answer(), and
 * what the module sends on its own goes out through BackendReplacement.push.
 *
 * It is on line once the lock got, over BLE, an SSID (0x20), a password (0x21) and a setup token
 * (0x27) and is in Wi-Fi (0x07) or gateway (0x0b) mode; off line it answers nothing.
 *
 * Downlink frame (comm_request.CombineWifiComm): prefix, type 1, serial 4, [status 1 when type is
 * 1], command 1, length 2, payload, CRC-16 2 over all before it. A lock command's payload is the
 * rolling number 4, then AES(K) of: rolling 4, lock serial 4, command 1, data, CRC 2 (K the admin's
 * key, agreed at pairing). Commands:
 *  03 unlock (start 4, end 4, Unix seconds): an open window unlocks now, a later one waits for its
 *     start; 08 cancel unlock: drops the waiting unlock of the same lock serial; 04 get logs;
 *  type 01 command 01, the app's log response (next log number 4): the logs before it were read.
 * Uplink frame (as comm_request.UpdateDB_WifiResponse reads it): header 13, type 0, serial 4 (the
 * downlink's for an answer), command 01 (logs), length 2, rolling 4, AES(K) of: rolling 4, lock
 * serial 4, command 1, first log number 4, log length 2, the logs (6 bytes each), CRC 2, zero
 * padding to the block; CRC-16 2 of the frame.
 */
package com.melrato.stub.lock;

import com.melrato.stub.backend.BackendReplacement;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LockWifi implements BackendReplacement.WifiSide {
	private static final byte[] LOCK_PREFIX = "melrato/quaretor".getBytes();
	private static final byte[] HEADER = "melrato/odin/".getBytes();

	private final DoorLock lock;
	private BackendReplacement backend;
	/** Unlocks waiting for their start, by lock serial: start, end (Unix seconds). */
	private final Map<Integer, int[]> waiting = new HashMap<>();
	/** The first log the app has not read. */
	private int unread = 1;
	private int serial = 0x10000;

	LockWifi(DoorLock lock) {
		this.lock = lock;
	}

	/** Makes this module the backend's Wi-Fi side. */
	public synchronized void connect(BackendReplacement backend) {
		this.backend = backend;
		backend.setWifiSide(this);
	}

	/** Its waiting unlocks start when due and new logs go up; what a module does on its own. */
	public void run() {
		BackendReplacement.Frame f;
		synchronized (this) {
			f = online() && tick() ? logs(serial++, 0) : null;
		}
		if (f != null)
			backend.push(f);
	}

	/** The unlocks waiting for their start. */
	public synchronized int waitingUnlocks() {
		return waiting.size();
	}

	@Override
	public synchronized BackendReplacement.Frame[] answer(String DID, String gatewayId, String data) {
		byte[] f = hex(data);
		String did = hex(lock.did());
		if (!online() || !startsWith(f, LOCK_PREFIX) || DID != null && !DID.isEmpty() && !DID.equals(did)
				|| crc(Arrays.copyOf(f, f.length - 2)) != ByteBuffer.wrap(f, f.length - 2, 2).getShort())
			return null;
		ByteBuffer b = ByteBuffer.wrap(f, LOCK_PREFIX.length, f.length - 2 - LOCK_PREFIX.length);
		byte type = b.get();
		int downSerial = b.getInt();
		if (type == 0x01)
			b.get(); // status
		b.get(); // the command, which the sealed part repeats
		byte[] payload = new byte[b.getShort() & 0xFFFF];
		b.get(payload);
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
		m.writeBytes(ByteBuffer.allocate(2).putShort(crc(m.toByteArray())).array());
		byte[] sealed = aes(Cipher.ENCRYPT_MODE, lock.adminKey(), Arrays.copyOf(m.toByteArray(), (m.size() + 15) / 16 * 16));
		ByteBuffer f = ByteBuffer.allocate(HEADER.length + 8 + 4 + sealed.length + 2);
		f.put(HEADER).put((byte) 0x00).putInt(upSerial).put((byte) 0x01).putShort((short) (4 + sealed.length))
				.putInt(lock.rolling()).put(sealed);
		f.putShort(crc(Arrays.copyOf(f.array(), f.position())));
		return new BackendReplacement.Frame(hex(lock.did()), hex(f.array()));
	}

	private boolean online() {
		byte[] wifi = lock.property(0x07), gateway = lock.property(0x0b);
		return lock.property(0x20) != null && lock.property(0x21) != null && lock.property(0x27) != null
				&& (wifi != null && wifi.length > 0 && wifi[0] == 1 || gateway != null && gateway.length > 0 && gateway[0] == 1);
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
