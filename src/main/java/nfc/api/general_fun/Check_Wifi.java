/*
 * Wi-Fi check that delegates entirely to NetworkInfos.hasWifi.
 */
package nfc.api.general_fun;

import android.content.Context;

import com.melrato.keybutler.util.network.NetworkInfos;

public class Check_Wifi {

	public static boolean isWifiConnected(Context context){
		return NetworkInfos.hasWifi(context);
	}
}
