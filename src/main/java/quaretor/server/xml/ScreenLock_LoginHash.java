/*
 * Scans every row of tbDeviceList and queues a Request_QueryLock on the PendingRequestMaker
 * singleton for each device whose DID_LoginHash is null or empty.
 */
package quaretor.server.xml;

import android.database.Cursor;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_QueryLock;
import com.melrato.keybutler.ota.storage.Infos;

public class ScreenLock_LoginHash {

	/** 判斷DB裡DID_Str的DID_LoginHash是否存在 */
	public static void CheckLoginHash(){
		Cursor result = Infos.singleton().W_db_Open("Run", "SELECT DID_Str, DID_LoginHash FROM tbDeviceList ", null, MyApp.mContext, true,null, "");
		result.moveToFirst();
		// The cursor starts on the first row and moves on once per pass, so each row is visited
		// once, and zero rows means no requests.
		for (int i = 0; i < result.getCount(); i++) {
			if(result.getString(1)==null || result.getString(1).equals("")){
				String DID_Str=result.getString(0);
				Request_QueryLock r = new Request_QueryLock(MyApp.mContext, DID_Str);

				PendingRequestMaker maker = PendingRequestMaker
					.singleton(MyApp.mContext);
				maker.put(r);
			}
			result.moveToNext();
		}
	}
}
