/*
 * Builds a BPSAutoUnlock for one tbDeviceList row from its DID and its auto unlock flag.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSAutoUnlock;

public class CreateAutoUnlock {

	private static Context mContext;
	public CreateAutoUnlock(Context context)
	{
		mContext = context;
	}
	
	public BPSAutoUnlock makeAutoUnlock(Convert_collect.CollectList getCollectList, int index, int BackupNO)
	{

		// A null AutoUnlock counts as off; only the exact string "1" turns it on.
		boolean EnableAuto = false;
		if(getCollectList.tbDeviceList.get(index).AutoUnlock!=null){
			EnableAuto = getCollectList.tbDeviceList.get(index).AutoUnlock.equals("1");
		}
		String DID = getCollectList.tbDeviceList.get(index).DID_Str;
		
		BPSAutoUnlock AutoUnlock = new BPSAutoUnlock();
		AutoUnlock.auto_DID = DID;
		AutoUnlock.is_on = EnableAuto;
		// Vibrate, mode and threshold are fixed at false, 1 and 0 rather than read from the row.
		AutoUnlock.is_vibrate = false;
		AutoUnlock.mode = 1;
		AutoUnlock.threshold = 0;
		
		return AutoUnlock;
	}
	
}
