/*
 * A field holder for a DID's sequence and rolling numbers whose constructor only stores the
 * Context.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbNewSeqNO {

	int SeqNO, RollingNO;
	String DID_Str;
	public String DB_Trigger;
	private Context mContext;

	public tbNewSeqNO( Context context )
	{
		mContext = context;
	}

}
