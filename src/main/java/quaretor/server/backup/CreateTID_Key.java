/*
 * Builds a BPSTempKey from the tbPRC_TID row at the index, carrying its DID, its serial and the
 * decrypted per-TID key as hex.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSTempKey;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class CreateTID_Key {
	private static Context mContext;
	public CreateTID_Key(Context context) {
		mContext = context;
	}
	
	public BPSTempKey makeTID_Key(Convert_collect.CollectList getCollectList, int index, int BackupNO){
		BPSTempKey TID_Key = new BPSTempKey();
		TID_Key.auto_DID = getCollectList.tbPRC_TID.get(index).DID_Str;
		TID_Key.DID_TID_SN = getCollectList.tbPRC_TID.get(index).SN_Str;
		try{
			byte[] AdminKey = Infos.singleton(mContext).getDID_FID_Key(TID_Key.auto_DID);
			byte[] SDID_FID_Key = getCollectList.tbPRC_TID.get(index).SDID_TID_Key;
			// The stored key is AES-decrypted with the DID's admin key, then cut or zero-padded to
			// exactly 16 bytes by Arrays.copyOf.
			byte[] DID_FID_Key = Arrays.copyOf(NDKactivity.CallAesDecrypt(AdminKey,SDID_FID_Key), 16);
			TID_Key.DID_TID_Key = String_Byte.bytArrayToHex(DID_FID_Key);
		}catch (Exception e){
			e.printStackTrace();
		}
		return TID_Key;
	}
}
