package quaretor.server.backup;

import android.content.Context;

/**
 * A field holder for identifier byte arrays and user codes whose constructor only stores the
 * Context.
 */
public class tbSecurity {
	byte[] AID, SID, SSID, SAID, SFID, FID;
	String SIMID;
	String UserName, GIN,DIN;
	String DB_Trigger;
	private Context mContext;
	public tbSecurity( Context context )
	{
		mContext = context;
	}
}
