/*
 * Digit-only check; Character.isDigit also accepts digits of other scripts, not just 0-9.
 */
package nfc.api.general_fun;

public class Number_Check {

	/**
	 * True for a non-empty string of decimal digits.
	 */
	public static boolean isNumeric(String str){
		if (str == null || str.length() == 0)
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}
}
