/*
 * Static read-only accessors for device identity: the Android ID, the SDK level, brand and model
 * from Build, and hardware identifiers from the Wi-Fi, Bluetooth and telephony services. Each call
 * queries the platform afresh and nothing is cached. Methods that take a Context use it only to
 * reach a content resolver or a system service.
 */
package com.melrato.keybutler.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/** 
 * It only provides static methods for getting summaries of the hardware present on the device.
 * 
 */
public class SystemInfos
{
    private SystemInfos()
    {
        // DO NOTHING
    }

    
    /**
     * Get android ID for identifying a device.
     * @param context
     * @return android ID
     */
    public static String getDeviceUid(Context context)
    {
        // ANDROID_ID is read from the secure settings store, and getAndroidID performs the
        // identical lookup.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    
    /**
     * Get the SDK version number of the device.
     * @return SDK version number
     */
    public static int getDeviceSdkNumber()
    {
        return Build.VERSION.SDK_INT;
    }
    
    
    /**
     * Get the consumer-visible brand with which the product/hardware will be associated, if any.
     * 
     * @return the brand, or an empty String; never null.
     */
    public static String getDeviceBrand()
    {
        // Build fields may be null, so the guard lets callers use the result without their own
        // null checks.
        return Build.BRAND == null ? "":Build.BRAND;
    }
    
    
    /**
     * Get the end-user-visible name for the end product.
     * 
     * @return the model, or an empty String; never null.
     */
    public static String getDeviceModel()
    {
        return Build.MODEL == null ? "":Build.MODEL;
    }

    
    /**
     * Get hardware address of wifi.
     * 
     * @param context
     * @return MAC address of wifi
     */
    public static String getWifiMacAddress(Context context)
    {
        // The Wi-Fi service reports the current connection info, and reading it requires the Wi-Fi
        // state permission in the app manifest.
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        return info.getMacAddress();
    }
    
    
    /**
     * Get hardware address of bluetooth.
     * 
     * @return MAC address of bluetooth
     */
    public static String getBluetoothMacAddress()
    {
        // The default adapter is the device's local Bluetooth radio, and reading its address
        // requires the Bluetooth permission.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.getAddress();
    }

	/**
	 * SIM serial ID of device.
	 * @param context
	 * @return SIM serial number
	 */
	public static String getSimSerialNumber(Context context)
	{
		// TelephonyManager identifier reads need the phone-state permission. Without it the
		// platform throws a SecurityException.
		TelephonyManager telemamanger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telemamanger.getSimSerialNumber();
	}
    
	/**
	 * Get unique ID of device.
	 * @param context
	 * @return Unique ID of device.
	 */
	public static String getDeviceID(Context context)
	{
		TelephonyManager telemamanger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs the same phone-state permission as getSimSerialNumber.
		return telemamanger.getDeviceId();
	}
	
	/**
	 * method android Id 
	 */
	  public static String getAndroidID(Context context)
      { 
          // Same query as getDeviceUid, so both methods return identical values.
          return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);     
      } 
	
}
