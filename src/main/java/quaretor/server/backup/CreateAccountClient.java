/*
 * Builds a BPSAccount from one tbClientList row of a CollectList, copying its email, FID, user
 * name and nick name.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSAccount;

public class CreateAccountClient {

	
	private static Context mContext;
	public CreateAccountClient(Context context)
	{
		mContext = context;
	}
	
	public BPSAccount makeAccount(Convert_collect.CollectList getCollectList, int index, int BackupNO)
	{
		BPSAccount AccountClient = new BPSAccount();

		AccountClient.email = getCollectList.tbClientList.get(index).Email;
		AccountClient.FID = getCollectList.tbClientList.get(index).FID_Str;
		AccountClient.name = getCollectList.tbClientList.get(index).UserName;
		AccountClient.nick_name = getCollectList.tbClientList.get(index).NickNM;
		// ClientType_int converts the IsCard letter, so "P" gives 1, "C" gives 2 and anything else
		// gives 0.
		AccountClient.type = ConvertMap.ClientType_int(getCollectList.tbClientList.get(index).IsCard);
		
		return AccountClient;
	}
}
