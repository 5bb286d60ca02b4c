package quaretor.server.backup;

import android.content.Context;

/**
 * Holds byte and string fields named for TID records, where only FID_Str and DB_Trigger are
 * public. The constructor only stores the Context.
 */
public class tbPRC_TID {

	byte[] DID, FID, RandomKey, Credential, TID_SN, SDID_TID_Key;
	String Admin_Client,UpdateFlag,DID_Str, SN_Str;
	public String FID_Str;
	int RollingNO;
	public String DB_Trigger;
	private Context mContext;

	public tbPRC_TID( Context context )
	{
		mContext = context;
	}
}
