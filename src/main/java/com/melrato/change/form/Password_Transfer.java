/*
 * Turns a string of decimal digits into a byte array with one byte per digit holding that digit's
 * value, so "907" becomes {0x09, 0x00, 0x07}.
 */
package com.melrato.change.form;

public class Password_Transfer {

	public byte[] TransferCode(String inputCode) {
		byte[] finalCode = new byte[inputCode.length()];
		String nowCode = "";
		int now_int = 0;

		for (int index = 0; index < inputCode.length(); index++) {
			nowCode = inputCode.substring(index, index + 1);
			// Integer.valueOf throws NumberFormatException for any character that is not a digit,
			// and an empty string gives an empty array.
			now_int = Integer.valueOf(nowCode);

			switch (now_int) {
			case 0:
				finalCode[index] = (byte) 0x00;
				break;
			case 1:
				finalCode[index] = (byte) 0x01;
				break;
			case 2:
				finalCode[index] = (byte) 0x02;
				break;
			case 3:
				finalCode[index] = (byte) 0x03;
				break;
			case 4:
				finalCode[index] = (byte) 0x04;
				break;
			case 5:
				finalCode[index] = (byte) 0x05;
				break;
			case 6:
				finalCode[index] = (byte) 0x06;
				break;
			case 7:
				finalCode[index] = (byte) 0x07;
				break;
			case 8:
				finalCode[index] = (byte) 0x08;
				break;
			case 9:
				finalCode[index] = (byte) 0x09;
				break;
			}
		}
		return finalCode;
	}
}
