/*
 * Checks NDK_Convert16 in both directions between 16-byte access rights and NDK_AR_Data fields.
 * The fixed all-time and one-time patterns are decoded and checked by their dates, and the
 * one-time pattern must encode back to the same bytes. For three week/month mark combinations the
 * same date range must encode to fixed bytes, which differ only in bytes 1 and 5, and then decode
 * back to equal fields.
 */
package com.melrato.keybutler.accessright;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import nfc.api.AccessRight;

/** The 16-byte access right and its 21-byte descriptor, through NDK_Convert16 and the native library. */
@RunWith(KeyButlerTestRunner.class)
public class AccessRightDescriptorTest {

	@Test
	public void accessRightRoundTripsThroughTheDescriptorForEachMode() {
		NDK_Convert16 conv = new NDK_Convert16();

		// all time: Std_AccessData, decoded without the native library
		NDK_AR_Data all = conv.Byte2Desc(AccessRight.Std_AccessData);
		assertEquals(1970, all.StartYear);
		assertEquals(2071, all.EndYear);

		// one time: the fixed pattern, day 0 to day 36889 with the one-time bit
		NDK_AR_Data once = conv.Byte2Desc(AccessRight.once_access);
		assertEquals(1, once.OneceFlag);
		assertEquals("1970/1/1 2070/12/31", once.StartYear + "/" + once.Month_Start + "/" + once.Day_Start + " "
				+ once.EndYear + "/" + once.Month_End + "/" + once.Day_End);
		assertArrayEquals(AccessRight.once_access, conv.Desc2Byte(once));

		// by duration, by week (grant bit + Monday to Friday), by month (days 1 and 2):
		// 2024/3/5 08:30 (day 19787, minute 510) to 2024/12/31 18:45 (day 20088, minute 1125), 2 h 15 min
		int[][] weekMonth = {{0, 0}, {0x3F, 0}, {0x01, 0x06}};
		for (int[] wm : weekMonth) {
			NDK_AR_Data d = new NDK_AR_Data();
			d.StartYear = 2024; d.Month_Start = 3; d.Day_Start = 5; d.Hr_Start = 8; d.Min_Start = 30;
			d.EndYear = 2024; d.Month_End = 12; d.Day_End = 31; d.Hr_End = 18; d.Min_End = 45;
			d.Duration_Hr = 2; d.Duration_Min = 15;
			d.WeeklyRepeat = wm[0];
			d.MonthlyRepeat = wm[1];

			byte[] b = conv.Desc2Byte(d);
			// Layout as traced from the values: bytes 6-7 0x01FE = 510 start minute, 8-9 0x0087 =
			// 135 min duration, 10-11 0x4D4B = 19787 start day, 12-13 0x4E78 = 20088 end day,
			// 14-15 0x0465 = 1125 end minute; byte 1 is the week mark and byte 5 the month mark.
			assertArrayEquals(new byte[] {0, (byte) wm[0], 0, 0, 0, (byte) wm[1], 0x01, (byte) 0xFE, 0x00, (byte) 0x87,
					0x4D, 0x4B, 0x4E, 0x78, 0x04, 0x65}, b);
			// Compared as one string, so a failure shows every field of both sides at once.
			assertEquals(fields(d), fields(conv.Byte2Desc(b)));
		}
	}

	private static String fields(NDK_AR_Data d) {
		return d.Mode + " " + d.StartYear + "/" + d.Month_Start + "/" + d.Day_Start + " " + d.Hr_Start + ":" + d.Min_Start
				+ " " + d.EndYear + "/" + d.Month_End + "/" + d.Day_End + " " + d.Hr_End + ":" + d.Min_End
				+ " " + d.Duration_Hr + ":" + d.Duration_Min + " w" + d.WeeklyRepeat + " m" + d.MonthlyRepeat + " o" + d.OneceFlag;
	}
}
