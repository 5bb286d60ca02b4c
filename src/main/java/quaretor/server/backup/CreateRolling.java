/*
 * Fills a BPSLatestRollSeq (DID, FID, rolling number, sequence number) for one collected row, and
 * the Type string chooses which list the index refers to. For DeviceList, the FID comes from Infos
 * and both numbers are read from tbDeviceList. For ClientList, the FID and sequence come from the
 * client row and only the rolling number is looked up. Any other Type reads tbNewSeqNO and looks
 * up only the FID. Values not found in the database stay 0 or an empty string.
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.quaretor.backup.model.BPSLatestRollSeq;
import com.melrato.keybutler.ota.storage.Infos;

public class CreateRolling {
	private static Context mContext;
	public CreateRolling(Context context) {
		mContext = context;
	}
	
	public BPSLatestRollSeq makeRollingSeq(Convert_collect.CollectList getCollectList,int index, int BackupNO,String Type){
		BPSLatestRollSeq RollingSeq = new BPSLatestRollSeq();
		if(Type.equals("DeviceList")){
			String FID = Infos.singleton(mContext).getFid();
			String DID = getCollectList.tbDeviceList.get(index).DID_Str;
			RollingSeq.DID = DID;
			RollingSeq.FID = FID;
			int RollingNO = 0;
			int SeqNO = 0;
			// Parameterised lookup by DID; if no row matches, the zero defaults set above are
			// sent.
			Cursor cursor = Infos.singleton().W_db_Open("Run", "select RollingNO, CommSeq_SN from tbDeviceList where DID_Str= ?", new String[] { DID }, mContext, true, null, "");
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				RollingNO = cursor.getInt(0);
				SeqNO = cursor.getInt(1);
			}
			cursor.close();
			RollingSeq.roll = RollingNO;
			RollingSeq.seq = SeqNO;
		}else if(Type.equals("ClientList")){
			String FID = getCollectList.tbClientList.get(index).FID_Str;
			String DID = getCollectList.tbClientList.get(index).DID_Str;
			int RollingNO = 0;
			Cursor cursor = Infos.singleton().W_db_Open("Run", "select RollingNO from tbDeviceList where DID_Str= ?", new String[] { DID }, mContext, true, null, "");
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				RollingNO = cursor.getInt(0);
			}
			cursor.close();
			int SeqNO = getCollectList.tbClientList.get(index).CommSeq_SN;
			RollingSeq.DID = DID;
			RollingSeq.FID = FID;
			RollingSeq.roll = RollingNO;
			RollingSeq.seq = SeqNO;
		}else{
			// Fallback branch: any Type other than the two names above, including a misspelled
			// one, is treated as an index into tbNewSeqNO.
			String DID = getCollectList.tbNewSeqNO.get(index).DID_Str;
			String FID = "";
			Cursor cursor = Infos.singleton().W_db_Open("Run", "select FID_Str from tbDeviceList where DID_Str= ?", new String[] { DID }, mContext, true, null, "");
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				FID = cursor.getString(0);
			}
			cursor.close();
			int RollingNO = getCollectList.tbNewSeqNO.get(index).RollingNO;
			int SeqNO = getCollectList.tbNewSeqNO.get(index).SeqNO;
			RollingSeq.DID = DID;
			RollingSeq.FID = FID;
			RollingSeq.roll = RollingNO;
			RollingSeq.seq = SeqNO;
		}
		return RollingSeq;
	}
}
