/*
 * Starts a background thread that waits five seconds, asks WifiApi.getAgent for the agent of one
 * device using the stored token, and turns the first four bytes of its connect_time into an int.
 * On success it writes that int to the Wifi_Time column of the device's tbDeviceList row. Any
 * exception, including a connect_time shorter than four bytes, is caught and only printed.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.api.WifiApi;
import com.melrato.keybutler.ota.model.Agent;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class getAgen {

	public static void getAgent_time(final String DID_Str, final Context mContext ){
		new Thread(new Runnable() {
			public void run() {
				try {
					// The caller gets nothing back: the method returns as soon as the thread
					// starts, and the request is sent only after this fixed wait.
					Thread.sleep(5000); 
					ResultWithData<Agent>  rd  = WifiApi.getAgent(Infos.singleton(mContext).getToken() , DID_Str);
					if (rd.result == Result.SUCCESS)
					{ 
						Agent agent= rd.data;
						String Time_Str = agent.connect_time   ;
						// connect_time is a hex string; its first four bytes hold the time value
						byte [] get_time = String_Byte.HextoByteArray(Time_Str);
						int time_int = (int)String_Byte.BytesToInt(new byte[]{get_time[0], get_time[1], get_time[2], get_time[3]});
						ContentValues data_db = new ContentValues();
						data_db.put("Wifi_Time", time_int );
						
						String where_str		="DID_Str=? ";
				 		String  where_value []	= {DID_Str};
				 		
				 		// Only rows whose DID_Str equals the given DID are updated, and only
				 		// Wifi_Time is written.
				 		Infos.singleton().W_db_Open("Update", where_str, where_value, mContext, false, 
								data_db  , 
								"tbDeviceList");
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		 
	}

	
}
