/*
 * Answers connectivity questions through ConnectivityManager and reports the Wi-Fi MAC and IPv4
 * address through WifiManager. getIpAddress falls back to scanning the device's network interfaces
 * when Wi-Fi reports no address. No state is kept between calls.
 */
package com.melrato.keybutler.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkInfos {

	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, which counts as not connected.
		return netInfo != null && netInfo.isConnected();
	}

	public static boolean has3g(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return netInfo != null && netInfo.isConnected();
	}
	
	public static boolean hasWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return netInfo != null && netInfo.isConnected();
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}

	public static String getIpAddress(Context context) {
		WifiManager wifiMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		// WifiInfo gives the IPv4 address as an int with the first octet in the lowest byte.
		long ip = wifiInf.getIpAddress();
		String address;

		if (ip != 0) {
			address = String.format("%d.%d.%d.%d", (ip & 0xff),
					(ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
		} else {
			address = "0.0.0.0";

			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							return inetAddress.getHostAddress().toString();
						}
					}
				}
			} catch (Exception ex) {
			}
		}
		return address;
	}
}
