/*
 * A field holder for device-list data. Its one method, getDID_FID_Key, asks the Infos singleton,
 * bound to the stored Context, for the key bytes of a DID string. It returns them as a hex string.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class tbDeviceList {

	public String SN_Str;
	String DID_Str, FID_Str, SetEvent;
	 public String DB_Trigger;
	byte[] DID,SDID_FID_Key,DID_Key_RandomSimNO,DID_FID_SN,SeqHashKey;
	String Notes;
	String GIN, DeviceNM, DeviceNO, Administrator, Admin_FID_Str, NetCodeMode, MACID, SimKeyFlag, SIMNO, PhoneClient;
	String FPIN, AutoUnlock,WifiEnable,MimeType,EnableGIN,NeedGIN_Sync;
	int LogSN;
	String DID_LoginHash,UR_NM_Sync,NeedPIN_Sync;
	String LockNM_Sync,NeedFPIN_Sync,UnRead,EnableBLT,NeedBLT_Sync,DST_Enable,HideLock,NewClientEvent,NeedDel_Sync;
	String Otp1,Otp2,Otp3,Otp4,Otp5, Lock_NickNM,Lock_TwoNM,EnablePIN,FW_Ver,OTA_Lock;
	String OriginalMACID,OriginalPIN,OriginalGIN,DuplicateNM,LowBattery;
	int RollingNO, CommSeq_SN;
	long Wifi_Time;
	int IsPairing;
	private Context mContext;

	public tbDeviceList( Context context ){
		super();
		mContext = context;
	}
	
	/**
	 * Any exception from Infos is printed and swallowed, so DID_FID_Key stays null. That null is
	 * then passed to bytArrayToHex unchanged.
	 */
	public String getDID_FID_Key(String DID_Str)
	{
		byte[] DID_FID_Key=null;
		try {
			DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String DID_FID_Key_Str = String_Byte.bytArrayToHex(DID_FID_Key);
		return DID_FID_Key_Str;
	}
}
