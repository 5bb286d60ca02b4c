/*
 * Stands in for the door lock's NFC side: the Type 4 tag in the lock. Its one NDEF
 * file holds NLEN (2 bytes) and a record. The app writes a request record with UPDATE BINARY
 * (00 D6: the record at offset 2, then NLEN at offset 0); once NLEN is written, the record's payload
 * (0x80, version, class, cmd, data length, data) goes to the lock (DoorLock.tap) and the lock's
 * reply record (D2, type length, payload length, the lock's MIME type, then status, class, cmd,
 * data length, data) takes its place. The app reads it back with READ BINARY (00 B0: NLEN, then the
 * record). Every answer ends with the status word 90 00. On discovery the tag shows a record of the
 * lock's MIME type ("pkinnomercy/<model>/<start version>/<end version>/<capability>", the type the
 * app also builds from the lock's advertisement).
 */
package com.melrato.stub.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.melrato.stub.lock.DoorLock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NfcTag {
	private static final byte[] OK = {(byte) 0x90, 0x00};

	private final DoorLock lock;
	private final byte[] mime;
	private byte[] file = new byte[2];

	public NfcTag(DoorLock lock) {
		this.lock = lock;
		byte[] a = lock.advertisement().getScanRecord().getBytes();
		mime = String.format("pkinnomercy/%02x%02x/%02x/%02x/%02x", a[20], a[21], a[17], a[18], a[19])
				.getBytes(StandardCharsets.US_ASCII);
	}

	/** What the phone reads when it finds the tag. */
	public NdefMessage ndefMessage() {
		return new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mime, new byte[0], new byte[0]));
	}

	/** One APDU from the phone; the response APDU. */
	public synchronized byte[] transceive(byte[] apdu) {
		int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
		if (apdu[1] == (byte) 0xB0) {
			int n = apdu[4] & 0xFF;
			byte[] r = Arrays.copyOf(Arrays.copyOfRange(file, Math.min(offset, file.length), Math.min(offset + n, file.length)), n + 2);
			System.arraycopy(OK, 0, r, n, 2);
			return r;
		}
		// Every instruction byte other than B0 is taken as UPDATE BINARY here, and there is no
		// SELECT state, unlike an NFC Forum Type 4 tag, which needs its NDEF application and file
		// selected first and answers an unknown instruction with an error status.
		byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
		if (file.length < offset + data.length)
			file = Arrays.copyOf(file, offset + data.length);
		System.arraycopy(data, 0, file, offset, data.length);
		if (offset == 0 && data.length == 2 && (file[0] != 0 || file[1] != 0))
			answer();
		return OK.clone();
	}

	/** The record in the file goes to the lock; its reply replaces it. */
	private void answer() {
		int typeLen = file[3] & 0xFF, payloadLen = file[4] & 0xFF;
		byte[] frame = lock.tap(Arrays.copyOfRange(file, 5 + typeLen, 5 + typeLen + payloadLen));
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		int n = 3 + mime.length + frame.length - 2;
		r.write(n >> 8);
		r.write(n);
		r.write(0xD2);
		r.write(mime.length);
		r.write(frame.length - 2);
		r.write(mime, 0, mime.length);
		r.write(frame, 2, frame.length - 2);
		file = r.toByteArray();
	}
}
