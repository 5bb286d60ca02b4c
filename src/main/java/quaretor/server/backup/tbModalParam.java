/*
 * A field holder for log entries whose constructor only stores the Context, with DB_Trigger as its
 * one public field.
 */
package quaretor.server.backup;

import android.content.Context;

/**
 * Holds model-parameter fields, each kept both as a string and as raw bytes. The constructor only
 * stores the Context.
 */
public class tbModalParam {
	public String DB_Trigger;
	String CustomerID_Str, DID_Str, ModalID_Str, ParamID_Str, Value_Str, ParamName, ParamSync;
	int	ParamStampTime;
	byte[]	ParamID, Value;
	private Context mContext;

	public tbModalParam( Context context )
	{
		mContext = context;
	}
}
