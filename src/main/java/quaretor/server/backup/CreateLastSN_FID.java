/*
 * Builds a BPSLatestSnFid with the DID, SN and FID strings of one row, taken from tbDeleteList
 * when Type is "DeleteList" and from tbClientList for any other Type.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSLatestSnFid;

public class CreateLastSN_FID {


	private static Context mContext;
	public CreateLastSN_FID(Context context)
	{
		mContext = context;
	}
	
	public BPSLatestSnFid makeBPSLatestSnFid(Convert_collect.CollectList getCollectList, int index, int BackupNO, String Type)
	{
		BPSLatestSnFid LatestSnFid = new BPSLatestSnFid();
		// The index must be valid for the list that Type selects; an out-of-range index throws
		// IndexOutOfBoundsException.
		if(Type.equals("DeleteList"))
		{
			LatestSnFid.DID = getCollectList.tbDeleteList.get(index).DID_Str;
			LatestSnFid.DID_FID_SN = getCollectList.tbDeleteList.get(index).SN_Str;
			LatestSnFid.FID = getCollectList.tbDeleteList.get(index).FID_Str;
		}else{
			LatestSnFid.DID = getCollectList.tbClientList.get(index).DID_Str;
			LatestSnFid.DID_FID_SN = getCollectList.tbClientList.get(index).SN_Str;
			LatestSnFid.FID = getCollectList.tbClientList.get(index).FID_Str;
		}
		
		return LatestSnFid;
	}
}
