/*
 * Sets the global MIME type, device protocol and protocol version bytes from a lock's MIME type
 * string.
 */
package nfc.api;

import android.content.Context;

public class API_MimeTypeParse {

	/** Protocol taken for a type without version fields (the NFC types, e.g. "melrato/odin_PRC"). */
	private static final int NFC_Protocol = 0x07;

	/**
	 * Puts a lock's MIME type into the globals. A BLE type, as ParseAdvertise builds it,
	 * "pkinnomercy/<model>/<startVer>/<endVer>/<capability>", gives the lock's end version (read
	 * in decimal, as ParamConvert.getLockVersion reads it) capped at GlobalVar.nowProtocol; any
	 * other type gives NFC_Protocol. Protocol_Version is then {0x80, DeviceProtocol}.
	 */
	public static void ParseMimeType(String MimeType, String DID_Str, Context mContext) {
		GlobalVar.MimeType = MimeType;
		String[] Field = MimeType.split("/");
		int Protocol = NFC_Protocol;
		// Field[3] is the end version. For example, "prefix/model/5/9/cap" with nowProtocol 7
		// gives min(9, 7) = 7. A non-numeric end version throws NumberFormatException.
		if (Field.length >= 5 && Field[0].equals(GlobalVar.MimeType_Predefine))
			Protocol = Math.min(Integer.valueOf(Field[3]), GlobalVar.nowProtocol);
		GlobalVar.DeviceProtocol = Protocol;
		GlobalVar.Protocol_Version = new byte[] { (byte) 0x80, (byte) Protocol };
	}
}
