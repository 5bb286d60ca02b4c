/*
 * Shadows IsoDep so that APDUs reach a registered NfcTag. hold() gives each lock the next number,
 * keeps it in a static map and returns a mock Tag whose 4-byte id is that number, big-endian.
 * transceive() reads the number back from the tag's id, looks up the lock and forwards to it, or
 * falls back to ShadowIsoDep when no lock matches.
 */
package com.melrato.keybutler;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.melrato.stub.nfc.NfcTag;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * IsoDep as the phone's NFC field: the APDUs sent to a tag that a lock stand-in was put in the field
 * with (hold) reach that stand-in; any other tag keeps ShadowIsoDep's canned responses. Listed in
 * robolectric.properties, so that every test class keeps the one sandbox.
 */
@Implements(IsoDep.class)
public class ShadowNfcField extends ShadowIsoDep {
	private static final Map<Integer, NfcTag> held = new HashMap<>();
	private Tag tag;

	/** A lock's tag in the phone's field: the Tag that a discovery intent carries. */
	public static synchronized Tag hold(NfcTag lock) {
		// Entries are never removed, so numbers stay unique within the sandbox: the first hold
		// gets 1, the second gets 2 with tag id bytes 00 00 00 02.
		int id = held.size() + 1;
		held.put(id, lock);
		return Tag.createMockTag(ByteBuffer.allocate(4).putInt(id).array(), new int[] {TagTechnology.ISO_DEP},
				new Bundle[] {new Bundle()}, id);
	}

	@Override
	@Implementation
	protected void __constructor__(Tag tag) {
		this.tag = tag;
	}

	@Override
	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		NfcTag lock;
		// Locks on the class, the same monitor as the static synchronized hold(), so the map is
		// never read mid-put.
		synchronized (ShadowNfcField.class) {
			lock = tag == null ? null : held.get(ByteBuffer.wrap(tag.getId()).getInt());
		}
		return lock != null ? lock.transceive(data) : super.transceive(data);
	}
}
