/*
 * Builds a downlink Wi-Fi frame with comm_request.CombineWifiComm and checks its layout byte by
 * byte and its closing CRC. The native CRC is first checked against the catalogue value for
 * "123456789", so a failure in the frame points at the framing, not at the CRC routine.
 */
package quaretor.wifi.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import nfc.ndk.fun.NDKactivity;

/** A downlink Wi-Fi frame and its CRC (CRC-16/CCITT-FALSE from the native library). */
@RunWith(KeyButlerTestRunner.class)
public class WifiFrameCrcTest {

	@Test
	public void combineWifiCommEndsWithTheCrcOfTheFrame() {
		// the catalogue check value of CRC-16/CCITT-FALSE
		assertArrayEquals(new byte[] {0x29, (byte) 0xB1}, Arrays.copyOf(NDKactivity.CallCRC("123456789".getBytes()), 2));

		byte[] payload = new byte[36];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte) i;
		// The null argument adds no bytes, as the frame length on the next check shows.
		byte[] frame = comm_request.CombineWifiComm("melrato/quaretor", new byte[1], new byte[] {0, 0, 0, 7}, null,
				new byte[] {0x03}, new byte[] {0, 0x24}, payload);

		// 16 + 1 + 4 + 1 + 2 + 36 + 2 = 62 bytes, with nothing for the null argument.
		assertEquals(16 + 1 + 4 + 1 + 2 + 36 + 2, frame.length);
		assertEquals("melrato/quaretor", new String(frame, 0, 16));
		// Bytes 16 to 23: the one-byte zero field, the counter 00 00 00 07, command 03, then the
		// length 00 24, which is 36.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 7, 0x03, 0, 0x24}, Arrays.copyOfRange(frame, 16, 24));
		assertArrayEquals(payload, Arrays.copyOfRange(frame, 24, 60));
		// Bytes 60 and 61 close the frame with its CRC, fixed here so that a change to the bytes
		// it covers shows.
		assertArrayEquals(new byte[] {(byte) 0xD5, 0x32}, Arrays.copyOfRange(frame, 60, 62));
	}
}
