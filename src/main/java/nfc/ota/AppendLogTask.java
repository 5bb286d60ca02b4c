/*
 * Records a device event in tbLog and deletes that device's log text file while Log_Service is
 * stopped, then starts the service again. The file name comes from the device name and the
 * formatted join time of the client row whose SN_Str is '00' or '0000'.
 */
package nfc.ota;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

// Append Log 
public class AppendLogTask {
	public static void AppendLog(long time_long, String user_name, int event_code,
			byte[] DID, String FID_Str, int LogSN, Context mContext) {
		String DID_Str = String_Byte.bytArrayToHex(DID);
		final String selectQuery = "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')";
		Cursor cursor_client = Infos.singleton().W_db_Open("Run", selectQuery,
				new String[] { DID_Str }, mContext, true, null,"");
		cursor_client.moveToFirst();
		String JoinTime = "";
		if (cursor_client.getCount() > 0) {
			// JoinTime stays empty when no matching client row exists, which leaves the name as
			// DeviceNM + "_.txt".
			JoinTime = MyApp.mSDF.format(new Date(cursor_client
					.getLong(0)));
		}
		cursor_client.close();
		String DeviceNM = "";
		Cursor cursor_device = Infos.singleton().W_db_Open(
				"Run",
				"select DeviceNM from tbDeviceList where DID_Str=? and (SN_Str='00' or SN_Str='0000')",
				new String[] {DID_Str}, mContext, true, null,"");
		if (cursor_device.getCount() > 0) {
			cursor_device.moveToFirst();
			DeviceNM = cursor_device.getString(0);			
		}
		cursor_device.close();		
		// Spaces are dropped from the name, spaces in the time become underscores, and then colons
		// become underscores: "Front Door" with "1 2:3" gives "FrontDoor_1_2_3.txt".
		String File_Str = DeviceNM.replace(" ", "") + "_"
				+ JoinTime.replace(" ", "_") + ".txt";
		File_Str = File_Str.replace(":", "_");

		// The service is stopped before the log write and the file delete, and it is started again
		// afterwards.
		Intent intent = new Intent(mContext, Log_Service.class);
		mContext.stopService(intent);
		Infos.singleton().appendLog(time_long, user_name,
				event_code, DID, FID_Str, LogSN, "", "1", "0", "tbLog");
		String s = GlobalVar.imagePhth+"Logs/"+File_Str;
		try {
			// A failed delete is only printed, and the service is still restarted.
			file_stream.DeleteFile(s);
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		intent = new Intent(mContext,	Log_Service.class);
		mContext.startService(intent);
	}
}
