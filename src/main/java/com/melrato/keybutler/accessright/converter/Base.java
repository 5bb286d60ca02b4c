package com.melrato.keybutler.accessright.converter;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shared conversions between calendar values and the day/minute counts and bit masks held in
 * AccessData.
 */
abstract class Base {

	public static final int QUARTER_IN_MINS = 15;
	public static final int DAY_IN_MINS = 60 * 24;
	public static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	public static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
	
	/**
	 * Sentinel end date for a repeat with no end. Decoders compare EndDate against it and encoders
	 * write it when UNTIL is null.
	 */
	int getMaxEndDate() { return 36889; }
	
	int getAllTimeEndDate() { return 0xFFFF; }
	
	int toDays(long millis) {
		// Integer division truncates toward zero, so a negative millis value before the epoch
		// lands on the later day.
		return (int) (millis / 1000 / 60 / 60 / 24);
	}
	
	int toMins(long millis) {
		return (int) (millis / 1000 / 60);
	}
	
	/**
	 * @param calendarWeekDay start from {@link Calendar#SUNDAY}(1)
	 * @return start from 1 (Monday)
	 */
	int toDeviceWeekday(int calendarWeekDay) {
		switch (calendarWeekDay) {
			case Calendar.SUNDAY:
					return 7;
				
			case Calendar.MONDAY:
					return 1;
			case Calendar.TUESDAY:
					return 2;
			case Calendar.WEDNESDAY:
					return 3;
			case Calendar.THURSDAY:
					return 4;
			case Calendar.FRIDAY:
					return 5;
			case Calendar.SATURDAY:
					return 6;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	/**
	 * @param deviceWeekDay start from 1 (Monday)
	 * @return start from {@link Calendar#MONDAY}
	 */
	int toCalendarWeekday(int deviceWeekDay) {
		switch (deviceWeekDay) {
			case 1:
				return Calendar.MONDAY;
			case 2:
				return Calendar.TUESDAY;
			case 3:
				return Calendar.WEDNESDAY;
			case 4:
				return Calendar.THURSDAY;
			case 5:
				return Calendar.FRIDAY;
			case 6:
				return Calendar.SATURDAY;
			case 7:
				return Calendar.SUNDAY;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	byte setBit(byte target, int position) {
		// Bit 0 is never set by the week and month helpers here. Days run from bit 1 upward, so
		// Sunday (7) is bit 7 and the sign bit of the byte.
		return (byte) ((0x01 << position) | target);
	}
	
	byte unsetBit(byte target, int position) {
		return (byte) (~(0x01 << position) & target);
	}
	
	boolean isBitSet(int target, int position) {
		// The int widening of a negative byte sign-extends, but BigInteger.testBit still reports
		// bit 7 correctly for such a value.
		return BigInteger.valueOf(target).testBit(position);
	}
	
	/**
	 * @param selectedDays start from the day of the week: 1 (Monday)
	 */
	byte getWeekMark(boolean[] selectedDays) {
		// selectedDays must have at least 8 entries. Index 0 is ignored.
		byte mark = 0;
		for (int i = 1; i <= 7; i++) {
			if (selectedDays[i])
				mark = setBit(mark, i);
		}
		return mark;
	}
	
	/**
	 * @param selectedDay start from 1
	 */
	byte[] getMonthMark(int selectedDay) {
		StringBuilder mark = new StringBuilder("00000000000000000000000000000000");
		// Character index equals day of month. Reversing afterwards puts day N at bit N of the
		// 32-bit mask, e.g. day 1 gives 0x02 in result[0] and day 31 gives 0x80 in result[3]. A
		// day above 31 throws StringIndexOutOfBoundsException.
		mark.setCharAt(selectedDay, '1');
		mark.reverse();
		// The output is little-endian: result[0] holds bits 0-7 (days 1-7) and result[3] holds
		// bits 24-31.
		byte[] result
			 = new byte[] {
				(byte) Integer.parseInt(mark.substring(24, 32), 2),
				(byte) Integer.parseInt(mark.substring(16, 24), 2),
				(byte) Integer.parseInt(mark.substring(8, 16), 2),
				(byte) Integer.parseInt(mark.substring(0, 8), 2) 
				};
		return result;
	}
	
	/**
	 * @param selectedDays start from 0, and selectedDays[0] has no meaning, selectedDays[1] = day 1 of the month
	 */
	byte[] getMonthMark(boolean[] selectedDays) {
		StringBuilder mark = new StringBuilder("00000000000000000000000000000000");
		// selectedDays must have at least 32 entries, because every index up to 31 is read. Index
		// 0 also sets bit 0 if it is true.
		for (int i = 0; i < mark.length(); i++) {
			if (selectedDays[i])
				mark.setCharAt(i, '1');
		}
		mark.reverse();
		byte[] result
			 = new byte[] {
				(byte) Integer.parseInt(mark.substring(24, 32), 2),
				(byte) Integer.parseInt(mark.substring(16, 24), 2),
				(byte) Integer.parseInt(mark.substring(8, 16), 2),
				(byte) Integer.parseInt(mark.substring(0, 8), 2) 
				};
		return result;
	}

	/**
	 * @param weekMark
	 * @return count of selected days in it. The days start from the day of the week: 1 (Monday)
	 */
	int getSelectedWeekdayCount(byte weekMark) {
		int count = 0;
		for (int i = 1; i <= 7; i++) {
			if (isBitSet(weekMark, i)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * @param monthMark
	 * @return count of selected days in it. The days start from the day of the month: 1
	 */
	int getSelectedMonthdayCount(byte[] monthMark) {
		int count = 0;
		// Bit 0 of the first byte is skipped because it is not a day, while the other three bytes
		// are counted in full.
		for (int i = 1; i <= 7; i++) {
			if (isBitSet(monthMark[0], i)) {
				count++;
			}
		}
		for (int i = 0; i <= 7; i++) {
			if (isBitSet(monthMark[1], i)) {
				count++;
			}
		}
		for (int i = 0; i <= 7; i++) {
			if (isBitSet(monthMark[2], i)) {
				count++;
			}
		}
		for (int i = 0; i <= 7; i++) {
			if (isBitSet(monthMark[3], i)) {
				count++;
			}
		}
		return count;
	}

	boolean[] shiftByAddOne(boolean[] days) {
		// This rotates days 1..7 forward in place, so Sunday wraps to Monday's slot. The passed
		// array is modified and then returned.
		boolean sunday = days[7];
		for (int i = 6; i >= 1; i--) {
			days[i + 1] = days[i];
		}
		days[1] = sunday;
		return days;
	}
	
	boolean[] shiftBySubtractOne(boolean[] days) {
		// This is the inverse of shiftByAddOne: it rotates backward in place and Monday wraps to
		// slot 7.
		boolean monday = days[1];
		for (int i = 2; i <= 7; i++) {
			days[i - 1] = days[i];
		}
		days[7] = monday;
		return days;
	}
}
