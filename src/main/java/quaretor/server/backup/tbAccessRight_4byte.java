/*
 * Holds fields named after the tbAccessRight_4byte table. GetAccess finds the rows matching a
 * DID_Str and FID_Str pair, lets AccessRight_4byte turn the cursor into bytes, and returns those
 * bytes as a hex string.
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.String_Byte;

public class tbAccessRight_4byte {

	String	SN_Str;
	String	AccessStatus;
	int		OrderSN;
	byte[]	SN_Access, TempAccessCode;
	String	DID_Str, FID_Str, ValidTemp, SettingStr;
	int		StartTime, EndTime;
	String	Access_Sync;
	public String DB_Trigger;
	String SuspendFlag;
	private Context mContext;

	public tbAccessRight_4byte( Context context )
	{
		mContext = context;
	}

	public String GetAccess(String aDID_Str, String aFID_Str) {
		// The two identifiers are bound as ? arguments rather than pasted into the SQL text.
		Cursor cursor_access = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight_4byte where DID_Str=? and FID_Str= ?", new String[]{aDID_Str, aFID_Str}, mContext, true,null,"");
		AccessRight_4byte getAR_Obj = new AccessRight_4byte();
		// How many rows are read and how they are packed is decided by
		// AccessRight_4byte.TransferDB_ToByte.
		byte[] GetAccess = getAR_Obj.TransferDB_ToByte(cursor_access);
		String Access_Str = String_Byte.bytArrayToHex(GetAccess);
		return Access_Str;
	}
}
