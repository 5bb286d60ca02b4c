/*
 * Converts the tbWifi_Request row at the index into a WIFIRequest. It copies the DID and the
 * rolling, lock and communication sequence numbers, scales both times down by 1000, and derives
 * status and operation from the row's Flag.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.WIFIRequest;
import com.melrato.keybutler.ota.model.WIFIOperation;

public class CreateWifi_Request {
	private static Context mContext;
	public CreateWifi_Request(Context context) {
		mContext = context;
	}
	
	public WIFIRequest makeWifi_Request(Convert_collect.CollectList getCollectList, int index, int BackupNO){
		WIFIRequest Wifi_Request = new WIFIRequest();
			Wifi_Request.DID = getCollectList.tbWifi_Request.get(index).DID_Str;
			Wifi_Request.end_date = (int)(getCollectList.tbWifi_Request.get(index).EndTime/1000);
			Wifi_Request.roll = getCollectList.tbWifi_Request.get(index).RollingNO;
			Wifi_Request.seq = getCollectList.tbWifi_Request.get(index).LockSEQ;
			Wifi_Request.serial = getCollectList.tbWifi_Request.get(index).CommSEQ;
			Wifi_Request.start_date = (int)(getCollectList.tbWifi_Request.get(index).StartTime/1000);
			// A null or empty Flag gives status 0. Any other text must parse as an integer, or
			// Integer.parseInt throws NumberFormatException out of this method.
			if(getCollectList.tbWifi_Request.get(index).Flag!=null)
				if(!getCollectList.tbWifi_Request.get(index).Flag.equals("")){
					Wifi_Request.status = Integer.parseInt(getCollectList.tbWifi_Request.get(index).Flag);
				}else{
					Wifi_Request.status = 0;
				}				
			else{
				Wifi_Request.status = 0;
			}
			// Only status 3 selects CancelRemoteUnlock; every other status, including 0, selects
			// ReqmoteUnlock.
			if(Wifi_Request.status==3){
				Wifi_Request.setOperation(WIFIOperation.CancelRemoteUnlock);
			}else{
				Wifi_Request.setOperation(WIFIOperation.ReqmoteUnlock);
			}
		return Wifi_Request;
	}
}
