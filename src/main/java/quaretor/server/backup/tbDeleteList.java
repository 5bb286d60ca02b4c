package quaretor.server.backup;

import android.content.Context;

/**
 * A field holder for delete-list entries whose constructor only stores the Context.
 */
public class tbDeleteList {

	String SN_Str, DID_Str, FID_Str, OTA_Del, UserName; 
	 public String DB_Trigger;
	private Context mContext;

	public tbDeleteList( Context context )
	{
		mContext = context;
	}
}
