/*
 * Holds one password or access record; each construction puts a fresh hex string of 16
 * SecureRandom bytes in FID_Str and leaves the other fields null.
 */
package quaretor.wifi.comm;

import java.security.SecureRandom;

import nfc.api.general_fun.String_Byte;

public class password_class {
	public String UserNM;
	public String FID_Str;
	public String AR_Type;
	public byte[] Access_Data;  
	public byte[] PWD;
	public password_class()
	{
		byte[] FID = new byte[16];
		byte[] RandomKey = new byte[16];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(RandomKey);
		sr.nextBytes(FID);
		FID_Str = String_Byte.bytArrayToHex(FID);
	}
	

}
