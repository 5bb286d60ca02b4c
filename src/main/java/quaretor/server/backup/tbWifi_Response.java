package quaretor.server.backup;

import android.content.Context;

/**
 * A field holder for one Wi-Fi response and its raw response bytes. DB_Trigger is package-private
 * here, and the constructor only stores the Context.
 */
public class tbWifi_Response {
	String DID_Str, FID_Str, CommCode, Flag;
	int CommSEQ, RollingNO, LockSEQ;
	long ResponseTime;
	byte[] ResponseData;
	String LockNM, ActionStatus;
	String DB_Trigger;
	private Context mContext;
	public tbWifi_Response( Context context )
	{
		mContext = context;
	}
}
