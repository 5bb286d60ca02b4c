/*
 * Assembles a WIFIInfo for the tbDeviceList row at the index by reading that DID's Wi-Fi
 * parameters from tbModalParam through getValue and GetParam.GetValue. When the device reports no
 * Wi-Fi, a WIFIInfo with default fields is returned. Flags such as gateway and paired come from
 * comparing stored strings to "01".
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import quaretor.param.GetParam;

import com.melrato.quaretor.backup.model.WIFIInfo;
import com.melrato.keybutler.ota.storage.Infos;

public class CreateWifi_Info {
	private static Context mContext;
	public CreateWifi_Info(Context context) {
		mContext = context;
	}
	
	public WIFIInfo makeWifiInfo(Convert_collect.CollectList getCollectList, int index, int BackupNO){
		String DID = getCollectList.tbDeviceList.get(index).DID_Str;
		boolean WifiEnable = Infos.singleton(mContext).IsWifiAvailable(DID, true);//是否已Enable
		boolean WifiAvailable = Infos.singleton(mContext).IsWifiAvailable(DID, false);//是否有裝置
		WIFIInfo getWIFIInfo = new WIFIInfo();
		if (!WifiAvailable) {			
		}else{
			getWIFIInfo.auto_DID = DID;
			if (WifiAvailable) {
				getWIFIInfo.ssid = getValue(DID, "20", 1);
				getWIFIInfo.password =  getValue(DID, "21", 1);
				getWIFIInfo.is_on = WifiEnable;
				// Reads the ParamSync column of parameter 21, not its value, so this is true only
				// when that column holds exactly "1".
				getWIFIInfo.is_on_changed = getValue(DID, "21", 2).equals("1");
				getWIFIInfo.is_ssid_set = !getWIFIInfo.ssid.equals("");
				getWIFIInfo.last_connected = (int)getCollectList.tbDeviceList.get(index).Wifi_Time;
				getWIFIInfo.is_gateway = getValue(DID, "0e", 1).equals("01");
				// Paired if either parameter 07 or 0b holds "01"; each check runs its own database
				// query.
				getWIFIInfo.is_paired = (getValue(DID, "07", 1).equals("01") || getValue(DID, "0b", 1).equals("01"));
				getWIFIInfo.plan_id = (getValue(DID, "26",1));
				getWIFIInfo.token = (getValue(DID, "27",1));
				getWIFIInfo.imp_code_version = (new GetParam().GetValue(DID, "38"));
				getWIFIInfo.imp_device_id = (new GetParam().GetValue(DID, "39"));
				getWIFIInfo.imp_mac_address = (new GetParam().GetValue(DID, "3a"));
				getWIFIInfo.gateway_firmware_version = (new GetParam().GetValue(DID, "3b"));
				getWIFIInfo.gateway_model_name = (new GetParam().GetValue(DID, "37"));
			}
		}
		return getWIFIInfo;
		
	}
	/**
	 * Returns Value_Str when Type is 1 and ParamSync when Type is 2. Any other Type, a missing row
	 * or a null column gives an empty string, so callers can call equals on the result without a
	 * null check.
	 */
	private String getValue(String DID_Str, String ParamID,int Type){
		String return_v = "";
		Cursor ParamCursor = Infos.singleton().W_db_Open("Run", "select Value_Str, ParamSync from tbModalParam where DID_Str= ?  and ParamID_Str= ?", new String[] { DID_Str,ParamID }, mContext, true, null, "");
		if (ParamCursor.getCount() > 0) {
			ParamCursor.moveToFirst();
			if(Type==1){
				if(ParamCursor.getString(0)!=null)
					return_v = ParamCursor.getString(0);
			}else if(Type==2){
				if(ParamCursor.getString(1)!=null)
					return_v = ParamCursor.getString(1);
			}
			
		}
		ParamCursor.close();
		return return_v;
	}
}
