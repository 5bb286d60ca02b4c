package quaretor.server.backup;

import android.content.Context;

/**
 * A field holder for app-wide settings, login and key data with no behavior. The constructor only
 * stores the Context.
 */
public class tbParam {

	String UseNM, IsLogin, LoginSimpleHash, IsPassword; 
	String UAP, PriKey_Str, PubKey_Str,WarnBar; 
	byte[] EnSessionKey;
	/**
	 * Unlike DB_Trigger in most sibling holders, this one is package-private.
	 */
	String DB_Trigger;
	int LoginNO, LoginTime, MaxLogQty, BackupTime, CountQty, BackupNO, XmlVersion;
	String AutoCount, EnableLED,EnableBeep,EnableVibrate,AutoHideTime,EnableAutoHide,IsBackup,UpdateDB;
	byte[] PriKey, PubKey; 
	String Email, AskUAPTime,EnableUAP,UserPhone, CheckVersion;
	private Context mContext;

	public tbParam( Context context )
	{
		mContext = context;
	}
	
}
