/*
 * Builds one BPSPropertyInfo backup record for the tbModalParam row at the given index, with table
 * name BPSLock and the row's DID as instance id. The row's parameter ID picks a property name from
 * a fixed set of eight. Any other ID yields null, so callers can skip that row. For a matched row,
 * the stamp time is multiplied by 1000, lock sync comes from GetParam.IsSync, and user sync is
 * always false.
 */
package quaretor.server.backup;

import android.content.Context;

import quaretor.param.GetParam;

import com.melrato.quaretor.backup.model.BPSPropertyInfo;

public class CreatePropertyInfo {
	/**
	 * Static, so each constructor call replaces the context seen by every instance.
	 */
	private static Context mContext;
	public CreatePropertyInfo(Context context) {
		mContext = context;
	}
	
	public BPSPropertyInfo makePropertyInfo(Convert_collect.CollectList getCollectList,int index, int BackupNO){
		BPSPropertyInfo PropertyInfo = new BPSPropertyInfo();
		String DID = getCollectList.tbModalParam.get(index).DID_Str;
		String NowParamID_Str = getCollectList.tbModalParam.get(index).ParamID_Str;
		PropertyInfo.table_name = "BPSLock";
		PropertyInfo.instance_id = DID;
		// map the parameter ID to its BPSPropertyInfo property name
		if (NowParamID_Str.equals("0f")) {
			PropertyInfo.property_name = "day_lock_out";
		} else if (NowParamID_Str.equals("30")) {
			PropertyInfo.property_name = "is_locking_status_led_enabled";
		} else if (NowParamID_Str.equals("31")) {
			PropertyInfo.property_name = "is_lock_down_enabled";
		} else if (NowParamID_Str.equals("28")) {
			PropertyInfo.property_name = "keypad_illum";
		} else if (NowParamID_Str.equals("0a")) {
			PropertyInfo.property_name = "auto_locking_delay";
		} else if (NowParamID_Str.equals("06")) {
			PropertyInfo.property_name = "netcode_mode";
		} else if (NowParamID_Str.equals("25")) {
			PropertyInfo.property_name = "code_free_mode";
		} else if (NowParamID_Str.equals("0d")) {
			PropertyInfo.property_name = "feature_selection";
		}
		
		if(PropertyInfo.property_name==null){
			PropertyInfo = null;
		}else{
			// For example, a stamp of 1700 becomes 1700000.
			PropertyInfo.modified_in_millis = getCollectList.tbModalParam.get(index).ParamStampTime*1000;
			/*判斷是否要同步到Lock 或 User*/
			GetParam getParam_Obj = new GetParam();
			PropertyInfo.require_sync_to_lock = getParam_Obj.IsSync(DID, NowParamID_Str);
			PropertyInfo.require_sync_to_user = false;
		}
		
		return PropertyInfo;
	}
	
}
