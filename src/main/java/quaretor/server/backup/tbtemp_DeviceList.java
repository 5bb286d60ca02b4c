package quaretor.server.backup;

import android.content.Context;

/**
 * A field holder for temporary device rows with TID and key bytes, and no public fields. The
 * constructor only stores the Context.
 */
public class tbtemp_DeviceList {
	String TID_SN_Str, DID_Str, DB_Trigger;
	byte[] TID_SN, SDID_TID_Key, RandomKey;
	private Context mContext;
	public tbtemp_DeviceList( Context context )
	{
		mContext = context;
	}
}
