package quaretor.server.backup;

import android.content.Context;

/**
 * A field holder for one Wi-Fi request, covering its sequence numbers, time range, access-right
 * and credential bytes. The constructor only stores the Context.
 */
public class tbWifi_Request {
	String DID_Str, FID_Str, CommCode, Password, ClientNM, Flag;
	int LockSEQ, CommSEQ, RollingNO;
	byte[] AccessRight, CredentialData;
	long StartTime, EndTime, CommTime;
	public String DB_Trigger;
	private Context mContext;
	public tbWifi_Request( Context context )
	{
		mContext = context;
	}
}
