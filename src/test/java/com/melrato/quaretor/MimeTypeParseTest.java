/*
 * Gives ParseAdvertise a 25-byte advertisement built by hand and checks the MIME string it leaves
 * in GlobalVar. That string, then a fixed NFC type, go through API_MimeTypeParse, and the protocol
 * globals and ParamConvert.IsProtocol_08 are checked after each. The second parse overwrites the
 * globals of the first, so the asserts must follow this order.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import nfc.api.API_MimeTypeParse;
import nfc.api.GlobalVar;
import quaretor.server.xml.ParamConvert;

/** The protocol globals from a BLE advertisement's MIME string and from an NFC type. */
@RunWith(KeyButlerTestRunner.class)
public class MimeTypeParseTest {

	@Test
	public void advertisedEndVersionAndNfcTypeSetTheProtocol() {
		Context ctx = RuntimeEnvironment.getApplication();
		// service 0x88A0, MAC, start version 5, end version 8, capability 6, model 0x1a2b
		byte[] scan = new byte[25];
		// The service id goes in low byte first, at bytes 5 and 6.
		scan[5] = (byte) 0xA0;
		scan[6] = (byte) 0x88;
		for (int i = 11; i <= 16; i++)
			scan[i] = (byte) (0x10 + i);
		scan[17] = 0x05;
		scan[18] = 0x08;
		scan[19] = 0x06;
		scan[20] = 0x1a;
		scan[21] = 0x2b;
		ParseAdvertise.AdvertiseData(scan, "00:00:00:00:00:00", "", ctx, true);
		// The string carries model, start version, end version and capability in hex; the MAC
		// bytes do not appear in it.
		assertEquals("pkinnomercy/1a2b/05/08/06", GlobalVar.MimeType);

		API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, "", ctx);
		// DeviceProtocol follows the end version: 08 gives 8.
		assertEquals(8, GlobalVar.DeviceProtocol);
		assertArrayEquals(new byte[] {(byte) 0x80, 0x08}, GlobalVar.Protocol_Version);
		assertTrue(new ParamConvert(ctx).IsProtocol_08());

		API_MimeTypeParse.ParseMimeType("melrato/odin_PRC", "", ctx);
		assertEquals("melrato/odin_PRC", GlobalVar.MimeType);
		assertEquals(7, GlobalVar.DeviceProtocol);
		assertArrayEquals(new byte[] {(byte) 0x80, 0x07}, GlobalVar.Protocol_Version);
		assertFalse(new ParamConvert(ctx).IsProtocol_08());
	}
}
