/*
 * A field holder for client-list data with no behavior: the constructor only stores the Context,
 * and only SN_Str and DB_Trigger can be reached outside the package.
 */
package quaretor.server.backup;

import android.content.Context;

public class tbClientList {
	public String	SN_Str;
	String	ClientStatus;
	String	DID_Str, FID_Str;
	String	AR_Type;
	String FPIN_Sync, AccessSync, SuspendSync;
	String PIN, DN, ForceEnablePIN;
	String SuspendFlag,NotifyFlag;
	byte[] MonthMark,WeekMark,PatternNO;
	int CommSeq_SN;
	String Administrator;
	String SetEvent;
	byte[] DID,FID,UserID,temp_Credential;
	long StartTime,EndTime;
	String IsCard,UnRead,JoinTime;
	String DuplicateNM,NickNM,PhoneNM,Email,Nick_UserNM,DeleteCheck,DeleteNow;
	 public String DB_Trigger;
	 String UserName;
	private Context mContext;

	public tbClientList( Context context )
	{
		mContext = context;
	}
}
