package quaretor.server.backup;

import android.content.Context;

/**
 * Field holder for one log row; DB_Trigger is the only public field.
 */
public class tbLog {

	int LogSN, Event; 
	byte[] DID;
	String NickNM, UserNM, EventTime,Adjust_Flag;
	public String DB_Trigger;
	String DID_Str, FID_Str, OTA_log;
	private Context mContext;

	public tbLog( Context context )
	{
		mContext = context;
	}
}
